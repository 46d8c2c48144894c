/*
 * Callback that receives a single integer value each time one arrives.
 */
package app.media;

public interface ValueListener
{
    void onValue(int value);
}
