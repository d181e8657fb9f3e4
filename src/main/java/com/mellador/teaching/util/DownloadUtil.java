/*
 * Downloads one URL to a file on a background thread and relays progress, success and failure to a
 * callback through a Handler. startDownload starts a plain thread that runs download, which posts
 * Messages tagged DOWN_PROGRESS, DOWN_SUCCESS or DOWN_FAIL; handleMessage turns each back into a
 * callback call. Because the Handler is bound to the Looper of the thread that constructed this
 * object, all callbacks run on that thread, not on the download thread.
 */
package com.mellador.teaching.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

    private final int DOWN_SUCCESS = 1;
    private final int DOWN_FAIL = 2;
    private final int DOWN_PROGRESS = 3;
    private DownloadCallback callback;

    public DownloadUtil(DownloadCallback callback) {
        this.callback = callback;
    }

    public void startDownload(final String url, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, path);
            }
        }).start();
    }

    /**
     * Created while this object is constructed, so it uses the constructing thread's Looper;
     * building a DownloadUtil on a thread without a Looper throws.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DOWN_SUCCESS:
                    callback.downloadSuccess();
                    break;

                case DOWN_FAIL:
                    // msg.obj carries the exception stored by the catch block in download.
                    callback.downloadError((Exception) msg.obj, "");
                    break;
                case DOWN_PROGRESS:
                    int currentProgress = msg.arg1;
                    callback.downloadProgress(currentProgress);
                    break;
            }
        }
    };

    private void download(String url, String path) {
        try {
            URL uri = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) uri
                    .openConnection();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the server sends no length.
                int fileSize = urlConnection.getContentLength();
                File file = new File(path);
                InputStream is = urlConnection.getInputStream();
                // 128-byte reads post one progress message per chunk: a 1,280,000-byte file posts
                // 10,000 messages.
                byte[] bs = new byte[128];
                int len;
                int hasRead = 0;
                OutputStream os = new FileOutputStream(file);
                while ((len = is.read(bs)) != -1) {
                    os.write(bs, 0, len);
                    hasRead += len;
                    // Example: 64 of 256 bytes read gives 0.25 * 100 = 25; with a length of -1 the
                    // result is negative.
                    int progress = (int) (((double) hasRead / fileSize) * 100);
                    Message msg = handler.obtainMessage();
                    msg.what = DOWN_PROGRESS;
                    msg.arg1 = progress;
                    msg.sendToTarget();
                }
                os.close();
                is.close();
                // Success is posted only after both streams are closed, so the file is complete
                // when downloadSuccess runs.
                Message msg = handler.obtainMessage();
                msg.what = DOWN_SUCCESS;
                msg.sendToTarget();
            } else {
                throw new IOException("HTTP " + urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = DOWN_FAIL;
            msg.obj = e;
            msg.sendToTarget();
        }
    }

    public interface DownloadCallback {
        void downloadSuccess();

        void downloadError(Exception e, String msg);

        void downloadProgress(int progress);
    }

}
