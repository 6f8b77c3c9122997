/*
 * Stand-in for the circleprogress library's ArcProgress, which no registry here serves: a view that
 * draws an open arc filled for progress of max, the progress in its middle and the bottom text below.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int max = 100;
    private int progress;
    private String bottomText = "";

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * This stub keeps a progress above max as given, whereas the library's ArcProgress wraps it to
     * progress % max.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 14f;
        arc.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arc, 135, 270, false, paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        canvas.drawArc(arc, 135, 270f * Math.min(progress, max) / max, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(stroke * 2);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f + stroke, paint);
        paint.setTextSize(stroke);
        canvas.drawText(bottomText, getWidth() / 2f, getHeight() - stroke, paint);
    }
}
