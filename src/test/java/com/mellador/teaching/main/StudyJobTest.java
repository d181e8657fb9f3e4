/*
 * Drives MainActivity's study tab under Robolectric and checks, after each action, how many books
 * the tab's grid adapter holds. The first test keeps one activity through login, the scanned and
 * unscanned lists, paging after a failed request, keyword search, the subject filter, edit-mode
 * deletion, the book summary and a reload. Each of its steps starts from the list the step before
 * left. The second test starts logged in and checks select-all against a hand-ticked box.
 */
package com.mellador.teaching.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.PullToRefreshGridView;
import com.mellador.teaching.JobTest;
import com.mellador.teaching.MainActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.material.MaterialSummaryActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class StudyJobTest extends JobTest
{
    /** Study tab: login prompt, scanned/unscanned lists, keyword, filters, pull-up, delete, summary. */
    @Test
    public void studyTabListsFiltersDeletesAndOpens() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Before any login the tab shows an empty view whose button opens LoginActivity. That
        // activity is closed at once to get back to the main activity.
        main.findViewById(R.id.study_tab).performClick();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.study_fragment).getView();
        tab.findViewById(R.id.empty_button).performClick();
        next(main, LoginActivity.class).finish();

        // Logging in between pause and resume means the resume loads the tab as the logged-in
        // teacher, which the wait for 2 scanned books relies on.
        controller.pause();
        login("teacher", "123456");
        controller.resume();
        // The pull-to-refresh wrapper holds the GridView, and every count below is read from this
        // grid's adapter.
        GridView grid = ((PullToRefreshGridView) tab.findViewById(R.id.material_pullgridview)).getRefreshableView();
        waitFor("scanned books", () -> grid.getAdapter().getCount() == 2);

        // Unscanned: 13 books, 12 a page; the second page comes when the end is reached.
        tab.findViewById(R.id.unscaned_radiobtn).performClick();
        waitFor("unscanned books", () -> grid.getAdapter().getCount() == 12);
        // A pull-up whose request fails ends, so the next pull-up loads the page.
        serverSilent(true);
        // Selecting index 11, the last of the 12 loaded cells, reaches the list's end and starts
        // the page-2 request, which the silenced server lets fail.
        grid.setSelection(11);
        // Child 2 of the grid's empty view turning visible is taken as the sign that the failed
        // request has ended.
        waitFor("the failure", () -> ((ViewGroup) grid.getEmptyView()).getChildAt(2).getVisibility() == View.VISIBLE);
        serverSilent(false);
        // reportScrollStateChange is package-private in AbsListView, hence reflection. The
        // reported touch scroll makes the next pull-up, and with the server answering again 12 + 1
        // = 13 books show.
        ReflectionHelpers.callInstanceMethod(grid, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        waitFor("second page", () -> grid.getAdapter().getCount() == 13);

        EditText key = (EditText) tab.findViewById(R.id.search_key_edit);
        key.setText("英语");
        // The search runs on the keyboard's search action, not on text change; 4 books match 英语.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("keyword hits", () -> grid.getAdapter().getCount() == 4);

        // Filter panel: subject 数学 (group 2, child 2 after 全部) gives 5 unscanned books; reset gives all.
        tab.findViewById(R.id.filter_button).performClick();
        ExpandableListView filters = (ExpandableListView) tab.findViewById(R.id.filter_listview);
        // A child has a flat position only while its group is expanded. performItemClick takes
        // flat positions, so group 2 child 2 is packed and converted first.
        filters.expandGroup(2);
        int flat = filters.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 2));
        filters.performItemClick(null, flat, 0);
        tab.findViewById(R.id.confirm_button).performClick();
        waitFor("filtered books", () -> grid.getAdapter().getCount() == 5);
        tab.findViewById(R.id.filter_button).performClick();
        // Reset then confirm clears the subject. The count is 12, one page again, not the 13
        // loaded before.
        tab.findViewById(R.id.reset_button).performClick();
        tab.findViewById(R.id.confirm_button).performClick();
        waitFor("unfiltered books", () -> grid.getAdapter().getCount() == 12);

        tab.findViewById(R.id.scaned_radiobtn).performClick();
        waitFor("scanned books", () -> grid.getAdapter().getCount() == 2);
        tab.findViewById(R.id.study_edit_togglebtn).performClick();
        // Waiting for 2 child views makes sure the cells exist before getChildAt is used.
        waitFor("check boxes", () -> grid.getChildCount() == 2);
        // A tick is not carried from one edit session into the next.
        ((CheckBox) grid.getChildAt(1).findViewById(R.id.delete_cbox)).performClick();
        // Leaving edit mode and entering it again must drop that tick, so the delete just after
        // finds nothing chosen.
        tab.findViewById(R.id.study_edit_togglebtn).performClick();
        tab.findViewById(R.id.study_edit_togglebtn).performClick();
        tab.findViewById(R.id.delete_button).performClick();
        assertEquals("请选择要删除的项", ShadowToast.getTextOfLatestToast());
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.delete_cbox)).performClick();
        // The ticked cell rebound for the other book leaves the ticked book alone in the delete list.
        ListAdapter books = grid.getAdapter();
        // Passing child 0, ticked for book 0, as the convertView makes the adapter reuse that cell
        // for position 1, as scrolling would.
        books.getView(1, grid.getChildAt(0), grid);
        // deleteList is the adapter's field, read by reflection. List equality makes a duplicate
        // or an added book 1 fail the check.
        assertEquals(Collections.singletonList(books.getItem(0)), ReflectionHelpers.getField(books, "deleteList"));
        tab.findViewById(R.id.delete_button).performClick();
        waitFor("removal", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getCount());
        // The removed book leaves the delete list with its row.
        tab.findViewById(R.id.delete_button).performClick();
        assertEquals("请选择要删除的项", ShadowToast.getTextOfLatestToast());

        // Position 0 is the remaining book, and its summary should list 1 chapter.
        grid.performItemClick(null, 0, 0);
        MaterialSummaryActivity summary = next(main, MaterialSummaryActivity.class);
        ListView chapters = (ListView) summary.findViewById(R.id.material_listview);
        // The chapter list has no adapter until its data arrives, hence the null check inside the
        // wait.
        waitFor("chapters", () -> chapters.getAdapter() != null && chapters.getAdapter().getCount() == 1);

        // The removal is the server's: a fresh load of the scanned list holds one book.
        controller.pause().resume();
        waitFor("reloaded list", () -> grid.getAdapter().getCount() == 1);
    }

    /** Select-all after one book was checked by hand still deletes every book. */
    @Test
    public void selectAllAfterOneCheckedDeletesEveryBook()
    {
        // Logging in before the activity is built lets the tab's first load return the 2 scanned
        // books with no login prompt.
        login("teacher", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.study_tab).performClick();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.study_fragment).getView();
        GridView grid = ((PullToRefreshGridView) tab.findViewById(R.id.material_pullgridview)).getRefreshableView();
        waitFor("scanned books", () -> grid.getAdapter().getCount() == 2);
        tab.findViewById(R.id.study_edit_togglebtn).performClick();
        waitFor("check boxes", () -> grid.getChildCount() == 2);
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.delete_cbox)).performClick();
        // Book 0 is ticked by hand first, and select-all must tick every box rather than flip
        // each. Otherwise book 0 would be unticked and 1 book would remain instead of 0.
        tab.findViewById(R.id.select_all_togglebtn).performClick();
        tab.findViewById(R.id.delete_button).performClick();
        waitFor("removal", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, grid.getAdapter().getCount());
    }
}
