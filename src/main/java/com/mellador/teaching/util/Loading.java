/*
 * Wraps one non-cancelable ProgressDialog: show sets the message and displays it, and since the
 * back key cannot close it, the caller must call dismiss.
 */
package com.mellador.teaching.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 带文字的等待对话框。
 */
public class Loading
{
    private final ProgressDialog dialog;

    public Loading(Context context)
    {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void show()
    {
        show("加载中...");
    }

    public void show(String msg)
    {
        dialog.setMessage(msg);
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}
