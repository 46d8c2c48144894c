package app.media;

/**
 * Reports a preset pack's load status: 0 unknown, 1 loading, 2 ready, 3 failed.
 */
public interface PackStatusSource
{
    int getPackStatus(long packId);
}
