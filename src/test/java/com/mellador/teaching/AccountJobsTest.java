/*
 * Drives the account screens through their real widgets against the in-process backend, the way a
 * user would: reset a forgotten password by SMS code, change the password and the phone, edit the
 * profile, and see server errors reported. Tests chain screens with JobTest.next, wait for network
 * replies with waitFor, and pass results back with forResult. The local helpers add typing,
 * reading text, clicking until a fresh toast appears, and building a wrong code. Login state lives
 * in the static WonderApplication.isLogin, which JobTest clears before each test.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellador.teaching.main.LoginActivity;
import com.mellador.teaching.main.ModifyPasswordActivity;
import com.mellador.teaching.main.ModifyPhoneActivity;
import com.mellador.teaching.material.ChooseActivity;
import com.mellador.teaching.material.EditActivity;
import com.mellador.teaching.material.ForgetPwdActivity;
import com.mellador.teaching.material.MineInfoActivity;
import com.mellador.teaching.material.ResetPwdActivity;
import com.mellador.teaching.material.ResetPwdSuccessActivity;
import com.mellador.teaching.material.UpdatePwdActivity;

import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account screens: forgotten password, change password, change phone, profile. */
public class AccountJobsTest extends JobTest
{
    /**
     * Sets a field by view id; the view must be an EditText, or the cast throws
     * ClassCastException.
     */
    private static void type(Activity a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks and waits for the toast that the click's request brings back. */
    private static String clickForToast(Activity a, int id)
    {
        // Counts toasts before the click so that an earlier toast cannot end the wait. The wait
        // ends only on a new toast, even if its text repeats the last one.
        int shown = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        waitFor("toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A code that differs from the right one. */
    private static String wrong(String code)
    {
        // Changes only the first character and keeps the length, so "0421" becomes "1421" and
        // "5731" becomes "0731". An empty code throws StringIndexOutOfBoundsException.
        return code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1);
    }

    /** Opens the screen that from started for a result, lets act finish it and hands the result back. */
    private static <T extends Activity> void forResult(Activity from, Class<T> type, Consumer<T> act)
    {
        // Peeked rather than taken, because next() takes the same intent off the queue, and
        // receiveResult needs that exact intent to match the request.
        Intent started = shadowOf(from).peekNextStartedActivity();
        T screen = next(from, type);
        act.accept(screen);
        // The screen must already be finishing, so its result code and data are final when they
        // are handed back.
        assertTrue(screen.isFinishing());
        // Delivers the child's result to from's onActivityResult as the request's answer.
        shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The personal tab of a fresh main screen, logged in as teacher. */
    private ActivityController<MainActivity> personalTab()
    {
        // Logs in first so the main screen opens in the logged-in state. The controller is
        // returned so callers can pause and resume the screen.
        login("teacher", "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.personal_tab).performClick();
        return main;
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsIn()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_pwd).performClick();
        ForgetPwdActivity forget = next(login, ForgetPwdActivity.class);
        type(forget, R.id.ed_name, "13800000001");
        // The returned toast is not checked; the click only makes the backend issue a code for
        // this phone, which the next line reads back.
        clickForToast(forget, R.id.get_identifying_code);
        String code = server.authCode("13800000001", 3);
        type(forget, R.id.ed_code, wrong(code));
        // A wrong code gets an error toast and keeps the screen open.
        assertEquals("验证码错误", clickForToast(forget, R.id.f_btn));
        type(forget, R.id.ed_code, code);
        // The right code finishes the screen instead of showing a toast, so the wait is on
        // isFinishing.
        forget.findViewById(R.id.f_btn).performClick();
        waitFor("step 1", forget::isFinishing);

        ResetPwdActivity reset = next(forget, ResetPwdActivity.class);
        type(reset, R.id.ed_new_pwd, "abc789");
        type(reset, R.id.ed_again_pwd, "abc789");
        reset.findViewById(R.id.pwd_btn).performClick();
        waitFor("step 2", reset::isFinishing);

        ResetPwdSuccessActivity success = next(reset, ResetPwdSuccessActivity.class);
        // The success message masks the phone: the first three and last four digits of 13800000001
        // stay, giving 138****0001.
        assertTrue(text(success, R.id.success_msg).contains("138****0001"));
        success.findViewById(R.id.pwd_success_btn).performClick();
        LoginActivity again = next(success, LoginActivity.class);
        login(again, "teacher", "abc789");
        // Logging in with the new password starts MainActivity, which is the sign of success.
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** With the server answering errors, the SMS request, both password forms and the profile save say so. */
    @Test
    public void failedRequestsShowTheServerError() throws Exception
    {
        login("teacher", "123456");
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        // Switched on after login so that login still succeeds. From here to the end of the test,
        // every request of every screen fails, because all screens read the same configuration.
        serverAnswersError();
        type(forget, R.id.ed_name, "13800000001");
        assertEquals("服务器异常，请稍后重试", clickForToast(forget, R.id.get_identifying_code));
        // Built directly with the userName extra that the forgotten-password step would pass on.
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class,
                new Intent().putExtra("userName", "13800000001")).setup().get();
        type(reset, R.id.ed_new_pwd, "abc789");
        type(reset, R.id.ed_again_pwd, "abc789");
        assertEquals("服务器异常，请稍后重试", clickForToast(reset, R.id.pwd_btn));
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(modify, R.id.old_psd, "123456");
        type(modify, R.id.new_psd, "qwe456");
        type(modify, R.id.repeat_psd, "qwe456");
        assertEquals("服务器异常，请稍后重试", clickForToast(modify, R.id.sure_psd_btn));

        MineInfoActivity mine = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
        // Saving an unchanged profile still sends a request, which fails here.
        assertEquals("服务器异常，请稍后重试", clickForToast(mine, R.id.btn_save));
        // The progress dialog must be closed after the failure, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void passwordChangedOnlyWithTheRightOldOneThenLoginWithTheNew()
    {
        MainActivity main = personalTab().get();
        main.findViewById(R.id.mine_modify_pwd).performClick();
        ModifyPasswordActivity modify = next(main, ModifyPasswordActivity.class);
        type(modify, R.id.old_psd, "654321");
        type(modify, R.id.new_psd, "qwe456");
        type(modify, R.id.repeat_psd, "qwe456");
        // A wrong old password is refused by the server, and the form stays open for another try.
        assertEquals("原密码错误", clickForToast(modify, R.id.sure_psd_btn));
        type(modify, R.id.old_psd, "123456");
        modify.findViewById(R.id.sure_psd_btn).performClick();
        waitFor("user/modPwd", modify::isFinishing);
        // A successful change logs the user out, so the next login has to use the new password.
        assertFalse(WonderApplication.isLogin);

        LoginActivity login = next(modify, LoginActivity.class);
        // The same account logs in with its phone number as the name.
        login(login, "13800000001", "qwe456");
        assertTrue(WonderApplication.isLogin);
    }

    /**
     * These checks are local, so each toast appears during the click and no waitFor is needed.
     */
    @Test
    public void updatePasswordFormRefusesEmptyAndMismatchedFields()
    {
        UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
        type(update, R.id.old_pwd, "123456");
        type(update, R.id.new_pwd, "qwe456");
        update.findViewById(R.id.save_pwd).performClick();
        assertEquals("请确认密码都已填写！", ShadowToast.getTextOfLatestToast());
        // The repeat field is filled only now, so the first click met an empty field and this one
        // meets a mismatch.
        type(update, R.id.new_re_pwd, "qwe457");
        update.findViewById(R.id.save_pwd).performClick();
        assertEquals("两次新密码不一致", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newPhoneComesBackToTheProfile()
    {
        MainActivity main = personalTab().get();
        main.findViewById(R.id.mine_message).performClick();
        MineInfoActivity mine = next(main, MineInfoActivity.class);
        mine.findViewById(R.id.rl_phone).performClick();
        forResult(mine, ModifyPhoneActivity.class, phone -> {
            type(phone, R.id.ed_phone, "13900000002");
            clickForToast(phone, R.id.get_identifying_code);
            String code = server.authCode("13900000002", 2);
            type(phone, R.id.ed_code, wrong(code));
            assertEquals("验证码错误", clickForToast(phone, R.id.phone_btn));
            type(phone, R.id.ed_code, code);
            phone.findViewById(R.id.phone_btn).performClick();
            waitFor("user/modMobile", phone::isFinishing);
        });
        // The profile shows the new number once the phone screen's result has come back.
        assertEquals("13900000002", text(mine, R.id.mine_phone));
    }

    /** Android's media provider, asked to scan the camera's file: it answers with no content address. */
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Every operation is inert: call answers with an empty Bundle, query with null, and
         * changes affect no rows.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Picks the avatar through the camera or the album, then the crop app returns a picture. */
    private static void avatar(MineInfoActivity mine, int source, Intent pickResult)
    {
        // The first click opens the source picker, the second chooses camera or album.
        mine.findViewById(R.id.mine_headImg).performClick();
        mine.findViewById(source).performClick();
        // The camera answers with no data intent, the album with a media content Uri. Either way
        // the app then starts the crop action checked below.
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivity(), Activity.RESULT_OK, pickResult);
        Intent crop = shadowOf(mine).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap picture = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        // The crop result carries the picture as a Bitmap in the data extra.
        shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    @Test
    public void profileEditedAndSavedShowsOnThePersonalTab()
    {
        // Reports external storage as mounted and registers MediaProvider under the media store
        // authority before any avatar is picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        ActivityController<MainActivity> main = personalTab();
        main.get().findViewById(R.id.mine_message).performClick();
        MineInfoActivity mine = next(main.get(), MineInfoActivity.class);

        mine.findViewById(R.id.rl_name).performClick();
        forResult(mine, EditActivity.class, edit -> {
            type(edit, R.id.edit_input, "李明");
            edit.findViewById(R.id.edit_save).performClick();
        });
        mine.findViewById(R.id.rl_sex).performClick();
        // The sex list is filled locally, so its row is clicked at once. The grade and identity
        // lists come from the backend and are waited for first.
        forResult(mine, ChooseActivity.class, c -> shadowOf((ListView) c.findViewById(R.id.choose_list))
                .clickFirstItemContainingText("男"));
        mine.findViewById(R.id.rl_grade).performClick();
        forResult(mine, ChooseActivity.class, c -> {
            ListView list = c.findViewById(R.id.choose_list);
            waitFor("dictionary/all", () -> list.getAdapter().getCount() > 0);
            shadowOf(list).clickFirstItemContainingText("五年级");
        });
        mine.findViewById(R.id.rl_identity).performClick();
        forResult(mine, ChooseActivity.class, c -> {
            ListView list = c.findViewById(R.id.choose_list);
            waitFor("user/typeCode", () -> list.getAdapter().getCount() > 0);
            shadowOf(list).clickFirstItemContainingText("家长");
        });
        avatar(mine, R.id.from_camera, null);
        avatar(mine, R.id.from_album, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        mine.findViewById(R.id.btn_save).performClick();
        waitFor("user/mod", mine::isFinishing);
        com.mellador.teaching.entity.UserInfo saved = WonderApplication.getInstance().userInfo;
        // Choosing 男 is saved as gender 1; the other fields hold the chosen texts.
        assertEquals("李明 1 五年级 家长", saved.realName + " " + saved.gender + " " + saved.gradeCode + " " + saved.identity);
        // Passes only if the avatar is something other than the text null after the two crop
        // results.
        assertNotEquals("null", saved.avatar);
        // The personal tab shows the saved name only after a pause and resume cycle.
        main.pause().resume();
        assertEquals("李明", text(main.get(), R.id.username));
    }
}
