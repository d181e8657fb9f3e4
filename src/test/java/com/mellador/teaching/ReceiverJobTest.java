/*
 * Covers the app's broadcast receivers and the resource file downloads. The network tests send
 * CONNECTIVITY_ACTION after changing the shadow ConnectivityManager's active network. The download
 * tests send the download action with a reply and a qrcode, then read the queue in
 * WonderApplication.resDataList. Every broadcast is followed by idling the main looper so
 * receivers run before the asserts. The file download tests run DownloadFileUtils on a separate
 * thread and gather its callbacks in a thread-safe list.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.dao.entity.ResItemModel;
import com.mellador.teaching.dao.entity.ResUrlModel;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.material.SettingActivity;
import com.mellador.teaching.material.TrafficActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.DownloadFileUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ReceiverJobTest extends JobTest
{
    @Test
    public void networkChangeWarnsOnMobileInWifiModeAndWithoutNetwork()
    {
        // The traffic screen is opened from settings so its Wi-Fi switch can be turned on.
        TrafficActivity traffic = next(openSetting(), TrafficActivity.class);

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        connectivityChanged(mobile);
        // Mobile data alone gives no toast. The same mobile network after the switch is turned on
        // gives the 3G/4G warning, and a null network gives the no-network toast.
        assertNull("no warning while Wi-Fi mode is off", ShadowToast.getTextOfLatestToast());

        traffic.findViewById(R.id.wifi_switchview).performClick();
        connectivityChanged(mobile);
        assertEquals("您当前处于3G/4G环境", ShadowToast.getTextOfLatestToast());

        connectivityChanged(null);
        assertEquals("没有可用网络", ShadowToast.getTextOfLatestToast());
    }

    /** The personal tab's settings entry, then its traffic-mode entry. */
    private static SettingActivity openSetting()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.personal_tab).performClick();
        main.findViewById(R.id.mine_setting).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        // The flow_mode click starts TrafficActivity, which callers then fetch with next.
        setting.findViewById(R.id.flow_mode).performClick();
        return setting;
    }

    private static void connectivityChanged(NetworkInfo active)
    {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Setting null leaves no active network, which the receiver reads as being offline.
        shadowOf(cm).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // caller checks toasts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exitAppFinishesEveryOpenScreen()
    {
        // Two screens are open, with setting under traffic, so calling exitApp on the top one must
        // finish both.
        SettingActivity setting = openSetting();
        TrafficActivity traffic = next(setting, TrafficActivity.class);
        assertFalse(setting.isFinishing());

        traffic.exitApp();
        // Idling lets any posted finish work run before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(setting.isFinishing());
        assertTrue(traffic.isFinishing());
    }

    /** A text section comes without urls; a reply may hold its sections as a bare array. */
    @Test
    public void downloadBroadcastsQueueEveryResource()
    {
        // Three replies are sent: an object with one text item, a bare array, and an object with
        // no items. All three are queued in send order, so index 0 has 1 resource and index 1 has
        // qrcode A1. An empty item list still adds an entry.
        downloadBroadcast("T1", "{\"data\":{\"resourceName\":\"T\",\"items\":[{\"name\":\"text\",\"type\":0}]}}");
        downloadBroadcast("A1", "{\"data\":[{\"name\":\"text\",\"type\":0,\"urls\":[]}]}");
        downloadBroadcast("T2", "{\"data\":{\"resourceName\":\"T\",\"items\":[]}}");
        assertEquals(3, WonderApplication.resDataList.size());
        assertEquals(1, WonderApplication.resDataList.get(0).getResources().size());
        assertEquals("A1", WonderApplication.resDataList.get(1).getQrcode());
    }

    private static void downloadBroadcast(String qrcode, String reply)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Constant.ACTION_DOWNLOAD_RECEIVER)
                .putExtra("download_data", reply).putExtra("qrcode", qrcode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resourceFilesDownloadToTheirLocalPaths() throws Exception
    {
        login("teacher", "123456");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MaterialDtlActivity.class)
                .putExtra("qrcode", "R2001");
        MaterialDtlActivity dtl = Robolectric.buildActivity(MaterialDtlActivity.class, open).setup().get();
        View download = dtl.findViewById(R.id.download_button);
        // The download button's tag is set once the resource reply is loaded; clicking before that
        // would queue nothing.
        waitFor("resource", () -> download.getTag() != null);
        download.performClick();
        // Idling delivers the download broadcast, so resDataList.get(0) then holds R2001's
        // resources.
        ShadowLooper.idleMainLooper();
        List<ResUrlModel> urls = new ArrayList<>();
        for (ResItemModel item : WonderApplication.resDataList.get(0).getResources())
        {
            urls.addAll(item.getUrls());
        }
        // Callbacks arrive on the download thread while waitFor streams the list on this one,
        // hence a CopyOnWriteArrayList.
        List<Object> reports = new CopyOnWriteArrayList<>();
        DownloadFileUtils files = new DownloadFileUtils(new DownloadFileUtils.DownloadFileCallback()
        {
            public void downloadSuccess(Object size) { reports.add("success"); }
            public void downloadError(Exception e, String msg) { reports.add(e); }
            public void downloadProgress(long percent) { reports.add(percent); }
        });
        new Thread(() -> files.downloadFile(urls)).start(); // it connects on the caller's thread
        // The downloads are done when there is one success per url; a progress report above zero
        // must also have been seen.
        waitFor("downloads", () -> reports.stream().filter("success"::equals).count() == urls.size());
        assertTrue(reports.toString(), reports.stream().anyMatch(r -> r instanceof Long && (Long) r > 0));
        for (ResUrlModel url : urls)
        {
            // Each local file must be exactly the length the server reports for its remote url.
            // The local path is passed as the assert message, so a mismatch names the file.
            long served = new URL(url.getRemoteUrl()).openConnection().getContentLengthLong();
            assertEquals(url.getLocalUrl(), served, new File(url.getLocalUrl()).length());
        }
        // R2001's resources yield 5 urls in all.
        assertEquals(5, urls.size());
    }

    /** A file the server does not serve is reported as an error. */
    @Test
    public void missingFileDownloadReportsError() throws Exception
    {
        ResUrlModel url = new ResUrlModel();
        url.setRemoteUrl(ConfigUtils.getInstance(RuntimeEnvironment.getApplication()).getAttrValue(Constant.REQ_URL)
                + "files/res/R2001_9_1.png");
        url.setLocalUrl(new File(RuntimeEnvironment.getApplication().getCacheDir(), "R2001_9_1.png").getPath());
        List<Object> reports = new CopyOnWriteArrayList<>();
        DownloadFileUtils files = new DownloadFileUtils(new DownloadFileUtils.DownloadFileCallback()
        {
            public void downloadSuccess(Object size) { reports.add("success"); }
            public void downloadError(Exception e, String msg) { reports.add(e); }
            public void downloadProgress(long percent) { reports.add(percent); }
        });
        new Thread(() -> files.downloadFile(url)).start();
        waitFor("download report", () -> !reports.isEmpty());
        // Only the first report is checked, and it must be the exception rather than a success or
        // a progress value.
        assertTrue(reports.toString(), reports.get(0) instanceof Exception);
    }
}
