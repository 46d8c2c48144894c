package app.media;

import android.media.audiofx.Visualizer;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Picks the audio session with the loudest waveform by briefly attaching a Visualizer to each
 * candidate session.
 */
public abstract class VisualizerProbe {
    public static final long[] RETRY_DELAYS_MS = {500, 1500};

    // Kept across probes: sessions opened for reading, sessions that could not be opened or
    // enabled, sessions that were already enabled, failed waveform reads, and the loudest RMS
    // level seen so far.
    public static int openedCount;
    public static int failedCount;
    public static int alreadyEnabledCount;
    public static int waveFailures;
    public static double peakLevel;
    // Session ids for which no Visualizer could be created.
    public static final ArrayList unsupportedIds = new ArrayList();

    /**
     * @return the id of the loudest session with an RMS level of at least 2.0, or 0 for none.
     */
    public static int pickLoudestSession(int[] ids) {
        // The two lists grow in step, so openedIds.get(i) is the session id of opened.get(i).
        ArrayList opened = new ArrayList();
        ArrayList openedIds = new ArrayList();
        for (int id : ids) {
            Visualizer v;
            try {
                v = new Visualizer(id);
            } catch (RuntimeException e) {
                failedCount++;
                unsupportedIds.add(Integer.valueOf(id));
                continue;
            }
            try {
                // Only a Visualizer this probe enables gets the small capture size; one already
                // enabled keeps its own.
                if (!v.getEnabled()) {
                    // The smallest legal capture size keeps the probe cheap.
                    v.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
                    v.setEnabled(true);
                } else {
                    alreadyEnabledCount++;
                }
            } catch (RuntimeException notAllowed) {
                // A session that still reports enabled can be read anyway.
                if (v.getEnabled()) {
                    alreadyEnabledCount++;
                } else {
                    failedCount++;
                    // A visualizer that cannot be read is released at once; every kept one is
                    // released after its read below.
                    v.release();
                    continue;
                }
            }
            opened.add(v);
            openedIds.add(Integer.valueOf(id));
            openedCount++;
        }
        if (opened.isEmpty()) return 0;

        // Give the visualizers time to capture some audio.
        SystemClock.sleep(300);
        // A session must reach RMS 2.0 to win, and a later session wins a tie. A waveform of only
        // 130s centres to 2 and gives RMS exactly 2.0.
        double best = 2.0;
        int bestId = 0;
        for (int i = 0; i < opened.size(); i++) {
            Visualizer v = (Visualizer) opened.get(i);
            try {
                int n = v.getCaptureSize();
                byte[] bytes = new byte[n];
                if (v.getWaveForm(bytes) != Visualizer.SUCCESS) {
                    waveFailures++;
                    continue;
                }
                double rms = 0;
                if (n > 0) {
                    // RMS of the unsigned 8-bit samples, centred on 128.
                    long sum = 0;
                    for (byte e : bytes) {
                        // Masking with 0xff reads the byte as 0..255, so silence at 128 becomes 0
                        // and each square is at most 16384.
                        int centred = (e & 0xff) - 128;
                        sum += centred * centred;
                    }
                    rms = Math.sqrt(sum / (double) n);
                }
                // peakLevel records every level read, including those below the threshold.
                peakLevel = Math.max(peakLevel, rms);
                if (rms >= best) {
                    best = rms;
                    bestId = ((Integer) openedIds.get(i)).intValue();
                }
            } catch (RuntimeException e) {
                waveFailures++;
            } finally {
                v.release();
            }
        }
        return bestId;
    }

}
