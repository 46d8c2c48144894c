/*
 * Follows media sessions and mirrors the first one that is playing into MainActivity's now-playing
 * display. setControllers replaces the tracked MediaController list, moving the shared
 * controllerCallback from the old controllers to the new ones, and then calls updateTrack.
 * updateTrack reads each controller's state and metadata in list order and builds a kind-0
 * TrackInfo. It does nothing more when the text and artwork match what was last shown; otherwise
 * it records the new state, updates the activity's track fields and shows the track. When no
 * controller qualifies, the hide task is scheduled once, when playback changes from playing to not
 * playing.
 */
package app.media;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.example.projectm.visualizer.MainActivity;
import com.example.projectm.visualizer.TrackListenerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NowPlayingMonitor {


    /**
     * Order is priority: updateTrack takes the bitmap from the first key that has one.
     */
    public static final String[] ARTWORK_KEYS = {
                MediaMetadata.METADATA_KEY_ALBUM_ART,
                MediaMetadata.METADATA_KEY_ART, MediaMetadata.METADATA_KEY_DISPLAY_ICON};
    /**
     * Every controller in this list has controllerCallback registered on it, and setControllers
     * unregisters each one before clearing the list.
     */
    public final ArrayList controllers = new ArrayList();
    public final Handler handler;
    /**
     * Its callback field is cast to MainActivity each time updateTrack touches the activity.
     */
    public final PresetPackQuery activityRef;
    public final ComponentName listenerComponent;
    /**
     * lastTitle, lastDisplayText and artwork describe the track most recently shown and are
     * compared against on each update.
     */
    public String lastTitle = "";
    public String lastDisplayText = "";
    public Bitmap artwork;
    /**
     * True from the moment a track is shown until an update finds no qualifying controller.
     */
    public boolean playing;
    public MediaSessionManager sessionManager;
    public final SessionsChangedListener activeSessionsListener = new SessionsChangedListener(this);
    public final MediaCallback controllerCallback = new MediaCallback(this);
    public final MainActivity activity;

    public NowPlayingMonitor(MainActivity context, Handler handler, PresetPackQuery activityRef) {
        this.activity = context;
        this.handler = handler;
        this.activityRef = activityRef;
        this.listenerComponent = new ComponentName(context, TrackListenerService.class);
    }

    /**
     * Reads the secure setting that lists enabled notification listeners and looks for this app's
     * listener component in either flattened form, as a substring search; a missing setting counts
     * as disabled.
     */
    public final boolean isListenerEnabled() {
        String enabledListeners = Settings.Secure.getString(this.activity.getContentResolver(), "enabled_notification_listeners");
        if (enabledListeners != null) {
            ComponentName component = this.listenerComponent;
            if (enabledListeners.contains(component.flattenToString()) || enabledListeners.contains(component.flattenToShortString())) {
                return true;
            }
        }
        return false;
    }

    // Returns the first non-blank text among the given metadata keys, trimmed.
    public static String readText(MediaMetadata metadata, String... keys) {
        // Keys are tried in the order passed: a title of "  " followed by a display title of "
        // Live " gives "Live".
        for (String key : keys) {
            CharSequence value = metadata.getText(key);
            if (value != null && value.toString().trim().length() > 0) {
                return value.toString().trim();
            }
        }
        return "";
    }

    /**
     * Old controllers are unregistered before the new ones are registered, so callbacks only come
     * from controllers in the current list. A null list leaves the list empty, and the closing
     * updateTrack then starts the hide delay if a track was showing.
     */
    public final void setControllers(List list) {
        ArrayList current = this.controllers;
        MediaCallback callback = this.controllerCallback;
        Iterator oldIterator = current.iterator();
        while (oldIterator.hasNext()) {
            ((MediaController) oldIterator.next()).unregisterCallback(callback);
        }
        current.clear();
        if (list != null) {
            Iterator newIterator = list.iterator();
            while (newIterator.hasNext()) {
                MediaController controller = (MediaController) newIterator.next();
                controller.registerCallback(callback, this.handler);
                current.add(controller);
            }
        }
        updateTrack();
    }

    public final void updateTrack() {
        Bitmap bitmap;
        int i;
        // The first controller in list order that is playing and yields non-empty display text
        // wins, and the controllers after it are not inspected.
        Iterator iterator = this.controllers.iterator();
        while (iterator.hasNext()) {
            MediaController controller = (MediaController) iterator.next();
            PlaybackState playbackState = controller.getPlaybackState();
            MediaMetadata mediaMetadata = controller.getMetadata();
            // Only a controller that is playing with metadata counts.
            if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING && mediaMetadata != null) {
                String title = readText(mediaMetadata, MediaMetadata.METADATA_KEY_TITLE, MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                String artist = readText(mediaMetadata,  MediaMetadata.METADATA_KEY_ARTIST, MediaMetadata.METADATA_KEY_ALBUM_ARTIST, MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
                bitmap = null;
                for (i = 0; i < ARTWORK_KEYS.length; i++) {
                    bitmap = mediaMetadata.getBitmap(ARTWORK_KEYS[i]);
                    if (bitmap != null) {
                        break;
                    }
                }
                TrackInfo trackInfo = new TrackInfo(title, artist, bitmap);
                String displayText = trackInfo.getDisplayText();
                // Empty text, when title and artist are both blank, moves on to the next
                // controller.
                if (!displayText.isEmpty()) {
                    boolean artworkMatches = bitmap == this.artwork
                            || (bitmap != null && this.artwork != null && bitmap.sameAs(this.artwork));
                    // Nothing has changed since the last shown track, so it returns without
                    // posting or showing anything again.
                    if (this.playing && displayText.equals(this.lastDisplayText) && artworkMatches) {
                        return;
                    }
                    // An empty title never differs on its own, so for artist-only tracks a change
                    // of display text counts instead: title "" with artist "A" and then "B" gives
                    // true.
                    boolean titleChanged = !title.equals(this.lastTitle) || (title.isEmpty() && !displayText.equals(this.lastDisplayText));
                    // Only text changes are logged; a change of artwork alone is not.
                    if (!displayText.equals(this.lastDisplayText)) {
                        Log.i("ProjectMTV", "Track: " + displayText + " (" + controller.getPackageName() + ")");
                    }
                    this.lastTitle = title;
                    this.lastDisplayText = displayText;
                    this.artwork = bitmap;
                    this.playing = true;
                    MainActivity activity = (MainActivity) this.activityRef.callback;
                    // The task is posted only for a new title and only while track changes are
                    // enabled in the activity.
                    if (titleChanged && activity.trackChangeEnabled) {
                        activity.renderView.post(new MainActivityTask(activity, 16));
                    }
                    // Cancels any hide still pending from an earlier stop, so the resumed track
                    // stays visible.
                    activity.handler.removeCallbacks(activity.hideTrackTask);
                    // showTrack gets true for a new title or when no track was active, and false
                    // for refreshes that change only the artwork.
                    boolean contentChanged = titleChanged || !activity.trackActive;
                    activity.trackActive = true;
                    activity.currentTrack = trackInfo;
                    activity.showTrack(contentChanged);
                    return;
                }
            }
        }
        // Runs only when playback changes from playing, so repeated empty updates do not push the
        // hide further out. Removing first keeps a single hide pending, posted 2000 ms later.
        if (this.playing) {
            this.playing = false;
            MainActivity mainActivity = (MainActivity) this.activityRef.callback;
            Handler handler = mainActivity.handler;
            handler.removeCallbacks(mainActivity.hideTrackTask);
            handler.postDelayed(mainActivity.hideTrackTask, 2000L);
        }
    }
}
