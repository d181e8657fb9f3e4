// Stand-in for the PullToRefresh widget library, which no registry serves under this package:
// only the members this app calls.
package com.handmark.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Pull-to-refresh around a list or grid: reaching its end by scrolling, or dragging it while
 * its end shows, counts as a pull-up.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements AbsListView.OnScrollListener
{
    private boolean atEnd;

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getRefreshableView().setOnScrollListener(this);
    }

    public void setAdapter(ListAdapter adapter)
    {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && atEnd)
        {
            pullUp();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        boolean end = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        // The last item came into view after the list had moved from its top.
        if (end && !atEnd && firstVisibleItem > 0)
        {
            // Scrolling to the end alone counts as a pull-up here; the library refreshes only when
            // the view is dragged past its end and released.
            pullUp();
        }
        atEnd = end;
    }
}
