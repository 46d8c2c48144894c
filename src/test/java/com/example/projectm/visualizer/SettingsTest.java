package com.example.projectm.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import nl.neerdael.projectm.core.ProjectMJNI;

/** The settings rows apply, save and show their choice again after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class SettingsTest {
    /**
     * Set by the test and reassigned on restart, so tearDown always destroys the activity that is
     * live at the end.
     */
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Runs after the destroy, so the activity's own teardown has finished before the driver's
        // shared state is reset for the next test.
        AppDriver.reset();

    }

    /** Focuses the row and sends the key through the activity, as the remote does, once rows are laid out. */
    static void key(MainActivity activity, View view, int code) {
        AppDriver.idle(50);
        // Fails the step here if the row can't take focus, since the key would otherwise reach
        // some other view and the later asserts would report the wrong cause.
        assertTrue(view.requestFocus());
        // A down and an up together make one full press, and going through the activity lets its
        // own key handling run as it does for a real remote.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static String shown(OptionRow row) {
        // Drops the ‹ and › marks around a row's value and trims spaces, so a value framed as "‹
        // 20 s ›" compares as "20 s".
        return row.valueView.getText().toString().replaceAll("[‹›]", "").trim();
    }

    @Test
    public void rowsApplySaveAndShowAfterRestart() {
        // 4 GiB with room to spare: tier 2, so auto mode renders the display's 1080 lines.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Total memory is 4 GiB (4 << 30 = 4294967296 bytes), with 3 GiB available and a 200 MiB
        // low-memory threshold.
        info.totalMem = 4L << 30;
        info.availMem = 3L << 30;
        info.threshold = 200L << 20;
        // Installed on the shadow service before start(), so the activity sees these figures at
        // launch.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // Views in touch mode take focus only if focusable in touch mode, so without this the
        // requestFocus in key() could fail.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a remote, not a touch screen
        controller = AppDriver.start();
        AppDriver.idle(100); // the first frame attaches the window
        MainActivity activity = controller.get();
        // The baseline auto height, which the Resolution step later overrides with 720.
        assertEquals(1080, ProjectMJNI.getRenderHeight());
        // The Settings row on page 1 opens page index 3, which holds every row the steps below
        // look up.
        AppDriver.row(activity.pages.get(1), "Settings").performClick();
        assertEquals(3, activity.currentPage);
        // label, L/R key or C click, pref, saved value, row text
        String[][] steps = {
            {"Preset duration", "L", "preset_duration", "20", "20 s"},
            {"Auto change", "C", "auto_change_enabled", "false", "Off"},
            {"Beat cuts", "R", "beat_cuts", "true", "On"},
            {"Transition", "R", "transition_mode", "1", "Hard cut"},
            {"Transition duration", "L", "transition_duration", "1", "1 s"},
            {"Mesh size", "C", "mesh_level", "3", "High"},
            {"Trails", "R", "native_trails", "1", "Short"},
            {"Resolution", "R", "resolution_mode", "720", "720p"},
            {"Frame rate cap", "C", "frame_rate_cap", "30", "30 fps"},
            {"Blank detection", "L", "blank_detection_v3", "false", "Off"},
            {"Skip slow presets", "L", "skip_slow_presets", "false", "Off"},
            {"Background compile", "C", "background_compile", "false", "Off"},
            {"Shader binary cache", "L", "shader_binary_cache", "false", "Off"},
        };
        // Each step changes a different row. String.valueOf turns a missing preference into
        // "null", so a row that saves nothing fails its own step.
        for (String[] step : steps) {
            OptionRow row = AppDriver.row(activity.pages.get(3), step[0]);
            if (step[1].equals("C")) row.performClick();
            else key(activity, row, step[1].equals("L") ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
            // The row label is the assertion message, so a failure names the row that failed.
            assertEquals(step[0], step[3], String.valueOf(activity.prefs.getAll().get(step[2])));
            assertEquals(step[0], step[4], shown(row));
        }
        // The cap reaches the renderer and the status line; the auto height stays saved as it was.
        assertEquals(720, ProjectMJNI.getRenderHeight());
        assertTrue(activity.statusText.getText().toString().endsWith(" 720p"));
        // Choosing 720p doesn't overwrite the height auto mode picked, so switching back to auto
        // can restore 1080.
        assertEquals(1080, activity.prefs.getInt("auto_render_height", 0));
        // The 30 fps cap shows up on the view as a frame divisor of 2.
        assertEquals(2, activity.renderView.frameDivisor);
        assertFalse(activity.quality.skipSlowPresets);

        ProjectMJNI.setRenderHeight(0);
        controller.pause().stop().destroy();
        controller = AppDriver.start();
        AppDriver.idle(100);
        activity = controller.get();
        // Every row reads its text back from preferences after the restart, with no keys or
        // clicks.
        for (String[] step : steps) assertEquals(step[0], step[4], shown(AppDriver.row(activity.pages.get(3), step[0])));
        assertEquals(720, ProjectMJNI.getRenderHeight());
        assertEquals(2, activity.renderView.frameDivisor);
        assertFalse(activity.quality.skipSlowPresets);
    }
}
