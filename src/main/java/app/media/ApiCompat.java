/*
 * Asks the given context whether the app holds the record-audio permission and returns the grant
 * result unchanged.
 */
package app.media;

import android.Manifest;
import android.content.Context;

public abstract class ApiCompat
{
    public static int checkRecordPermission(Context context)
    {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }
}
