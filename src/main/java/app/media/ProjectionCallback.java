package app.media;

import android.media.projection.MediaProjection;

import com.example.projectm.visualizer.PhonePlaybackService;

/**
 * Tears the service down when the system or the user ends the media projection.
 */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final PhonePlaybackService service;

    public ProjectionCallback(PhonePlaybackService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        // Posted rather than run here, as teardown unregisters this callback.
        new StopCallback(service, 0).run();
    }
}
