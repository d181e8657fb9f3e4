// Stand-in for the share SDK (a sign-in/share service), which no registry serves under this
// package: only the members this app calls.
package cn.pelrito.ytcore.wxapi;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen the messenger app calls back after a share. Shares here go through Android's
 * share sheet, so no callback arrives: it only closes.
 */
public class WXEntryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
