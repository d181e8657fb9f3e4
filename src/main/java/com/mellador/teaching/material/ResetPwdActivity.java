/*
 * Second step of a password reset. It checks the two typed passwords, then posts the new one
 * together with the userName passed in the starting Intent. On server code 0 it opens
 * ResetPwdSuccessActivity with the same userName and closes itself; any other code, or a failure,
 * shows a toast and keeps the screen open.
 */
package com.mellador.teaching.material;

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
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity{
	private EditText edNewPwd;
	private EditText edAgainPwd;
	private Button pwdBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_forget_psd_code);
		initHeaderLayout("重置密码");
		initView();
	}

	private void initView() {
		this.edNewPwd = (EditText) findViewById(R.id.ed_new_pwd);
		this.edAgainPwd = (EditText) findViewById(R.id.ed_again_pwd);
		this.pwdBtn = (Button) findViewById(R.id.pwd_btn);
		pwdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	private void resetPassword() {
		final String userName;
		// Both inputs are trimmed first, so surrounding spaces neither count toward the length nor
		// cause a mismatch.
		String newPsd = edNewPwd.getText().toString().trim();
		String repeatPsd = edAgainPwd.getText().toString().trim();
		// The checks run in order and stop at the first one that fails: empty new, empty repeat,
		// length outside 6 to 10 (so 5 or 11 characters are rejected, 6 and 10 pass), then
		// mismatch.
		if (TextUtils.isEmpty(newPsd)) {
			Toast.makeText(this, R.string.enpty_new_psd, Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(repeatPsd)) {
			Toast.makeText(this, R.string.enpty_repeat_psd_r, Toast.LENGTH_LONG).show();
		} else if (newPsd.length()<6 || newPsd.length()>10) {
			Toast.makeText(this, R.string.empty_pwd, Toast.LENGTH_LONG).show();
		}else if (!repeatPsd.equals(newPsd)) {
			Toast.makeText(this, R.string.enpty_repeat_psd, Toast.LENGTH_LONG).show();
		}else {
			try {
				 // userName comes from the Intent that started this screen and is forwarded to the
				 // success screen, which needs it to build its message.
				 userName=getIntent().getStringExtra("userName");
				AsyncHttpClient client = new AsyncHttpClient();  
				RequestParams params = new RequestParams(); 
				params.put("step","2");
				params.put("userName",userName);
				params.put("pwd",newPsd);
				String timeout = ConfigUtils.getInstance(this).getAttrValue(Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL)+"user/resetPwd";
				// The timeout is stored as text in config; parseInt needs it to be numeric.
				client.setTimeout(Integer.parseInt(timeout));
				client.post(reqUrl, params, new JsonHttpResponseHandler() {
			    /*
			     *  重置密码请求成功返回
			     */
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int code = response.optInt("code");
							// Code 0 moves on to the success screen; finish drops this screen, so
							// going back doesn't reopen the form.
							if(code==0){
								Intent it = new Intent(ResetPwdActivity.this,ResetPwdSuccessActivity.class);
								it.putExtra("userName", userName);
								startActivity(it);
								finish();
							}else {
								Toast.makeText(ResetPwdActivity.this, response.optString("msg"),Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							// If reading the response throws, the server's msg is still shown as a
							// toast.
							Toast.makeText(ResetPwdActivity.this, response.optString("msg"),Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
			    /*
			     *  重置密码请求失败返回
			     */
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						Toast.makeText(ResetPwdActivity.this, R.string.serve_error,Toast.LENGTH_LONG).show();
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
}
