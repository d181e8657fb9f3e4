// Stand-in for the PullToRefresh widget library, which no registry serves under this package:
// only the members this app calls.
package com.handmark.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Pull-to-refresh around an ExpandableListView. The inner list has the id android.R.id.list,
 * so an ExpandableListActivity finds it.
 */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView>
{
    public PullToRefreshExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context)
    {
        ExpandableListView list = new ExpandableListView(context);
        list.setId(android.R.id.list);
        return list;
    }
}
