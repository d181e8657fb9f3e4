/*
 * Covers a resource's detail screen and the video player. The first test opens R2001 through
 * QRCodeTask while logged in, then checks its section rows, video and audio playback, collecting,
 * the correction screen and the download broadcast. The second opens the single-video R2006, which
 * goes straight to VideoPlayActivity. The third has the server answer with errors and feeds the
 * detail screen a reply through the scan_result extra. Media is faked through the MediaPlayer and
 * VideoView shadows, and tap sends a raw down/up touch pair.
 */
package com.mellador.teaching;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.handmark.pulltorefresh.PullToRefreshListView;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.material.MaterialItemActivity;
import com.mellador.teaching.material.MaterialRecoveryActivity;
import com.mellador.teaching.material.VideoPlayActivity;
import com.zxing.QRCodeTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ResourceDetailJobTest extends JobTest
{
    /** A resource's detail: its sections, audio, collect, correction and download. */
    @Test
    public void detailShowsSectionsAndCollectsCorrectsDownloads() throws Exception
    {
        login("teacher", "123456");
        MaterialItemActivity items = Robolectric.buildActivity(MaterialItemActivity.class).setup().get();
        // loadDetail fetches the resource and starts MaterialDtlActivity from the items screen,
        // which is why the wait watches that screen's next started activity.
        new QRCodeTask().loadDetail(items, "R2001");
        waitFor("resource/view", () -> shadowOf(items).peekNextStartedActivity() != null);
        MaterialDtlActivity dtl = next(items, MaterialDtlActivity.class);

        ListView list = ((PullToRefreshListView) dtl.findViewById(R.id.pulltorefresh_listview)).getRefreshableView();
        ListAdapter rows = list.getAdapter();
        // R2001 has 5 sections: row 0 is text, row 2 has two pictures, row 3 is a video and row 4
        // is audio.
        assertEquals(5, rows.getCount());
        assertEquals("认识钟面，知道1时=60分，会读、写几时几分。",
                ((TextView) rows.getView(0, null, list).findViewById(R.id.section_desc_label)).getText().toString());
        ViewGroup pictures = rows.getView(2, null, list).findViewById(R.id.section_img_layout);
        assertEquals(2, pictures.getChildCount());
        ViewGroup video = rows.getView(3, null, list).findViewById(R.id.section_img_layout);
        // Clicking the video's first child starts VideoPlayActivity with the file url in
        // video_url.
        video.getChildAt(0).performClick();
        Intent play = shadowOf(dtl).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("video_url").endsWith("files/res/R2001_4_1.mp4"));

        // The audio toggle plays and pauses through AudioPlayer.
        String mp3 = play.getStringExtra("video_url").replace("4_1.mp4", "5_1.mp3");
        // The shadow MediaPlayer only plays a source it has been given info for: here 60000 ms
        // long with no prepare delay. The audio url comes from the video url, so R2001_4_1.mp4
        // becomes R2001_5_1.mp3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the app makes, which the test cannot otherwise
        // reach.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        ToggleButton toggle = rows.getView(4, null, list).findViewById(R.id.play_button);
        toggle.performClick();
        // Idling 10 ms lets the asynchronous prepare complete so that playback has started.
        ShadowLooper.idleMainLooper(10, MILLISECONDS);
        assertTrue(player[0].isPlaying());
        toggle.performClick();
        assertFalse(player[0].isPlaying());

        // Collect, then a second collect finds it in the collection.
        dtl.findViewById(R.id.forward_layout).performClick();
        dtl.findViewById(R.id.collect_button).performClick();
        waitFor("collect", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // A second collect of the same resource gets the already-collected toast rather than
        // another success.
        dtl.findViewById(R.id.collect_button).performClick();
        waitFor("collect again", () -> "您已收藏过该资源".equals(ShadowToast.getTextOfLatestToast()));

        // Correction: empty text refused, sent text accepted.
        dtl.findViewById(R.id.recovery_button).performClick();
        MaterialRecoveryActivity recovery = next(dtl, MaterialRecoveryActivity.class);
        EditText text = recovery.findViewById(R.id.recovery_edit);
        // The submit button is found as the second child of the edit text's parent.
        View submit = ((ViewGroup) text.getParent()).getChildAt(1);
        // Empty text is refused before any request is made, so the server records no correction.
        submit.performClick();
        assertEquals("请输入纠错内容", ShadowToast.getTextOfLatestToast());
        assertTrue(server.corrections().isEmpty());
        text.setText("钟面图少了分针");
        submit.performClick();
        // A sent correction closes the screen, and the server keeps the text exactly as given.
        waitFor("problem/correct", recovery::isFinishing);
        assertEquals("[钟面图少了分针]", server.corrections().toString());

        // Download: the broadcast reaches the manifest's DownloadReceiver, which queues the resource.
        dtl.findViewById(R.id.download_button).performClick();
        assertEquals("已加入下载列表", ShadowToast.getTextOfLatestToast());
        // The download click sends the broadcast first; idling then lets the receiver queue R2001
        // with its 5 resources.
        assertEquals(Constant.ACTION_DOWNLOAD_RECEIVER, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        ShadowLooper.idleMainLooper();
        assertEquals(1, WonderApplication.resDataList.size());
        assertEquals("R2001", WonderApplication.resDataList.get(0).getQrcode());
        assertEquals(5, WonderApplication.resDataList.get(0).getResources().size());
    }

    /** A single-video resource opens the player at once; the player plays, pauses, seeks, hides and shows its bars. */
    @Test
    public void singleVideoOpensThePlayer() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialDtlActivity.class)
                .putExtra("qrcode", "R2006").putExtra("id", "R2006");
        MaterialDtlActivity dtl = Robolectric.buildActivity(MaterialDtlActivity.class, intent).setup().get();
        // R2006 has a single video, so the detail screen starts the player itself without a tap.
        waitFor("resource/view", () -> shadowOf(dtl).peekNextStartedActivity() != null);
        VideoPlayActivity player = next(dtl, VideoPlayActivity.class);

        VideoView video = player.findViewById(R.id.videoview);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("files/res/R2006_1_1.mp4"));
        // The duration is set and onPrepared is called by hand, since the shadow VideoView never
        // prepares; 120000 ms shows as 02:00.
        shadowOf(video).setDuration(120000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        assertEquals("02:00", ((TextView) player.findViewById(R.id.playtotaltime_label)).getText().toString());
        ToggleButton pause = player.findViewById(R.id.play_togglebtn);
        pause.performClick();
        assertFalse(video.isPlaying());
        pause.performClick();
        assertTrue(video.isPlaying());

        SeekBar seek = player.findViewById(R.id.seekbar);
        // A user change to 25 seeks to 25% of the duration: 25 × 120000 / 100 = 30000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 25, true);
        assertEquals(30000, video.getCurrentPosition());
        // The player's timer ticks once a second of real time.
        TextView playTime = player.findViewById(R.id.playtime_label);
        waitFor("the time label", () -> "00:30".equals(playTime.getText().toString()));

        // The bars hide 5 s after start; a tap shows them again, another hides them.
        View bars = player.findViewById(R.id.bottom_layout);
        // 6000 ms passes the 5 s hide delay. A tap then shows the bars; after 1000 ms a second tap
        // hides them, which is checked after another 1000 ms.
        ShadowLooper.idleMainLooper(6000, MILLISECONDS);
        assertEquals(View.GONE, bars.getVisibility());
        tap(video);
        assertEquals(View.VISIBLE, bars.getVisibility());
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        tap(video);
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(View.GONE, bars.getVisibility());

        player.findViewById(R.id.back_imgview).performClick();
        assertTrue(player.isFinishing());
    }

    /** A correction or collect that the server answers with an error closes the spinner; a video section without urls stays in the list. */
    @Test
    public void failedCorrectionAndVideoWithoutUrls() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialRecoveryActivity.class).putExtra("qrcode", "R2001");
        MaterialRecoveryActivity recovery = Robolectric.buildActivity(MaterialRecoveryActivity.class, intent).setup().get();
        EditText text = recovery.findViewById(R.id.recovery_edit);
        text.setText("钟面图少了分针");
        // The error answer is set after the activity is built, so only the submit request gets it.
        serverAnswersError();
        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        waitFor("failure", () -> ShadowToast.shownToastCount() > 0);
        // After the failure the spinner is closed and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(recovery.isFinishing());

        intent = new Intent(RuntimeEnvironment.getApplication(), MaterialDtlActivity.class).putExtra("qrcode", "R2001")
                .putExtra("scan_result", "{\"code\":0,\"data\":{\"items\":[{\"name\":\"视频\",\"type\":3}]}}");
        MaterialDtlActivity dtl = Robolectric.buildActivity(MaterialDtlActivity.class, intent).setup().get();
        assertEquals(1, ((PullToRefreshListView) dtl.findViewById(R.id.pulltorefresh_listview)).getRefreshableView().getAdapter().getCount());
        dtl.findViewById(R.id.collect_button).performClick();
        waitFor("collect failure", () -> "收藏失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void tap(View view)
    {
        // Both events use the same time and the point (10, 10) in view coordinates, so the view
        // sees one quick tap rather than a drag or a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
