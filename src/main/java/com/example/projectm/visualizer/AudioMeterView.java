package com.example.projectm.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import nl.neerdael.projectm.R;

public class AudioMeterView extends View {
    public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public float level;

    public AudioMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerPaint.setColor(getResources().getColor(R.color.divider));
        fillPaint.setColor(getResources().getColor(R.color.accent));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float h = getHeight();
        // Half the height as corner radius gives both ends a semicircular cap.
        float r = h / 2.0f;
        float w = getWidth();
        RectF rect = bounds;
        rect.set(0f, 0f, w, h);
        canvas.drawRoundRect(rect, r, r, dividerPaint);
        if (level > 0f) {
            // At least h wide so a tiny level still draws a full round cap rather than a sliver.
            rect.set(0f, 0f, Math.max(h, getWidth() * level), h);
            canvas.drawRoundRect(rect, r, r, fillPaint);
        }
    }

    public void setLevel(float value) {
        float clamped = Math.max(0f, value);
        // Square root times 1.6 lifts quiet input: 0.25 maps to 0.8, and anything from about 0.39
        // up fills the bar.
        float scaled = Math.min(1f, (float) Math.sqrt(clamped) * 1.6f);
        // Rise immediately, fall off gradually
        float next = scaled >= level ? scaled : Math.max(scaled, level * 0.85f);
        // A fall step too small to see goes straight to the target, so silence reaches zero.
        if (level - next <= 0.002f) next = scaled;
        // Skips invalidate for changes too small to see, but never for the fall to zero.
        if (Math.abs(next - level) > 0.002f || next == 0f && level > 0f) {
            level = next;
            invalidate();
        }
    }
}
