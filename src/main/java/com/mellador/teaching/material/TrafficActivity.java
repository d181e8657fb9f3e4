/*
 * Screen with two switches that show and save the stored wifi and gpr modes held in ConfigUtils.
 * The stored values are applied before the listeners are attached, so loading them calls no
 * listener. Onchanged then saves each user change under the setting matching the switch's id.
 */
package com.mellador.teaching.material;

import android.os.Bundle;

import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.view.SwitchView;

import java.io.IOException;

public class TrafficActivity extends BaseActivity implements SwitchView.OnChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_traffic);
		super.initHeaderLayout("流量模式");
		SwitchView wifiSwitchView = getView(R.id.wifi_switchview);
		SwitchView gprSwitchView = getView(R.id.gpr_switchview);
		try {
			// If reading the modes throws IOException, the switches keep their layout defaults,
			// but the listeners are still attached.
			boolean wifiMode = ConfigUtils.getInstance(this).getWifiMode();
			boolean gprMode = ConfigUtils.getInstance(this).getGprMode();
			wifiSwitchView.setChecked(wifiMode);
			gprSwitchView.setChecked(gprMode);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		wifiSwitchView.setOnChangedListener(this);
		gprSwitchView.setOnChangedListener(this);
	}

	@Override
	public void Onchanged(SwitchView switchView, boolean checkState) {
		try {
			// Any exception while saving is printed, and the switch keeps its new state.
			switch (switchView.getId()) {
			case R.id.wifi_switchview:
				ConfigUtils.getInstance(this).setWifiMode(checkState);
				break;
			case R.id.gpr_switchview:
				ConfigUtils.getInstance(this).setGprMode(checkState);
				break;
			default:
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
