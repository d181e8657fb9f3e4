/*
 * Shows a splash image, tries an automatic login with saved credentials, then moves on to
 * MainActivity and finishes. With no saved username or password, no network, or an exception
 * thrown while setting up the request, it waits two seconds through the posted runnable. Otherwise
 * the login reply, success or failure, triggers the move. On a successful reply it stores the user
 * in the application object and marks the session logged in. onStop and onRestart cancel and
 * repost only the timed path.
 */
package com.mellador.teaching;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.entity.UserInfo;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.NetUtils;
import com.mellador.teaching.util.Utily;

import org.apache.http.Header;
import org.json.JSONObject;

public class SplashActivity extends Activity
{
    /**
     * Shared by every timed path so that onStop's removeCallbacks can cancel it.
     */
    private Runnable runnable = new Runnable()
                                  {
                                      public void run()
                                      {
                                          forwordToMainAct();
                                      }
                                  };

    private Handler handler = new Handler();

    /**
     * Set once the login request is sent; its reply, not the runnable, then leads on.
     */
    private boolean loginSent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ImageView splashView = new ImageView(this);
        splashView.setBackgroundResource(R.drawable.splash);
        setContentView(splashView);

        initData();
    }

    private void initData()
    {
        try{
        final String username = ConfigUtils.getInstance(this)
                .getUsername();
        final String pwd = ConfigUtils.getInstance(this).getPassword();
        Log.e("username = ", username);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd))
        {
            // No saved credentials: skip the login and move on after 2000 ms.
            handler.postDelayed(runnable, 2000);
            return;
        }

        boolean isNetworkAvailable = NetUtils
                .isNetAvailable(SplashActivity.this);
        if (!isNetworkAvailable)
        {
            handler.postDelayed(runnable, 2000);
            return;
        }

        String province = ConfigUtils.getInstance(this).getProvince();
        String cityName = ConfigUtils.getInstance(this).getCityName();
        Log.e("province = ", province);
        Log.e("cityName = ", cityName);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        param.put("userName", username);
        param.put("pwd", pwd);
        // Province and city names are joined without a separator into one addr value.
        param.put("addr", province + cityName);
        String urlString = ConfigUtils.getInstance(SplashActivity.this)
                .getAttrValue(Constant.REQ_URL)
                + "user/login";
        client.setTimeout(10000);
        client.post(urlString, param, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                int code = response.optInt("code");
                // Code 0 marks success; optInt also returns 0 when the key is missing. Any other
                // code skips the login but still moves on.
                if (code == 0)
                {
                    JSONObject object = response.optJSONObject("userInfo");
                    UserInfo userInfo = new UserInfo(object);
                    // Stored on the application singleton and in a static flag, so both outlive
                    // this activity's finish.
                    WonderApplication.getInstance().userInfo = userInfo;
                    WonderApplication.isLogin = true;

                }
                forwordToMainAct();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                Utily.showTip(SplashActivity.this, R.string.serve_error);
                forwordToMainAct();
            }

            // A timeout, no reply, or an error reply with a JSON body arrives here.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse)
            {
                // Forwards to the string variant so both failure kinds show the same server-error
                // tip and move on once.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
        // Set only after post returns without throwing, so an exception earlier in the block
        // leaves the timed path to onRestart.
        loginSent = true;
        }catch(Exception e){
            // Any exception in the setup, including one from reading saved settings, falls back to
            // the two-second jump.
            handler.postDelayed(runnable, 2000);
        }
    }

    private void forwordToMainAct()
    {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so back on MainActivity does not return
        // here.
        finish();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // This cancels only the delayed runnable, which onRestart posts again. A login request
        // already sent still calls forwordToMainAct when it completes.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!loginSent)
        {
            // Reposts the runnable that onStop removed, restarting the full two-second wait.
            handler.postDelayed(runnable, 2000);
        }
    }
}
