package app.media;

import android.app.Activity;

public abstract class SystemServices
{
    public static void requestPermissions(Activity activity, String[] permissions)
    {
        // Request code 1: MainActivity.onRequestPermissionsResult starts capture on a grant.
        activity.requestPermissions(permissions, 1);
    }
}
