/*
 * Draws a single vertical accent line at a fraction of the view's width, marking playback
 * position. updatePlayerPercent sets that fraction and redraws, and clearPointer moves the line
 * back to the left edge. A fraction of 0.25 on a 400 px view puts the line at x = 100.
 */
package com.telrenor.varecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class PointerVisualizerView extends View {
    private int width;
    private int height;
    private Paint pointerPaint = new Paint();
    private float percent = 0;

    public PointerVisualizerView(Context context) {
        super(context);
        init();
    }

    public PointerVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        pointerPaint.setStrokeWidth(4F);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    public void updatePlayerPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public void clearPointer() {
        this.percent = 0F;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The size is read here. Before the first layout both values are 0, so the line has no
        // length.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLine(percent * width, 0, percent * width, height, pointerPaint);
    }
}
