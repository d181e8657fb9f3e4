/*
 * Shows the detail of one teaching resource as a pull-to-refresh list, where each JSON item
 * renders as text, images, a video thumbnail or an audio player. The resource JSON comes from the
 * "scan_result" intent extra when present; otherwise it is fetched by a POST to "resource/view"
 * with the "qrcode" extra as id. Both paths end in loadData, which fills the adapter and stores
 * the raw response on the download button. The forward header button slides up a bottom panel
 * whose buttons start a download broadcast, send a collect request or open
 * MaterialRecoveryActivity. The adapter's single AudioPlayer is paused in onStop.
 */
package com.mellador.teaching.material;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.PullToRefreshListView;
import com.kanak.emptylayout.EmptyLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.ImageCacheUtility;
import com.mellador.teaching.util.NetUtils;
import com.mellador.teaching.util.SimpleUtils;
import com.mellador.teaching.view.HKDialogLoading;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialDtlActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView pullToRefreshListView;
	private EmptyLayout emptyLayout;
	private MaterialDtlListAdapter adapter;
	private LinearLayout popupWindow;
	/**
	 * Buttons of the bottom panel; each handler in onClick hides the panel before running its
	 * action.
	 */
	private Button downloadButton, collectButton, recoveryButton, cancelButton;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Device width in pixels, read once in onCreate; the image listener scales loaded pictures to
	 * it.
	 */
	private int screenWidth;
	private ListView actualListView;
	/**
	 * The "qrcode" extra, reused as the request id, as the download directory and file name, and
	 * as the extra passed to the recovery screen.
	 */
	private String qrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_material_dtl);
		this.initHeaderLayout(R.string.material_dtl_title);
		// The forward area is the only way to open the bottom panel; see onClick.
		this.forwardLayout.setVisibility(View.VISIBLE);
		this.forwardLayout.setOnClickListener(this);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pulltorefresh_listview);
		adapter = new MaterialDtlListAdapter();
		pullToRefreshListView.setAdapter(adapter);
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}

		});
		// Divider and selector must be set on the inner ListView, which getRefreshableView
		// returns, not on the pull-to-refresh wrapper.
		actualListView = pullToRefreshListView.getRefreshableView();
		actualListView.setSelector(new ColorDrawable(android.R.color.transparent));
		actualListView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.gray)));
		// Divider height is in pixels, so the gap between items changes with screen density.
		actualListView.setDividerHeight(35);
		emptyLayout = new EmptyLayout(this, actualListView);

		popupWindow = (LinearLayout) findViewById(R.id.popupwin);
		downloadButton = (Button) findViewById(R.id.download_button);
		collectButton = (Button) findViewById(R.id.collect_button);
		recoveryButton = (Button) findViewById(R.id.recovery_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		downloadButton.setOnClickListener(this);
		collectButton.setOnClickListener(this);
		recoveryButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The image loader is a shared singleton, and each onCreate initialises it again with the
		// default configuration.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		imageLoader.init(config);

		options = ImageCacheUtility.initImageCacheOptions(R.drawable.default_big);

		qrcode = this.getIntent().getStringExtra("qrcode");

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();

		// A non-empty "scan_result" already holds the response JSON, so the network request is
		// skipped entirely.
		String response = this.getIntent().getStringExtra("scan_result");
		if (response != null && !"".equals(response)) {
			loadData(response);
		} else {
			try {
				if (!NetUtils.isNetAvailable(this)) {
					emptyLayout.showNetworkError();
				} else {
					emptyLayout.showLoading();
					// Timeout and base URL come from stored config; a timeout that is not a number
					// makes parseInt throw, and the catch below handles it with the loading view
					// still shown.
					String timeout = ConfigUtils.getInstance(this).getAttrValue(
							Constant.CONN_TIME_OUT);
					String reqUrl = ConfigUtils.getInstance(this).getAttrValue(
							Constant.REQ_URL);
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("id", qrcode);
					client.setTimeout(Integer.parseInt(timeout));
					// The response body is saved to a file by the handler, then read back into a
					// string, so both entry paths give loadData the same text.
					client.post(reqUrl + "resource/view", params,
							new FileAsyncHttpResponseHandler(this) {
								@Override
								public void onSuccess(int statusCode, Header[] headers,
										File file) {
									String response = SimpleUtils.parseFile(file);
									loadData(response);
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										Throwable throwable, File file) {
									emptyLayout.showError();
								}
							});
				}
			} catch (Exception e) {
				// Swallows any exception from config reading or request setup; emptyLayout keeps
				// whatever state it was last set to.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the response and chooses a view state: code 0 with items fills the list, code 0 with
	 * no items shows empty, any other code shows the server "msg" as an error, and unparsable JSON
	 * shows a generic error.
	 */
	private void loadData(String response) {
		try {
			JSONObject result = new JSONObject(response);
			int code = result.optInt("code");
			if (code == 0) {
				// The raw response is kept as the button's tag, so dowloadResData has nothing to
				// send until a code-0 response has arrived.
				downloadButton.setTag(response);
				JSONArray resources;
				// Two response shapes are accepted: "data" as an object holding an "items" array,
				// or "data" itself as the array.
				JSONObject data = result.optJSONObject("data");
				if (data != null) {
					resources = data.optJSONArray("items");
				} else {
					resources = result.optJSONArray("data");
				}
				if (resources == null || resources.length() == 0) {
					emptyLayout.showEmpty();
				} else {
					// This is reached only with a non-empty array, so isOnlyOneVideo sees exactly
					// one element here; the list is still filled, so it shows the item when the
					// player closes.
					if (isOnlyOneVideo(resources)) {
						//只有一个视频资源时直接播放
						adapter.dataArray = resources;
						adapter.notifyDataSetChanged();
						// Takes the first URL of the single item; isOnlyOneVideo requires a
						// non-null "urls" array.
						String videoUrl = resources.optJSONObject(0).optJSONArray("urls").optString(0);
						Intent intent = new Intent(this, VideoPlayActivity.class);
						intent.putExtra("video_url", videoUrl);
						startActivity(intent);
					} else {
						adapter.dataArray = resources;
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				String msg = result.optString("msg");
				emptyLayout.setErrorMessage(msg);
				emptyLayout.showError();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			emptyLayout.showError();
		}
	}

	/**
	 * Renders each JSON item as one row; dataArray is replaced by loadData and stays null until
	 * then, giving a count of zero.
	 */
	private class MaterialDtlListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		JSONArray dataArray;
		/**
		 * One player is shared by every audio row, so starting audio in one row plays through the
		 * same player as any other row.
		 */
		AudioPlayer player = new AudioPlayer();
		ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imgUrl, View view) {
			}

			@Override
			public void onLoadingFailed(String imgUrl, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imgUrl, View view, Bitmap bitmap) {
				// Keeps the aspect ratio at full screen width: on a 1080-pixel screen a 540×300
				// bitmap gives (1080/540)×300 = 600 pixels of height.
				int height = (int) (((float) screenWidth / (float) bitmap.getWidth()) * bitmap
						.getHeight());
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
			}

			@Override
			public void onLoadingCancelled(String imgUrl, View view) {
			}
		};

		MaterialDtlListAdapter() {
			inflater = MaterialDtlActivity.this.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return dataArray == null ? 0 : dataArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return dataArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// Every field is read with opt methods, so a missing key yields 0, null, "" or false
			// instead of an exception.
			JSONObject itemData = getItem(position);
			final int type = itemData.optInt("type");
			final JSONArray urls = itemData.optJSONArray("urls");
			String sectionName = itemData.optString("name");
			boolean showName = itemData.optBoolean("showName");
			ViewHolder viewHolder;
			// Row views are recycled, so everything below must set each child's visibility and
			// content for this item, not rely on defaults.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.material_dtl_listitem, viewGroup, false);
				viewHolder.sectionNameLabel = (TextView) convertView
						.findViewById(R.id.section_name_label);
				viewHolder.sectionImgLayout = (LinearLayout) convertView
						.findViewById(R.id.section_img_layout);
				viewHolder.sectionDescLabel = (TextView) convertView
						.findViewById(R.id.section_desc_label);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (showName) {
				viewHolder.sectionNameLabel.setVisibility(View.VISIBLE);
				viewHolder.sectionNameLabel.setText(sectionName);
			} else {
				viewHolder.sectionNameLabel.setVisibility(View.GONE);
			}
			// Type 0 is plain text from "content"; any other type shows the media container and
			// clears children left by the recycled row before new ones are added.
			if (type == 0) {
				viewHolder.sectionImgLayout.setVisibility(View.GONE);
				viewHolder.sectionDescLabel.setVisibility(View.VISIBLE);
				viewHolder.sectionDescLabel.setText(itemData.optString("content"));
			} else {
				viewHolder.sectionImgLayout.setVisibility(View.VISIBLE);
				viewHolder.sectionImgLayout.removeAllViews();
				viewHolder.sectionDescLabel.setVisibility(View.GONE);
			}
			// One child view is added per URL, chosen by type: 1 and 2 load the URL as a picture,
			// 3 shows a video thumbnail, 4 shows an audio toggle; other types add nothing.
			for (short i = 0; urls != null && i < urls.length(); i++) {
				final String url = urls.optString(i);
				View view = null;
				if (1 == type || 2 == type) {
					view = inflater.inflate(R.layout.inflate_picture_img, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.section_imgview);
					imageLoader.displayImage(url, imageView, options, imageLoadListener);
					viewHolder.sectionImgLayout.addView(view);
				} else if (3 == type) {
					view = inflater.inflate(R.layout.inflate_video_img, null);
					// Tapping a thumbnail opens the player with this URL; the final copy of url
					// lets the listener capture it.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(MaterialDtlActivity.this,
									VideoPlayActivity.class);
							intent.putExtra("video_url", url);
							startActivity(intent);
						}
					});
					ImageView imageView = (ImageView) view.findViewById(R.id.section_imgview);
					// Video rows show the item's "screenshot" image, not the video URL, and use no
					// listener, so they keep the layout's own height.
					imageLoader.displayImage(itemData.optString("screenshot"), imageView, options);
					viewHolder.sectionImgLayout.addView(view);
				} else if (4 == type) {
					view = inflater.inflate(R.layout.inflate_audio_img, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.audio_imgview);
					// The animation is stopped at creation so a new audio row starts idle until
					// its toggle is checked.
					final AnimationDrawable animDrawable = (AnimationDrawable) imageView.getDrawable();
					animDrawable.stop();
					ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.play_button);
					// Checking the toggle plays this row's URL and animates its icon; unchecking
					// pauses the shared player and stops the animation.
					toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							if (isChecked) {
								player.playUrl(url);
								animDrawable.start();
							} else {
								player.pause();
								animDrawable.stop();
							}
						}
					});
					viewHolder.sectionImgLayout.addView(view);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView sectionNameLabel;
			LinearLayout sectionImgLayout;
			TextView sectionDescLabel;
		}
	}

	@Override
	public void onClick(View view) {
		// Every panel button hides the panel first, so the panel is closed even when the action
		// then fails or returns early.
		switch (view.getId()) {
		case R.id.download_button:
			try {
				hideBottomPopupWin();
				dowloadResData();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.collect_button:
			hideBottomPopupWin();
			collectMaterial();
			break;
		case R.id.recovery_button:
			hideBottomPopupWin();
			recoveryMaterial();
			break;
		case R.id.cancel_button:
			hideBottomPopupWin();
			break;
		case R.id.forward_layout:
			showBottomPopupWin();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pauses the shared player so audio does not go on after the screen is no longer visible.
		adapter.player.pause();
	}

	/** 下载资源 */
	private void dowloadResData() throws IOException {
		// Reads back the response stored by loadData; an empty value means no data has loaded yet,
		// and nothing happens.
		String response = SimpleUtils.objectToString(downloadButton.getTag());
		if(!TextUtils.isEmpty(response)){
			// The size of the application-wide list is the limit: with 10 or more entries already
			// there, no new download starts.
			if (WonderApplication.resDataList.size() >= 10) {
				Toast.makeText(this, "最多可同时下载10条资源", Toast.LENGTH_LONG).show();
			} else {
				int netType = NetUtils.getNetworkType(this);
				// Any network type other than 1 only shows a warning; the download still goes
				// ahead.
				if (netType != 1) {
					Toast.makeText(this, R.string.message_nettype_wifi, Toast.LENGTH_LONG).show();
				}
				String username = ConfigUtils.getInstance(this).getUsername();
				// An existing "<qrcode>.xml" in the user's download directory counts as already
				// downloaded, so no broadcast is sent.
				String resdir = SimpleUtils.createDownloadDir(this, username, qrcode) + qrcode;
				File xmlFile = new File(resdir + ".xml");
				if (xmlFile.exists()) {
					Toast.makeText(this, R.string.message_downloaded, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.message_downloading, Toast.LENGTH_LONG).show();
					// The actual download is left to whatever receiver handles this action; it
					// gets the full response JSON and the qrcode.
					Intent intent = new Intent(Constant.ACTION_DOWNLOAD_RECEIVER);
					intent.putExtra("download_data", response);
					intent.putExtra("qrcode", qrcode);
					this.sendBroadcast(intent);
				}
			}
		}
	}

	/** 收藏 */
	private void collectMaterial() {
		try {
			// Collect uses the "id" extra, not the qrcode used for loading details.
			final String resId = this.getIntent().getStringExtra("id");
			final String uid = ConfigUtils.getInstance(this).getUid();
			final HKDialogLoading pdialog = HKDialogLoading.show(this);
			pdialog.setCancelable(true);
			String timeout = ConfigUtils.getInstance(this).getAttrValue(Constant.CONN_TIME_OUT);
			String reqUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL);
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(Integer.parseInt(timeout));
			RequestParams params = new RequestParams();
			params.put("id", resId);
			params.put("uid", uid);
			// The loading dialog is dismissed in each callback below, so it closes on success and
			// on both kinds of failure.
			client.post(reqUrl + "resourceCollect/collect", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					pdialog.dismiss();
					int code = response.optInt("code");
					if (code == 0) {
						String msg = response.optString("msg");
						Toast.makeText(MaterialDtlActivity.this, msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MaterialDtlActivity.this, R.string.message_collect_fail,
								Toast.LENGTH_SHORT).show();
					}
				}

				// Called when the error body is not JSON; its raw text is shown as the toast.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					pdialog.dismiss();
					Toast.makeText(MaterialDtlActivity.this, responseString, Toast.LENGTH_SHORT)
							.show();
				}

				// Called when the error body is JSON; a fixed failure message is shown instead of
				// its content.
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					pdialog.dismiss();
					Toast.makeText(MaterialDtlActivity.this, R.string.message_collect_fail,
							Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void recoveryMaterial() {
		Intent intent = new Intent(this, MaterialRecoveryActivity.class);
		intent.putExtra("qrcode", qrcode);
		startActivity(intent);
		this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left);
	}

	/**
	 * True only for an array of at most one element whose type is 3 and whose "urls" is present
	 * with at most one entry.
	 */
	private boolean isOnlyOneVideo(JSONArray resources) {
		boolean onlyOne = false;
		if (resources.length() <= 1) {
			JSONObject itemData = resources.optJSONObject(0);
			int type = itemData.optInt("type");
			if (3 == type) {
				JSONArray urls = itemData.optJSONArray("urls");
				if (urls != null && urls.length() <= 1) {
					onlyOne = true;
				}
			}
		}
		return onlyOne;
	}

	private void showBottomPopupWin() {
		Animation anim_in = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
		// Duration is forced to 500 ms over the animation resource's own value; visibility is set
		// right after the animation starts.
		anim_in.setDuration(500);
		popupWindow.startAnimation(anim_in);
		popupWindow.setVisibility(View.VISIBLE);
	}

	private void hideBottomPopupWin() {
		Animation anim_out = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
		anim_out.setDuration(500);
		popupWindow.startAnimation(anim_out);
		// The view is marked GONE at once, so the slide-out plays as the view is being hidden.
		popupWindow.setVisibility(View.GONE);
	}
}
