/*
 * Callback that receives an integer progress value whenever one is reported.
 */
package app.media;

public interface ProgressListener
{
    void onProgress(int progress);
}
