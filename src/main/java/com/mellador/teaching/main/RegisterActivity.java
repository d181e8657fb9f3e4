/*
 * Runs the sign-up screen, which takes a phone number, a four-digit SMS code, a name, a password
 * and agreement to the service terms. The get-code button validates the phone, starts a 60-second
 * countdown that greys and locks the button, and posts to message/getAuth; any failure ends the
 * countdown early. The register button validates every field and posts to user/register. On code 0
 * it logs in at once with the same name and password plus a province-and-city string from
 * ConfigUtils. A successful login then sets the shared user state on WonderApplication and opens
 * the main screen. MapService is started on create and stopped once login succeeds with a
 * non-empty city string.
 */
package com.mellador.teaching.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.MainActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.entity.UserInfo;
import com.mellador.teaching.material.ProtocolActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.MapService;
import com.mellador.teaching.util.Utily;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private EditText e_phone, e_name, e_psd, e_identifying_code;// 输入手机，姓名，密码
																// ,输入验证码
	private Button btn_register, getIdentifyingCode;// 确认注册
	private TextView serviceprotocol;
	private CheckBox clause;// 同意条款
	/**
	 * Sent as the pType parameter of the register request.
	 */
	private String rType = "";// 注册类型
	private ImageView showpwd;
	/**
	 * True means the next tap on showpwd reveals the password; each tap flips it.
	 */
	private boolean isShowPwd = true;
	/**
	 * One countdown instance is reused for every code request; onDestroy cancels it so that no
	 * tick touches the button after the activity is gone.
	 */
	private TimeCount time;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_register);
		initHeaderLayout("注册");
		// 60000 ms in total with a tick every 1000 ms, so the button counts down for one minute.
		time = new TimeCount(60000, 1000);
		initView();
		serviceprotocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		serviceprotocol.setOnClickListener(this);
		getIdentifyingCode.setOnClickListener(this);
		// Started on every create; only a successful login in goLogin with a non-empty city stops
		// it.
		getMapService();

		showpwd.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	private void getMapService() {
		Intent service = new Intent(this, MapService.class);
		startService(service);
	}

	// 获取验证码
	private void requestMessage() {
		String phone = e_phone.getText().toString().trim();
		String telRegex = "[1][3578]\\d{9}";// "[1]"电话的第一位为数字1，"[3578]"电话的第二位可以是3,5,7,8中的任意一个；"\\d{9}"后面是可以是0～9的数字，有9位。
		// An empty number and a number that does not match each show their own toast and send
		// nothing, so the countdown starts only for a valid number. For example, 13812345678
		// passes, and 12812345678 fails on its second digit.
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, R.string.empty_phone, Toast.LENGTH_LONG)
					.show();
		} else if (!phone.matches(telRegex)) {
			Toast.makeText(this, R.string.fail_mobiles, Toast.LENGTH_LONG)
					.show();
		} else {

			try {
				// The countdown starts before the request, so the button is disabled at once. A
				// non-zero code, a parse error or an HTTP failure cancels the timer and calls
				// onFinish directly to re-enable it.
				time.start();
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("destAddr", phone);
				params.put("type", "1");// type=1验证码
				// The timeout and base URL are read from ConfigUtils on every request. An
				// IOException from it lands in the outer catch after time.start(), so the
				// countdown then runs with no request sent.
				String timeout = ConfigUtils.getInstance(this).getAttrValue(
						Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(this).getAttrValue(
						Constant.REQ_URL)
						+ "message/getAuth";

				client.setTimeout(Integer.parseInt(timeout));
				client.post(reqUrl, params, new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// optInt returns 0 when "code" is missing or not a number, so such a
							// reply is treated like success. A null response throws and ends in
							// the catch.
							int code = response.optInt("code");
							// On code 0 the server's msg is shown and the countdown keeps running.
							// Any other code shows msg and unlocks the button at once.
							if (code == 0) {
								String msg = response.optString("msg");
								Toast.makeText(RegisterActivity.this, msg,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(RegisterActivity.this,
										response.optString("msg"),
										Toast.LENGTH_LONG).show();
								// cancel stops further ticks but does not invoke onFinish, so
								// onFinish is called by hand to restore the button.
								time.cancel();
								time.onFinish();
							}
						} catch (Exception e) {
							Toast.makeText(RegisterActivity.this,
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
						Toast.makeText(RegisterActivity.this,
								R.string.serve_error, Toast.LENGTH_LONG).show();
						time.cancel();
						time.onFinish();
					}

					// A timeout, no reply, or an error reply with a JSON body arrives here.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Delegates to the String overload, so both failure paths show serve_error
						// and unlock the button.
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// 注册
	private void requestData() {

		final String username = e_name.getText().toString().trim();
		// All four inputs are trimmed, so surrounding spaces count neither toward emptiness nor
		// toward the password length.
		final String password = e_psd.getText().toString().trim();
		final String phone = e_phone.getText().toString().trim();
		final String code = e_identifying_code.getText().toString().trim();
		boolean isCheckBox = clause.isChecked();
		String codeRegex = "\\d{4}";// "\\d{4}"是0～9的数字，有4位。

		// Checks run in this order and stop at the first failure: name, password length from 6 to
		// 10, phone, code present, code of exactly four digits, terms ticked. For example, a
		// 5-character password shows empty_pwd, and the code 12a4 shows codefail. The phone is
		// only checked for emptiness here, not against the pattern used when requesting a code.
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(this, R.string.empty_name, Toast.LENGTH_LONG).show();
		} else if ((TextUtils.isEmpty(password))
				|| (password.length() < 6 || password.length() > 10)) {
			Toast.makeText(this, R.string.empty_pwd, Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, R.string.empty_phone, Toast.LENGTH_LONG)
					.show();
		} else if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, R.string.empty_code, Toast.LENGTH_LONG).show();
		} else if (!code.matches(codeRegex)) {
			Toast.makeText(this, R.string.codefail, Toast.LENGTH_LONG).show();
		} else if (!isCheckBox) {
			Toast.makeText(this, R.string.servicemsg, Toast.LENGTH_LONG).show();
		} else {

			try {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("userName", username);
				params.put("pwd", password);
				params.put("phoneNum", phone);
				params.put("code", code);
				params.put("pType", rType);
				String timeout = ConfigUtils.getInstance(this).getAttrValue(
						Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(this).getAttrValue(
						Constant.REQ_URL)
						+ "user/register";
				client.setTimeout(Integer.parseInt(timeout));
				client.post(reqUrl, params, new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int code = response.optInt("code");
							// On code 0, goLogin only starts its own async request and finish()
							// follows at once. The login reply therefore arrives after this
							// activity has begun finishing, and its success path opens
							// MainActivity.
							if (code == 0) {
								Toast.makeText(RegisterActivity.this,
										R.string.r_success, Toast.LENGTH_LONG)
										.show();
								goLogin(username, password);
								finish();
							} else {
								Toast.makeText(RegisterActivity.this,
										response.optString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Toast.makeText(RegisterActivity.this,
									R.string.serve_error, Toast.LENGTH_LONG)
									.show();
							e.printStackTrace();
						}
					}

					// Logs in with the name and password just registered. addr is the province and
					// the city name joined with nothing between them.
					private void goLogin(String name, String pwd) {

						try {
							final String city = ConfigUtils.getInstance(
									RegisterActivity.this).getProvince()
									+ ConfigUtils.getInstance(
											RegisterActivity.this)
											.getCityName();
							Log.v("当前城市为", city);
							AsyncHttpClient client = new AsyncHttpClient();
							RequestParams params = new RequestParams();
							params.put("userName", name);
							params.put("pwd", pwd);
							params.put("addr", city);

							String timeout = ConfigUtils.getInstance(
									RegisterActivity.this).getAttrValue(
									Constant.CONN_TIME_OUT);
							String reqUrl = ConfigUtils.getInstance(
									RegisterActivity.this).getAttrValue(
									Constant.REQ_URL)
									+ "user/login";
							client.setTimeout(Integer.parseInt(timeout));
							client.post(reqUrl, params,
									new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode,
												Header[] headers,
												JSONObject response) {
											super.onSuccess(statusCode,
													headers, response);
											try {
												int code = response
														.optInt("code");
												if (code == 0) {

													JSONObject data = response
															.optJSONObject("userInfo");
													// A code-0 reply without a userInfo object leaves
													// data null. The exception that follows, at
													// data.optString at the latest, is caught below and
													// shown as error_login_fail.
													UserInfo userInfo = new UserInfo(
															data);
													// MapService is stopped only when the joined city
													// string is non-empty; otherwise it keeps running.
													if (!"".equals(city)) {
														Intent intent = new Intent(
																RegisterActivity.this,
																MapService.class);
														stopService(intent);
													}
													// These are the userInfo and isLogin values that
													// PersonalFragment reads. The uid is also persisted
													// through ConfigUtils before the flag is raised.
													WonderApplication
															.getInstance().userInfo = userInfo;
													String uid = data
															.optString("id");
													ConfigUtils.getInstance(
															RegisterActivity.this)
															.saveUid(uid);
													WonderApplication.isLogin = true;
													Intent intent = new Intent(
															RegisterActivity.this,
															MainActivity.class);
													startActivity(intent);
												} else {
													Toast.makeText(
															RegisterActivity.this,
															response.optString("msg"),
															Toast.LENGTH_LONG)
															.show();
												}
											} catch (Exception e) {
												Toast.makeText(
														RegisterActivity.this,
														R.string.error_login_fail,
														Toast.LENGTH_LONG)
														.show();
												e.printStackTrace();
											}
										}

										@Override
										public void onFailure(
												int statusCode,
												Header[] headers,
												String responseString,
												Throwable throwable) {
											super.onFailure(statusCode,
													headers, responseString,
													throwable);
											Toast.makeText(
													RegisterActivity.this,
													R.string.serve_error,
													Toast.LENGTH_LONG).show();
										}

										// A timeout, no reply, or an error reply with a JSON body
										// arrives here.
										@Override
										public void onFailure(int statusCode,
												Header[] headers, Throwable throwable,
												JSONObject errorResponse) {
											onFailure(statusCode, headers,
													(String) null, throwable);
										}
									});
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// Register failures show serve_error only; the code button and its
						// countdown are left alone.
						Toast.makeText(RegisterActivity.this,
								R.string.serve_error, Toast.LENGTH_LONG).show();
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

	@Override
	protected void onDestroy() {
		time.cancel();
		super.onDestroy();
	}

	private void initView() {
		clause = (CheckBox) findViewById(R.id.c_clause);
		e_name = (EditText) findViewById(R.id.r_name);
		e_psd = (EditText) findViewById(R.id.r_psd);
		e_phone = (EditText) findViewById(R.id.r_phone);
		e_identifying_code = (EditText) findViewById(R.id.identifying_code);
		getIdentifyingCode = (Button) findViewById(R.id.get_identifying_code);
		serviceprotocol = (TextView) findViewById(R.id.serviceprotocol);
		showpwd = (ImageView) findViewById(R.id.showpwd);
		btn_register = (Button) findViewById(R.id.btn_register);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.get_identifying_code://获取验证码
			requestMessage();
			break;
		case R.id.showpwd:
			// 显示密码或隐藏密码
			if (isShowPwd) {
				e_psd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				showpwd.setImageResource(R.drawable.kejian);
				Editable etable = e_psd.getText();
				Selection.setSelection(etable, etable.length());
				isShowPwd = false;
				Utily.showTip(this, R.string.showpwd);
			} else {
				e_psd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				Editable etable = e_psd.getText();
				Selection.setSelection(etable, etable.length());
				isShowPwd = true;
				Utily.showTip(this, R.string.hidepwd);
				showpwd.setImageResource(R.drawable.bukejian);
			}
			break;
		case R.id.serviceprotocol:
			intent = new Intent(this, ProtocolActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_register:// 用户注册
			requestData();
			break;

		default:
			break;
		}
	}

	/**
	 * An inner class, so it can reach the activity's getIdentifyingCode button. onTick greys and
	 * locks the button each second. onFinish unlocks it and turns it green, whether the timer
	 * fires it or a failed request calls it by hand.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			getIdentifyingCode.setBackgroundColor(Color.parseColor("#B6B6D8"));// 获取验证码按钮背景灰色
			getIdentifyingCode.setClickable(false);// 获取验证码按钮不可用
			// Integer division truncates the remaining time, so for example 45300 ms left shows
			// 45.
			getIdentifyingCode.setText(millisUntilFinished / 1000 + "秒后可重新发送");// 重新发送
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			getIdentifyingCode.setText("重新获取验证码");
			getIdentifyingCode.setClickable(true);// 获取验证码按钮可用
			getIdentifyingCode.setBackgroundColor(Color.parseColor("#9BCB63"));// 获取验证码按钮背景绿色变化
		}
	}
}
