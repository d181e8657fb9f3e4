/*
 * VideoView whose onMeasure takes the size given by the parent's measure specs instead of sizing
 * to the video's aspect ratio, so the video fills the area and may stretch.
 */
package com.mellador.teaching.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满父布局给出空间的 VideoView（不按视频宽高比缩小）。
 */
public class FullScreenVideoView extends VideoView
{
    public FullScreenVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
