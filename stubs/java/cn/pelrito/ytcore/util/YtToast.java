// Stand-in for the share SDK (a sign-in/share service), which no registry serves under this
// package: only the members this app calls.
package cn.pelrito.ytcore.util;

import android.content.Context;
import android.widget.Toast;

public final class YtToast
{
    /**
     * A short toast.
     */
    public static void showS(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
