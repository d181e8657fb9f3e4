/*
 * Hosts the app's five-tab main screen and starts an app update check on creation. A TabHost holds
 * five fragment tabs. A RadioGroup drives four of them, while the scan tab sits outside the group
 * as its own clickable layout that clears the group and marks itself selected. setCurrentTab lets
 * code pick a tab by index and keeps both kinds of indicator in step. The back key needs two
 * presses within three seconds to finish the activity.
 */
package com.mellador.teaching;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mellador.teaching.util.UpdateApk;

/**
 * 应用主界面
 */
public class MainActivity extends FragmentActivity
{
    private TabHost tabHost;

    private RadioGroup radioGroup;

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost
                .newTabSpec("search_tab")
                .setContent(R.id.search_fragment)
                .setIndicator("search_tab");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("study_tab")
                .setContent(R.id.study_fragment)
                .setIndicator("study_tab");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("scan_tab")
                .setContent(R.id.scan_fragment)
                .setIndicator("scan_tab");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("trajectory_tab")
                .setContent(R.id.trajectory_fragment)
                .setIndicator("trajectory_tab");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("personal_tab")
                .setContent(R.id.personal_fragment)
                .setIndicator("personal_tab");
        tabHost.addTab(tabSpec);
        // Opens on index 2, the third tab added, which is scan_tab.
        tabHost.setCurrentTab(2);
        final LinearLayout scanLayout = (LinearLayout) findViewById(R.id.scan_tab);
        final ImageView scanImgView = (ImageView) findViewById(R.id.scan_tab_imgview);
        final TextView scanLabel = (TextView) findViewById(R.id.scan_label);
        radioGroup = (RadioGroup) findViewById(R.id.maintab_group);
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {

                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup,
                            int checkId)
                    {

                        // The scan tab is outside the group, so any check change first greys its
                        // indicator; a checkId of -1 from clearCheck matches no case and leaves
                        // the current tab as it is.
                        scanLabel.setTextColor(getResources().getColor(
                                R.color.tv_gray));
                        scanImgView.setImageResource(R.drawable.scan_normal);
                        switch (checkId)
                        {
                            case R.id.search_tab:
                                tabHost.setCurrentTabByTag("search_tab");
                                break;
                            case R.id.study_tab:
                                tabHost.setCurrentTabByTag("study_tab");
                                break;
                            case R.id.trajectory_tab:
                                tabHost.setCurrentTabByTag("trajectory_tab");
                                break;
                            case R.id.personal_tab:
                                tabHost.setCurrentTabByTag("personal_tab");
                                break;
                        }
                    }
                });
        scanLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // clearCheck fires the group listener, which greys the scan indicator, so the
                // green label and selected image must be set after it, not before.
                radioGroup.clearCheck();
                scanLayout.setTag(1);
                scanImgView.setImageResource(R.drawable.scan_selected);
                scanLabel.setTextColor(getResources().getColor(R.color.green));
                tabHost.setCurrentTabByTag("scan_tab");
            }
        });
        // The check starts each time this activity is created.
        UpdateApk updateApk = new UpdateApk(MainActivity.this, null);
        updateApk.checkAppVersion();
    }

    /**
     * support-v4 19.1 inflates its own fragments only through the three-argument factory method;
     * the platform would take every fragment tag, so those tags go there.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        try
        {
            if ("fragment".equals(name) && android.support.v4.app.Fragment.class
                    .isAssignableFrom(Class.forName(attrs.getAttributeValue(null, "class"))))
            {
                return onCreateView(name, context, attrs);
            }
        } catch (ClassNotFoundException e)
        {
            // A fragment tag naming a class that cannot be loaded fails here as an unchecked
            // exception rather than falling through to the platform.
            throw new IllegalStateException(e);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    public void setCurrentTab(int index)
    {
        final ImageView scanImgView = (ImageView) findViewById(R.id.scan_tab_imgview);
        TextView scanLabel = (TextView) findViewById(R.id.scan_label);
        // Greys the scan indicator first; for index 2 the click below turns it green again.
        scanLabel.setTextColor(getResources().getColor(R.color.tv_gray));
        scanImgView.setImageResource(R.drawable.scan_normal);
        tabHost.setCurrentTab(index);
        // Checking a button runs the listener above, which then selects the tab by that button's
        // tag; the scan tab, outside the radio group, is selected as its own click does. Indexes
        // outside 0–4 leave the radio group unchanged.
        switch (index)
        {
            case 0:
                radioGroup.check(R.id.search_tab);
                break;
            case 1:
                radioGroup.check(R.id.study_tab);
                break;
            case 2:
                findViewById(R.id.scan_tab).performClick();
                break;
            case 3:
                radioGroup.check(R.id.trajectory_tab);
                break;
            case 4:
                radioGroup.check(R.id.personal_tab);
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Example: a press at time t shows the hint and stores t; a second press at t+2000
                // gives a gap of 2000, not over 3000, so the activity finishes; a second press at
                // t+4000 shows the hint again and restarts the window.
                if (System.currentTimeMillis() - mExitTime > 3 * 1000)
                {
                    Toast.makeText(MainActivity.this, "再按一次退出",
                            Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else
                {
                    MainActivity.this.finish();
                }
                break;

            // MENU键不做处理
            case KeyEvent.KEYCODE_MENU:
                // consumed stays true, so the key is reported as handled and not passed to super.
                break;

            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }

        return consumed;

    }

}
