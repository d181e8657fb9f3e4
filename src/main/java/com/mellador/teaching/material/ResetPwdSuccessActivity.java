/*
 * Confirms a finished password reset by showing a masked userName, and returns to the login screen
 * when its button is tapped.
 */
package com.mellador.teaching.material;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.main.LoginActivity;

public class ResetPwdSuccessActivity extends BaseActivity {
	private TextView msg;
	private Button loginBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_success_pwd);
		initHeaderLayout("重置密码");
		initView();
	}

	private void initView() {
		this.msg = (TextView) this.findViewById(R.id.success_msg);
		this.loginBtn = (Button) findViewById(R.id.pwd_success_btn);
		String userName=getIntent().getStringExtra("userName");
		// Masking keeps characters 0 to 2 and 7 to 10 and drops 3 to 6; for example "abcdefghijk"
		// becomes "abc****hijk". userName must have at least 11 characters, or substring throws.
		String prefix=userName.substring(0,3);
		String suffix=userName.substring(7,11);
		msg.setText("恭喜您，"+prefix+"****"+suffix+"重置密码成功");
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ResetPwdSuccessActivity.this,LoginActivity.class);
				it.putExtra("mpwd", "mpwd");
				startActivity(it);
				// finish removes this screen, so going back from login doesn't return to it.
				finish();
			}
		});
	}
}
