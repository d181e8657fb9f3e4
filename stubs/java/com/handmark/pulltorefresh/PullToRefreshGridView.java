// Stand-in for the PullToRefresh widget library, which no registry serves under this package:
// only the members this app calls.
package com.handmark.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pull-to-refresh around a GridView.
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView>
{
    public PullToRefreshGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context)
    {
        return new GridView(context);
    }
}
