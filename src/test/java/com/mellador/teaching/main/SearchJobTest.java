/*
 * Walks the search flow. The search tab loads hot keys and, while logged out, sends a tap on its
 * search box to the login screen. Once logged in, the tap opens HotSearchActivity, which rejects
 * an empty key, keeps a repeated key once in its history across new instances, and clears that
 * history for good. The result list pages through a fixed set of resources, resources not yet
 * scanned refuse to open, and a key without hits ends on the empty layout.
 */
package com.mellador.teaching.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.mellador.teaching.JobTest;
import com.mellador.teaching.MainActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.material.MaterialDtlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SearchJobTest extends JobTest
{
    /** Search tab -> HotSearchActivity (history) -> SearchResultActivity (paging, not scanned, detail). */
    @Test
    public void searchTabToHistoryResultsAndDetail()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.search_tab).performClick();
        // The search tab is held by the platform fragment manager, not the support one.
        View tab = main.getFragmentManager().findFragmentById(R.id.search_fragment).getView();
        GridView hot = (GridView) tab.findViewById(R.id.hot_search_gridview);
        waitFor("hot keys", () -> hot.getAdapter().getCount() == 4);
        tab.findViewById(R.id.search_key_edit).performClick();
        next(main, LoginActivity.class).finish();

        // The login happens while the activity is paused, and after the resume a tap on the search
        // box opens HotSearchActivity instead of the login screen.
        controller.pause();
        login("teacher", "123456");
        controller.resume();
        tab.findViewById(R.id.search_key_edit).performClick();
        HotSearchActivity search = next(main, HotSearchActivity.class);
        EditText key = (EditText) search.findViewById(R.id.search_key_edit2);
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        key.setText("小学");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The same key is searched twice; both searches start a result screen, yet the history
        // must hold the key once.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultActivity results = next(search, SearchResultActivity.class);
        // The second result screen is closed; results keeps the first, whose list is checked
        // below.
        next(search, SearchResultActivity.class).finish();

        // A new HotSearchActivity built from the same intent reads the history afresh, so the
        // counts show what was kept and not only what the old view held.
        search = Robolectric.buildActivity(HotSearchActivity.class, search.getIntent()).setup().get();
        ListView history = (ListView) search.findViewById(R.id.history_list);
        assertEquals(1, history.getAdapter().getCount());
        search.findViewById(R.id.delete_history).performClick();
        assertEquals(0, history.getAdapter().getCount());
        search = Robolectric.buildActivity(HotSearchActivity.class, search.getIntent()).setup().get();
        assertEquals(0, ((ListView) search.findViewById(R.id.history_list)).getAdapter().getCount());

        // 13 resources of primary-school books: 9 a page; teacher scanned books 1 and 2 (R2001..R2005).
        ListView list = (ListView) results.findViewById(R.id.mycollect_list);
        waitFor("first page", () -> list.getAdapter().getCount() == 9);
        // Selecting the ninth row brings the end of the first page into view, which the scroll
        // states below depend on.
        list.setSelection(8);
        waitFor("the end in view", () -> list.getLastVisiblePosition() == 8);
        // Reaching the end twice before the reply asks for the second page once.
        for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_FLING,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE, AbsListView.OnScrollListener.SCROLL_STATE_FLING,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE })
        {
            // reportScrollStateChange is AbsListView's hidden method that notifies the scroll
            // listener, so the list's load-more check runs without a real fling.
            ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange",
                    ClassParameter.from(int.class, state));
        }
        waitFor("second page", () -> list.getAdapter().getCount() >= 13);
        // After the 13 items arrive, the test waits one more second so that a duplicate page reply
        // could land before the exact count is checked.
        long settled = System.currentTimeMillis() + 1000;
        waitFor("any later reply", () -> System.currentTimeMillis() > settled);
        assertEquals(13, list.getAdapter().getCount());
        // Position 12 is the 13th resource, outside the scanned ones, so it only shows a toast and
        // starts nothing; position 0 is R2001, which opens its detail.
        list.performItemClick(null, 12, 12);
        assertEquals("请先扫描该资源的二维码", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(results).getNextStartedActivity());
        list.performItemClick(null, 0, 0);
        MaterialDtlActivity detail = next(results, MaterialDtlActivity.class);
        assertEquals("R2001", detail.getIntent().getStringExtra("qrcode"));
    }

    /** A key that finds nothing ends on the empty view, not on an endless loading view. */
    @Test
    public void keyWithoutHitsShowsEmptyView()
    {
        login("teacher", "123456");
        HotSearchActivity search = Robolectric.buildActivity(HotSearchActivity.class).setup().get();
        EditText key = (EditText) search.findViewById(R.id.search_key_edit2);
        key.setText("无此资源");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) next(search, SearchResultActivity.class).findViewById(R.id.mycollect_list);
        // The empty layout's states: loading, empty, error, network error.
        waitFor("empty view", () -> ((ViewGroup) list.getEmptyView()).getChildAt(1).isShown());
    }
}
