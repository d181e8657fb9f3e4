/*
 * Exercises the personal tab of MainActivity and the update download. One long test logs in and
 * then out, then uses the logged-out tab: its entries redirect to login, sharing opens a chooser,
 * about shows the version, and accepting an update downloads a package and starts its installer. A
 * second test calls DownloadUtil directly with a package the server lacks and collects the
 * callback reports in a list.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.main.LoginActivity;
import com.mellador.teaching.material.AboutActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.DownloadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class PersonalJobTest extends JobTest
{
    @Test
    public void loggedInThenOutShareAboutAndUpdate() throws Exception
    {
        // Logging in before the activity is built makes the tab open with the user's info and
        // phone shown.
        login("teacher", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView tips = main.findViewById(R.id.version_tips);
        waitFor("version on the tab", () -> "已是最新版本！".contentEquals(tips.getText()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_mine_info).getVisibility());
        assertEquals("13800000001", ((TextView) main.findViewById(R.id.phone)).getText().toString());

        main.findViewById(R.id.login_out).performClick();
        // Logging out opens LoginActivity and clears the stored username and password to empty
        // strings.
        next(main, LoginActivity.class);
        ConfigUtils config = ConfigUtils.getInstance(main);
        assertEquals("", config.getUsername());
        assertEquals("", config.getPassword());

        // The server's version changes before pause/resume, so the tab checks again on resume. The
        // tab now shows the login block and hides logout.
        server.setVersion("1.1", "1.0");
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.login_out).getVisibility());
        waitFor("new version on the tab", () -> "发现新版本！".contentEquals(tips.getText()));
        // While logged out, each of these entries opens LoginActivity instead of its own screen.
        // getNextStartedActivity consumes each intent, so the next step of the loop reads a fresh
        // one.
        for (int entry : new int[] { R.id.mine_message, R.id.mine_modify_pwd, R.id.mine_collect, R.id.mine_opinion })
        {
            main.findViewById(entry).performClick();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.findViewById(R.id.mine_share).performClick();
        // Item 0 of the share dialog starts a chooser whose wrapped intent is ACTION_SEND.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        main.findViewById(R.id.app_about).performClick();
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("版本V1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        // The dialog shown before the check is kept so the wait can tell a new dialog from the old
        // one. A ProgressDialog is skipped because it is not the update offer.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.check_version).performClick();
        waitFor("update offered", () -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the latest dialog is then the download's
        // ProgressDialog.
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] install = new Intent[1];
        waitFor("install", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        // By the time the installer starts, progress has reached 100 and the file at the intent's
        // data path is non-empty.
        assertEquals(100, progress.getProgress());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(new File(install[0].getData().getPath()).length() > 0);
    }

    /** An update package the server no longer has ends in the failure report. */
    @Test
    public void missingUpdatePackageReportsFailure() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String url = ConfigUtils.getInstance(app).getAttrValue(Constant.REQ_URL) + "files/apk/teaching-0.9.apk";
        List<Object> reports = new ArrayList<>();
        new DownloadUtil(new DownloadUtil.DownloadCallback()
        {
            public void downloadSuccess() { reports.add("success"); }
            public void downloadError(Exception e, String msg) { reports.add(e); }
            public void downloadProgress(int progress) { }
        }).startDownload(url, new File(app.getCacheDir(), "update.apk").getPath());
        waitFor("download report", () -> !reports.isEmpty());
        // The report list's text is the failure message, so an unexpected success report shows
        // what was received.
        assertTrue(reports.toString(), reports.get(0) instanceof Exception);
    }
}
