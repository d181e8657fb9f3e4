/*
 * Hosts a ViewPager of three pages, scan records, downloaded and downloading, tied to a
 * TabPageIndicator. onAttach keeps the activity, whose resources the adapter needs for its tab
 * titles, and onViewCreated binds the pager, the indicator and the public views. The toggle
 * buttons and the downloading label are public fields, found in onViewCreated, so other code can
 * reach them once the view exists.
 */
package com.mellador.teaching.main;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.viewpager.indicator.TabPageIndicator;
import com.mellador.teaching.R;
import com.mellador.teaching.material.DownloadedFagment;
import com.mellador.teaching.material.DownloadingFragment;
import com.mellador.teaching.material.ScanRecordsFragment;

/**
 * 用户页面下方点击图片以后的相关联的页面
 * 
 */
public class TrajectoryFragment extends Fragment {

	/**
	 * Set in onAttach; TrajectoryAdapter reads its resources while its fields are set up.
	 */
	private Activity act;

	/**
	 * 轨迹页面的ViewPager
	 */
	private ViewPager trajectoryViewPager;

	/**
	 * 标签页指示器
	 */
	private TabPageIndicator trajectoryTabIndicator;

	/**
	 * 扫码记录编辑按钮
	 */
	public ToggleButton scanRecordsToggleBtn;

	/**
	 * 已经下载完成编辑按钮
	 */
	public ToggleButton downloadedToggleBtn;

	/**
	 * 下载列表标题
	 */
	public TextView downloadingLabel;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		act = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_trajectory, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		trajectoryViewPager = (ViewPager) view
				.findViewById(R.id.trajectory_viewpager);
		// 新建一个TrajectoryAdapter并且默认绑定ViewPager
		trajectoryViewPager.setAdapter(new TrajectoryAdapter(
				getChildFragmentManager()));
		trajectoryTabIndicator = (TabPageIndicator) view
				.findViewById(R.id.trajectory_tabindicator);
		// The pager already has its adapter here, so the indicator can read the page count and
		// titles from it.
		trajectoryTabIndicator.setViewPager(trajectoryViewPager);
		trajectoryTabIndicator.setCurrentItem(0);

		scanRecordsToggleBtn = (ToggleButton) view
				.findViewById(R.id.scanrecords_edit_togglebtn);
		downloadedToggleBtn = (ToggleButton) view
				.findViewById(R.id.downloaded_edit_togglebtn);
		downloadingLabel = (TextView) view.findViewById(R.id.downloading_label);
		// The downloading label starts out as "0".
		downloadingLabel.setText("0");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 配适器
	 * 
	 * 
	 */
	private class TrajectoryAdapter extends FragmentPagerAdapter {
		/**
		 * Field initializers run when the adapter is constructed in onViewCreated, after onAttach
		 * has set act.
		 */
		private Resources res = act.getResources();

		/**
		 * The order of the titles matches the getItem positions 0, 1 and 2.
		 */
		private String[] titles = { res.getString(R.string.trajectory_record_label),
				res.getString(R.string.downloaded_label),
				res.getString(R.string.downloading_label) };

		public TrajectoryAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Position 0 is scan records, 1 downloaded and 2 downloading; getCount is 3, so the
			// pager asks for no other position.
			switch (position) {
			case 0:
				fragment = new ScanRecordsFragment();
				break;
			case 1:
				fragment = new DownloadedFagment();
				break;
			case 2:
				fragment = new DownloadingFragment();
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// The count comes from the titles array, which keeps tabs and pages the same in
			// number.
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

}
