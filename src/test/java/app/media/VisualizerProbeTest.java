/*
 * Tests VisualizerProbe.pickLoudestSession against a Robolectric shadow of Visualizer that fills
 * each session's waveform with the single sample value listed in PLAYING. An unlisted session
 * fails construction and a value of -1 fails reads. Together these cover unsupported sessions,
 * failed reads, silence, a level exactly at the threshold, and ties.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import android.media.audiofx.Visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VisualizerProbeTest.Player.class)
public class VisualizerProbeTest {
    /** Sample value each session plays; -1 fails its reads, and a session not listed has no Visualizer. */
    static final Map<Integer, Integer> PLAYING = new HashMap<>();

    @Implements(Visualizer.class)
    public static class Player extends ShadowVisualizer {
        @RealObject Visualizer real;

        @Implementation
        protected void __constructor__(int session) {
            Integer sample = PLAYING.get(session);
            // Throwing before the real constructor runs makes the session look like one with no
            // effect available.
            if (sample == null) throw new UnsupportedOperationException("no effect for session " + session);
            setSource(new VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    // Every byte gets the same value, so its distance from the unsigned midpoint
                    // 128 is constant: 128 gives 0, 130 gives 2 and 140 gives 12.
                    Arrays.fill(waveform, (byte) (int) sample);
                    return sample < 0 ? Visualizer.ERROR : Visualizer.SUCCESS;
                }
            });
            // The real constructor runs only after the source is set, which binds this shadow to
            // the new Visualizer.
            Shadow.invokeConstructor(Visualizer.class, real, ClassParameter.from(int.class, session));
        }

        // The host's native layer reports no range.
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }
    }

    @Test
    public void loudestSessionAtOrAboveTwoWinsAndLaterWinsTies() {
        PLAYING.put(10, 128); // silence
        PLAYING.put(20, 130); // RMS exactly 2
        PLAYING.put(30, 140);
        PLAYING.put(40, 140);
        PLAYING.put(60, -1);
        // The probe's counters are static and carry over between calls, so they are reset first.
        VisualizerProbe.unsupportedIds.clear();
        VisualizerProbe.failedCount = 0;
        // Tracing the input: 10 is silent, 30 and 40 both reach 12, 50 is unsupported, 20 reaches
        // exactly 2, and 60 fails its read, so 40 wins as the later of the tie.
        assertEquals(40, VisualizerProbe.pickLoudestSession(new int[] {10, 30, 50, 20, 40, 60}));
        assertEquals(Arrays.asList(50), VisualizerProbe.unsupportedIds);
        assertEquals(1, VisualizerProbe.failedCount);
        // 20, at exactly 2, is enough to beat silent 10; silence alone and an unsupported session
        // alone both give 0.
        assertEquals(20, VisualizerProbe.pickLoudestSession(new int[] {20, 10}));
        assertEquals(0, VisualizerProbe.pickLoudestSession(new int[] {10}));
        assertEquals(0, VisualizerProbe.pickLoudestSession(new int[] {50}));
    }
}
