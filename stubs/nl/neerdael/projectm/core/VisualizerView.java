package nl.neerdael.projectm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import app.render.VisualizerFrameCallback;

/**
 * Stand-in for the native renderer's GL surface view, which is not rebuilt. A plain black View
 * with its own render thread; each rendered frame steps ProjectMJNI, and the current preset name
 * is drawn as text.
 */
public class VisualizerView extends View {
    public final Handler renderHandler;
    public volatile boolean renderLoopActive;
    public int frameCounter;
    public int frameDivisor = 1;
    final HandlerThread renderThread = new HandlerThread("VisualizerRender");
    final VisualizerFrameCallback frameCallback = new VisualizerFrameCallback(this);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    volatile String shownName = "";
    // One frame on the render thread; redraws only when the preset changed.
    final Runnable renderTask = () -> {
        ProjectMJNI.renderFrame();
        String name = ProjectMJNI.getCurrentPresetName();
        if (!name.equals(shownName)) {
            shownName = name;
            postInvalidate();
        }
    };

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        setBackgroundColor(Color.BLACK);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32f * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void queueEvent(Runnable r) {
        renderHandler.post(r);
    }

    public void requestRender() {
        renderHandler.post(renderTask);
    }

    public void onResume() {
        renderLoopActive = true;
        // Removed first so a quick pause/resume does not run two loops.
        Choreographer choreographer = Choreographer.getInstance();
        choreographer.removeFrameCallback(frameCallback);
        choreographer.postFrameCallback(frameCallback);
    }

    public void onPause() {
        renderLoopActive = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(shownName, getWidth() / 2f, getHeight() / 2f, paint);
    }

    // Events already queued (e.g. the release) still run before the thread ends.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderLoopActive = false;
        renderThread.quitSafely();
    }
}
