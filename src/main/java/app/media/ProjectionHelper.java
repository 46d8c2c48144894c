/*
 * Static helpers for playback capture: one starts a service in the foreground under notification
 * id 1, and the rest build an AudioPlaybackCaptureConfiguration from a media projection, with each
 * usage added by its own call that returns the same builder, so calls chain.
 */
package app.media;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.os.Build;

public abstract class ProjectionHelper
{
    public static void startForeground(Service service, Notification notification)
    {
        // From API 29 a service holding a media projection must declare that type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else
            service.startForeground(1, notification);
    }

    /**
     * Does nothing; calling it before newCaptureConfig has no effect.
     */
    public static void prepareCapture()
    {
        // Nothing needs setting up before the capture configuration is built.
    }

    public static AudioPlaybackCaptureConfiguration.Builder newCaptureConfig(MediaProjection projection)
    {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }

    /**
     * Capture only matches the usages added, so a stream whose usage was never added is not
     * captured.
     */
    public static AudioPlaybackCaptureConfiguration.Builder addMediaUsage(AudioPlaybackCaptureConfiguration.Builder builder)
    {
        return builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
    }

    public static AudioPlaybackCaptureConfiguration.Builder addGameUsage(AudioPlaybackCaptureConfiguration.Builder builder)
    {
        return builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
    }

    /**
     * Adds the usage that streams get when they declare none.
     */
    public static AudioPlaybackCaptureConfiguration.Builder addUnknownUsage(AudioPlaybackCaptureConfiguration.Builder builder)
    {
        return builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
    }
}
