package app.media;

import com.example.projectm.visualizer.PhonePlaybackService;

/**
 * Kind 0 runs on any thread and posts kind 1 to the service's main thread; kind 1 stops the
 * capture and the service.
 */
public final class StopCallback implements Runnable {
    public final PhonePlaybackService service;
    public final int kind;

    public StopCallback(PhonePlaybackService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            service.mainHandler.post(new StopCallback(service, 1));
        } else {
            service.stopCapture();
            service.stopSelf();
        }
    }
}
