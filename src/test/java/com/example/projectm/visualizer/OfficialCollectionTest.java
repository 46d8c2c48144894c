/*
 * Tests downloading and removing the official preset collection through its offer dialog, against
 * a local CollectionHost that serves a test archive. The host starts before each test and stops
 * after the activity is destroyed. After a download the renderer must hold six more presets, every
 * mood genre must have presets, and mood chip rows must appear. A restart must keep all of this,
 * while Remove returns the row to its starter text and removes the chip rows. settle idles the
 * render looper until the collection manager is no longer active, and every install or removal
 * step is followed by it.
 */
package com.example.projectm.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.media.CollectionInstaller;
import app.media.CollectionManager;
import app.media.OfficialCollectionOffer;
import collectionhost.CollectionHost;
import nl.neerdael.projectm.R;
import nl.neerdael.projectm.core.ProjectMJNI;

@RunWith(RobolectricTestRunner.class)
public class OfficialCollectionTest {
    ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws Exception {
        CollectionHost.start(CollectionHost.PORT, CollectionHost.archive());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppDriver.reset();
        CollectionHost.stop();
    }

    /** Waits until the manager is idle again, letting the render thread run its commits. */
    void settle(MainActivity a, CollectionManager manager) throws InterruptedException {
        // The short idle first lets a posted click run, so the manager has already turned active
        // before the wait checks it.
        AppDriver.idle(50); // runs a pending button click
        AppDriver.waitFor(() -> {
            // The render looper is drained on every poll, because work it receives after one drain
            // would otherwise sit unrun while the wait keeps polling.
            shadowOf(a.renderHandler.getLooper()).idle();
            return !manager.state.isActive();
        });
        AppDriver.idle(100);
    }

    AlertDialog openOffer(MainActivity a, OfficialCollectionOffer offer) {
        // The dialog must be closed before the row is clicked, which checks that Download closed
        // it last time.
        assertNull(offer.dialog);
        a.findViewById(R.id.row_official_collection).performClick();
        assertNotNull(offer.dialog);
        return offer.dialog;
    }

    @Test
    public void downloadInstallsAndRemoveTakesItAway() throws Exception {
        // The automatic offer (3 s after start) stays away, so only the row opens the dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("official_collection_offer_shown", true).commit();
        controller = AppDriver.start();
        MainActivity a = controller.get();
        OfficialCollectionOffer offer = a.offer;
        CollectionManager manager = offer.manager;
        // Startup work is settled first, so the count taken as before is the starter count.
        settle(a, manager);
        assertNotNull(manager.collection);
        assertEquals(0, a.chipRows.size());
        int before = ProjectMJNI.getCategoryPresetCount("all");
        // Preset moods is page 4, where the official collection row lives.
        AppDriver.tap(a, 1, "Preset moods");
        openOffer(a, offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a, manager);
        // The failure message is the manager's error, so a failed install shows why.
        assertEquals(manager.state.error, "installed", manager.state.status);
        // The test archive adds exactly six presets to the all category.
        assertEquals(before + 6, ProjectMJNI.getCategoryPresetCount("all"));
        for (String mood : CollectionInstaller.MOOD_GENRES) assertTrue(mood, ProjectMJNI.getCategoryPresetCount(mood) > 0);
        assertEquals("Full collection ›", offer.row.valueView.getText().toString());
        assertNotNull(CollectionInstaller.findInstalledCollectionDir(manager.baseDir));
        assertTrue("mood rows from preset-attributes", a.chipRows.size() > 0);

        // A restart hands the installed collection to the renderer again.
        AppDriver.tap(a, 4, "Back");
        AppDriver.tap(a, 1, "More");
        MainActivity old = a;
        // The restart is tapped on the old activity inside recreating, and afterwards
        // controller.get() returns the new one.
        AppDriver.recreating(() -> { AppDriver.tap(old, 5, "Restart visualizer"); AppDriver.idle(100); });
        a = controller.get();
        offer = a.offer;
        settle(a, manager);
        assertEquals(before + 6, ProjectMJNI.getCategoryPresetCount("all"));
        for (String mood : CollectionInstaller.MOOD_GENRES) assertTrue(mood, ProjectMJNI.getCategoryPresetCount(mood) > 0);
        assertEquals("Full collection ›", offer.row.valueView.getText().toString());

        // Download closed the dialog; the row opens it again, now with Remove.
        openOffer(a, offer).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button is Remove. After it, the manager is idle, the row shows its starter
        // text, the install directory is gone and no chip rows remain.
        settle(a, manager);
        assertEquals("idle", manager.state.status);
        assertEquals("20 starter presets ›", offer.row.valueView.getText().toString());
        assertNull(CollectionInstaller.findInstalledCollectionDir(manager.baseDir));
        assertEquals(0, a.chipRows.size());
    }
}
