/*
 * Ring progress view whose progress value is a sweep angle in degrees, drawn clockwise from twelve
 * o'clock over a grey full ring, with centred text. The setters write volatile fields and call
 * postInvalidate, so any thread may call them and onDraw reads the latest values.
 */
package com.mellador.teaching.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度条：进度满值 360（即角度），中间显示文字。setProgress / setText 可在工作线程调用。
 */
public class RoundProgressBar extends View
{
    private static final int MAX = 360;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int progress;
    private volatile String text = "";

    public RoundProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setProgress(int progress)
    {
        // Clamps to 0..360; a percentage p maps to p * 360 / 100, so 25% is 90.
        this.progress = Math.max(0, Math.min(progress, MAX));
        postInvalidate();
    }

    public void setText(String text)
    {
        this.text = text;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float half = ringPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the ring
        // inside the square.
        oval.set(left + half, top + half, left + size - half, top + size - half);

        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.parseColor("#2196F3"));
        canvas.drawArc(oval, -90, progress, false, ringPaint);

        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the middle.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
