package com.mellador.teaching.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具。
 */
public class NetUtils
{
    /** 无网络 **/
    public static final int NETTYPE_NONE = 0;
    /** Wi-Fi **/
    public static final int NETTYPE_WIFI = 1;
    /** 移动网络等其他网络 **/
    public static final int NETTYPE_MOBILE = 2;

    public static boolean isNetAvailable(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** 0 无网络，1 Wi-Fi，2 移动网络 **/
    public static int getNetworkType(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected())
        {
            return NETTYPE_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETTYPE_WIFI : NETTYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
