package app.render;

/**
 * Source of system memory figures.
 */
public interface MemoryProvider {

    /**
     * Gets current system memory status, or {@code null} if unavailable or failed.
     */
    MemoryStatus getStatus();

}
