package app.media;

import android.media.AudioRecord;

/**
 * Makes the recorder an AudioCapture reads from.
 */
public interface RecordFactory
{
    AudioRecord createRecord();
}
