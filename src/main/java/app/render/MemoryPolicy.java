package app.render;

import app.media.PackProbe;

/**
 * Memory headroom checks for loading and keeping frames.
 *
 * <p>Every check fails when the status is missing or not valid.</p>
 *
 * @see app.render.MemoryStatus#isValid()
 */
public abstract class MemoryPolicy {

    /** Bytes that must remain available on top of {@link #reserveBytes}. */
    static final long FRAME_BYTES = 64L * 1024 * 1024;

    /** Below 3.5 GiB of total memory, at least this fraction of it is reserved. */
    static final int HEADROOM_DIVISOR = 5;

    /** Not read by the checks here. */
    public static boolean enabled;

    /**
     * Source of system memory status.
     */
    public static volatile MemoryProvider provider = new PackProbe(9);

    /**
     * Gets whether memory is not low and the available memory covers the reserve plus
     * {@link #FRAME_BYTES}.
     *
     * @param status status snapshot.
     */
    public static boolean hasHeadroom(MemoryStatus status) {
        // When lowMemory is set this check fails even if the available bytes would suffice.
        return status != null && status.isValid() && !status.lowMemory
                && status.availableBytes >= reserveBytes(status) + FRAME_BYTES;
    }

    /**
     * Gets whether memory is not low and the available memory, less the growth from
     * {@code currentBytes} to {@code targetBytes} and less half of {@code targetBytes},
     * still covers the reserve plus {@link #FRAME_BYTES}.
     *
     * @param status       status snapshot.
     * @param currentBytes bytes currently held.
     * @param targetBytes  bytes that would be held.
     */
    public static boolean canPreloadForward(MemoryStatus status, long currentBytes, long targetBytes) {
        if (status == null || !status.isValid() || status.lowMemory) {
            return false;
        }
        // For example, 1000 available bytes, currentBytes 200 and targetBytes 400 give 1000 - 200
        // - 200 = 600.
        final long remaining = status.availableBytes - Math.max(0, targetBytes - currentBytes) - targetBytes / 2;
        return remaining >= reserveBytes(status) + FRAME_BYTES;
    }

    /**
     * Gets whether the available memory, plus what is freed by going from {@code currentBytes}
     * down to {@code targetBytes}, covers the reserve plus {@link #FRAME_BYTES}.
     *
     * @param status       status snapshot.
     * @param currentBytes bytes currently held.
     * @param targetBytes  bytes that would be held.
     */
    public static boolean canPreloadBackward(MemoryStatus status, long currentBytes, long targetBytes) {
        // Unlike the other two checks, lowMemory is not consulted here.
        return status != null && status.isValid()
                && status.availableBytes + Math.max(0, currentBytes - targetBytes)
                >= reserveBytes(status) + FRAME_BYTES;
    }

    /**
     * Gets the bytes to keep free: the low-memory threshold plus 128 MiB, and below 3.5 GiB
     * of total memory at least a fifth of the total. {@link Long#MAX_VALUE} for an invalid status.
     */
    public static long reserveBytes(MemoryStatus status) {
        if (status == null || !status.isValid()) {
            // Only reached from the checks after validity has passed; adding FRAME_BYTES to
            // MAX_VALUE would overflow to a negative number.
            return Long.MAX_VALUE;
        }
        // The threshold plus 128 MiB.
        final long reserve = status.threshold + (2 * FRAME_BYTES);
        // 0xE0000000 is 3.5 GiB. For example, 2 GiB total with a 200 MiB threshold gives max(409.6
        // MiB, 328 MiB), about 410 MiB.
        return status.totalBytes >= 0xE0000000L ? reserve : Math.max(status.totalBytes / HEADROOM_DIVISOR, reserve);
    }
}
