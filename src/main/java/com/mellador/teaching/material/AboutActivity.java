/*
 * Shows the about screen: it sets the header title, then fills the version label with the
 * installed package's versionName, which getVersion looks up through PackageManager.
 */
package com.mellador.teaching.material;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;

public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_about);
		super.initHeaderLayout("关于");
		TextView appVersion = (TextView) findViewById(R.id.app_version);
		appVersion.setText("版本V" + getVersion(this));
	}

	/**
	 * 获取版本号
	 */
	private String getVersion(Context context) {
		PackageManager packageMg = context.getPackageManager();
		String appversion;
		try {
			// Flag 0 asks for no extra package details, since only versionName is read from the
			// result.
			PackageInfo packageinfo = packageMg.getPackageInfo(
					context.getPackageName(), 0);
			appversion = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, fixed fallback text is returned instead, so onCreate
			// still shows a label.
			appversion = "未知版本";
		}
		return appversion;

	}
}
