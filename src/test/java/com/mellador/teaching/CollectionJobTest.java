/*
 * Tests the collection screen against the backend. It seeds collections through the backend's own
 * collect endpoint, then checks paging grouped by day, opening a row, deleting checked rows and
 * deleting all. A second test checks that a server error ends the loading view. Rows are read from
 * the expandable list adapter as JSONObject items, and the row helper scrolls a row into view so
 * its checkbox can be clicked.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.mellador.teaching.material.CollectionActivity;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CollectionJobTest extends JobTest
{
    @Test
    public void pagesByDayOpenAndDeleteChecked() throws Exception
    {
        // With 9 new collections plus 2 seeded ones, the teacher has 11.
        login("teacher", "123456");
        // With R2005 (today) and R2002 (yesterday) seeded, page 2 holds today's last row and yesterday's.
        for (String code : "R2003 R2004 R2006 R2007 R2008 R2009 R2010 R2011 R2012".split(" "))
        {
            collect(code);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine_collect).performClick();
        CollectionActivity a = next(main, CollectionActivity.class);
        ExpandableListAdapter adapter = a.getExpandableListAdapter();
        ExpandableListView list = a.getExpandableListView();
        // Page 1 holds 9 rows, all from today, so there is one group of 9.
        waitFor("page 1", () -> adapter.getGroupCount() == 1 && adapter.getChildrenCount(0) == 9);

        // Selecting the last row scrolls to the end, which loads the next page.
        list.setSelection(list.getCount() - 1);
        // Page 2 holds 2 rows. Today's row joins the existing group, which grows from 9 to 10, and
        // yesterday's row starts a second group of 1.
        waitFor("page 2 merged into its days", () -> adapter.getGroupCount() == 2
                && adapter.getChildrenCount(0) == 10 && adapter.getChildrenCount(1) == 1);
        // R2005, seeded earlier, sorts after the 9 collected now, so it is today's last row.
        assertEquals("R2005", id(adapter, 0, 9));

        View yesterday = row(list, 1, 0);
        list.performItemClick(yesterday, list.getPositionForView(yesterday), 0);
        // Opening a row starts the detail screen with the row's id as the qrcode extra.
        assertEquals("R2002", next(a, MaterialDtlActivity.class).getIntent().getStringExtra("qrcode"));

        a.findViewById(R.id.collection_edit_togglebtn).performClick();
        a.findViewById(R.id.delete_button).performClick();
        // Deleting with nothing checked shows a message during the click, without a request.
        assertEquals(a.getString(R.string.message_delete_empty), ShadowToast.getTextOfLatestToast());

        // The first rows of both days: each is checked on its own.
        ((CheckBox) row(list, 0, 0).findViewById(R.id.delete_cbox)).performClick();
        ((CheckBox) row(list, 1, 0).findViewById(R.id.delete_cbox)).performClick();
        a.findViewById(R.id.delete_button).performClick();
        // 11 minus 2 leaves 9 rows, all from today, so only one group remains. Today's first row
        // was R2012, which is why R2011 now leads.
        waitFor("reload", () -> adapter.getGroupCount() == 1 && adapter.getChildrenCount(0) == 9);
        assertEquals("R2011", id(adapter, 0, 0));
        assertEquals("R2005", id(adapter, 0, 8));

        a.findViewById(R.id.select_all_togglebtn).performClick();
        a.findViewById(R.id.delete_button).performClick();
        View edit = a.findViewById(R.id.collection_edit_togglebtn);
        // After deleting everything, the edit toggle is hidden as well.
        waitFor("all deleted", () -> adapter.getGroupCount() == 0 && edit.getVisibility() == View.GONE);
    }

    /** A server error on the first page ends the loading view. */
    @Test
    public void serverErrorEndsLoading() throws Exception
    {
        login("teacher", "123456");
        serverAnswersError();
        CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        // Ends once the loading text is no longer visible anywhere on the screen.
        waitFor("error view", () -> !shown(a.getWindow().getDecorView(), "正在加载…"));
    }

    private static String id(ExpandableListAdapter adapter, int group, int child)
    {
        // Children are JSONObject rows; optString returns an empty string when id is absent.
        return ((JSONObject) adapter.getChild(group, child)).optString("id");
    }

    /** The shown view of a row, scrolled into view. */
    private static View row(ExpandableListView list, int group, int child)
    {
        // Group and child become the flat position of the list, counting group headers.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.setSelection(flat);
        // Runs the list's looper so the scroll lays out the rows before one is read.
        shadowOf(list.getHandler().getLooper()).idle();
        // Child views are indexed from the first visible row: flat position 12 with row 5 first
        // visible gives child 7.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** Collects a resource for teacher (uid 1) as the detail screen's collect button does. */
    private static void collect(String code) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(ConfigUtils.getInstance(RuntimeEnvironment.getApplication())
                .getAttrValue(Constant.REQ_URL) + "resourceCollect/collect")
                .openConnection();
        // A body to write makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream())
        {
            out.write(("uid=1&id=" + code).getBytes("UTF-8"));
        }
        // A reply code of 0 is taken as success; anything else fails the seeding.
        assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("code"));
    }
}
