package app.media;

import android.media.AudioRecord;

import nl.neerdael.projectm.core.ProjectMJNI;

/**
 * Reads 16-bit mono PCM from the factory's recorder on its own daemon thread and hands it to the
 * renderer. Whoever stops it clears running and stops the recorder under this object's lock.
 */
public final class AudioCapture implements Runnable {
    public volatile boolean running = true;
    public AudioRecord record;
    public volatile String status = "Starting";
    public final RecordFactory factory;
    public final StopCallback onStop;

    public AudioCapture(RecordFactory factory, StopCallback onStop) {
        this.factory = factory;
        this.onStop = onStop;
        Thread thread = new Thread(this, "AudioCapture");
        // A daemon thread never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            AudioRecord created = factory.createRecord();
            synchronized (this) {
                record = created;
                // A stop that came before the recorder existed leaves it unstarted.
                if (running) created.startRecording();
            }
            short[] buffer = new short[2048];
            while (running) {
                int count = created.read(buffer, 0, buffer.length);
                if (count < 0) break;
                if (count > 0) {
                    ProjectMJNI.addAudioData(buffer, count);
                    status = "Listening";
                }
            }
            status = "Stopped";
        } catch (RuntimeException e) {
            status = "Unavailable";
        }
        synchronized (this) {
            // Released under the lock so a concurrent stop never touches a released recorder.
            if (record != null) record.release();
            record = null;
        }
        // Only an end nobody asked for tears down the owner.
        if (running && onStop != null) onStop.run();
    }
}
