/*
 * Wraps the notification and foreground-service calls used by phone-playback capture, all tied to
 * the "phone_audio" channel. These constructors and startForegroundService need Android 8 (O) or
 * later.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.example.projectm.visualizer.MainActivity;
import com.example.projectm.visualizer.PhonePlaybackService;

public abstract class NotificationHelper
{
    public static Notification.Builder createBuilder(PhonePlaybackService context)
    {
        // The channel id must match the one built by createChannel.
        return new Notification.Builder(context, "phone_audio");
    }

    public static NotificationChannel createChannel()
    {
        return new NotificationChannel(
                "phone_audio",
                "Phone playback capture",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void init()
    {
    }

    public static void startService(MainActivity activity, Intent intent)
    {
        activity.startForegroundService(intent);
    }
}
