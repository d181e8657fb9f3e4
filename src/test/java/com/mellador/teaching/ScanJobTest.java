/*
 * Drives the scan tab end to end. A logged-in main activity's camera is fed preview frames that
 * carry QR codes, and each decoded code is expected to start a screen. showCode builds such a
 * frame and hands it to the camera's preview callback, and shows looks for visible text anywhere
 * in an activity's window. A book code opens the summary screen, a resource code opens the detail
 * list, and an unknown code opens the summary screen with a message. Afterwards the records tab
 * lists the scanned book.
 */
package com.mellador.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.material.MaterialSummaryActivity;
import com.zxing.ScanFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class ScanJobTest extends JobTest
{
    /** Shows the scan tab's camera a preview frame (NV21, 640x480) holding the QR code of text. */
    private static void showCode(ScanFragment scan, String text) throws Exception
    {
        // An NV21 frame is a full-size luminance plane followed by a half-size interleaved chroma
        // plane, so 640*480 + 640*480/2 = 460800 bytes; filling every byte with 255 makes the
        // image white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++)
        {
            for (int x = 0; x < 300; x++)
            {
                // Only the luminance plane is written. The 300x300 code is centred, since
                // (640-300)/2 = 170 and (480-300)/2 = 90, so module (0,0) lands at index
                // 90*640+170 = 57770.
                frame[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The fragment keeps its camera in a private field named camera. The frame reaches the
        // decoder only through that camera's preview callback, and the assertion first checks that
        // the preview is running.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame);
    }

    static boolean shows(Activity a, String text)
    {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // isShown also requires every ancestor to be visible, so matching text on a hidden tab or
        // page does not count.
        return found.stream().anyMatch(View::isShown);
    }

    @Test
    public void scannedCodesOpenTheirScreensAndTheRecords() throws Exception
    {
        login("teacher", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ScanFragment scan = (ScanFragment) main.getSupportFragmentManager().findFragmentById(R.id.scan_fragment);
        SurfaceView preview = (SurfaceView) scan.getView().findViewById(R.id.preview_view);
        // The fake surface holder never creates a surface by itself, so its callbacks are invoked
        // by hand; showCode later expects the camera to be previewing.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
        {
            c.surfaceCreated(preview.getHolder());
        }

        showCode(scan, "B1003");
        waitFor("qrcode/scan", () -> shadowOf(main).peekNextStartedActivity() != null);
        MaterialSummaryActivity summary = next(main, MaterialSummaryActivity.class);
        assertTrue(shows(summary, "Unit 1 Can you play the guitar?"));

        // Each further scan follows a pause and resume of the main activity, after which showCode
        // again asserts that the camera is previewing.
        controller.pause().resume();
        showCode(scan, "R2001");
        waitFor("qrcode/scan", () -> shadowOf(main).peekNextStartedActivity() != null);
        MaterialDtlActivity detail = next(main, MaterialDtlActivity.class);
        PullToRefreshListView sections = (PullToRefreshListView) detail.findViewById(R.id.pulltorefresh_listview);
        assertEquals(5, sections.getRefreshableView().getAdapter().getCount());

        controller.pause().resume();
        showCode(scan, "X9999");
        waitFor("qrcode/scan", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shows(next(main, MaterialSummaryActivity.class), "无法识别该二维码"));

        main.findViewById(R.id.trajectory_tab).performClick();
        waitFor("the scan in the records", () -> shows(main, "英语 七年级下册"));
    }
}
