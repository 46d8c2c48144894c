/*
 * A started service that captures audio played by other apps through a MediaProjection while
 * showing an ongoing notification. onStartCommand needs the consent result Intent under the
 * "projection_consent" extra. It first tears down any earlier session, then posts the
 * notification, obtains and watches the projection, and builds an AudioCapture from it. The static
 * instance is published only after every step succeeds, and stopCapture clears it along with the
 * capture, the projection and the foreground state.
 */
package com.example.projectm.visualizer;

import app.media.AudioCapture;
import app.media.CaptureSource;
import app.media.NotificationHelper;
import app.media.PermissionHelper;
import app.media.ProjectionCallback;
import app.media.ProjectionHelper;
import app.media.StopCallback;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public final class PhonePlaybackService extends Service {
    public static volatile PhonePlaybackService instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ProjectionCallback projectionCallback = new ProjectionCallback(this);
    public MediaProjection projection;
    public AudioCapture capture;

    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // Playback capture needs Android 10 (Q); the notification's stop action sends the "stop"
        // action back here, which ends the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || intent == null || "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent consent = intent.getParcelableExtra("projection_consent");
        if (consent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Releases a previous projection and capture so a repeated start does not leave them
        // running.
        stopCapture();
        try {
            NotificationManager manager = (NotificationManager) PermissionHelper.getNotificationManager(this);
            NotificationHelper.init();
            manager.createNotificationChannel(NotificationHelper.createChannel());
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, PhonePlaybackService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = NotificationHelper.createBuilder(this)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("ProjectM Android")
                    .setContentText("Visualizing phone playback")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .addAction(PermissionHelper.stopActionBuilder(stop).build())
                    .build();
            ProjectionHelper.startForeground(this, notification);
            projection = ((MediaProjectionManager) PermissionHelper.getProjectionManager(this)).getMediaProjection(Activity.RESULT_OK, consent);
            // Throwing here sends a refused consent through the same cleanup as other failures.
            if (projection == null) throw new IllegalStateException("Playback consent unavailable");
            // Callbacks arrive on the main thread through mainHandler.
            projection.registerCallback(projectionCallback, mainHandler);
            ProjectionHelper.prepareCapture();
            AudioPlaybackCaptureConfiguration configuration = ProjectionHelper.addUnknownUsage(ProjectionHelper.addGameUsage(ProjectionHelper.addMediaUsage(ProjectionHelper.newCaptureConfig(projection))))
                    .build();
            capture = new AudioCapture(new CaptureSource(configuration), new StopCallback(this, 0));
            // Set last, so instance points here only once a capture exists.
            instance = this;
        } catch (RuntimeException exception) {
            Log.w("ProjectMTV", "Phone playback capture unavailable", exception);
            stopCapture();
            stopSelf();
        }
        // START_NOT_STICKY means the system does not restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    public final void stopCapture() {
        // Clears the shared reference only when it still points at this service.
        if (instance == this) instance = null;
        if (capture != null) {
            // Locks the capture object while flagging it stopped and stopping its recorder; a stop
            // failure is ignored so the rest of the teardown still runs.
            synchronized(capture) {
                capture.running = false;
                if (capture.record != null) {
                    try { capture.record.stop(); } catch (RuntimeException ignored) {}
                }
            }
            capture = null;
        }
        if (projection != null) {
            // Unregistering before stop keeps the projection's stop callback from reaching this
            // service for a stop it started itself.
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        // Also removes the notification; the method can run repeatedly, since each field is nulled
        // after release.
        stopForeground(true);
    }

    @Override public final void onDestroy() {
        stopCapture();
        // Drops any messages still queued on the main handler.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
