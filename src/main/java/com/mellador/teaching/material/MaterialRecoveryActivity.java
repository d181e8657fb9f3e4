/*
 * Lets the user send a correction for textbook content. onCreate binds the text box, and
 * recoverySubmit, wired as a click handler, posts the text to the server's problem/correct
 * endpoint along with the user id and the "qrcode" intent extra. A loading dialog covers the
 * request. The callbacks close the dialog, report the result in a toast and close the screen on
 * success.
 */
package com.mellador.teaching.material;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.view.HKDialogLoading;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 课本内容纠错
 * 
 */
public class MaterialRecoveryActivity extends BaseActivity {

	/**
	 * Filled in onCreate; recoverySubmit reads it, so it must not run before onCreate.
	 */
	private EditText recoveryEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_material_recovery);
		initHeaderLayout(R.string.material_recovery_title);
		recoveryEdit = (EditText) findViewById(R.id.recovery_edit);
	}

	/**
	 * Takes a View so it can be named as a layout onClick handler; empty input only shows a toast
	 * and sends nothing.
	 */
	public void recoverySubmit(View v) {
		String recoveryContent = recoveryEdit.getText().toString();
		if (TextUtils.isEmpty(recoveryContent)) {
			Toast.makeText(this, R.string.error_recovery_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				final String uid = ConfigUtils.getInstance(this).getUid();
				final HKDialogLoading pdialog = HKDialogLoading.show(this);
				pdialog.setCancelable(true);
				// Sent as "id", so the screen relies on its caller having put this extra in the
				// intent.
				final String qrcode = getIntent().getStringExtra("qrcode");

				String timeout = ConfigUtils.getInstance(this).getAttrValue(
						Constant.CONN_TIME_OUT);
				final String reqUrl = ConfigUtils.getInstance(this)
						.getAttrValue(Constant.REQ_URL)
						+ "problem/correct";

				AsyncHttpClient httpClient = new AsyncHttpClient();
				// The configured timeout is parsed as an integer; a non-numeric value throws and
				// lands in the catch below before any request is sent.
				httpClient.setTimeout(Integer.parseInt(timeout));

				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("id", qrcode);
				params.put("content", recoveryContent);

				httpClient.post(reqUrl, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Dismissed first in every callback so the dialog closes whatever the
						// outcome.
						pdialog.dismiss();

						// optInt yields 0 when "code" is missing, so a reply without it counts as
						// success; any other code shows the generic failure text and ignores the
						// server's msg.
						int code = response.optInt("code");
						if (code == 0) {
							String msg = response.optString("msg");
							Toast.makeText(MaterialRecoveryActivity.this, msg,
									Toast.LENGTH_SHORT).show();
							MaterialRecoveryActivity.this.finish();
						} else {
							Toast.makeText(MaterialRecoveryActivity.this,
									R.string.error_recovery_fail,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						pdialog.dismiss();
						Toast.makeText(MaterialRecoveryActivity.this,
								throwable.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Routes the JSON-body failure to the string overload so both failure
						// paths close the dialog and toast the throwable's message; the null cast
						// picks that overload.
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
