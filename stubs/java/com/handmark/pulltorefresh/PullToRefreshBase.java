// Stand-in for the PullToRefresh widget library, which no registry serves under this package:
// only the members this app calls.
package com.handmark.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding the refreshable view and, under it, a footer that shows while the
 * next page loads (and briefly shows the pull label a caller sets). Subclasses decide when a
 * pull-up happens and call {@link #pullUp()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
    private static final String LOADING_LABEL = "正在加载…";

    public interface OnRefreshListener2<V extends View>
    {
        /**
         * Never called by this stub; the library calls it on a pull down from the top when its
         * mode allows.
         */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The labels of the loading footer.
     */
    public final class LoadingLayoutProxy
    {
        public void setPullLabel(CharSequence label)
        {
            // Here the label goes straight onto the footer, and pullUp replaces it; in the library
            // it sets the text the loading layout shows while it is pulled.
            footer.setText(label);
        }
    }

    private final T refreshableView;
    private final TextView footer;
    private final LoadingLayoutProxy proxy = new LoadingLayoutProxy();
    private final Runnable hideFooter = new Runnable()
    {
        @Override
        public void run()
        {
            footer.setVisibility(View.GONE);
        }
    };
    private OnRefreshListener2<T> listener;
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        footer.setTextColor(Color.GRAY);
        footer.setVisibility(View.GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context);

    public T getRefreshableView()
    {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener)
    {
        this.listener = listener;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy()
    {
        return proxy;
    }

    /**
     * Ends the current refresh, so the next pull-up reports again.
     */
    public void onRefreshComplete()
    {
        refreshing = false;
        removeCallbacks(hideFooter);
        // A label set during this refresh stays readable for a moment.
        postDelayed(hideFooter, LOADING_LABEL.contentEquals(footer.getText()) ? 0 : 1500);
    }

    /**
     * Reports a pull-up once until {@link #onRefreshComplete()}.
     */
    protected void pullUp()
    {
        if (refreshing || listener == null)
        {
            return;
        }
        refreshing = true;
        removeCallbacks(hideFooter);
        footer.setText(LOADING_LABEL);
        footer.setVisibility(View.VISIBLE);
        listener.onPullUpToRefresh(this);
    }
}
