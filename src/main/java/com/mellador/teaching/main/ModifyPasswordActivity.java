/*
 * Lets a signed-in user change the password: a tap on the only listened button checks the three
 * fields in order and posts the uid and the old and new passwords to the base URL plus
 * user/modPwd. On success the login flag is cleared and LoginActivity opens with the "mpwd" extra,
 * so signing in again leads to MainActivity; every other outcome only shows a toast.
 */
package com.mellador.teaching.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText etoldPsd;
	private EditText etnewPsd;
	private EditText etrepeatPsd;
	private Button surePsdBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		initHeaderLayout("密码修改");
		initView();
		// Only the confirm button is registered, so onClick needs no view check.
		surePsdBtn.setOnClickListener(this);
	}

	private void initView() {

		etoldPsd = (EditText) findViewById(R.id.old_psd);
		etnewPsd = (EditText) findViewById(R.id.new_psd);
		etrepeatPsd = (EditText) findViewById(R.id.repeat_psd);
		surePsdBtn = (Button) findViewById(R.id.sure_psd_btn);

	}

	@Override
	public void onClick(View v) {
		getPasswordInputData();
	}

	private void getPasswordInputData() {
		// All three inputs are trimmed, so leading or trailing spaces never count toward the
		// length or the match.
		String oldPsd = etoldPsd.getText().toString().trim();
		String newPsd = etnewPsd.getText().toString().trim();
		String repeatPsd = etrepeatPsd.getText().toString().trim();

		// Checks run in order and stop at the first failure; the new password must be 6 to 10
		// characters after trimming, so 5 fails and 10 passes.
		if (TextUtils.isEmpty(oldPsd)) {
			Toast.makeText(ModifyPasswordActivity.this, R.string.enpty_old_psd,
					Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(newPsd)) {
			Toast.makeText(ModifyPasswordActivity.this, R.string.enpty_new_psd,
					Toast.LENGTH_LONG).show();
		} else if (newPsd.length() < 6 || newPsd.length() > 10) {
			Toast.makeText(ModifyPasswordActivity.this, R.string.empty_pwd,
					Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(repeatPsd)) {
			Toast.makeText(ModifyPasswordActivity.this,
					R.string.enpty_repeat_psd_r, Toast.LENGTH_LONG).show();
		} else if (!repeatPsd.equals(newPsd)) {
			Toast.makeText(ModifyPasswordActivity.this, R.string.enpty_repeat_psd,
					Toast.LENGTH_LONG).show();
		} else
			try {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				// The uid is the one LoginActivity saved after its last successful login.
				params.put("uid", ConfigUtils.getInstance(this).getUid());
				params.put("oldPwd", oldPsd);
				params.put("newPwd", newPsd);
				String mPsdTimeOut = ConfigUtils.getInstance(this).getAttrValue(
						Constant.CONN_TIME_OUT);
				String psdUrl = ConfigUtils.getInstance(this)
						.getAttrValue(Constant.REQ_URL)
						+ "user/modPwd";
				client.setTimeout(Integer.parseInt(mPsdTimeOut));
				client.post(psdUrl, params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// Success is code 0; otherwise the server's msg is shown and the
							// screen stays open for another try.
							int code = response.optInt("code");
							if (code == 0) {
								
								// Cleared before LoginActivity opens, so the app treats the user
								// as signed out until they sign in with the new password.
								WonderApplication.isLogin = false;
								Intent mIntent = new Intent(ModifyPasswordActivity.this,
										LoginActivity.class);
								// Marker read by LoginActivity to open MainActivity after the next
								// successful login rather than just finishing.
								mIntent.putExtra("mpwd", "mpwd");
								startActivity(mIntent);
								ModifyPasswordActivity.this.finish();
								Toast.makeText(ModifyPasswordActivity.this,
										response.optString("msg"),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ModifyPasswordActivity.this,
										response.optString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Toast.makeText(ModifyPasswordActivity.this,
									response.optString("msg"),
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						Toast.makeText(ModifyPasswordActivity.this,
								R.string.serve_error, Toast.LENGTH_LONG)
								.show();
					}

					// A timeout, no reply, or an error reply with a JSON body arrives here.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Routes the JSON failure to the string variant, so both show the same
						// server-error toast.
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}

	}
}
