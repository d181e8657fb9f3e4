/*
 * Gives app activities a shared header and an app-wide exit signal. Each instance registers its
 * own ExitAppReceiver in onCreate and unregisters it in onDestroy, so the registration spans the
 * activity's life. exitApp broadcasts the receiver's action to whatever is registered at that
 * moment. Subclasses call initHeaderLayout after setting a content view that holds the header
 * views, and use getView to look up views without casting.
 */
package com.mellador.teaching;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Activity的基类，统一处理部分通用Activity相关。
 */
public class BaseActivity extends Activity
{
    /** 返回按钮 **/
    protected LinearLayout backLayout;

    /** 顶部标题框 **/
    protected TextView titleLabel;

    /** 前进按钮 **/
    protected LinearLayout forwardLayout;

    /**
     * One receiver per activity instance, so each registration and its removal pair with this
     * activity alone.
     */
    private ExitAppReceiver exitAppReceiver = new ExitAppReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        exitAppReceiver.register(this);
    }

    @Override
    protected void onDestroy()
    {

        exitAppReceiver.unregister(this);
        super.onDestroy();
    }

    /**
     * 退出APP
     */
    public void exitApp()
    {
        sendBroadcast(new Intent(ExitAppReceiver.ACTION_EXIT_APP));
    }

    protected void initHeaderLayout(int resTitleId)
    {
        // Requires a content view already set that contains these ids; otherwise findViewById
        // returns null and the setOnClickListener call below throws.
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleLabel = (TextView) findViewById(R.id.title_label);
        forwardLayout = (LinearLayout) findViewById(R.id.forward_layout);

        backLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                finish();
            }
        });
        titleLabel.setText(resTitleId);
    }

    protected void initHeaderLayout(String title)
    {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleLabel = (TextView) findViewById(R.id.title_label);
        backLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                finish();
            }
        });
        titleLabel.setText(title);
    }

    /** 将View类型转换为指定泛型 **/
    @SuppressWarnings("unchecked")
    protected final <T extends View> T getView(int id)
    {
        T view = null;
        try
        {
            // Returns null when no view has this id.
            view = (T) findViewById(id);
        } catch (Exception ex)
        {
            Log.e("BaseActivity", "Could not cast View to concrete class.", ex);
        }
        return view;
    }
}
