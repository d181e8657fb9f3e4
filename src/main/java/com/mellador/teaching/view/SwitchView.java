/*
 * Two-state toggle drawn as a pill-shaped track with a white knob at the left or right end. A
 * click flips checked, redraws and calls OnChangedListener.Onchanged. setChecked changes the state
 * and redraws without calling the listener.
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
 * 开关控件：圆角轨道加圆形滑块，点击切换状态并通知 OnChangedListener。
 */
public class SwitchView extends View
{
    private static final int COLOR_ON = Color.parseColor("#4CAF50");
    private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private OnChangedListener listener;

    public interface OnChangedListener
    {
        void Onchanged(SwitchView view, boolean checked);
    }

    public SwitchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Makes the view handle taps and call performClick even without an OnClickListener.
        setClickable(true);
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        invalidate();
    }

    public void setOnChangedListener(OnChangedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        track.set(0, 0, width, height);
        paint.setColor(checked ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);

        float knobRadius = radius * 0.85f;
        // The knob's centre sits one radius from either end, and knobRadius is 85% of radius, so
        // the knob touches neither edge.
        float knobX = checked ? width - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(knobX, radius, knobRadius, paint);
    }

    @Override
    public boolean performClick()
    {
        setChecked(!checked);
        if (listener != null)
        {
            listener.Onchanged(this, checked);
        }
        // super.performClick still runs any OnClickListener and accessibility events after the
        // listener.
        return super.performClick();
    }
}
