/*
 * Exercises the records tab's three pages: page 0 lists scan records by day, page 1 lists
 * downloaded resources and page 2 lists downloads in progress. openTrajectoryTab must run first,
 * because the other helpers read the main and trajectory fields it sets. Downloads are queued
 * either by loading a resource detail with QRCodeTask and clicking its download button, or by
 * sending the download broadcast directly. The tests follow them through
 * WonderApplication.resDataList, the downloading list and its thread pool until files and an XML
 * appear under the user's folder in external files.
 */
package com.mellador.teaching;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.main.LoginActivity;
import com.mellador.teaching.main.TrajectoryFragment;
import com.mellador.teaching.material.DownloadDtlActivity;
import com.mellador.teaching.material.DownloadingFragment;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.material.MaterialItemActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.view.RoundProgressBar;
import com.zxing.QRCodeTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class TrajectoryJobTest extends JobTest
{
    private ActivityController<MainActivity> main;
    private TrajectoryFragment trajectory;

    private void openTrajectoryTab()
    {
        // setup takes the activity through create, start and resume. The tab click's fragment work
        // then runs when the main looper is idled, before the fragment is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.trajectory_tab).performClick();
        ShadowLooper.idleMainLooper();
        trajectory = (TrajectoryFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.trajectory_fragment);
    }

    /** Turns the pager to a page through its tab and returns that page. */
    private Fragment page(int position)
    {
        ((ViewGroup) trajectory.getView().findViewById(R.id.trajectory_tabindicator)).getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
        // A pager page is found by the tag form android:switcher:<pager id>:<position> used by
        // FragmentPagerAdapter. That page exists only after the pager has created it, hence the
        // idle first.
        return trajectory.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.trajectory_viewpager + ":" + position);
    }

    private static ExpandableListView tree(Fragment page)
    {
        return page.getView().findViewById(R.id.pulltorefresh_listview);
    }

    /** The row shown for a child, as a user sees it. */
    private static View child(ExpandableListView tree, int group, int child)
    {
        // The flat position counts group headers and expanded children together, while getChildAt
        // indexes only rows on screen, so the first visible position is subtracted. With group 0
        // expanded, child 0 is at flat position 1, which is view 1 when the list starts at 0. A
        // row off screen gives null.
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return tree.getChildAt(flat - tree.getFirstVisiblePosition());
    }

    private static void clickChild(ExpandableListView tree, int group, int child)
    {
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Passing the flat position and its id routes the click through the list's child click
        // handling, as a tap on that row would.
        tree.performItemClick(child(tree, group, child), flat, tree.getItemIdAtPosition(flat));
    }

    /** Scan records by day, newest first; one opened again through qrcode/view; a checked one deleted. */
    @Test
    public void scanRecordsListOpenAndDelete() throws Exception
    {
        login("teacher", "123456");
        openTrajectoryTab();
        ExpandableListView tree = tree(page(0));
        waitFor("qrcode/trace", () -> tree.getExpandableListAdapter().getGroupCount() == 3);
        ExpandableListAdapter records = tree.getExpandableListAdapter();
        // Group labels compared as strings must strictly decrease, so the newest day comes first
        // and no two groups share a label.
        assertTrue(records.getGroup(0).toString().compareTo(records.getGroup(1).toString()) > 0);
        assertTrue(records.getGroup(1).toString().compareTo(records.getGroup(2).toString()) > 0);
        assertEquals("R2001", ((JSONObject) records.getChild(0, 0)).optString("id"));

        clickChild(tree, 0, 0);
        waitFor("qrcode/view", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertEquals("R2001", next(main.get(), MaterialDtlActivity.class).getIntent().getStringExtra("qrcode"));

        trajectory.scanRecordsToggleBtn.performClick();
        ShadowLooper.idleMainLooper();
        View delete = page(0).getView().findViewById(R.id.delete_button);
        delete.performClick();
        // With nothing checked, delete only prompts; the later drop from 3 groups to exactly 2
        // shows that nothing was removed here.
        assertEquals("请选择要删除的项", ShadowToast.getTextOfLatestToast());
        child(tree, 0, 0).findViewById(R.id.delete_cbox).performClick();
        delete.performClick();
        // R2001 was the only record of its day, so deleting it removes that group too; 3 groups
        // become 2, and R2005 leads.
        waitFor("qrcode/removetrace", () -> records.getGroupCount() == 2);
        assertEquals("R2005", ((JSONObject) records.getChild(0, 0)).optString("id"));

        page(0).getView().findViewById(R.id.select_all_togglebtn).performClick();
        delete.performClick();
        waitFor("select-all deleted", () -> records.getGroupCount() == 0);
    }

    /** A server error on the scan records' load ends the loading view. */
    @Test
    public void scanRecordsServerErrorEndsLoading() throws Exception
    {
        login("teacher", "123456");
        // The error answer is set before the tab opens, so the very first load of the records
        // fails.
        serverAnswersError();
        openTrajectoryTab();
        View records = page(0).getView();
        waitFor("error view", () -> !shown(records, "正在加载…"));
    }

    /**
     * A download started while the downloading page is up fetches every file with progress shown,
     * writes its XML and leaves the list; the downloaded page opens it offline and deletes it.
     */
    @Test
    public void downloadThenOpenAndDeleteOffline() throws Exception
    {
        login("teacher", "123456");
        openTrajectoryTab();
        DownloadingFragment downloading = (DownloadingFragment) page(2);
        // The main activity is stopped so that the detail screen and the download click happen
        // while it is in the background. It is restarted only after the row listener is in place.
        main.pause().stop();
        new QRCodeTask().loadDetail(main.get(), "R2001");
        waitFor("resource/view", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        MaterialDtlActivity dtl = next(main.get(), MaterialDtlActivity.class);
        dtl.findViewById(R.id.download_button).performClick();
        ShadowLooper.idleMainLooper();

        List<View> rows = new ArrayList<>();
        ListView list = downloading.getListView();
        // Rows are collected as they are added because the finished item leaves the adapter, so
        // its row and final progress text could not be fetched from the list afterwards.
        list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
        {
            public void onChildViewAdded(View parent, View child)
            {
                rows.add(child);
            }

            public void onChildViewRemoved(View parent, View child)
            {
            }
        });
        main.restart().resume();
        // The label counts downloads in progress: 1 right after the return, 0 once the XML exists.
        assertEquals("1", trajectory.downloadingLabel.getText().toString());
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "teacher/R2001");
        waitFor("download", () -> new File(dir, "R2001.xml").exists());
        RoundProgressBar progress = rows.get(0).findViewById(R.id.download_progressbar);
        // RoundProgressBar holds the text it draws in a private field named text.
        assertEquals("100%", ReflectionHelpers.getField(progress, "text"));
        assertEquals("0", trajectory.downloadingLabel.getText().toString());
        assertEquals(0, list.getAdapter().getCount());
        for (String name : new String[] { "R2001_2_1.png", "R2001_3_1.png", "R2001_3_2.png", "R2001_4_1.mp4" })
        {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        // The mp3 is held to exactly 64 * 1024 = 65536 bytes, not just to being non-empty.
        assertEquals(64 * 1024, new File(dir, "R2001_5_1.mp3").length());
        // A second download of a stored resource is refused with a toast instead of being queued
        // again.
        dtl.findViewById(R.id.download_button).performClick();
        assertEquals("该资源已下载", ShadowToast.getTextOfLatestToast());

        Fragment downloaded = page(1);
        ExpandableListView tree = tree(downloaded);
        assertEquals(1, tree.getExpandableListAdapter().getGroupCount());
        clickChild(tree, 0, 0);
        DownloadDtlActivity offline = next(main.get(), DownloadDtlActivity.class);
        ListView sections = offline.findViewById(R.id.download_listview);
        ListAdapter adapter = sections.getAdapter();
        assertNotNull(((ImageView) adapter.getView(1, null, sections).findViewById(R.id.section_imgview)).getDrawable());
        // The data source must match the path string the player is given, double slash included.
        // The shadow then reports a 60000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "//R2001_5_1.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player built on the play click, since the test holds no
        // other reference to it.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        ToggleButton play = adapter.getView(4, null, sections).findViewById(R.id.play_button);
        play.performClick();
        // Idling 10 ms lets the shadow player finish preparing and start.
        ShadowLooper.idleMainLooper(10, MILLISECONDS);
        assertTrue(player[0].isPlaying());

        trajectory.downloadedToggleBtn.performClick();
        ShadowLooper.idleMainLooper();
        child(tree, 0, 0).findViewById(R.id.delete_cbox).performClick();
        downloaded.getView().findViewById(R.id.delete_button).performClick();
        // Deleting the checked resource removes its folder and its group at once, with no wait.
        assertFalse(dir.exists());
        assertEquals(0, tree.getExpandableListAdapter().getGroupCount());
    }

    /** More downloads than rows on screen: each finished one leaves the list, so the next row starts. */
    @Test
    public void everyQueuedDownloadFinishes() throws Exception
    {
        login("teacher", "123456");
        Activity items = Robolectric.buildActivity(MaterialItemActivity.class).setup().get();
        // Five resources are queued from a separate activity before the tab exists, so the
        // downloading page must take up the whole queue when it is created.
        for (String code : new String[] { "R2001", "R2002", "R2003", "R2004", "R2005" })
        {
            new QRCodeTask().loadDetail(items, code);
            waitFor("resource/view", () -> shadowOf(items).peekNextStartedActivity() != null);
            next(items, MaterialDtlActivity.class).findViewById(R.id.download_button).performClick();
        }
        openTrajectoryTab();
        page(2);
        // Waiting for resDataList to empty covers all five downloads; R2005, queued last, must
        // then have its XML.
        waitFor("downloads", () -> WonderApplication.resDataList.isEmpty());
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "teacher/R2005/R2005.xml").exists());
    }

    /** The downloading page's pool of download threads. */
    private static ThreadPoolExecutor downloadPool(DownloadingFragment downloading)
    {
        // The adapter's myThreadPool field wraps the ThreadPoolExecutor held in its executor
        // field, and both are read by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(downloading.getListAdapter(), "myThreadPool"), "executor");
    }

    /** Binding a row again (a new layout) starts no second download of its item. */
    @Test
    public void rowBoundAgainStartsNoSecondDownload() throws Exception
    {
        login("teacher", "123456");
        openTrajectoryTab();
        DownloadingFragment downloading = (DownloadingFragment) page(2);
        ListView list = downloading.getListView();
        Activity items = Robolectric.buildActivity(MaterialItemActivity.class).setup().get();
        new QRCodeTask().loadDetail(items, "R2001");
        waitFor("resource/view", () -> shadowOf(items).peekNextStartedActivity() != null);
        next(items, MaterialDtlActivity.class).findViewById(R.id.download_button).performClick();
        ShadowLooper.idleMainLooper();
        // Each getView call with a null convert view binds row 0 from scratch, as a new layout
        // would.
        list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(0, null, list);
        waitFor("download", () -> WonderApplication.resDataList.isEmpty());
        // getTaskCount counts every task ever submitted, so 1 means the second binding submitted
        // nothing.
        assertEquals(1, downloadPool(downloading).getTaskCount());
    }

    /** A file the server does not have leaves its resource queued, not stored as downloaded. */
    @Test
    public void missingFileKeepsTheResourceQueued() throws Exception
    {
        login("teacher", "123456");
        openTrajectoryTab();
        String url = ConfigUtils.getInstance(main.get()).getAttrValue(Constant.REQ_URL) + "files/res/R2001_9_1.png";
        // The broadcast carries one item of type 1 with this single URL, so the only download
        // attempted is for that file.
        main.get().sendBroadcast(new Intent(Constant.ACTION_DOWNLOAD_RECEIVER).putExtra("qrcode", "R2001")
                .putExtra("download_data", "{\"data\":{\"items\":[{\"type\":1,\"urls\":[\"" + url + "\"]}]}}"));
        // Idling delivers the broadcast before the downloading page is opened.
        ShadowLooper.idleMainLooper();
        ThreadPoolExecutor pool = downloadPool((DownloadingFragment) page(2));
        waitFor("download", () -> pool.getCompletedTaskCount() > 0);
        // Idling again runs anything the failed task posted to the main thread before the queue is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, WonderApplication.resDataList.size());
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "teacher/R2001/R2001.xml").exists());
    }

    /** Turning to another page and back reloads the downloaded list unticked, and so is its selection. */
    @Test
    public void downloadedSelectionEndsWhenTheListReloads() throws Exception
    {
        login("teacher", "123456");
        Activity items = Robolectric.buildActivity(MaterialItemActivity.class).setup().get();
        new QRCodeTask().loadDetail(items, "R2001");
        waitFor("resource/view", () -> shadowOf(items).peekNextStartedActivity() != null);
        next(items, MaterialDtlActivity.class).findViewById(R.id.download_button).performClick();
        openTrajectoryTab();
        page(2);
        waitFor("download", () -> WonderApplication.resDataList.isEmpty());
        Fragment downloaded = page(1);
        trajectory.downloadedToggleBtn.performClick();
        ShadowLooper.idleMainLooper();
        child(tree(downloaded), 0, 0).findViewById(R.id.delete_cbox).performClick();
        // Turning to page 0 and back reloads the downloaded list. The reloaded list must drop both
        // the tick and the page's record of it, so delete then finds nothing selected.
        page(0);
        page(1);
        assertFalse(((CheckBox) child(tree(downloaded), 0, 0).findViewById(R.id.delete_cbox)).isChecked());
        downloaded.getView().findViewById(R.id.delete_button).performClick();
        assertEquals("请选择要删除的项", ShadowToast.getTextOfLatestToast());
        // The resource folder must still exist, showing that nothing was deleted.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "teacher/R2001").exists());
    }

    /** Logged out, each page of the tab asks for login. */
    @Test
    public void loggedOutEachPageAsksForLogin()
    {
        openTrajectoryTab();
        for (int i = 0; i < 3; i++)
        {
            View login = page(i).getView().findViewById(R.id.empty_button);
            assertEquals(View.VISIBLE, login.getVisibility());
            login.performClick();
            // getNextStartedActivity also removes the intent, so each pass checks only the start
            // caused by its own click.
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
