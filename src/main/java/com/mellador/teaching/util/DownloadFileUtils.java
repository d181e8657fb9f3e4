/*
 * Downloads one or more remote files to local paths, each body on its own single-thread executor,
 * while pooling byte counts in one object so progress covers the whole batch.
 * downloadFile(ResUrlModel) opens a GET connection on the caller's thread, adds the reported
 * length to fileSize, opens the target file and hands both to a DownloadThread; the list form
 * repeats this per entry. Each worker streams into its file, adds to totalReadSize under the outer
 * object's lock, then reports progress and success through the shared callback. A failure in any
 * worker sets the shared error flag, which ends every worker's copy loop.
 */
package com.mellador.teaching.util;

import com.mellador.teaching.dao.entity.ResUrlModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFileUtils {

    private DownloadFileCallback callback;
    /**
     * Sum of the Content-Length values of every download started on this object.
     */
    private long fileSize;
    /**
     * Bytes written across all workers; changed only inside synchronized(DownloadFileUtils.this).
     */
    private long totalReadSize;
    /**
     * 1024 * 100 = 102,400 bytes, used both as the BufferedInputStream size and the read array
     * length.
     */
    private final int bufferSize = 1024 * 100;
    /**
     * volatile so a flag set by one worker is seen by the loop test of the others; nothing here
     * clears it, so once set, later workers on this object exit before reading.
     */
    private volatile boolean error = false;

    public DownloadFileUtils(DownloadFileCallback _callback) {
        this.callback = _callback;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTotalReadSize() {
        return totalReadSize;
    }

    public void setTotalReadSize(long totalReadSize) {
        this.totalReadSize = totalReadSize;
    }

    /**
     * getResponseCode sends the request on the calling thread, so this method blocks until the
     * headers arrive; only the body copy runs in the background.
     */
    public void downloadFile(ResUrlModel url) {
        try {
            URL uri = new URL(url.getRemoteUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // 300 * 1000 = 300,000 ms of connect timeout; no read timeout is set here.
            urlConnection.setConnectTimeout(300 * 1000);
            urlConnection.setAllowUserInteraction(true);
            // Any status other than 200 goes to the IOException branch and reaches the callback as
            // downloadError with an empty message.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                this.fileSize += urlConnection.getContentLength();
                File file = new File(url.getLocalUrl());
                // A fresh executor per file; shutdown right after execute still lets the queued
                // task run, and the thread ends when it finishes.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                // Mode "rwd" syncs file content to storage on every write; writing starts at
                // offset 0.
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd");
                executorService.execute(new DownloadThread(urlConnection, randomAccessFile));
                executorService.shutdown();
            } else {
                throw new IOException("HTTP " + urlConnection.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.downloadError(e, "");
        }
    }

    public void downloadFile(List<ResUrlModel> urls) {

        for (ResUrlModel url : urls) {
            downloadFile(url);
        }
    }


    class DownloadThread implements Runnable {

        HttpURLConnection urlConnection;
        RandomAccessFile randomAccessFile;

        DownloadThread(HttpURLConnection _connection, RandomAccessFile _randomAccessFile) {
            urlConnection = _connection;
            randomAccessFile = _randomAccessFile;
        }

        @Override
        public void run() {
            try {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), bufferSize);
                byte[] b = new byte[bufferSize];
                int len;
                while (!error) {
                    len = inputStream.read(b);
                    if (len == -1) {
                        break;
                    }
                    randomAccessFile.write(b, 0, len);
                    synchronized (DownloadFileUtils.this) {
                        totalReadSize += len;
                    }
                }
                // Percentage of the batch: 51,200 of 102,400 bytes gives 0.5 * 100 = 50. Each
                // worker reports once, after its loop, from the shared totals, so with two files
                // the first worker to finish may report below 100.
                callback.downloadProgress((int) ((totalReadSize * 1.0 / fileSize) * 100));
                inputStream.close();
                randomAccessFile.close();
                urlConnection.disconnect();
                callback.downloadSuccess(fileSize);
            } catch (Exception e) {
                e.printStackTrace();
                // Set before the callback so other workers stop at their next loop test.
                error = true;
                callback.downloadError(e, "");
            }
        }
    }

    public interface DownloadFileCallback {
        void downloadSuccess(Object data);

        void downloadError(Exception e, String msg);

        void downloadProgress(long progress);
    }

}
