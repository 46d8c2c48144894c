/*
 * Maps a media duration in milliseconds to an int length.
 */
package app.media;

public interface LengthMapper
{
    int mapLength(long mediaDurationMs);
}
