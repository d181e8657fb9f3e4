/*
 * Checks the settings screen reached from the personal tab. The cache size it shows reflects a
 * file written into the cache directory and drops to 0B when cleared. The traffic screen's two
 * switches keep their state across fresh openings of that screen, and the stored wifi mode agrees
 * with the switch.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.mellador.teaching.material.SettingActivity;
import com.mellador.teaching.material.TrafficActivity;
import com.mellador.teaching.util.ConfigUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingJobTest extends JobTest
{
    @Test
    public void cacheClearedAndTrafficModeKept() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 4096 bytes shows as 4.00KB; the pattern also accepts values up to 9.99KB, so other small
        // cache contents do not fail the check.
        File cached = new File(main.getCacheDir(), "img.cache");
        try (FileOutputStream out = new FileOutputStream(cached))
        {
            out.write(new byte[4096]);
        }
        main.findViewById(R.id.personal_tab).performClick();
        main.findViewById(R.id.mine_setting).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        TextView size = setting.findViewById(R.id.cache_size);
        assertTrue(size.getText().toString().matches("[4-9]\\.\\d\\dKB"));
        setting.findViewById(R.id.clear_cache).performClick();
        waitFor("cache cleared", () -> "清空缓存成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0B", size.getText().toString());
        assertFalse(cached.exists());

        // openTraffic starts a new TrafficActivity each time, so the switch states seen after each
        // reopening must have been kept outside the earlier activity.
        TrafficActivity traffic = openTraffic(setting);
        assertFalse(checked(traffic, R.id.wifi_switchview) || checked(traffic, R.id.gpr_switchview));
        traffic.findViewById(R.id.wifi_switchview).performClick();
        traffic.findViewById(R.id.gpr_switchview).performClick();
        traffic = openTraffic(setting);
        assertTrue(checked(traffic, R.id.wifi_switchview) && checked(traffic, R.id.gpr_switchview));
        traffic.findViewById(R.id.wifi_switchview).performClick();
        traffic = openTraffic(setting);
        assertFalse(checked(traffic, R.id.wifi_switchview));
        assertTrue(checked(traffic, R.id.gpr_switchview));
        // Turning the wifi switch off must also show through ConfigUtils, not only on the screen.
        assertFalse(ConfigUtils.getInstance(traffic).getWifiMode());
    }

    private static TrafficActivity openTraffic(Activity setting)
    {
        setting.findViewById(R.id.flow_mode).performClick();
        return next(setting, TrafficActivity.class);
    }

    private static boolean checked(Activity a, int id)
    {
        // The switch view holds its state in a private field named checked, which is read by
        // reflection.
        return ReflectionHelpers.getField(a.findViewById(id), "checked");
    }
}
