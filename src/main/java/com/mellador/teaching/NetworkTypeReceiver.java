/*
 * Reacts to connectivity-change broadcasts with toasts. It warns when no network is available, and
 * when the active network is not Wi-Fi while the saved Wi-Fi mode setting is on. Any other action
 * is logged and otherwise ignored.
 */
package com.mellador.teaching;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.mellador.teaching.util.ConfigUtils;

import java.io.IOException;

/**
 * 网络状态监听器
 */
public class NetworkTypeReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();
        Log.e("NetworkTypeReceiver", action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            ConnectivityManager mConnectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null here means no active network, which falls to the no-network branch below.
            NetworkInfo info = mConnectivity.getActiveNetworkInfo();

            if (info != null && info.isAvailable())
            {
                String name = info.getTypeName();
                // The type name is compared exactly to "WIFI"; any other name, such as a mobile
                // one, counts as not Wi-Fi.
                if (!"WIFI".equals(name))
                {
                    try
                    {
                        boolean wifiMode = ConfigUtils.getInstance(context)
                                .getWifiMode();
                        if (wifiMode)
                            Toast.makeText(context, "您当前处于3G/4G环境",
                                    Toast.LENGTH_LONG).show();
                    } catch (IOException e)
                    {
                        // A failure to read the setting only prints the trace; no toast is shown.
                        e.printStackTrace();
                    }
                }

                Log.d("NetworkTypeReceiver", name);
            } else
            {
                Toast.makeText(context, "没有可用网络", Toast.LENGTH_LONG).show();
                Log.d("NetworkTypeReceiver", "没有可用网络");
            }
        }
    }
}
