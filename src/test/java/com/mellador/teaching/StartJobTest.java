/*
 * Covers the splash screen in four situations. With saved credentials it logs in and moves on to
 * the main activity, which then offers an update. Without them it waits two seconds of main-looper
 * time before opening the main activity, and that wait does not run while the splash is stopped.
 * With a silent server it still moves on, logged out, after an error toast.
 */
package com.mellador.teaching;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.mellador.teaching.util.ConfigUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class StartJobTest extends JobTest
{
    @Test
    public void savedUserLogsInAndVersionIsChecked() throws Exception
    {
        ConfigUtils config = ConfigUtils.getInstance(RuntimeEnvironment.getApplication());
        config.setUsername("teacher");
        config.savePassword("123456");
        // The server is set to report these two version values, which the test expects to end in
        // the update dialog.
        server.setVersion("1.1", "1.0");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to move on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // WonderApplication.isLogin is static state that must be true once the splash has logged
        // in with the saved user.
        assertTrue(WonderApplication.isLogin);
        MainActivity main = next(splash, MainActivity.class);

        main.findViewById(R.id.personal_tab).performClick();
        assertEquals("王芳", ((TextView) main.findViewById(R.id.username)).getText().toString());
        waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("升级提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void withoutSavedUserMainOpensAfterTwoSeconds()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1900 ms is short of the two-second wait, so nothing has started; 200 ms more makes 2100
        // ms, and the main activity starts.
        ShadowLooper.idleMainLooper(1900, MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        next(splash, MainActivity.class);
        assertFalse(WonderApplication.isLogin);
    }

    @Test
    public void leavingDuringTheSplashWaitsAgainOnReturn()
    {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        splash.pause().stop();
        // 1000 + 3000 ms pass in all, 3000 of them while stopped, with no start, so the wait does
        // not complete in the background.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        splash.restart().resume();
        // A full 2000 ms is idled after the return, which is what a wait that starts over needs.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        next(splash.get(), MainActivity.class);
    }

    @Test
    public void savedUserWithoutReplyStillReachesMain() throws Exception
    {
        ConfigUtils config = ConfigUtils.getInstance(RuntimeEnvironment.getApplication());
        config.setUsername("teacher");
        config.savePassword("123456");
        // The silence is set before the splash is built, so its login attempt gets no reply.
        serverSilent(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to move on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals("服务器异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(WonderApplication.isLogin);
    }
}
