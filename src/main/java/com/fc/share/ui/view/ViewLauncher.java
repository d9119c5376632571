package com.fc.share.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Waiting animation while the hotspot is created: rings grow from the centre and fade out.
 */
public class ViewLauncher extends View {

    private static final int RINGS = 3;
    private static final long PERIOD = 2400;// one ring's time from centre to edge, ms

    private Paint ringPaint;
    private boolean running;
    private long startTime;

    public ViewLauncher(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3);
        ringPaint.setColor(0xff5e59a7);
    }

    /**
     * Starts the rings; a second call while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            startTime = System.currentTimeMillis();
            invalidate();
        }
    }

    public void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        long elapsed = System.currentTimeMillis() - startTime;
        for (int i = 0; i < RINGS; i++) {
            float phase = ((elapsed + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
            ringPaint.setAlpha((int) (255 * (1 - phase)));
            canvas.drawCircle(cx, cy, maxRadius * phase, ringPaint);
        }
        postInvalidateDelayed(30);
    }
}
