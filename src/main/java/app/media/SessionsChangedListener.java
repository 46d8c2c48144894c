/*
 * Passes each new list of active media session controllers from MediaSessionManager straight to
 * NowPlayingMonitor.setControllers.
 */
package app.media;

import android.media.session.MediaSessionManager;

import java.util.List;

public final class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final NowPlayingMonitor owner;

    public SessionsChangedListener(NowPlayingMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onActiveSessionsChanged(List controllers) {
        owner.setControllers(controllers);
    }
}
