package app.render;

import static app.render.MemoryPolicy.canPreloadBackward;
import static app.render.MemoryPolicy.canPreloadForward;
import static app.render.MemoryPolicy.hasHeadroom;
import static app.render.MemoryPolicy.reserveBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.projectm.visualizer.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media.SettingsActionListener;
import nl.neerdael.projectm.core.ProjectMJNI;

/** The render height rules of QualityController and the memory checks of MemoryPolicy. */
@RunWith(RobolectricTestRunner.class) // for Log and the listener's (unstarted) activity
public class QualityControllerTest {
    static final long MIB = 1L << 20;
    // At 8 GiB with threshold 0 the reserve is 128 MiB, so 192 MiB must stay available.
    static final long NEED = 192 * MIB;
    final MemoryProvider saved = MemoryPolicy.provider;
    MemoryStatus current;

    @After
    public void restore() {
        MemoryPolicy.provider = saved;
    }

    static MemoryStatus status(long available, boolean low) {
        return new MemoryStatus(8L << 30, available, 0, low);
    }

    /** A 1080-line display (heights 360..1080) at tier 2: floor 540, top 1080. */
    QualityController controller(MemoryStatus status) {
        return controller(status, 1080, 2);
    }

    QualityController controller(MemoryStatus status, int displayHeight, int tier) {
        current = status;
        MemoryPolicy.provider = () -> current;
        int width = displayHeight * 16 / 9;
        return new QualityController(new SizeScaler(width, displayHeight, width, displayHeight, 16f / 9),
                new QualityPreset(tier, 4096),
                new SettingsActionListener(Robolectric.buildActivity(MainActivity.class).get(), 17));
    }

    static void assertHeight(int height, QualityController controller) {
        assertEquals(height, controller.currentHeight());
        assertEquals(height, ProjectMJNI.getRenderHeight());
    }

    @Test
    public void reevaluateStepsDownOnLowMemory() {
        QualityController controller = controller(status(4096 * MIB, false));
        controller.reevaluate(false);
        assertHeight(1080, controller);
        // available MiB, low memory, height: one step when short, two when low, never below the floor
        long[][] cases = {{180, 1, 720}, {100, 1, 540}, {180, 0, 900}};
        for (long[] c : cases) {
            controller = controller(status(c[0] * MIB, c[1] == 1));
            controller.reevaluate(false);
            assertHeight((int) c[2], controller);
            assertTrue(controller.forced);
            assertEquals(1080, controller.heights[controller.preferredHeightIndex]);
        }
        // With memory back the height is not raised, and the cap keeps an update pending; no status means the floor.
        current = status(4096 * MIB, false);
        controller.reevaluate(false);
        assertHeight(900, controller);
        assertTrue(controller.needsUpdate);
        controller = controller(null);
        controller.reevaluate(false);
        assertHeight(540, controller);
    }

    @Test
    public void resolutionModeCapsOrKeepsPreferredHeight() {
        QualityController controller = controller(status(4096 * MIB, false));
        controller.applyResolutionMode(720, 1080);
        assertHeight(720, controller);
        assertFalse(controller.isUnrestricted() || controller.forced);
        controller.applyResolutionMode(-1, 0);
        assertHeight(1080, controller);
        // Unrestricted: the preferred height, not below the floor; a cap not offered means unrestricted.
        controller.applyResolutionMode(0, 900);
        assertHeight(900, controller);
        controller.applyResolutionMode(0, 360);
        assertHeight(540, controller);
        controller.applyResolutionMode(900, 0);
        assertHeight(1080, controller);
        assertTrue(controller.isUnrestricted());
        // A cap that memory cannot hold steps down until the new frame fits and counts as forced.
        current = status(250 * MIB, false);
        controller.applyResolutionMode(1080, 0);
        assertHeight(720, controller);
        assertTrue(controller.forced);
    }

    @Test
    public void trailsRaiseTheEstimateOnlyAbove1330Lines() {
        QualityController controller = controller(status(4096 * MIB, false), 1440, 3);
        int top = controller.heights.length - 1;
        long plain = controller.estimateMemory(top);
        long lower = controller.estimateMemory(top - 1);
        controller.onSceneChanged(1, 0);
        assertEquals(plain / 32 * 40, controller.estimateMemory(top));
        assertEquals(lower, controller.estimateMemory(top - 1));
    }

    @Test
    public void memoryPolicyChecks() {
        // Threshold + 128 MiB; below 3.5 GiB at least a fifth of the total.
        assertEquals((2L << 30) / 5, reserveBytes(new MemoryStatus(2L << 30, 0, 200 * MIB, false)));
        assertEquals(628 * MIB, reserveBytes(new MemoryStatus(2L << 30, 0, 500 * MIB, false)));
        assertEquals(328 * MIB, reserveBytes(new MemoryStatus(0xE0000000L, 0, 200 * MIB, false)));
        MemoryStatus invalid = new MemoryStatus(MIB, 2 * MIB, 0, false);
        assertEquals(Long.MAX_VALUE, reserveBytes(invalid));

        assertTrue(hasHeadroom(status(NEED, false)));
        assertFalse(hasHeadroom(status(NEED - 1, false)));
        assertFalse(hasHeadroom(status(8L << 30, true)) || hasHeadroom(null) || hasHeadroom(invalid));

        // Forward: the growth and half the new size come off what is available.
        assertTrue(canPreloadForward(status(NEED + 400, false), 200, 400));
        assertFalse(canPreloadForward(status(NEED + 399, false), 200, 400));
        assertTrue(canPreloadForward(status(NEED + 200, false), 1000, 400));
        assertFalse(canPreloadForward(status(NEED + 199, false), 1000, 400));
        assertFalse(canPreloadForward(status(8L << 30, true), 0, 0) || canPreloadForward(invalid, 0, 0));

        // Backward: what a smaller frame frees counts, and low memory is not consulted.
        assertTrue(canPreloadBackward(status(NEED - 100, true), 300, 200));
        assertFalse(canPreloadBackward(status(NEED - 100, true), 200, 300));
        assertFalse(canPreloadBackward(invalid, 0, 0));
    }
}
