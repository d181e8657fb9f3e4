/*
 * Walks the materials browser from a book summary through a chapter and an item list to a resource
 * detail, using list item clicks and the activities each click starts. The tap helper joins the
 * steps: it clicks a row, waits for the next started activity and returns it as the given type, so
 * each screen feeds the next.
 */
package com.mellador.teaching;

import static com.mellador.teaching.ScanJobTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.handmark.pulltorefresh.PullToRefreshListView;
import com.mellador.teaching.material.MaterialChapterActivity;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.material.MaterialItemActivity;
import com.mellador.teaching.material.MaterialSummaryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MaterialsJobTest extends JobTest
{
    private static <T extends Activity> T tap(Activity list, int position, Class<T> type)
    {
        // Clicks a row of the list with id material_listview, which all three list screens must
        // share for this helper to work.
        shadowOf((ListView) list.findViewById(R.id.material_listview)).performItemClick(position);
        waitFor(type.getSimpleName(), () -> shadowOf(list).peekNextStartedActivity() != null);
        return next(list, type);
    }

    @Test
    public void bookChaptersItemsAndDetail()
    {
        // The study tab opens a scanned book's summary with its id as "qrcode".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialSummaryActivity.class)
                .putExtra("qrcode", "1");
        MaterialSummaryActivity summary = Robolectric.buildActivity(MaterialSummaryActivity.class, intent).setup().get();
        waitFor("book/view", () -> shows(summary, "第二单元 万以内的加法和减法"));
        assertTrue(shows(summary, "第一单元 时、分、秒"));

        MaterialChapterActivity chapter = tap(summary, 1, MaterialChapterActivity.class);
        assertTrue(shows(chapter, "加法") && shows(chapter, "减法"));
        MaterialItemActivity items = tap(chapter, 0, MaterialItemActivity.class);
        assertTrue(shows(items, "三位数加法"));

        // Offline a tap only gives the network toast.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the row click only shows the network toast. The saved
        // NetworkInfo is put back afterwards so the next tap can open the detail.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf((ListView) items.findViewById(R.id.material_listview)).performItemClick(0);
        assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
        // peek is used rather than get so nothing queued is consumed; null proves the offline
        // click started no activity.
        assertNull(shadowOf(items).peekNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(network);

        MaterialDtlActivity detail = tap(items, 0, MaterialDtlActivity.class);
        // Row 0 of the items list carries id R2003, and its detail lists 2 sections.
        assertEquals("R2003", detail.getIntent().getStringExtra("id"));
        PullToRefreshListView sections = (PullToRefreshListView) detail.findViewById(R.id.pulltorefresh_listview);
        assertEquals(2, sections.getRefreshableView().getAdapter().getCount());
    }
}
