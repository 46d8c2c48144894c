/*
 * Picks a render height from a ladder of heights limited by the display, and keeps it within
 * memory limits. The constructor builds the ladder and a floor and ceiling from the preset.
 * applyResolutionMode sets the user cap and the starting index. onSceneChanged and reevaluate step
 * the index down when MemoryPolicy rejects the estimated memory. capMaxIndex and applyQualityIndex
 * move the index and report it through onRenderHeightChanged, while resetState and startHold
 * restart the shared counters and the hold window after each change.
 */
package app.render;

import app.media.IndexMath;
import app.media.SettingsActionListener;

import android.util.Log;

import java.util.ArrayList;

public final class QualityController {

    private static final String TAG = "QualityController";

    private static final int STABILITY_CHECKS = 3;
    private static final long HOLD_DURATION_MS = 3000;

    /**
     * Candidate heights in ascending order; indexForHeight relies on this order to return the
     * highest entry that is not above a given height.
     */
    public static final int[] RESOLUTIONS = new int[]{360, 432, 540, 720, 900, 1080, 1260, 1440, 1800, 2160};

    public final MemoryProvider memoryProvider;
    public final SettingsActionListener renderer;

    public final SizeScaler display;
    public final int minIndex;
    public final int maxIndex;
    public final int[] heights;

    /**
     * Per index, the tick before which that index is blocked, and how many times it has been
     * blocked; both are written by updateFrameBudget.
     */
    public final int[] frameBudgets;
    public final int[] hitCounts;

    public MemoryStatus snapshot;
    public long currentBudget;
    public int trailLevel;
    public long transitionMs;

    public int currentIndex;
    public int preferredHeightIndex;
    /**
     * Upper bound on currentIndex; it starts at the top of the ladder and capMaxIndex can only
     * lower it.
     */
    public int maxAllowedIndex;

    public int preferredIndex = -1;
    /**
     * 0 means unrestricted, -1 means the top of the ladder, and any other value is a height taken
     * from resolutionModes.
     */
    public int heightCap;
    public float targetFps = 60f;

    public boolean initialized;
    public boolean forced;
    public int baseOffset;
    public boolean degraded;
    public boolean active;
    public boolean skipSlowPresets;
    public long holdUntil;
    public int tickCount;
    public float loadScore;
    public int stableCount;
    public int lastHighIndex = -1;
    public int lastLowIndex = -1;
    public long cooldownUntil;
    public int skipCount;
    public int dropCount;
    public int holdCount;
    public boolean needsUpdate;

    public QualityController(SizeScaler scaler, QualityPreset preset, SettingsActionListener renderer) {
        this.renderer = renderer;
        this.display = scaler;
        this.memoryProvider = MemoryPolicy.provider;

        ArrayList<Integer> valid = new ArrayList<>();
        int max = scaler.denominator;
        for (int resolution : RESOLUTIONS) {
            if (resolution <= max) {
                valid.add(resolution);
            }
        }
        // The display height is appended when no standard height equals it, so the ladder ends at
        // the display height; for example, a 1200 display gives 360, 432, 540, 720, 900, 1080,
        // then 1200.
        if (valid.isEmpty() || valid.get(valid.size() - 1) < max) {
            valid.add(max);
        }

        heights = new int[valid.size()];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = valid.get(i);
        }

        frameBudgets = new int[heights.length];
        hitCounts = new int[heights.length];

        // The tier after IndexMath.decrementChecked selects the range: 2 gives 720 to 1440, 1
        // gives 540 to 1080, and anything else 360 to 720, each snapped down onto the ladder. The
        // ceiling is never below the floor.
        minIndex = indexForHeight(switch (IndexMath.decrementChecked(preset.tier)) {
            case 2 -> 720;
            case 1 -> 540;
            default -> 360;
        });
        maxIndex = Math.max(minIndex, indexForHeight(switch (IndexMath.decrementChecked(preset.tier)) {
            case 2 -> 1440;
            case 1 -> 1080;
            default -> 720; }));

        currentIndex = maxIndex;
        preferredHeightIndex = maxIndex;
        maxAllowedIndex = heights.length - 1;
    }

    /**
     * Lists the selectable caps: 0 first, then each of 720, 1080, 1440 and 2160 that fits the
     * display, then -1; for example, a 1080 display gives {0, 720, 1080, -1}.
     */
    public static int[] resolutionModes(SizeScaler scaler) {
        int maxHeight = scaler.denominator;
        int[] qualityTiers = {720, 1080, 1440, 2160};

        ArrayList<Integer> indices = new ArrayList<>();
        indices.add(0);
        for (int tier : qualityTiers) {
            if (tier <= maxHeight) {
                indices.add(tier);
            }
        }
        indices.add(-1);

        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    /**
     * Any value outside resolutionModes's list becomes 0, so an unknown cap means unrestricted.
     */
    public static int validateResolutionMode(SizeScaler scaler, int selected) {
        int[] tiers = resolutionModes(scaler);
        for (int h : tiers) {
            if (h == selected) {
                return selected;
            }
        }
        return 0; // fallback to unlimited
    }

    public final boolean isUnrestricted() {
        return heightCap == 0;
    }

    public final void applyResolutionMode(int resolutionMode, int preferredHeight) {
        heightCap = validateResolutionMode(display, resolutionMode);
        // The old estimate serves as a budget only when the controller has already run, is not
        // degraded and sits at preferredIndex; otherwise the budget is 0.
        boolean validState = initialized && !degraded && currentIndex == preferredIndex;

        // Measured before resetState and the index change, so it reflects the height in use when
        // the call arrived.
        long budget = validState ? estimateMemory(currentIndex) : 0;
        resetState();

        // Overrides the 3000 ms hold that resetState just set, so this hold ends at once.
        startHold(0);

        if (isUnrestricted()) {
            // The caller's height, or the ceiling when it is 0 or less, becomes the preferred
            // index, never below the floor.
            preferredHeightIndex = Math.max(minIndex, preferredHeight > 0 ? indexForHeight(preferredHeight) : maxIndex);
        }

        int targetHeight;
        if (isUnrestricted()) {
            targetHeight = preferredHeightIndex;
        } else if (heightCap == -1) {
            targetHeight = heights.length - 1;
        } else {
            targetHeight = indexForHeight(heightCap);
        }
        targetHeight = Math.max(minIndex, targetHeight);

        currentIndex = Math.min(maxAllowedIndex, targetHeight);

        // A new index whose estimate fits the old budget is accepted without querying memory.
        if (validState && estimateMemory(currentIndex) <= budget) {

            needsUpdate = currentIndex < targetHeight || !MemoryPolicy.hasHeadroom(snapshot);
            if (currentIndex != preferredIndex) {
                degraded = true;
            }
        } else {

            degraded = true;

            try {
                snapshot = memoryProvider.getStatus();
            } catch (RuntimeException e) {
                snapshot = null;
            }

            if (snapshot == null || !snapshot.isValid()) {
                // No usable memory status: fall back to static limits
                currentIndex = initialized ? minIndex : Math.min(currentIndex, maxIndex);
                needsUpdate = true;
            } else {
                // Steps down one index at a time until MemoryPolicy accepts the estimate against
                // the old budget or the floor is reached.
                while (currentIndex > minIndex && !MemoryPolicy.canPreloadForward(snapshot, budget, estimateMemory(currentIndex))) {
                    currentIndex--;
                }
                needsUpdate = currentIndex < targetHeight || !MemoryPolicy.hasHeadroom(snapshot);
            }
        }

        // Records that maxAllowedIndex or memory kept the index below the target.
        forced = currentIndex < targetHeight;
        initialized = true;
        renderer.onRenderHeightChanged(currentHeight());
    }

    public final void onSceneChanged(int trailLevel, int transitionSeconds) {
        // The budget uses the old trail level and transition time, and scenePeak uses the new ones
        // at the same index, so only the scene change is compared.
        currentBudget = estimateMemory(currentIndex);
        this.trailLevel = Math.max(0, Math.min(2, trailLevel));
        transitionMs = Math.max(0, transitionSeconds) * 1000L;

        if (!initialized) return;

        long scenePeak = estimateMemory(currentIndex);
        if (scenePeak <= currentBudget) return;

        try {
            snapshot = memoryProvider.getStatus();
        } catch (RuntimeException e) {
            snapshot = null;
        }

        // A degraded controller is checked against a zero budget.
        long peakBudget = degraded ? 0 : currentBudget;
        if (MemoryPolicy.canPreloadForward(snapshot, peakBudget, estimateMemory(currentIndex))) {
            return;
        }

        int targetIndex = currentIndex;
        // The do-while steps down at least once. At the floor it reaches minIndex - 1, and the
        // Math.max call below restores the floor.
        do {
            targetIndex--;
        } while (targetIndex > minIndex && !MemoryPolicy.canPreloadForward(snapshot, peakBudget, estimateMemory(targetIndex)));

        // Sets a 10-second cooldown timestamp before capping.
        cooldownUntil = System.currentTimeMillis() + 10000L;
        capMaxIndex(Math.max(minIndex, targetIndex));
    }

    public final void reevaluate(boolean fromWarning) {
        if (fromWarning) {
            degraded = true;
        }

        try {
            snapshot = memoryProvider.getStatus();
        } catch (RuntimeException e) {
            snapshot = null;
        }

        resetState();
        int targetIndex = currentIndex;

        if (snapshot != null && snapshot.isValid()) {
            if (degraded) {
                while (targetIndex > minIndex && !MemoryPolicy.canPreloadForward(snapshot, 0, estimateMemory(targetIndex))) {
                    targetIndex--;
                }
            } else if (!MemoryPolicy.hasHeadroom(snapshot)) {
                // A low-memory status drops two steps, otherwise one, then further while
                // canPreloadBackward rejects; for example, index 5 with lowMemory starts at 3.
                int reductionStep = snapshot.lowMemory ? 2 : 1;
                targetIndex = Math.max(minIndex, currentIndex - reductionStep);
                while (targetIndex > minIndex && !MemoryPolicy.canPreloadBackward(snapshot, estimateMemory(currentIndex), estimateMemory(targetIndex))) {
                    targetIndex--;
                }
            }
        } else {
            // Without a usable status the index goes straight to the floor.
            targetIndex = minIndex;
        }

        if (targetIndex < currentIndex) {
            cooldownUntil = System.currentTimeMillis() + 10000L;
            capMaxIndex(targetIndex);
        } else {
            // When no drop happens, needsUpdate stays set while the ladder is capped, headroom is
            // missing, or a degraded controller cannot afford the current index from zero.
            needsUpdate = maxAllowedIndex < heights.length - 1
                    || !MemoryPolicy.hasHeadroom(snapshot)
                    || (degraded && !MemoryPolicy.canPreloadForward(snapshot, 0, estimateMemory(targetIndex)));
            renderer.onRenderHeightChanged(currentHeight());
        }
    }

    /**
     * Returns 0 when every height is above the argument; for example, 1000 on a ladder containing
     * 900 and 1080 returns the index of 900.
     */
    public final int indexForHeight(int height) {
        int bestIndex = 0;
        for (int i = 0; i < heights.length; i++) {
            if (heights[i] <= height) {
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    public final int currentHeight() {
        return heights[currentIndex];
    }

    public final long estimateMemory(int index) {
        int height = heights[index];
        int width = display.scale(height);
        // Heights above 1330 (1440 and up in the standard list) cost more per pixel when any trail
        // level is set.
        boolean highComplexity = trailLevel > 0 && height > 1330;
        // If scale returns 1920 for 1080, that gives 1920*1080*32 = 66,355,200 bytes, doubled to
        // 132,710,400 while a transition time is set.
        long bytesPerPixel = (highComplexity ? 40 : 32) * (transitionMs > 0 ? 2 : 1);
        // Math.max clamps a negative width to zero, and the long operands keep the product from
        // overflowing int.
        return Math.max(0L, width) * Math.max(0L, height) * bytesPerPixel;
    }

    // Blocks this index until a later tick; the wait doubles per hit, capped at 16 ticks.
    public final void updateFrameBudget(int index) {
        int hits = hitCounts[index]++;
        // For example, the third hit (hits 2) at tick 10 gives 4 + 10 = 14; from the fifth hit on,
        // the wait stays at 16.
        frameBudgets[index] = Math.min(16, 1 << Math.min(4, hits)) + tickCount;
    }

    public final void resetState() {
        stableCount = 0;
        loadScore = 0.0f;
        lastHighIndex = -1;
        lastLowIndex = -1;
        forced = false;
        // With stableCount cleared, isAffordable refuses any raise until STABILITY_CHECKS is
        // reached again.
        startHold(HOLD_DURATION_MS);
    }

    public final void startHold(long durationMs) {
        baseOffset = 0;
        holdCount = 0;
        dropCount = 0;
        skipCount = 0;
        holdUntil = System.currentTimeMillis() + durationMs;
    }

    public final boolean isAffordable(int targetIndex) {
        // A raise needs enough stable checks, an index within maxAllowedIndex, and MemoryPolicy
        // approval of the target estimate against the current one; any refusal sets needsUpdate.
        boolean canRender = stableCount >= STABILITY_CHECKS && targetIndex <= maxAllowedIndex
                && MemoryPolicy.canPreloadForward(snapshot, estimateMemory(currentIndex), estimateMemory(targetIndex));
        if (!canRender) {
            needsUpdate = true;
        }
        return canRender;
    }

    public final void capMaxIndex(int newMax) {
        needsUpdate = true;
        stableCount = 0;
        // A newMax above the current limit leaves the limit unchanged.
        maxAllowedIndex = Math.min(maxAllowedIndex, newMax);
        loadScore = 0.0f;
        if (currentIndex > maxAllowedIndex) {
            // Passed as a forced move, so preferredHeightIndex keeps the user's choice.
            applyQualityIndex(maxAllowedIndex, "live memory headroom", true);
        }
    }

    public final void applyQualityIndex(int newIndex, String reason, boolean applyMax) {
        // Returning early skips the log, the renderer callback and the hold restart.
        if (newIndex == currentIndex) return;

        Log.i(TAG, "Render height " + heights[currentIndex] + " -> " + heights[newIndex] + ": " + reason);

        currentIndex = newIndex;
        if (!isUnrestricted()) {
            // Any change made under a cap marks the controller as degraded.
            degraded = true;
        }
        // Only voluntary changes in unrestricted mode update preferredHeightIndex. Forced moves
        // leave it alone.
        if (isUnrestricted() && !applyMax) {
            preferredHeightIndex = newIndex;
        }
        forced = applyMax;
        renderer.onRenderHeightChanged(heights[currentIndex]);
        startHold(HOLD_DURATION_MS);
    }

}
