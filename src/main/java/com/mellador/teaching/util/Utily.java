/*
 * Small static helpers for toasts, dp-to-pixel conversion, reading the app's versionName and
 * handing an APK file to the system installer; none of them keeps state.
 */
package com.mellador.teaching.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/**
 * 提示、尺寸换算、版本号与安装包等小工具。
 */
public class Utily
{
    public static void showTip(Context context, int resId)
    {
        // A short toast, which must be created on a thread with a Looper.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showTip(Context context, String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** dp 转为像素 **/
    public static int dp2px(Context context, int dp)
    {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5
        // rather than 4.
        return (int) (dp * density + 0.5f);
    }

    /** 清单中的 versionName，取不到时返回空串 **/
    public static String getVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /** 交给系统安装器安装 path 处的安装包 **/
    public static void installApk(Context context, String path)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK is required because context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
