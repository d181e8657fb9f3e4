/*
 * EditText that shows a clear icon as its right compound drawable whenever it holds text, switched
 * from onTextChanged. Taps on the icon are reported through OnDrawableClickListener. The listener
 * decides what a tap does; the view itself does not clear the text.
 */
package com.mellador.teaching.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 右侧带清除图标的输入框：有文字时显示图标，点击图标回调 OnDrawableClickListener。
 */
public class CleanableEditText extends EditText
{
    private Drawable clearDrawable;
    private OnDrawableClickListener onDrawableClickListener;

    public interface OnDrawableClickListener
    {
        void onDrawableClick();
    }

    public CleanableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel,
                context.getTheme());
        // Drawables passed to setCompoundDrawables need bounds set by hand, so the intrinsic size
        // is used here.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
                clearDrawable.getIntrinsicHeight());
        // Catches up for text that super applied before clearDrawable existed.
        setClearIconVisible(length() > 0);
    }

    public void setClearIconVisible(boolean visible)
    {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and replaces only the right one.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null,
                drawables[3]);
    }

    public void setOnDrawableClickListener(OnDrawableClickListener listener)
    {
        onDrawableClickListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's constructor sets text before clearDrawable is assigned.
        if (clearDrawable != null)
        {
            setClearIconVisible(text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null)
        {
            float x = event.getX();
            // The icon sits in the band between the plain right padding and the total right
            // padding, which includes the drawable and its gap; a tap inside that band is
            // consumed.
            boolean onIcon = x >= getWidth() - getTotalPaddingRight()
                    && x <= getWidth() - getPaddingRight();
            if (onIcon && onDrawableClickListener != null)
            {
                onDrawableClickListener.onDrawableClick();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
