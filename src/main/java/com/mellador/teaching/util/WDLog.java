/*
 * Logs info messages to Logcat and, because DEBUG is true, also appends each one with a timestamp
 * to a log file in the root of external storage. Both i overloads end in writeLog2File, which
 * opens, appends to and closes the file on every call, on the calling thread; the tag goes only to
 * Logcat.
 */
package com.mellador.teaching.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WDLog {
    private static final String TAG = "WDLog";
    private static final boolean DEBUG = true;
    /**
     * Formats as an eight-digit day, a space, then 24-hour time to the second.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(
            "yyyyMMdd HH:mm:ss", Locale.CHINA);

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        if (DEBUG) {
            writeLog2File(msg);
        }
    }

    private static void writeLog2File(String log) {
        // When external storage is not mounted, the message goes to Logcat only.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String logfilePath = Environment.getExternalStorageDirectory()
                    + "/" + "Dresden.log";
            final File logFile = new File(logfilePath);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String s = sDateFormat.format(new Date());
            s = s + " " + log;
            // Checked again because createNewFile may have failed; FileWriter with true appends,
            // so earlier lines are kept, and each entry is timestamp, space, message, newline.
            if (logFile.exists()) {
                try {
                    BufferedWriter output = new BufferedWriter(new FileWriter(
                            logFile, true));
                    output.append(s);
                    output.append("\n");
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
