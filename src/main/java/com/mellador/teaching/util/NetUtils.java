/*
 * Reads the active network from ConnectivityManager to report whether a connection exists and
 * whether it is Wi-Fi or another type.
 */
package com.mellador.teaching.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具。
 */
public class NetUtils
{
    public static boolean isNetAvailable(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /** 0 无网络，1 Wi-Fi，2 移动网络 **/
    public static int getNetworkType(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected())
        {
            return 0;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
