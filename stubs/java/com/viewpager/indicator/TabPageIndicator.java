// Stand-in for the ViewPagerIndicator library, which no registry serves under this package:
// only the members this app calls.
package com.viewpager.indicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of equal tabs titled by the pager adapter's page titles. Tapping a tab turns the pager;
 * turning the pager selects its tab (selected tabs are drawn in blue).
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener
{
    private static final int SELECTED_COLOR = 0xFF1E88E5;

    private ViewPager viewPager;

    public TabPageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager)
    {
        viewPager = pager;
        pager.setOnPageChangeListener(this);
        removeAllViews();
        // A pager without an adapter fails below with a NullPointerException; the library throws
        // an IllegalStateException instead.
        PagerAdapter adapter = pager.getAdapter();
        ColorStateList colors = new ColorStateList(
                new int[][] { { android.R.attr.state_selected }, {} },
                new int[] { SELECTED_COLOR, Color.DKGRAY });
        for (int i = 0; i < adapter.getCount(); i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setTextColor(colors);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        markTab(pager.getCurrentItem());
    }

    public void setCurrentItem(int item)
    {
        // Before setViewPager this throws a NullPointerException, where the library throws an
        // IllegalStateException because no pager is bound.
        viewPager.setCurrentItem(item);
        markTab(item);
    }

    private void markTab(int item)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        markTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
