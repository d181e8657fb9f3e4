/*
 * Tests the feedback screen end to end: local checks of email and text, attaching an album picture
 * through a fake media provider, sending to the backend, and the closing reply. The nested
 * MediaStore provider answers every query with one row holding a given path, or null for a picture
 * without a file. It is registered under the media authority so the content Uri from the picker
 * resolves to it. The failure test also reads the private progress dialog to check that it was
 * closed.
 */
package com.mellador.teaching;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.mellador.teaching.material.FeedBackActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FeedbackJobTest extends JobTest
{
    @Test
    public void checksAlbumPictureAndSend() throws Exception
    {
        login("teacher", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine_opinion).performClick();
        FeedBackActivity feedback = next(main, FeedBackActivity.class);
        EditText email = feedback.findViewById(R.id.et_email);
        EditText text = feedback.findViewById(R.id.et_feedback);

        // An email without a domain and a text of only spaces each get a toast during the click,
        // without a request.
        email.setText("teacher@");
        text.setText("第二页的图片看不清");
        feedback.findViewById(R.id.send_feedback).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        email.setText("teacher@mail.example.cn");
        text.setText("  ");
        feedback.findViewById(R.id.send_feedback).performClick();
        assertEquals("请输入反馈意见！", ShadowToast.getTextOfLatestToast());

        // The album hands back a media store Uri, whose _data column is the picture's file.
        File png = new File(feedback.getCacheDir(), "page2.png");
        // A real PNG file, so the app can decode it into a thumbnail.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ShadowContentResolver.registerProviderInternal("media", new MediaStore(png.getPath()));
        feedback.findViewById(R.id.photograph).performClick();
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Runs the main looper so the work the result posted adds the picture to the grid.
        ShadowLooper.idleMainLooper();
        GridView grid = feedback.findViewById(R.id.gv_image);
        assertEquals(1, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());

        // Restored, because the blank text was set for the validation check.
        text.setText("第二页的图片看不清");
        feedback.findViewById(R.id.send_feedback).performClick();
        waitFor("sent", () -> !server.feedback().isEmpty());
        // The backend records each feedback as the email, a colon and the text.
        assertEquals(Collections.singletonList("teacher@mail.example.cn: 第二页的图片看不清"), server.feedback());
        waitFor("reply", () -> ShadowToast.getTextOfLatestToast().contains("收到"));
        // Idles two seconds of looper time so the screen's delayed finish after the reply runs.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(feedback.isFinishing());
    }

    /** A failed send closes the progress dialog and says so; a picture without a file path is not listed. */
    @Test
    public void failedSendAndPathlessPicture() throws Exception
    {
        // No login is needed for this screen to send.
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_email)).setText("teacher@mail.example.cn");
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("第二页的图片看不清");
        serverAnswersError();
        feedback.findViewById(R.id.send_feedback).performClick();
        waitFor("failure", () -> "服务器异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((Dialog) ReflectionHelpers.getField(feedback, "progressDialog")).isShowing());

        // A document provider's picture has no _data path.
        ShadowContentResolver.registerProviderInternal("media", new MediaStore(null));
        feedback.findViewById(R.id.photograph).performClick();
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((GridView) feedback.findViewById(R.id.gv_image)).getCount());
    }

    /** The device's media store: every picture Uri names the one file. */
    private static class MediaStore extends ContentProvider
    {
        private final String path;

        MediaStore(String path)
        {
            this.path = path;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // The cursor has exactly the requested columns, and each row holds one value, so the
            // app's query must ask for exactly one column; a longer projection makes addRow throw
            // IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public String getType(Uri uri)
        {
            // Every Uri is reported as a PNG, whatever it names.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
