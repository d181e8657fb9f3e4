// Stand-in for the share SDK (a sign-in/share service), which no registry serves under this
// package: only the members this app calls.
package cn.pelrito.youtui_template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import cn.pelrito.ytcore.YtShareListener;
import cn.pelrito.ytcore.data.ShareData;
import cn.pelrito.ytcore.data.YtPlatform;

/**
 * The share dialog: a list of platforms; picking one hands the share data's title, text and
 * target URL to Android's share sheet.
 */
public class YtTemplate
{
    private static AlertDialog sShowing;

    private final Activity activity;
    private final List<YtShareListener> listeners = new ArrayList<YtShareListener>();
    private ShareData shareData;

    /**
     * Nothing to set up: the share sheet needs no keys.
     */
    public static void init(Activity activity)
    {
    }

    /**
     * @param style the template's look; this stand-in has one
     * @param option kept for the caller; this stand-in has no use for it
     */
    public YtTemplate(Activity activity, int style, boolean option)
    {
        this.activity = activity;
    }

    public void setShareData(ShareData shareData)
    {
        this.shareData = shareData;
    }

    /**
     * The dialog never offers a screenshot share, so there is nothing to switch.
     */
    public void setScreencapVisible(boolean visible)
    {
    }

    public void addListeners(YtShareListener listener)
    {
        listeners.add(listener);
    }

    public void show()
    {
        final YtPlatform[] platforms = YtPlatform.values();
        String[] labels = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++)
        {
            labels[i] = platforms[i].getLabel();
        }
        sShowing = new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(labels, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        share(platforms[which]);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        for (YtShareListener listener : listeners)
                        {
                            listener.onCancel(null);
                        }
                    }
                })
                .show();
    }

    public static void dismiss()
    {
        if (sShowing != null)
        {
            sShowing.dismiss();
            sShowing = null;
        }
    }

    private void share(YtPlatform platform)
    {
        for (YtShareListener listener : listeners)
        {
            listener.onPreShare(platform);
        }
        String text = shareData.getText() + "\n" + shareData.getTargetUrl();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, shareData.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text);
        try
        {
            activity.startActivity(Intent.createChooser(send, "分享到"));
        }
        catch (ActivityNotFoundException e)
        {
            for (YtShareListener listener : listeners)
            {
                listener.onError(platform, e.getMessage());
            }
            return;
        }
        for (YtShareListener listener : listeners)
        {
            listener.onSuccess(platform, text);
        }
    }
}
