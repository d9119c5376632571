/*
 * Radar animation: onDraw paints a filled disc, two rings and a 90-degree gradient wedge. A
 * ScanThread turns the wedge by advancing sweepAngle and rotateMatrix, then calling
 * postInvalidate. The thread writes the angle and matrix while the UI thread reads them in onDraw.
 * startScan must run at least once before resumeScan, because only startScan creates sweepRect and
 * the shader the wedge needs. Nothing is drawn until onMeasure has set the size.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class ViewRadar extends View {

    /**
     * Set by onMeasure; until then onDraw draws nothing and startScan uses its size argument.
     */
    private boolean laidOut;
    private int viewSize = 600;
    private int radius;// 圆的半径
    private final int ringWidth = 2;// 圆环宽度
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Current loop owner; a thread keeps running only while it is the one stored here.
     */
    private volatile ScanThread scanThread;
    private boolean scanning = false;
    private int sweepAngle = 0;
    private Shader sweepShader;
    private Paint sweepPaint;
    private RectF sweepRect;
    private Matrix rotateMatrix = new Matrix();

    public ViewRadar(Context context) {
        super(context);
        init();
    }

    public ViewRadar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        initPaints();
        this.setBackgroundColor(0);
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(1);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff5e59a7);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.rgb(122, 117, 190));

        sweepPaint = new Paint();
        sweepPaint.setStrokeWidth(2);
        sweepPaint.setColor(Color.rgb(122, 117, 190));
        sweepPaint.setAntiAlias(true);
    }

    /**
     * Starts a new thread only when none is stored (after stopScan or before any start), and
     * reuses the existing rect and shader.
     */
    public void resumeScan() {
        if (scanThread == null) {
            scanning = true;
            scanThread = new ScanThread();
            scanThread.start();
        }
    }

    /**
     * Before layout the given size sets the radius, e.g. 600 gives 300; after onMeasure the
     * measured size wins and the argument is ignored. Replacing scanThread makes any running
     * thread exit at its next loop check.
     */
    public void startScan(int viewSize) {
        if (!laidOut) {
            this.viewSize = viewSize;
            radius = viewSize >> 1;
        }
        this.sweepRect = new RectF(0, 0, this.viewSize, this.viewSize);
        this.sweepShader = new SweepGradient(this.radius, this.radius,
                Color.TRANSPARENT, Color.rgb(122, 117, 190));
        scanning = true;
        this.sweepPaint.setShader(sweepShader);
        scanThread = new ScanThread();
        scanThread.start();
    }

    /**
     * The loop ends when scanning is false or another thread has taken its place, which it sees
     * after its current sleep.
     */
    public void stopScan() {
        if (scanning) {
            Thread.interrupted();
            scanning = false;
            scanThread = null;
        }
    }

    protected class ScanThread extends Thread {

        @Override
        public void run() {
            // Each step adds 2 degrees and sleeps 15 ms, so a full turn takes 180 steps and at
            // least 2.7 s.
            while (scanning && scanThread == this) {
                sweepAngle += 2;

                // Wraps only past 360: 362 becomes 2, while 360 itself stays and draws the same as
                // 0.
                if (sweepAngle > 360) {
                    sweepAngle = sweepAngle % 360;
                }

                rotateMatrix.reset();
                rotateMatrix.postRotate(sweepAngle, radius, radius);

                postInvalidate();

                try {
                    sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!laidOut || null == canvas)
            return;
        // The outer ring uses radius minus 1 because the 2-pixel stroke is centred on the path, so
        // its outer edge lands on the view's edge.
        canvas.drawCircle(radius, radius, radius, fillPaint);
        canvas.drawCircle(radius, radius, radius >> 1, strokePaint);
        canvas.drawCircle(radius, radius, radius - 1, strokePaint);
        // Rotating the canvas turns the fixed 0-to-90-degree arc by sweepAngle around the centre.
        canvas.concat(rotateMatrix);
        canvas.drawArc(sweepRect, 0, 90, true, sweepPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is used, so the view is drawn as a square of that width; an odd width
        // loses a pixel, e.g. 601 gives radius 300.
        viewSize = this.getMeasuredWidth();
        radius = viewSize >> 1;
        laidOut = true;
    }
}
