/*
 * Checks the server for a newer app version, asks the user whether to upgrade, then downloads and
 * installs the new APK. Both checkAppVersion forms post os=1 and the current version to the
 * version/upgrade endpoint; a response with code 0 carries data.update, data.url and data.info,
 * which are kept in fields. Update code 1 marks an optional update, 3 a forced one and 0 none; any
 * non-zero code leads to updateApp, whose positive button calls downloadApk. downloadApk reads
 * downloadApkUrl, so it depends on an earlier successful check.
 */
package com.mellador.teaching.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

public class UpdateApk {
    private Activity activity;
    private TextView updateTextView;
    /**
     * Null until a version check with code 0 has stored data.url.
     */
    private String downloadApkUrl;
    private String updateInfo;
    /**
     * Keeps its last value for update codes other than 1 or 3, so a code of 2 reuses the previous
     * check's choice (false at first).
     */
    private boolean isForce;

    public UpdateApk(Activity ctx, TextView textView) {
        this.activity = ctx;
        if (textView != null) {
            updateTextView = textView;
        }
    }

    /**
     * Silent form: nothing is shown on failure or when already current; only a non-zero update
     * code opens the dialog.
     */
    public void checkAppVersion() {
        try {
            AsyncHttpClient httpClient = new AsyncHttpClient();
            String url = SimpleUtils.getWholeUrl(activity, "version/upgrade");
            RequestParams requestParams = new RequestParams();
            requestParams.put("os", 1);
            requestParams.put("no", Utily.getVersion(activity));
            httpClient.post(url, requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    WDLog.i("PersonalFragment", "response==>" + response);
                    if (response.optInt("code", -1) == 0) {
                        JSONObject data = response.optJSONObject("data");
                        // optInt gives 0 when the field is missing, the same as "no update".
                        int update = data.optInt("update");
                        downloadApkUrl = data.optString("url");
                        // The default prompt text is used when the server sends no info.
                        updateInfo = data.optString("info", "发现新版本，是否升级？");
                        if (update == 1) {
                            isForce = false;
                        } else if (update == 3) {
                            isForce = true;
                        }
                        if (update != 0)
                            updateApp(updateInfo, isForce);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With isHide true, no loading dialog appears and the result only changes updateTextView; with
     * false, a loading dialog is shown and the user gets either the upgrade dialog or a tip.
     * Server error codes and network failures show tips in both modes.
     */
    public void checkAppVersion(final boolean isHide) {
        // Created even in hidden mode, because both callbacks call dismiss on it.
        final Loading loading = new Loading(activity);
        if (!isHide)
            loading.show("检测版本中...");
        try {
            AsyncHttpClient httpClient = new AsyncHttpClient();
            String url = SimpleUtils.getWholeUrl(activity, "version/upgrade");
            RequestParams requestParams = new RequestParams();
            requestParams.put("os", 1);
            requestParams.put("no", Utily.getVersion(activity));
            WDLog.i("url==>" + url + "?" + requestParams);
            httpClient.post(url, requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    loading.dismiss();
                    WDLog.i("PersonalFragment", "response==>" + response);
                    if (response.optInt("code", -1) == 0) {
                        JSONObject data = response.optJSONObject("data");
                        int update = data.optInt("update");
                        downloadApkUrl = data.optString("url");
                        updateInfo = data.optString("info", "发现新版本，是否升级？");
                        if (update == 1) {
                            isForce = false;
                        } else if (update == 3) {
                            isForce = true;
                        }
                        // In hidden mode the label turns dark grey when an update exists and
                        // lighter grey when the app is current.
                        if (isHide) {
                            if (updateTextView != null) {
                                if (update != 0) {
                                    updateTextView.setTextColor(Color.parseColor("#333333"));
                                    updateTextView.setText("发现新版本！");
                                } else {
                                    updateTextView.setTextColor(Color.parseColor("#949494"));
                                    updateTextView.setText("已是最新版本！");
                                }
                            }
                        } else {
                            if (update != 0)
                                updateApp(updateInfo, isForce);
                            else
                                Utily.showTip(activity, "已经是最新新版本！");
                        }
                    } else {
                        // Reached for any code other than 0, including a missing code, which
                        // optInt reads as -1.
                        Utily.showTip(activity, response.optString("msg"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    loading.dismiss();
                    Utily.showTip(activity, "服务器异常，请稍后再试！");
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * setCancelable(false) blocks back-button dismissal; with isForce there is no cancel button,
     * so the only way out is the update button, which starts the download.
     */
    public void updateApp(String msg, boolean isForce) {
        AlertDialog.Builder update = new AlertDialog.Builder(activity);
        update.setTitle("升级提示")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk();
                    }
                });
        if (!isForce) {
            update.setNegativeButton("取消", new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        update.create().show();
    }

    /**
     * The 0–100 range matches the percentages DownloadUtil reports.
     */
    public void downloadApk() {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("下载进度");
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        // A null directory is treated as no SD card, and only a tip is shown.
        String path = SimpleUtils.getDownloadDir(activity, "ApkDownload");
        if (path != null) {
            final File file = new File(path, "InteractiveTeaching.apk");
            // Removes any earlier copy before the new download writes to this path.
            if (file.exists())
                file.delete();
            // Built on the thread calling downloadApk, the dialog's click thread, so
            // DownloadUtil's Handler delivers progress and result on that thread, where the dialog
            // can be updated.
            DownloadUtil downloadUtil = new DownloadUtil(new DownloadUtil.DownloadCallback() {
                @Override
                public void downloadSuccess() {
                    progressDialog.dismiss();
                    Utily.showTip(activity, "下载成功");
                    Utily.installApk(activity, file.getAbsolutePath());
                }

                @Override
                public void downloadError(Exception e, String message) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Utily.showTip(activity, "下载失败");
                }

                @Override
                public void downloadProgress(int progress) {
                    progressDialog.setProgress(progress);
                }
            });
            downloadUtil.startDownload(downloadApkUrl, file.getAbsolutePath());
            progressDialog.show();
        } else
            Utily.showTip(activity, "未发现SD卡，无法下载！");
    }

}
