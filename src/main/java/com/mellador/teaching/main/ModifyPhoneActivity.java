/*
 * Changes the account's mobile number in two steps. First, requestMessage asks the server at
 * message/getAuth to send a code to the entered number and locks the code button behind a
 * 60-second TimeCount. Then requestNext posts the number, the code and the stored uid to
 * user/modMobile. Callers open the screen through actionStart, which passes the header title and a
 * type and expects a result; on success the new number comes back under "data" with RESULT_OK.
 * Both requests read the timeout and base URL from ConfigUtils, and onDestroy cancels the shared
 * timer.
 */
package com.mellador.teaching.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 修改手机号界面
 * 
 */
public class ModifyPhoneActivity extends BaseActivity implements View.OnClickListener {
	private EditText etNewPhone;
	private EditText etCode;
	private Button upBtn;
	private Button get_identifying_code;
	/**
	 * Created in onCreate and shared by requestMessage, its failure callbacks and onDestroy.
	 */
	private TimeCount time;
	public static final int TYPE_PHONE = 0x04;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_modify_phone);
		initView();
		// 60000 ms in 1000 ms steps: the button counts down in whole seconds before it can be
		// pressed again.
		time = new TimeCount(60000, 1000);
	}

	private void initView() {
		etCode = (EditText) findViewById(R.id.ed_code);// 验证码
		etNewPhone = (EditText) findViewById(R.id.ed_phone);// 手机号
		upBtn = (Button) findViewById(R.id.phone_btn);// 下一步
		get_identifying_code = (Button) findViewById(R.id.get_identifying_code);// 获取验证码
		upBtn.setOnClickListener(this);
		get_identifying_code.setOnClickListener(this);
		// The header title comes from the caller through actionStart.
		super.initHeaderLayout(getIntent().getStringExtra("title"));
		getIntent().getIntExtra("type", 1);
	}

	/**
	 * requestCode is handed back to the caller's onActivityResult, where the "data" extra holds
	 * the new number.
	 */
	public static void actionStart(Activity activity, int requestCode,
			String title, int type) {
		Intent intent = new Intent(activity, ModifyPhoneActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, requestCode);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_identifying_code:
			requestMessage();
			break;
		case R.id.phone_btn:
			requestNext();
			break;
		}
	}

	/**
	 * 请求下一步
	 */
	private void requestNext() {
		final String phone = etNewPhone.getText().toString().trim();
		String code = etCode.getText().toString().trim();
		// Accepts exactly 11 digits that start with 1 and whose second digit is 3, 5, 7 or 8; any
		// other length or second digit fails. requestMessage uses the same pattern.
		String telRegex = "[1][3578]\\d{9}";
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, R.string.empty_phone, Toast.LENGTH_LONG).show();
		} else if (!phone.matches(telRegex)) {
			Toast.makeText(this, R.string.fail_mobiles, Toast.LENGTH_LONG)
					.show();
		} else if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, R.string.empty_code, Toast.LENGTH_LONG).show();
		} else {
			try {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("newMobile", phone);
				params.put("vcode", code);
				// The uid is the one LoginActivity saved.
				params.put("uid", ConfigUtils.getInstance(this).getUid());
				String mCodeTimeOut = ConfigUtils.getInstance(this)
						.getAttrValue(Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(this).getAttrValue(
						Constant.REQ_URL)
						+ "user/modMobile";
				client.setTimeout(Integer.parseInt(mCodeTimeOut));
				Log.v("dddddddddddd", reqUrl);
				client.post(reqUrl, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int code = response.optInt("code");
							// Code 0 returns the checked number to the caller and closes the
							// screen; any other code shows the server's msg and leaves the fields
							// for correction.
							if (code == 0) {
								Intent intent = new Intent();
								intent.putExtra("data", phone);
								setResult(Activity.RESULT_OK, intent);
								ModifyPhoneActivity.this.finish();
							} else {
								Toast.makeText(ModifyPhoneActivity.this,
										response.optString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Toast.makeText(ModifyPhoneActivity.this,
									R.string.serve_error, Toast.LENGTH_LONG)
									.show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						Toast.makeText(ModifyPhoneActivity.this,
								R.string.serve_error, Toast.LENGTH_LONG)
								.show();
					}

					// A timeout, no reply, or an error reply with a JSON body arrives here.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 请求网络获取验证码
	 */
	private void requestMessage() {
		final String phone = etNewPhone.getText().toString().trim();
		String telRegex = "[1][3578]\\d{9}";
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, R.string.empty_phone, Toast.LENGTH_LONG).show();
		} else if (!phone.matches(telRegex)) {
			Toast.makeText(this, R.string.fail_mobiles, Toast.LENGTH_LONG)
					.show();
		} else
			try {
				// Started before the request is sent, so the button is locked while the request is
				// in flight; every failure path below undoes this.
				time.start();
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("destAddr", phone);
				params.put("type", "2");
				String mTimeOut = ConfigUtils.getInstance(this).getAttrValue(
						Constant.CONN_TIME_OUT);
				String mUrl = ConfigUtils.getInstance(this).getAttrValue(
						Constant.REQ_URL)
						+ "message/getAuth";
				client.setTimeout(Integer.parseInt(mTimeOut));
				Log.v("dddddddddddd", mUrl + "?" + params);
				client.post(mUrl, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int code = response.optInt("code");
							if (code == 0) {
								String msg = response.optString("msg");
								Toast.makeText(ModifyPhoneActivity.this, msg,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ModifyPhoneActivity.this,
										response.optString("msg"),
										Toast.LENGTH_LONG).show();
								// CountDownTimer.cancel does not call onFinish, so it is called by
								// hand to restore the button's text, colour and clickability at
								// once.
								time.cancel();
								time.onFinish();
							}
						} catch (Exception e) {
							Toast.makeText(ModifyPhoneActivity.this,
									R.string.serve_error, Toast.LENGTH_LONG)
									.show();
							e.printStackTrace();
							time.cancel();
							time.onFinish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						Toast.makeText(ModifyPhoneActivity.this,
								R.string.serve_error, Toast.LENGTH_LONG)
								.show();
						time.cancel();
						time.onFinish();
					}

					// A timeout, no reply, or an error reply with a JSON body arrives here.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Sends JSON failures through the string variant, which also releases the
						// timer.
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks so they no longer update the button after the screen is gone.
		time.cancel();
		super.onDestroy();
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick greys the button, blocks taps and shows the whole seconds left; integer
			// division turns 59400 ms into 59.
			get_identifying_code.setBackgroundColor(Color.parseColor("#B6B6D8"));

			get_identifying_code.setClickable(false);
			get_identifying_code.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}

		@Override
		public void onFinish() {
			// Reached when the 60 seconds run out or when a failure calls it directly; restores
			// the green colour and re-enables taps.
			get_identifying_code.setText("重新获取验证码");
			get_identifying_code.setClickable(true);
			get_identifying_code.setBackgroundColor(Color.parseColor("#9BCB63"));
		}
	}
}
