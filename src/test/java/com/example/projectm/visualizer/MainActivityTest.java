package com.example.projectm.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import nl.neerdael.projectm.R;
import nl.neerdael.projectm.core.ProjectMJNI;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The notification access explanation was seen before; the dialog test opens it from its row.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("track_access_explained", true).commit();
        controller = AppDriver.start();
        activity = controller.get();
        // The host starts the window in touch mode, so focus lands on the scroll view; a first press moves it in, as on a TV.
        AppDriver.idle(20);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
    }

    @After
    public void tearDown() {
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        AppDriver.reset();
    }

    /** The preset name the status panel shows once the render thread and the 500 ms refresh ran. */
    private String shown() {
        AppDriver.idle(20);
        shadowOf(activity.renderHandler.getLooper()).idle();
        AppDriver.idle(500);
        return activity.statusText.getText().toString().split("\n")[0];
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Clicks the row with this label on the page that shows. */
    private void click(String label) {
        AppDriver.tap(activity, activity.currentPage, label);
        AppDriver.idle(100);
    }

    private String page(int page) {
        activity.pages.forEach((n, v) -> assertEquals("page " + n, n == page, v.isShown()));
        return AppDriver.screen(activity.controlPanel);
    }

    /** A horizontal drag (or a tap when x0 == x1) on the visualizer. */
    private void touch(float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        View view = activity.renderView;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
        if (x1 != x0) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, 210, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x1, 210, 0));
    }

    private void closeDialog(AlertDialog dialog, int button) {
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        AppDriver.idle(100);
    }

    // The app starts on its main screen.
    @Test
    public void startShowsMainScreen() {
        String screen = AppDriver.screen(activity.getWindow().getDecorView());
        assertTrue(screen, screen.startsWith("Previous\nRandom\nNext\nSettings\n›\nPreset moods\n›\nAudio level\n›\nMore\n›\n"
                + "Aurora Drift\n5 presets in all · Microphone"));
        assertTrue(screen, screen.endsWith("Controls\n"));
        assertEquals("Aurora Drift", shown());
    }

    // Buttons, media keys, and D-pad left/right only while the controls are hidden.
    @Test
    public void buttonsAndKeysStepPresets() {
        activity.findViewById(R.id.button_next).performClick();
        assertEquals("Copper Tide", shown());
        activity.findViewById(R.id.button_previous).performClick();
        assertEquals("Aurora Drift", shown());
        activity.findViewById(R.id.button_random).performClick();
        assertNotEquals("Aurora Drift", shown());
        activity.findViewById(R.id.button_previous).performClick();
        assertEquals("Aurora Drift", shown()); // back through history
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Copper Tide", shown());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Aurora Drift", shown());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Aurora Drift", shown());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.controlsShown());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Copper Tide", shown());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Copper Tide", shown());
        assertFalse(activity.controlsShown());
    }

    // Swipes in control mode 1 only, a tap opens the controls, the Touch control row toggles the mode.
    @Test
    public void swipeTapAndControlMode() {
        assertEquals(1, activity.controlMode);
        touch(40, 300);
        String random = shown();
        assertNotEquals("Aurora Drift", random);
        touch(40, 80); // too short for a swipe
        assertEquals(random, shown());
        touch(300, 40);
        assertEquals("Aurora Drift", shown());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.controlsShown());
        touch(200, 200);
        assertTrue(activity.controlsShown());
        click("More");
        click("Touch control");
        assertEquals(2, activity.prefs.getInt("control_mode", 0));
        assertEquals("Buttons", AppDriver.row(activity.pages.get(5), "Touch control").valueView.getText().toString());
        key(KeyEvent.KEYCODE_BACK);
        touch(40, 300);
        assertEquals("Aurora Drift", shown());
        click("More");
        click("Touch control");
        assertEquals(1, activity.controlMode);
        AppDriver.idle(10100); // the controls hide while More is open; the next swipe steps presets
        touch(40, 300);
        assertNotEquals("Aurora Drift", shown());
    }

    // A new track steps once (held while paused), and the preset duration steps while auto change is on.
    @Test
    public void newTrackAndTimerChangePreset() {
        MediaController player = new MediaController(activity, new MediaSession(activity, "player").getSessionToken());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "One").build());
        activity.trackAccess.setControllers(List.of(player));
        assertEquals("Copper Tide", shown());
        controller.pause();
        for (String title : new String[] {"Two", "Three"}) {
            MediaMetadata track = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build();
            shadowOf(player).setMetadata(track);
            shadowOf(player).executeOnMetadataChanged(track);
            AppDriver.idle(100);
        }
        shadowOf(activity.renderHandler.getLooper()).idle();
        assertEquals("Copper Tide", ProjectMJNI.getCurrentPresetName());
        controller.resume();
        assertEquals("Lantern Spiral", shown());
        activity.trackChangeEnabled = false;
        MediaMetadata four = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Four").build();
        shadowOf(player).setMetadata(four);
        shadowOf(player).executeOnMetadataChanged(four);
        assertEquals("Lantern Spiral", shown());

        AppDriver.idle(28000);
        assertEquals("Lantern Spiral", shown());
        AppDriver.idle(2000);
        assertEquals("Quiet Nebula", shown());
        key(KeyEvent.KEYCODE_DPAD_UP); // the controls hid meanwhile
        click("Settings");
        click("Auto change"); // On -> Off
        AppDriver.idle(40000);
        assertEquals("Quiet Nebula", shown());
    }

    // Every page opens from its row and shows its rows; Back and the back key return.
    @Test
    public void rowsOpenEachPage() {
        click("Settings");
        assertTrue(page(3).contains("Preset duration\n‹  30 s  ›\nAuto change\nOn\n"));
        click("Back");
        assertTrue(page(1).contains("Settings\n›\nPreset moods\n"));
        click("Preset moods");
        assertTrue(page(4).contains("Collection\nBundled\nClear moods\n›\nReload presets\n›\nBack\n‹\n"));
        key(KeyEvent.KEYCODE_BACK);
        page(1);
        click("Audio level");
        assertTrue(page(2).startsWith("No access\n"));
        click("Back");
        click("More");
        assertEquals("Audio input\n›\nNotification access\n›\nCustom preset pack\nUpload ›\nRecent exits\n›\n"
                + "Touch control\nSwipe\nRestart visualizer\n›\nBack\n‹\n", page(5));
        key(KeyEvent.KEYCODE_BACK);
        page(1);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.controlsShown() || activity.footerPanel.isShown());
        // The four panels keep 12 dp clear of the system bars the window reports.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(0, 24, 48, 32)).build());
        int edge = activity.dp(12);
        for (View panel : new View[] {activity.infoPanel, activity.controlPanel, activity.statusPanel, activity.footerPanel}) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
            assertEquals(List.of(edge + 24, edge + 48, edge + 32), List.of(margins.topMargin, margins.getMarginEnd(), margins.bottomMargin));
        }
    }

    // Idle hide, keys bring the controls back and re-arm the hide, open dialogs pause it.
    @Test
    public void idleHideAndDialogs() {
        AppDriver.idle(9900);
        assertTrue(activity.controlsShown() && activity.footerPanel.isShown());
        AppDriver.idle(200);
        assertFalse(activity.controlsShown() || activity.footerPanel.isShown());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(activity.controlsShown() && activity.footerPanel.isShown());
        AppDriver.idle(6000);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        AppDriver.idle(9000);
        assertTrue(activity.controlsShown());
        assertEquals("Aurora Drift", shown());
        click("Settings");
        for (int i = 0; i < 4; i++) {
            AppDriver.idle(3000);
            key(KeyEvent.KEYCODE_DPAD_RIGHT); // used by the Preset duration row, still re-arms the hide
        }
        assertTrue(activity.controlsShown());
        key(KeyEvent.KEYCODE_BACK);

        click("More");
        click("Notification access");
        AlertDialog explanation = activity.dialog;
        AppDriver.idle(15000);
        assertTrue(activity.controlsShown());
        closeDialog(explanation, DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.dialog);
        AppDriver.idle(10100);
        assertFalse(activity.controlsShown());
        // OK while hidden only shows the controls, on the main page; the focused status line is not clicked.
        shadowOf(activity).getNextStartedActivityForResult(); // the microphone request at creation
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        page(1);
        assertTrue(activity.controlsShown());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        click("More");
        click("Recent exits");
        AlertDialog exits = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.idle(15000);
        assertTrue(activity.controlsShown());
        closeDialog(exits, DialogInterface.BUTTON_NEGATIVE);
        AppDriver.idle(10100);
        assertFalse(activity.controlsShown());
    }

    // Only finishing or a restart releases the renderer; a config change keeps the preset.
    @Test
    public void restartAndLeavingReleaseRenderer() throws Exception {
        activity.findViewById(R.id.button_next).performClick();
        assertEquals("Copper Tide", shown());
        AppDriver.recreating(controller::recreate);
        assertNotSame(activity, controller.get());
        activity = controller.get();
        assertEquals("Copper Tide", shown()); // a config change keeps the renderer

        MainActivity old = activity;
        click("More");
        AppDriver.recreating(() -> click("Restart visualizer"));
        activity = controller.get();
        assertTrue(old.quitting && old.isDestroyed() && !activity.isDestroyed());
        assertEquals("Aurora Drift", shown()); // released, then started afresh
        assertTrue(activity.controlsShown());

        activity.finish();
        controller.pause().stop().destroy();
        AppDriver.waitFor(() -> ProjectMJNI.getCurrentPresetName().isEmpty());
    }
}
