/*
 * Drives the first step of password recovery: the user enters a phone number, asks for an SMS
 * code, then sends the number and code to the server. Both buttons go through one click handler.
 * Each request checks the number locally, then posts form fields to a URL built from the
 * configured base URL, using the configured timeout. Asking for a code starts a shared 60-second
 * countdown that locks the code button and relabels it every second. A reset response with code 0
 * opens the reset page with the phone number and closes this screen; any other response shows the
 * server's msg.
 */
package com.mellador.teaching.material;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
    private EditText edPhone;
    private EditText edCode;
    private Button nextBtn;
    private Button get_identifying_code;
    /**
     * Single countdown created in onCreate, restarted by every code request and cancelled in
     * onDestroy.
     */
    private TimeCount time;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_forget);
        // 初始化导航栏布局
        initHeaderLayout("找回密码");
        initView();

        // 60000 ms total with 1000 ms ticks; onTick divides the remaining millis by 1000, so 59987
        // ms left reads as 59 seconds.
        time = new TimeCount(60000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so no later onTick or onFinish touches the button of a destroyed
        // screen.
        time.cancel();
    }


    /**初始化控件*/
    private void initView() {
        edPhone = (EditText) findViewById(R.id.ed_name);
        edCode = (EditText) findViewById(R.id.ed_code);
        nextBtn = (Button) findViewById(R.id.f_btn);
        get_identifying_code = (Button) findViewById(R.id.get_identifying_code);
        get_identifying_code.setOnClickListener(this);
        // Both buttons use this activity as their listener, so onClick must tell them apart by
        // view id.
        nextBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Ids other than the two buttons fall through to default and are ignored.
        switch (v.getId()) {
            case R.id.get_identifying_code://点击获取验证码
                requestMessage();
                break;
            case R.id.f_btn://点击下一步
                requestNext();
                break;
            default:
                break;
        }
    }

    /**下一步事件*/
    private void requestNext() {
        // Declared final because the anonymous response handler captures it to pass to the reset
        // page.
        final String phone = edPhone.getText().toString().trim();
        String code = edCode.getText().toString().trim();
        //正则表达式匹配手机号码
        String phoneRegex = "[1][3578]\\d{9}";
        // Checks run in order and stop at the first failure: empty phone, then pattern, then empty
        // code. matches() needs the whole string to fit 1, then one of 3/5/7/8, then nine digits,
        // so "13812345678" passes and "12812345678" fails.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.empty_phone, Toast.LENGTH_LONG).show();
        } else if (!phone.matches(phoneRegex)) {
            Toast.makeText(this, R.string.fail_mobiles, Toast.LENGTH_LONG).show();
        }else if(TextUtils.isEmpty(code)){
            Toast.makeText(this, R.string.empty_code, Toast.LENGTH_LONG).show();
        }else {
            try {
                AsyncHttpClient httpClient = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("userName", phone);
                params.put("step", "1");
                params.put("vcode",code);
                // Timeout is stored as a string and parsed below; the endpoint path is appended
                // directly to the configured base URL.
                String connTimeoutVal = ConfigUtils.getInstance(this).getAttrValue(Constant.CONN_TIME_OUT);
                String requestUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL) + "user/resetPwd";
                // AsyncHttpClient takes this timeout in milliseconds.
                httpClient.setTimeout(Integer.parseInt(connTimeoutVal));
                httpClient.post(requestUrl, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                        	// optInt yields 0 when "code" is absent or not numeric, so such a
                        	// response takes the success branch.
                        	int code = response.optInt("code");
                            if (code == 0) {
                                // 跳转到重置密码页
                                Intent intent = new Intent(ForgetPwdActivity.this, ResetPwdActivity.class);
                                //将手机号传到下个页面
                                intent.putExtra("userName",phone);
                                startActivity(intent);
                                // Finishing here removes this screen from the back stack, so going
                                // back from the reset page skips it.
                                finish();
                            } else {
                                Toast.makeText(ForgetPwdActivity.this, response.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Catches anything thrown while handling the response body and shows
                            // the generic server error instead.
                            Toast.makeText(ForgetPwdActivity.this, R.string.serve_error, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Toast.makeText(ForgetPwdActivity.this, R.string.serve_error, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // JSON error bodies are sent to the string overload with a null body, so
                        // both failure kinds show the same toast.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**发送短信验证码*/
    private void requestMessage() {
        final String phone = edPhone.getText().toString().trim();
        //正则表达式匹配手机号码
        String phoneRegex = "[1][3578]\\d{9}";
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.empty_phone, Toast.LENGTH_LONG).show();
        } else if (!phone.matches(phoneRegex)) {
            Toast.makeText(this, R.string.fail_mobiles, Toast.LENGTH_LONG).show();
        } else {
            // The countdown starts before the request is posted, so the button stays locked for
            // the full minute whatever the outcome.
            try {
                //倒计时
                time.start();
                AsyncHttpClient httpClient = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("destAddr", phone);
                params.put("type", "3");
                String connTimeoutVal = ConfigUtils.getInstance(this).getAttrValue(Constant.CONN_TIME_OUT);
                String requestUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL) + "message/getAuth";
                httpClient.setTimeout(Integer.parseInt(connTimeoutVal));
                httpClient.post(requestUrl, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                        	int code = response.optInt("code");
                            // Both branches show the server's msg; a failed send does not reset
                            // the countdown.
                            if (code == 0) {
                                Toast.makeText(ForgetPwdActivity.this, response.optString("msg"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ForgetPwdActivity.this, response.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(ForgetPwdActivity.this, R.string.serve_error, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Toast.makeText(ForgetPwdActivity.this, R.string.serve_error, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 模块说明：通过验证码倒计时
     */
    class TimeCount extends CountDownTimer {
        /**
         * Inner (non-static) class so its callbacks can reach the activity's code button.
         */
        public TimeCount(long millisInFuture,
                         long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // 倒计时完成
        @Override
        public void onFinish() {
            get_identifying_code.setText("重新获取验证码");
            // Once the count ends, the button is clickable again and gets its idle colour back.
            get_identifying_code.setClickable(true);
            get_identifying_code.setBackgroundColor(Color.parseColor("#9BCB63"));
        }

        // 倒计时过程中
        @Override
        public void onTick(long millisUntilFinished) {
            get_identifying_code.setBackgroundColor(Color.parseColor("#B6B6D8"));
            // Reapplied on every tick, so the button stays unclickable and grey for the whole
            // countdown.
            get_identifying_code.setClickable(false);
            get_identifying_code.setText(millisUntilFinished / 1000
                    + "秒后可重新发送");
        }
    }
}
