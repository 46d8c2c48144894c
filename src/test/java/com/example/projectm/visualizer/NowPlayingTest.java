/*
 * Tests the track panel that shows the playing media session, and the notification access
 * explanation. The first test grants listener access through the secure setting and turns on the
 * Pill style before start. It then registers a playing controller with the session manager and
 * checks the panel's text and cover, and that the panel hides some time after a pause. The second
 * test starts without access and checks that the explanation's positive button opens the listener
 * detail settings. When no settings screen resolves, the same button shows a toast with directions
 * instead. Only the negative button records that the explanation was seen.
 */
package com.example.projectm.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * Shared by both tests, and each test sets controller before anything that tearDown relies on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppDriver.reset();
    }

    /**
     * Builds a playback state at position 0 and speed 1, and only the state code varies.
     */
    private static PlaybackState state(int state) {
        return new PlaybackState.Builder().setState(state, 0, 1f).build();
    }

    @Test
    public void playingSessionShowsOnTrackPanelAndHidesAfterStop() throws Exception {
        // Listing the service's flattened component name in enabled_notification_listeners grants
        // access, so no explanation dialog opens.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, TrackListenerService.class).flattenToString());
        app.getSharedPreferences("settings", 0).edit().putBoolean("track_pill", true).commit();
        controller = AppDriver.start();
        MainActivity activity = controller.get();
        // A fresh session's controller; the shadow lets the test set its metadata and state
        // directly.
        MediaController player = new MediaSession(app, "player").getController();
        shadowOf(player).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, " Low Tide ")
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Harbour Lights")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .build());
        shadowOf(player).setPlaybackState(state(PlaybackState.STATE_PLAYING));
        // Adding the controller to the session manager shadow is what makes it visible to the
        // activity as an active session.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        AppDriver.idle(100);
        View panel = activity.trackPanel.root;
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull("the saved Pill style applies at start", panel.getBackground());
        // The artist was set with spaces around it, and the panel shows it trimmed.
        assertEquals("Low Tide", activity.trackPanel.primaryText.getText().toString());
        assertEquals("Harbour Lights", activity.trackPanel.secondaryText.getText().toString());
        assertEquals(View.VISIBLE, activity.trackPanel.cover.getVisibility());
        assertNull(activity.dialog);

        // After the pause the panel still shows at 1900 ms, then the test waits until it is gone.
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
        AppDriver.idle(1900);
        assertTrue(activity.trackPanel.isShowing);
        AppDriver.waitFor(() -> panel.getVisibility() == View.GONE);
    }

    @Test
    public void withoutAccessTheExplanationOpensSettingsOrExplains() throws Exception {
        controller = AppDriver.start();
        MainActivity activity = controller.get();
        // Without access the explanation opens on its own after start, and the test gives it one
        // second.
        AppDriver.idle(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Earlier starts are cleared so that the next check sees only the intent from this click.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's messages wait behind the layout barrier until the next frames.
        AppDriver.waitFor(() -> activity.dialog == null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, opened.getAction());
        assertEquals(new ComponentName(app, TrackListenerService.class).flattenToString(),
                opened.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME));

        // No settings screen resolves: the directions show instead.
        shadowOf(app).checkActivities(true);
        // The second path opens the explanation from its row on the More page, page 5.
        AppDriver.tap(activity, 1, "More");
        AppDriver.tap(activity, 5, "Notification access");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> activity.dialog == null);
        // Nothing starts, because checkActivities(true) makes the settings intent fail to resolve.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Special app access › Notification access"));

        // Two positive answers have not set the flag.
        assertFalse(activity.prefs.getBoolean("track_access_explained", false));
        AppDriver.tap(activity, 5, "Notification access");
        // The negative answer is the one that records the explanation as seen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> activity.dialog == null);
        assertTrue(activity.prefs.getBoolean("track_access_explained", false));
    }
}
