/*
 * Drives rendering from Choreographer frames. Each frame it counts, requests a render on every
 * frameDivisor-th frame and reposts itself. It stops reposting once the view's renderLoopActive is
 * false.
 */
package app.render;

import android.view.Choreographer;

import nl.neerdael.projectm.core.VisualizerView;

public final class VisualizerFrameCallback implements Choreographer.FrameCallback {

    public final VisualizerView view;

    public VisualizerFrameCallback(VisualizerView view) {
        this.view = view;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        if (!view.renderLoopActive) {
            return;
        }
        if (++view.frameCounter % view.frameDivisor == 0) {
            view.requestRender();
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

}
