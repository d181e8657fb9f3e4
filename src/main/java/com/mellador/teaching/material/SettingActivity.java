/*
 * Settings screen that shows the size of the app's cache directory, clears the cache on request
 * and opens the traffic-mode screen. onCreate sets the layout and header; initView then fills the
 * size label and initEvent binds both rows to onClick, which dispatches by view id. Clearing runs
 * on a worker thread and reports back through a Handler, so the label and toast are updated on the
 * UI thread.
 */
package com.mellador.teaching.material;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.util.DataCleanManager;
import com.mellador.teaching.util.ViewHelper;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private View clearCacheView;
	private View flowModeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_setting);
		super.initHeaderLayout("系统设置");
		initView();
		initEvent();
	}

	private void initView() {
		clearCacheView = super.getView(R.id.clear_cache);
		flowModeView = super.getView(R.id.flow_mode);
		ViewHelper.setText(this, R.id.cache_size, getCacheSize());
	}

	private void initEvent() {
		clearCacheView.setOnClickListener(this);
		flowModeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_cache:
			clearCacheData();
			break;
		case R.id.flow_mode:
			Intent intent = new Intent(this, TrafficActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private String getCacheSize() {
		// Measures only getCacheDir() and formats the result for display with DataCleanManager.
		double size = DataCleanManager.getFolderSize(getCacheDir());
		return DataCleanManager.getFormatSize(size);
	}

	private void clearCacheData() {
		// The Handler is created on the UI thread during the click, so handleMessage runs there;
		// it never reads the message's what value.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ViewHelper.setText(SettingActivity.this, R.id.cache_size, getCacheSize());
				Toast.makeText(SettingActivity.this, "清空缓存成功!", Toast.LENGTH_SHORT).show();
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataCleanManager.cleanInternalCache(SettingActivity.this);
				DataCleanManager.cleanExternalCache(SettingActivity.this);
				// Completion is signalled only after both clean calls return, so the size is
				// measured again on the emptied cache.
				handler.sendEmptyMessage(1);
			}
		}).start();
	}
}
