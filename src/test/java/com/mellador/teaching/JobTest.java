/*
 * Base of the Robolectric app tests. Before each test it starts and resets the in-process backend
 * and clears the app's static login and configuration state. It offers helpers to log in through
 * the real login screen, to build the activity a screen started, and to find visible text.
 * Requests run on real sockets off the main thread, so waitFor alternately runs the main looper
 * and sleeps until a condition holds. serverAnswersError and serverSilent redirect requests by
 * changing the shared ConfigUtils properties, and those changes last until the next test clears
 * the instance.
 */
package com.mellador.teaching;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mellador.teaching.backend.BackendServer;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.main.LoginActivity;
import com.mellador.teaching.util.ConfigUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Base of the app tests: the backend stand-in in-process, a fresh app state, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest
{
    protected BackendServer server;

    @Before
    public void startBackend()
    {
        server = BackendServer.start();
        server.reset();
        // The app keeps these in statics, which outlive one test's application.
        WonderApplication.isLogin = false;
        // Clearing the instance keeps a configuration changed by serverAnswersError or
        // serverSilent in an earlier test from carrying over.
        ReflectionHelpers.setStaticField(ConfigUtils.class, "instance", null);
    }

    /** Runs the main looper, letting real network replies arrive, until done holds (at most 30 s). */
    protected static void waitFor(String what, BooleanSupplier done)
    {
        // The deadline is wall-clock time, because replies come from real network threads.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // Runs the callbacks due within the next 100 ms of looper time, then sleeps 20 ms of
            // real time so that network threads can deliver their replies.
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            try
            {
                Thread.sleep(20);
            } catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** From now on the app asks the backend for paths it does not serve, so it answers 404 with a JSON error. */
    protected static void serverAnswersError() throws IOException
    {
        Properties props = ReflectionHelpers.getField(ConfigUtils.getInstance(RuntimeEnvironment.getApplication()), "props");
        props.setProperty(Constant.REQ_URL, props.getProperty(Constant.REQ_URL) + "missing/");
    }

    /** Whether a text shows on screen under root. */
    protected static boolean shown(View root, String text)
    {
        // isShown also requires every ancestor to be visible; contentEquals compares styled text
        // by its characters.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()))
        {
            return true;
        }
        // Searches depth first and stops at the first match.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            if (shown(((ViewGroup) root).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    /** Logs in through LoginActivity as a user would. */
    protected static void login(String name, String pwd)
    {
        login(Robolectric.buildActivity(LoginActivity.class).setup().get(), name, pwd);
    }

    /** Logs in on a login screen the app opened. */
    protected static void login(LoginActivity login, String name, String pwd)
    {
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(pwd);
        login.findViewById(R.id.app_login).performClick();
        // The login screen finishes only on success, so wrong credentials end in the 30-second
        // timeout.
        waitFor("login", login::isFinishing);
    }

    /** Builds and shows the activity that from started last, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type)
    {
        // Takes the intent off the queue, so a second call returns the next start. If nothing was
        // started, getComponent is called on null and throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A port that takes connections and never answers. */
    private static ServerSocket silent;

    /**
     * Sends the app's requests to a server that never answers (true), so they time out, after 1 s
     * where the app reads the configured timeout; false sends them to the backend again.
     */
    protected static void serverSilent(boolean on) throws IOException
    {
        // Clearing the instance first means that false simply reloads the configuration, which
        // restores the backend's address.
        ReflectionHelpers.setStaticField(ConfigUtils.class, "instance", null);
        if (on)
        {
            if (silent == null)
            {
                // Port 0 picks a free loopback port. The operating system queues incoming
                // connections in the backlog of 50 although accept is never called, so a client
                // connects and then waits for a reply. The socket is kept for later tests.
                silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            }
            Properties config = ReflectionHelpers.getField(
                    ConfigUtils.getInstance(RuntimeEnvironment.getApplication()), "props");
            // 1000 ms, so a request times out after about one second instead of the configured
            // wait.
            config.setProperty(Constant.CONN_TIME_OUT, "1000");
            config.setProperty(Constant.REQ_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/");
        }
    }
}
