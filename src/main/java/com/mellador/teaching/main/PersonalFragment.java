/*
 * Builds the personal tab. It inflates its layout, hides the back control and sends every entry
 * row to one click handler. On each resume it re-checks the app version, reloads the avatar and
 * switches between the logged-out and logged-in rows. Login state and the current user come from
 * the static isLogin flag and the userInfo field on WonderApplication. Four rows open their
 * activity only when that flag is true and otherwise forward to login. The share row fills a
 * ShareData payload for the YtTemplate share panel, and logout clears the flag and the stored
 * credentials before opening the login screen.
 */
package com.mellador.teaching.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelrito.youtui_template.YtTemplate;
import cn.pelrito.ytcore.YtShareListener;
import cn.pelrito.ytcore.data.ShareData;
import cn.pelrito.ytcore.data.YtPlatform;
import cn.pelrito.ytcore.util.YtToast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.entity.UserInfo;
import com.mellador.teaching.material.AboutActivity;
import com.mellador.teaching.material.CollectionActivity;
import com.mellador.teaching.material.FeedBackActivity;
import com.mellador.teaching.material.MineInfoActivity;
import com.mellador.teaching.material.SettingActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.ImageCacheUtility;
import com.mellador.teaching.util.SimpleUtils;
import com.mellador.teaching.util.UpdateApk;
import com.mellador.teaching.util.ViewHelper;
import com.mellador.teaching.view.CircleImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	/**
	 * Captured in onAttach, before onCreateView runs, and used as the Context for the share
	 * template, the version checker, intents and toasts.
	 */
	private Activity attachActivity;
	private CircleImageView mine_img;
	/**
	 * Created in onViewCreated; onResume calls it, so it relies on the view having been created
	 * first.
	 */
	private UpdateApk updateApk;

	@Override
	public void onAttach(Activity activity) {
		attachActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mine, container, false);
		// Runs each time the view is inflated, ahead of any share() call that builds a YtTemplate.
		YtTemplate.init(attachActivity);
		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TextView) rootView.findViewById(R.id.title_label)).setText("我的");
		rootView.findViewById(R.id.back_layout).setVisibility(View.GONE);
		mine_img = (CircleImageView) view.findViewById(R.id.mine_img);
		// Each listed id is routed to onClick below, which dispatches on the clicked view's id.
		ViewHelper.setOnClickListener(rootView, R.id.ll_login, this);
		ViewHelper.setOnClickListener(rootView, R.id.mine_message, this);
		ViewHelper.setOnClickListener(rootView, R.id.mine_share, this);
		ViewHelper.setOnClickListener(rootView, R.id.mine_modify_pwd, this);
		ViewHelper.setOnClickListener(rootView, R.id.mine_collect, this);
		ViewHelper.setOnClickListener(rootView, R.id.mine_opinion, this);
		ViewHelper.setOnClickListener(rootView, R.id.mine_setting, this);
		ViewHelper.setOnClickListener(rootView, R.id.check_version, this);
		ViewHelper.setOnClickListener(rootView, R.id.app_about, this);
		ViewHelper.setOnClickListener(rootView, R.id.login_out, this);

		// The checker is given the version_tips label; onResume calls it with true, while the
		// check_version row calls it with false.
		updateApk = new UpdateApk(attachActivity, (TextView) ViewHelper
				.getView(rootView, R.id.version_tips));
	}

	private ImageView findViewById(int mineImg) {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateApk.checkAppVersion(true);
		// LoadImg runs before initUIwithLogin, so when the flag is false the reset to mine_head
		// wins over any avatar drawn from a userInfo still set after logout.
		LoadImg();
		initUIwithLogin();
	}

	private void LoadImg() {
		// A null user leaves the image as it was.
		UserInfo user = WonderApplication.getInstance().userInfo;
		if (user != null) {
			// An avatar equal to the literal text "null" gets a bundled drawable: gender 1 gets
			// mine_head and any other value gets toux. Any other avatar string goes to ImageLoader
			// as the image URI, with options that ImageCacheUtility builds from mine_head.
			if ("null".equals(user.avatar)) {
				if (user.gender != 1) {
					mine_img.setImageResource(R.drawable.toux);
				} else {
					mine_img.setImageResource(R.drawable.mine_head);
				}

			} else {
				ImageLoader.getInstance().displayImage(
						user.avatar,
						mine_img,
						ImageCacheUtility
								.initImageCacheOptions(R.drawable.mine_head));
			}
		}
	}

	private void initUIwithLogin() {
		// Any exception here, for example from a null userInfo or realName while the flag is true,
		// is only printed. The rows keep whatever visibility was already set.
		try {
			if (!WonderApplication.isLogin) {
				mine_img.setImageResource(R.drawable.mine_head);
				ViewHelper.setVisibility(rootView, R.id.ll_login, View.VISIBLE);
				ViewHelper.setVisibility(rootView, R.id.ll_mine_info,
						View.GONE);
				ViewHelper.setVisibility(rootView, R.id.login_out,
						View.GONE);
			} else {
				ViewHelper.setVisibility(rootView, R.id.ll_login, View.GONE);
				ViewHelper.setVisibility(rootView, R.id.ll_mine_info,
						View.VISIBLE);
				ViewHelper.setVisibility(rootView, R.id.login_out,
						View.VISIBLE);

				UserInfo userInfo = WonderApplication.getInstance().userInfo;

				// A realName stored as the literal text "null" is shown as empty; mobile is shown
				// as is.
				ViewHelper.setText(rootView, R.id.username,
						userInfo.realName.equals("null") ? "" : userInfo.realName);
				ViewHelper.setText(rootView, R.id.phone, userInfo.mobile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_login:
			SimpleUtils.forwardToLogin(attachActivity); // 到登录界面
			break;
		case R.id.mine_message:// 我的资料
			if (!WonderApplication.isLogin) {
				SimpleUtils.forwardToLogin(attachActivity);
			} else {
				Intent i = new Intent(attachActivity, MineInfoActivity.class);
				startActivity(i);
			}

			break;

		// Sharing, settings, version check and about need no login; only the profile, password,
		// collection and feedback rows check the flag.
		case R.id.mine_share:
			share();
			break;
		case R.id.mine_modify_pwd:// 修改密码
			if (!WonderApplication.isLogin) {
				SimpleUtils.forwardToLogin(attachActivity);
			} else {
				Intent modify_pwd_intent = new Intent(attachActivity,
						ModifyPasswordActivity.class);
				startActivity(modify_pwd_intent);
			}
			break;
		case R.id.mine_collect:// 收藏夹
			if (!WonderApplication.isLogin) {
				SimpleUtils.forwardToLogin(attachActivity);
			} else {
				Intent collectIntent = new Intent(attachActivity,
						CollectionActivity.class);
				startActivity(collectIntent);

			}
			break;
		case R.id.mine_opinion:// 我的反馈
			if (!WonderApplication.isLogin) {
				SimpleUtils.forwardToLogin(attachActivity);
			} else {
				Intent feedbackIntent = new Intent(attachActivity,
						FeedBackActivity.class);
				startActivity(feedbackIntent);
			}
			break;
		case R.id.mine_setting:// 设置
			Intent settingIntent = new Intent(attachActivity,
					SettingActivity.class);
			startActivity(settingIntent);
			break;
		case R.id.check_version:// 检测版本
			updateApk.checkAppVersion(false);
			break;
		case R.id.app_about:// 关于我们
			Intent about_intent = new Intent(attachActivity,
					AboutActivity.class);
			startActivity(about_intent);
			break;
		case R.id.login_out:
			// Logout clears only the flag and the saved username and password, while the userInfo
			// on WonderApplication stays set. The login screen is then pushed without finishing
			// the host activity.
			WonderApplication.isLogin = false;
			try {
				// An IOException from the config store is printed, and the login screen still
				// opens.
				ConfigUtils.getInstance(attachActivity).setUsername("");
				ConfigUtils.getInstance(attachActivity).savePassword("");
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent loginOut = new Intent(attachActivity,
					LoginActivity.class);
			startActivity(loginOut);
			break;
		}
	}

	/**
	 * Builds a fresh template and payload on every tap, with a fixed title, text, logo and target
	 * link.
	 */
	public void share() {
		// 第一步 构建出YtTemplate对象
		YtTemplate blackTemp = new YtTemplate(attachActivity, 0, false);
		// 第二步 构建出ShareData对象，分别设置分享的相关数据
		ShareData viewShareData = new ShareData();
		viewShareData.setAppShare(false);
		viewShareData.setShareType(0); // 设置分享内容类型
		viewShareData.setDescription("分享e起扫");
		viewShareData.setTitle("分享e起扫");
		viewShareData
				.setText("e起扫，一扫便知晓。通过e起扫扫描图书中的二维码，获取您想要的全媒体资源。快来e起扫吧！");
		// The logo is passed as its resource id converted to a decimal string.
		viewShareData.setImage(3, String.valueOf(R.drawable.logo));
		// SimpleDateFormat uses the default locale and time zone, so the publish time is the
		// device's local date, formatted as year-month-day.
		viewShareData.setPublishTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date())); // 设置发布时间
		viewShareData.setTargetId("1");
		viewShareData.setTargetUrl("http://www.publisher.example/app/ewm.htm");
		blackTemp.setShareData(viewShareData);
		// 设置是否显示截屏分享功能
		blackTemp.setScreencapVisible(false);
		// 添加分享监听回调
		YtShareListener pListener = new YtShareListener() {

			@Override
			public void onPreShare(YtPlatform platform) {

			}

			@Override
			public void onError(YtPlatform platform, String error) {
				// Error, cancel and success each show a short toast and then close the panel
				// through the static dismiss; onPreShare does nothing.
				YtToast.showS(attachActivity, "onError=>" + error);
				YtTemplate.dismiss();
			}

			@Override
			public void onCancel(YtPlatform platform) {
				YtToast.showS(attachActivity, "onCancel");
				YtTemplate.dismiss();
			}

			@Override
			public void onSuccess(YtPlatform platform, String data) {
				YtToast.showS(attachActivity, "onSuccess");
				YtTemplate.dismiss();
			}

		};
		blackTemp.addListeners(pListener);
		// 调用show 显示模板
		blackTemp.show();

	}
}
