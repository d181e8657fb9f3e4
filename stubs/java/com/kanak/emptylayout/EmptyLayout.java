// Stand-in for the EmptyLayout library, which no registry serves under this package:
// only the members this app calls.
package com.kanak.emptylayout;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellador.teaching.R;

/**
 * Loading, empty, error and network-error views for a list. They sit beside the list in its
 * parent and are set as the list's empty view when one shows, so one of them takes the
 * list's place while its adapter is empty, and the list comes back as soon as it has rows.
 * The empty, error and network-error buttons carry R.id.empty_button; a button shows only
 * once it has a click listener.
 */
public class EmptyLayout
{
    private final Context context;
    private final AbsListView listView;
    private final FrameLayout stateView;
    private final LinearLayout loadingView;
    private final LinearLayout emptyView;
    private final LinearLayout errorView;
    private final LinearLayout networkView;
    private final ImageView emptyImage;
    private final TextView emptyMessage;
    private final TextView emptyComment;
    private final TextView errorMessage;
    private final Button emptyButton;
    private final Button errorButton;
    private final Button networkButton;

    public EmptyLayout(Context context, AbsListView listView)
    {
        this.context = context;
        this.listView = listView;

        loadingView = column();
        loadingView.addView(new ProgressBar(context));
        loadingView.addView(text("正在加载…", 14));

        emptyView = column();
        emptyImage = image(R.drawable.no_data);
        emptyView.addView(emptyImage);
        emptyMessage = text("暂无数据", 16);
        emptyView.addView(emptyMessage);
        emptyComment = text(null, 13);
        emptyComment.setVisibility(View.GONE);
        emptyView.addView(emptyComment);
        emptyButton = button();
        emptyView.addView(emptyButton);

        errorView = column();
        errorView.addView(image(R.drawable.no_data));
        errorMessage = text("加载失败，请稍后重试", 16);
        errorView.addView(errorMessage);
        errorButton = button();
        errorView.addView(errorButton);

        networkView = column();
        networkView.addView(image(R.drawable.wuwang));
        networkView.addView(text("网络不可用，请检查网络设置", 16));
        networkButton = button();
        networkView.addView(networkButton);

        stateView = new FrameLayout(context);
        for (View view : new View[] { loadingView, emptyView, errorView, networkView })
        {
            stateView.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        stateView.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) listView.getParent();
        parent.addView(stateView, parent.indexOfChild(listView) + 1,
                copy(listView.getLayoutParams()));
    }

    public void showLoading()
    {
        show(loadingView);
    }

    public void showEmpty()
    {
        show(emptyView);
    }

    public void showError()
    {
        show(errorView);
    }

    public void showNetworkError()
    {
        show(networkView);
    }

    public void setEmptyMessage(String message)
    {
        emptyMessage.setText(message);
    }

    public void setEmptyMessageComment(String comment)
    {
        emptyComment.setText(comment);
        emptyComment.setVisibility(View.VISIBLE);
    }

    public void setErrorMessage(String message)
    {
        errorMessage.setText(message);
    }

    public void hideEmptyButton()
    {
        emptyButton.setVisibility(View.GONE);
    }

    public void setEmptyButtonClickListener(View.OnClickListener listener)
    {
        emptyButton.setOnClickListener(listener);
        emptyButton.setVisibility(View.VISIBLE);
    }

    /**
     * The listener of the error and network-error buttons.
     */
    public void setErrorNetworkButtonClickListener(View.OnClickListener listener)
    {
        for (Button button : new Button[] { errorButton, networkButton })
        {
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty button's text.
     */
    public void setEmptyButtonResId(int stringResId)
    {
        emptyButton.setText(stringResId);
    }

    public void changeEmptyButtonResId(int stringResId)
    {
        emptyButton.setText(stringResId);
    }

    public void changeEmptyImageResId(int drawableResId)
    {
        emptyImage.setImageResource(drawableResId);
    }

    public void setEmptyViewButtonId(int id)
    {
        emptyButton.setId(id);
    }

    private void show(View state)
    {
        for (int i = 0; i < stateView.getChildCount(); i++)
        {
            View child = stateView.getChildAt(i);
            child.setVisibility(child == state ? View.VISIBLE : View.GONE);
        }
        listView.setEmptyView(stateView);
    }

    private LinearLayout column()
    {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setVisibility(View.GONE);
        return column;
    }

    private TextView text(String text, int sizeSp)
    {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(Color.GRAY);
        view.setGravity(Gravity.CENTER);
        int padding = dp(6);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private ImageView image(int drawableResId)
    {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableResId);
        return view;
    }

    private Button button()
    {
        Button button = new Button(context);
        button.setId(R.id.empty_button);
        button.setText("重新加载");
        button.setVisibility(View.GONE);
        return button;
    }

    private int dp(int value)
    {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A copy of the list's layout params, so the state view takes the same place.
     */
    private static ViewGroup.LayoutParams copy(ViewGroup.LayoutParams params)
    {
        if (params instanceof LinearLayout.LayoutParams)
        {
            return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) params);
        }
        if (params instanceof RelativeLayout.LayoutParams)
        {
            return new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) params);
        }
        if (params instanceof FrameLayout.LayoutParams)
        {
            return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) params);
        }
        return new ViewGroup.LayoutParams(params);
    }
}
