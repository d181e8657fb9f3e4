/*
 * Checks MainActivity's tab host from both ends. Clicks on the bottom bar's buttons must show the
 * matching fragment, and setCurrentTab(index) must select tab tags in a fixed order. Two back
 * presses must close the app, with a warning toast between them.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainTabsJobTest extends JobTest
{
    @Test
    public void bottomBarSwitchesTabsAndTwoBacksExit()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // The scan fragment is the screen shown on launch.
        assertEquals(R.id.scan_fragment, tabs.getCurrentView().getId());

        // Each pair is a bottom-bar button and the id of the view the tab host must then show.
        // Scan comes last, so the loop also checks switching back to it from another tab.
        int[][] tabToScreen = { { R.id.search_tab, R.id.search_fragment }, { R.id.study_tab, R.id.study_fragment },
                { R.id.trajectory_tab, R.id.trajectory_fragment }, { R.id.personal_tab, R.id.personal_fragment },
                { R.id.scan_tab, R.id.scan_fragment } };
        for (int[] pair : tabToScreen)
        {
            main.findViewById(pair[0]).performClick();
            assertEquals(pair[1], tabs.getCurrentView().getId());
            assertEquals(View.VISIBLE, tabs.getCurrentView().getVisibility());
        }

        // The first back press only shows the press-again toast; the second, right after it,
        // finishes the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void setCurrentTabShowsTheTabOfItsIndex()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Index order differs from the bar's order: index 2 is scan_tab. The loop ends at index 4,
        // leaving personal_tab selected, which the radio group must also show as checked.
        String[] tags = { "search_tab", "study_tab", "scan_tab", "trajectory_tab", "personal_tab" };
        for (int i = 0; i < tags.length; i++)
        {
            main.setCurrentTab(i);
            assertEquals(tags[i], tabs.getCurrentTabTag());
        }
        assertEquals(R.id.personal_tab, ((RadioGroup) main.findViewById(R.id.maintab_group)).getCheckedRadioButtonId());
    }
}
