/*
 * Ties one activity to the exit broadcast: register stores it and subscribes to ACTION_EXIT_APP,
 * onReceive finishes it, and unregister undoes both, so register must come before unregister on
 * the same activity.
 */
package com.mellador.teaching;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 退出APP广播接收器：收到 BaseActivity.exitApp 发出的广播后，关闭注册它的Activity。
 */
public class ExitAppReceiver extends BroadcastReceiver
{
    public static final String ACTION_EXIT_APP = "com.wondertek.app.exit_app";

    private Activity activity;

    public void register(Activity activity)
    {
        this.activity = activity;
        activity.registerReceiver(this, new IntentFilter(ACTION_EXIT_APP));
    }

    public void unregister(Activity activity)
    {
        activity.unregisterReceiver(this);
        this.activity = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent's action and extras are not read; any delivery finishes the stored activity.
        activity.finish();
    }
}
