/*
 * Shows a grid of hot search keywords fetched from the server path "titleQuery/hotSearch" and
 * routes taps to the search screens, sending users who are not logged in to LoginActivity instead.
 * onAttach keeps the activity, onViewCreated wires the search box, the grid click and an
 * EmptyLayout over the grid, and onActivityCreated builds the adapter and starts the load. A
 * successful reply is stored whole in hotSearchData, which a tap on the search box hands to
 * HotSearchActivity. Each keyword is wrapped in a JSONObject under "search_result_data", which
 * both the adapter and the grid click read. The adapter must exist before the reply arrives,
 * because the callback writes the list into it.
 */
package com.mellador.teaching.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.kanak.emptylayout.EmptyLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.NetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现页面
 * 
 */
public class SearchFragment extends Fragment {

	/**
	 * 搜索关键字输入框
	 */
	private EditText searchKeyEdit;
	/**
	 * 展示热搜关键字
	 */
	private GridView hot_content;

	/**
	 * 获取根视图
	 */
	private View root;
	/**
	 * 热搜数据
	 */
	private String hotSearchData;

	/**
	 * 热搜列表的空白视图
	 */
	private EmptyLayout emptyLayout;

	/**
	 * Kept from onAttach so that EmptyLayout, ConfigUtils and the adapter constructor have a
	 * context to work with.
	 */
	private Activity attachActivity;

	/**
	 * 热门搜索列表
	 */
	private List<JSONObject> hotSeatchList;

	/**
	 * Created in onActivityCreated; the network callback hands its list over through
	 * initHotGridData.
	 */
	private SearchAdapter hotAdapter;

	/**
	 * 回调处理
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// goLogin both checks the flag and, when the user is not logged in, already opens
			// LoginActivity, so returning here simply drops the click.
			boolean isLogin = goLogin();
			if (!isLogin) {// 没有登录，直接回掉
				return;
			}
			Intent intent;
			switch (v.getId()) {
			case R.id.search_key_edit:
				intent = new Intent(getActivity(), HotSearchActivity.class);
				// Passes the raw JSON text of the last hot-search reply; it is null if no reply
				// has arrived yet.
				intent.putExtra("searchData", hotSearchData);
				break;
			default:
				intent = null;
				break;
			}
			startActivity(intent);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		this.attachActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		root = inflater.inflate(R.layout.fragment_search_msg, container, false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		searchKeyEdit = (EditText) view.findViewById(R.id.search_key_edit);
		hot_content = (GridView) view.findViewById(R.id.hot_search_gridview);
		searchKeyEdit.setOnClickListener(onClickListener);
		// The EmptyLayout stands in for the grid to show the loading, empty, network-error and
		// error states.
		emptyLayout = new EmptyLayout(attachActivity, hot_content);

		/**
		 * 热门搜索列表点击，直接跳转到搜索结果页面
		 */
		hot_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean isLogin = goLogin();
				if (isLogin) {// 已登录
					// The position indexes hotSeatchList directly, the same list the adapter reads
					// through bookData, so row and keyword match.
					JSONObject jsonObj = hotSeatchList.get(position);
					Intent intent = new Intent(getActivity(),
							SearchResultActivity.class);
					// "searchKey" is the extra that SearchResultActivity reads back with
					// getStringExtra.
					intent.putExtra("searchKey",
							jsonObj.optString("search_result_data"));
					Log.v("Click", jsonObj.optString("search_result_data"));
					startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter constructor reads resources from attachActivity, so it is built here, after
		// onAttach has run.
		hotAdapter = new SearchAdapter();
		hot_content.setAdapter(hotAdapter);
		// The request starts only once the adapter is set on the grid, so the callback has a
		// target for initHotGridData.
		loadHotGridData();
	}

	/**
	 * 加载热搜索结果
	 */
	@SuppressLint("NewApi")
	private void loadHotGridData() {
		// Without a connection no request is made and the network-error view is left showing.
		if (!NetUtils.isNetAvailable(getActivity())) {
			emptyLayout.showNetworkError();
			return;
		}
		emptyLayout.showLoading();
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			String timeout = ConfigUtils.getInstance(attachActivity)
					.getAttrValue(Constant.CONN_TIME_OUT);
			String reqUrl = ConfigUtils.getInstance(attachActivity)
					.getAttrValue(Constant.REQ_URL)
					+ "titleQuery/hotSearch";
			client.setTimeout(Integer.parseInt(timeout));
			client.get(reqUrl, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						// Saved before the code is checked, so even an error reply is what the
						// search box passes on.
						hotSearchData = response.toString();
						int code = response.optInt("code");
						// Code 0 is treated as success; any other code puts the server's "msg"
						// into the error view and a toast.
						if (code == 0) {
							JSONArray data = response.optJSONArray("data");
							// A missing or empty data array shows the empty view and leaves the
							// grid untouched.
							if (data == null || data.length() == 0) {
								emptyLayout.showEmpty();
								return;
							}
							hotSeatchList = new ArrayList<JSONObject>();
							// Each entry is read as a string, so data ["math","art"] becomes
							// {"search_result_data":"math"} and {"search_result_data":"art"}.
							for (int i = 0; i < data.length(); i++) {
								JSONObject jsonObj = new JSONObject();
								jsonObj.put("search_result_data",
										data.optString(i));
								hotSeatchList.add(jsonObj);
							}
						} else {
							String msg = response.optString("msg");
							emptyLayout.setErrorMessage(msg);
							emptyLayout.showError();
							Toast.makeText(attachActivity, msg,
									Toast.LENGTH_LONG).show();
						}
						// A null list here gives a count of zero, because getCount treats null as
						// empty.
						initHotGridData(hotSeatchList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
					emptyLayout.setErrorMessage(throwable.getMessage());
					emptyLayout.showError();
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

	/**
	 * 初始化Grid中的数据
	 */
	private void initHotGridData(List<JSONObject> dataList) {
		// The adapter keeps this same list object, and notifyDataSetChanged makes the grid ask for
		// the new count and rows.
		hotAdapter.bookData = dataList;
		hotAdapter.notifyDataSetChanged();
	}

	/**
	 * 未登录时跳转到登录页面，返回是否已登录
	 */
	private boolean goLogin() {
		// WonderApplication.isLogin is a static flag read fresh on each click.
		if (!WonderApplication.isLogin) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}

	private class SearchAdapter extends BaseAdapter {

		List<JSONObject> bookData;

		/**
		 * These are color resource ids, not color values; getView turns them into colors with
		 * getResources().getColor.
		 */
		int[] itemColor = new int[] { R.color.pink, R.color.blue, R.color.black };

		/**
		 * tvSize and tvPadding start as sp and dp numbers that the constructor turns into pixels,
		 * for example 10dp at density 2.0 gives 20 pixels.
		 */
		int tvSize = 8;
		int tvPadding = 10;
		LayoutInflater inflater;

		SearchAdapter() {
			DisplayMetrics _dm = attachActivity.getResources()
					.getDisplayMetrics();
			inflater = attachActivity.getLayoutInflater();
			tvSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					tvSize, _dm);
			tvPadding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, tvPadding, _dm);
		}

		@Override
		public int getCount() {
			// Before the first successful load bookData is null, and the grid then shows no items.
			return bookData == null ? 0 : bookData.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return bookData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "NewApi", "ViewHolder" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The color is drawn again on each getView call, so an item can change color when it
			// is redrawn.
			int randomColor = itemColor[getRandomIndex()];
			View view = inflater.inflate(R.layout.hot_listitem, parent, false);
			TextView tv = (TextView) view.findViewById(R.id.item_label);
			tv.setTextColor(getResources().getColor(randomColor));
			tv.setGravity(Gravity.CENTER);
			tv.setMaxLines(1);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setText(getItem(position).optString("search_result_data"));
			return view;
		}

		private int getRandomIndex() {
			// Math.random lies in [0,1), so times 3 and cast to int yields 0, 1 or 2, one index
			// per entry of itemColor.
			return (int) (Math.random() * 3);
		}
	}
}
