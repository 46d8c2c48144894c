/*
 * Reports whether an operation has been cancelled and should stop.
 */
package app.media;

public interface CancelCheck
{
    boolean isCancelled();
}
