package com.example.projectm.visualizer;

import static com.example.projectm.visualizer.SettingsTest.key;
import static com.example.projectm.visualizer.AppDriver.row;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.media.CaptureSource;
import app.media.CollectionDescriptor;
import app.media.CollectionInstaller;
import app.media.CollectionManager;
import app.media.CollectionStorage;
import app.media.ExtractProgressListener;
import app.media.ChipRow;
import collectionhost.CollectionHost;
import nl.neerdael.projectm.R;
import nl.neerdael.projectm.core.ProjectMJNI;

/** Mood chips of the installed collection filter the presets; Clear, Reload and the collection row. */
@RunWith(RobolectricTestRunner.class)
public class MoodsTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppDriver.reset();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    void start() {
        controller = AppDriver.start();
        AppDriver.idle(100);
        activity = controller.get();
        row(activity.pages.get(1), "Preset moods").performClick();
        AppDriver.idle(100);
    }

    void assertChips(String text) {
        String shown = AppDriver.screen(activity.pages.get(4));
        assertTrue(shown, shown.contains(text));
    }

    TextView chip(int row, int index) {
        return (TextView) activity.chipRows.get(row).chipViews.get(index);
    }

    /** The status line's count, and the presets the renderer steps through with the Next button. */
    Set<String> assertPool(String category, int count) {
        assertTrue(activity.statusText.getText().toString().contains("\n" + count + " presets in " + category + " "));
        Set<String> seen = new TreeSet<>();
        for (int i = 0; i <= count; i++) {
            activity.findViewById(R.id.button_next).performClick();
            seen.add(ProjectMJNI.getCurrentPresetName());
        }
        assertEquals(count, seen.size());
        return seen;
    }

    @Test
    public void chipsFilterPresetsClearReloadAndCollection() throws Exception {
        // Installed as a finished download leaves it: verified, extracted, then marked current.
        Application app = RuntimeEnvironment.getApplication();
        File archive = new File(app.getCacheDir(), "collection.zip");
        Files.write(archive.toPath(), CollectionHost.archive());
        CollectionDescriptor descriptor;
        try (InputStream in = app.getAssets().open("official-pack.json")) {
            descriptor = new CollectionDescriptor(new JSONObject(new String(in.readAllBytes(), UTF_8)));
        }
        File base = new File(app.getNoBackupFilesDir(), "official-presets");
        CollectionStorage.markCurrent(base, CollectionInstaller.installOfficialCollection(base, archive, descriptor,
                new CaptureSource(new AtomicBoolean()), new ExtractProgressListener(new CollectionManager(base, null), descriptor, "")));
        write(new File(app.getFilesDir(), "skipped-presets.txt"), "Harbor Lights.milk\n");
        File custom = new File(app.getNoBackupFilesDir(), "custom-presets");
        write(new File(custom, "g1/Custom One.milk"), "[preset00]\n");
        write(new File(custom, "current"), "g1");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        start();
        AppDriver.waitFor(() -> "Full collection ›".contentEquals(activity.offer.row.valueView.getText()));
        // slow: Ember Harbor Mossy, fast: Glass Signal Velvet, warm: Ember Mossy Velvet, cool: Glass Harbor Signal
        assertChips("Motion\nSlow → 2\nFast → 3\nColour\nWarm → 3\nCool → 2\n");
        assertPool("all", 11);

        // A click picks Slow: two presets left, and Slow with Cool would leave none, so Cool is dimmed.
        chip(0, 0).performClick();
        assertEquals("slow", activity.prefs.getString("mood_facets", ""));
        assertEquals(Set.of("Ember Ring", "Mossy Orbit"), assertPool("facets", 2));
        assertChips("Slow → 11\nFast → 5\nColour\nWarm → 2\nCool → 0\n");
        assertEquals(activity.getColor(R.color.facet_dimmed), chip(1, 1).getCurrentTextColor());
        // The D-pad cursor skips the dimmed Cool, so after two Rights centre toggles Warm.
        ChipRow colour = activity.chipRows.get(1);
        key(activity, colour, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, colour, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, colour, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("slow,warm", activity.prefs.getString("mood_facets", ""));
        assertChips("Slow → 3\nFast → 3\nColour\nWarm → 2\nCool → 2\n");

        // The choice comes back at start and is handed to the renderer again.
        ProjectMJNI.setMusicCategory("all");
        controller.pause().stop().destroy();
        start();
        assertPool("facets", 2);

        // Reload forgets the skipped preset, so Harbor counts again, and keeps the moods.
        row(activity.pages.get(4), "Reload presets").performClick();
        assertEquals(0, new File(app.getFilesDir(), "skipped-presets.txt").length());
        assertPool("facets", 2);
        assertChips("Slow → 3\nFast → 3\nColour\nWarm → 3\nCool → 3\n");
        row(activity.pages.get(4), "Clear moods").performClick();
        assertEquals("", activity.prefs.getString("mood_facets", null));
        assertPool("all", 11);

        // Custom holds a preset, so the collection row can pick it; the chips then take no toggles.
        OptionRow collection = row(activity.findViewById(R.id.mood_rows), "Collection");
        key(activity, collection, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("custom", activity.prefs.getString("mood_collection", ""));
        assertPool("custom", 1);
        chip(0, 0).performClick();
        assertEquals("", activity.prefs.getString("mood_facets", null));
        assertPool("custom", 1);
        key(activity, collection, KeyEvent.KEYCODE_DPAD_LEFT);
        assertPool("all", 11);
    }
}
