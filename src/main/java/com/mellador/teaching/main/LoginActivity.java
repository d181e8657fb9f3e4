/*
 * Signs a user in: onCreate wires the buttons and starts MapService, and onClick routes taps to
 * the register, forgot-password and show-password handlers. A login tap checks both fields, then
 * loginRequest posts the name, the password and the stored province-plus-city to the configured
 * base URL plus user/login. The loopj callbacks dismiss the Loading dialog and store the returned
 * UserInfo in WonderApplication and the uid, name and password in ConfigUtils. They then either
 * open MainActivity or simply finish. The shared city field carries the address string from the
 * request into the reply handler.
 */
package com.mellador.teaching.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.MainActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.entity.UserInfo;
import com.mellador.teaching.material.ForgetPwdActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.EditTextShakeHelper;
import com.mellador.teaching.util.Loading;
import com.mellador.teaching.util.MapService;
import com.mellador.teaching.util.Utily;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登录
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText etUsername;
	private EditText etPassword;
	private Button login;
	private Button register;
	private TextView forget_pwd;
	private ImageView img_showpwd;
	private TextView t_register;
	/**
	 * True while the password is hidden, so the next tap on the eye icon reveals it; it flips on
	 * every tap and picks both the transformation and the icon.
	 */
	private boolean isShowPwd = true;

	/**
	 * Address sent with the login; rebuilt at the start of every loginRequest and read again in
	 * the reply handler to decide whether MapService is stopped.
	 */
	String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_login);
		initHeaderLayout("登录");
		initView();
		initEvent();
		// Starts MapService as soon as the screen opens; it is stopped only after a successful
		// login whose city string was non-empty.
		getMapService();
	}

	private void getMapService() {
		Intent loadService = new Intent(LoginActivity.this, MapService.class);
		startService(loadService);
	}

	private void initView() {
		etUsername = super.getView(R.id.login_name);
		etPassword = super.getView(R.id.login_password);
		login = super.getView(R.id.app_login);
		register = super.getView(R.id.app_register);
		t_register = super.getView(R.id.t_register);
		img_showpwd = super.getView(R.id.showpwd);
		forget_pwd = super.getView(R.id.forget_pwd);
	}

	private void initEvent() {
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		t_register.setOnClickListener(this);
		img_showpwd.setOnClickListener(this);
		forget_pwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.t_register:
			Intent registerIntent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			LoginActivity.this.startActivity(registerIntent);
			break;
		case R.id.showpwd:
			if (isShowPwd) {
				Utily.showTip(LoginActivity.this, R.string.showpwd);
				// 显示密码
				Editable etable = etPassword.getText();
				// Puts the cursor after the last character, so switching the display mode leaves
				// the caret at the end of the password.
				Selection.setSelection(etable, etable.length());
				etPassword
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				img_showpwd.setImageResource(R.drawable.kejian);
				isShowPwd = false;
			} else {
				Utily.showTip(LoginActivity.this, R.string.hidepwd);
				// 隐藏密码
				Editable etable = etPassword.getText();
				Selection.setSelection(etable, etable.length());
				etPassword
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				isShowPwd = true;
				img_showpwd.setImageResource(R.drawable.bukejian);
			}
			break;
		case R.id.app_login:
			String username = etUsername.getText().toString();
			String password = etPassword.getText().toString();
			// Username is checked first: with both fields empty only the username shakes and its
			// tip shows; text is not trimmed, so a field of spaces passes.
			if (TextUtils.isEmpty(username)) {
				// 抖动帐号
				new EditTextShakeHelper(LoginActivity.this)
						.shake(etUsername);
				Utily.showTip(LoginActivity.this, "请输入帐号");
			} else if (TextUtils.isEmpty(password)) {
				// 抖动密码
				new EditTextShakeHelper(LoginActivity.this)
						.shake(etPassword);
				Utily.showTip(LoginActivity.this, "请输入密码");
			} else {
				this.loginRequest(username, password);
			}
			break;
		case R.id.app_register:
			Intent intent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			LoginActivity.this.startActivity(intent);
			break;
		case R.id.forget_pwd:
			Intent forgetIntent = new Intent(LoginActivity.this,
					ForgetPwdActivity.class);
			LoginActivity.this.startActivity(forgetIntent);
			break;
		}
	}

	private void loginRequest(String name, String psd) {
		final String mName = name;
		final String mPsd = psd;
		// The dialog stays up until a reply, a failure or an exception; every path below dismisses
		// it.
		final Loading loading = new Loading(LoginActivity.this);
		loading.show();
		String province = "";
		String cityName = "";

		try {
			// Cleared here because the field is appended to, so a second attempt would otherwise
			// repeat the previous address.
			city = "";

			province = ConfigUtils.getInstance(LoginActivity.this).getProvince();
			cityName = ConfigUtils.getInstance(LoginActivity.this).getCityName();

			// Empty or null parts are skipped: province P and city name C give "PC", only C gives
			// "C", and neither gives an empty addr.
			if (province != null && !"".equals(province)) {
				city += province;
			}
			if (cityName != null && !"".equals(cityName)) {
				city += cityName;
			}
			Log.v("当前城市为", city + "");
			AsyncHttpClient ahc = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("userName", name);
			params.put("pwd", psd);
			params.put("addr", city);
			String mTimeOut = ConfigUtils.getInstance(this).getAttrValue(
					Constant.CONN_TIME_OUT);
			String url_ronglogin = ConfigUtils.getInstance(LoginActivity.this)
					.getAttrValue(Constant.REQ_URL)
					+ "user/login";
			// A timeout setting that is missing or not a number makes parseInt throw, which lands
			// in the outer catch and shows the login-failure tip before any request is sent.
			ahc.setTimeout(Integer.parseInt(mTimeOut));
			ahc.post(url_ronglogin, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					loading.dismiss();
					try {
						// A code of 0 is success; any other code shows the server's msg, and a
						// missing code reads as 0 under optInt.
						int code = response.optInt("code");
						if (code == 0) {
							JSONObject data = response
									.optJSONObject("userInfo");
							// If userInfo is absent, data is null and toString throws, so the
							// catch below reports a login failure instead.
							Log.v("个人信息为", data.toString());
							UserInfo userInfo = new UserInfo(data);
							WonderApplication.getInstance().userInfo = userInfo;

							if (city != null && !city.isEmpty()) {
								Intent loadService = new Intent(
										LoginActivity.this, MapService.class);
								stopService(loadService);

							}

							// Persisted so later screens can read the uid; ModifyPasswordActivity
							// and ModifyPhoneActivity send it with their requests.
							ConfigUtils.getInstance(LoginActivity.this)
									.saveUid(userInfo.id + "");
							ConfigUtils.getInstance(LoginActivity.this)
									.setUsername(mName);
							ConfigUtils.getInstance(LoginActivity.this)
									.savePassword(mPsd);
							WonderApplication.isLogin = true;
							String ispwd = getIntent().getStringExtra("mpwd");
							// ModifyPasswordActivity sends "mpwd" after a password change, so that
							// path opens MainActivity; any other caller just gets this screen
							// closed and returns to whatever launched it.
							if ("mpwd".equals(ispwd)) {
								Intent intent = new Intent(LoginActivity.this,
										MainActivity.class);
								LoginActivity.this.startActivity(intent);
								LoginActivity.this.finish();
							} else {
								LoginActivity.this.finish();
							}

						} else {
							loading.dismiss();
							Utily.showTip(LoginActivity.this,
									response.optString("msg"));
						}
					} catch (Exception e) {
						loading.dismiss();
						Utily.showTip(LoginActivity.this,
								R.string.error_login_fail);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					loading.dismiss();
					super.onFailure(statusCode, headers, responseString,
							throwable);
					Utily.showTip(LoginActivity.this, R.string.serve_error);
				}

				// A timeout, no reply, or an error reply with a JSON body arrives here.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					// Delegates to the string variant, so dismissing the dialog and showing the
					// server-error tip happen in one place.
					onFailure(statusCode, headers, (String) null, throwable);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			loading.dismiss();
			Utily.showTip(LoginActivity.this, R.string.error_login_fail);
			e.printStackTrace();
		}
	}

}
