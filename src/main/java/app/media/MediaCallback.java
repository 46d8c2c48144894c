/*
 * Forwards both metadata and playback state changes from a MediaController to
 * NowPlayingMonitor.updateTrack, so the track is recomputed on either kind of change.
 */
package app.media;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

public final class MediaCallback extends MediaController.Callback {
    public final NowPlayingMonitor owner;

    public MediaCallback(NowPlayingMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        owner.updateTrack();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        owner.updateTrack();
    }
}
