/*
 * Static wrappers over platform calls: two fetch the notification and media projection system
 * services and return them as plain Object, so callers cast; one builds a Stop notification
 * action; one creates an empty AudioRecord builder.
 */
package app.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.media.AudioRecord;

public abstract class PermissionHelper
{
    public static Object getNotificationManager(Context context)
    {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Object getProjectionManager(Context context)
    {
        return context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * The icon is taken from the "android" package's resources, so the app needs no drawable of
     * its own; tapping Stop sends the given PendingIntent.
     */
    public static Notification.Action.Builder stopActionBuilder(PendingIntent stop)
    {
        return new Notification.Action.Builder(
                Icon.createWithResource("android", android.R.drawable.ic_menu_close_clear_cancel), "Stop", stop);
    }

    public static AudioRecord.Builder newRecordBuilder()
    {
        return new AudioRecord.Builder();
    }
}
