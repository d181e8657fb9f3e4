/*
 * Shows paged search results for the keyword passed in the "searchKey" extra by posting key_title,
 * page, row and uid to "titleQuery/titleQuery". initView builds the list, adapter and empty view
 * and asks for page one. Scrolling to the last row while idle asks for the next page, and each
 * reply appends rows to resultList, the list the adapter shares. The scroll listener and the reply
 * handler share pages, hasNextPage and isLoading: isLoading is set before each post and cleared in
 * each callback, and pages holds the next page to ask for. Tapping a row opens MaterialDtlActivity
 * unless its scan record is "0".
 */
package com.mellador.teaching.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.kanak.emptylayout.EmptyLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.adapter.SearchResultAdapter;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.entity.SearchResult;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.util.ConfigUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果页面
 * 
 * 
 */
public class SearchResultActivity extends BaseActivity {
	/**
	 * 返回键
	 */
	private LinearLayout goBack;
	/**
	 * 返回的页数
	 */
	private int pages;
	/**
	 * 是否还有下一页
	 */
	private boolean hasNextPage = false;
	/**
	 * 是否正在请求；请求中再次滑到底部不重复请求
	 */
	private boolean isLoading = false;

	/**
	 * 列表控件
	 */
	private ListView lv;

	/**
	 * Built in initView over resultList, so rows appended to that list appear after
	 * notifyDataSetChanged.
	 */
	private SearchResultAdapter adapter;

	/**
	 * 搜索集合
	 */
	private List<SearchResult> resultList;

	/**
	 * 结果对象
	 */
	private SearchResult searchResult;

	/**
	 * 空白视图
	 */
	private EmptyLayout emptyLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serarch_results);
		initHeaderLayout("搜索结果");
		// initView has to run before the listeners below, because it assigns goBack and lv, and it
		// also fires the first request.
		initView();

		goBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when scrolling has stopped, the last row is on screen and no
				// request is in flight; with 10 rows, a last visible position of 9 qualifies.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& !isLoading) {
					if (hasNextPage) {
						// pages already holds the next page number, set in onSuccess. PAGE_COUNT
						// keeps the same page size as the first request in initView.
						requestData(pages, Constant.PAGE_COUNT);
					} else {
						// Reached when the last reply reported currentPage equal to or beyond
						// totalPage.
						Toast.makeText(SearchResultActivity.this, "数据已加载完毕",
								Toast.LENGTH_LONG).show();
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		/**
		 * 点击搜索的某一项，判断是否以及扫描过，没有扫描过显示未道具扫描的Toast，否则进行跳转
		 */
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The "0".equals form means a null scan record counts as scanned and opens the
				// detail screen.
				if ("0".equals(resultList.get(position).getScanRecord())) {
					Toast.makeText(SearchResultActivity.this, R.string.noscan,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(SearchResultActivity.this,
							MaterialDtlActivity.class);
					// The resource id travels as the "qrcode" extra and the row id as "id".
					intent.putExtra("qrcode", resultList.get(position)
							.getResourceId());
					intent.putExtra("id", resultList.get(position).getId());
					startActivity(intent);
				}
				Log.d("点击的是", resultList.get(position).getId());
				Log.d("点击是否已扫描", resultList.get(position).getScanRecord());
			}
		});

	}

	private void initView() {
		goBack = (LinearLayout) findViewById(R.id.back_layout);
		// Created once and never replaced; each page is appended to it.
		resultList = new ArrayList<SearchResult>();
		lv = (ListView) findViewById(R.id.mycollect_list);
		emptyLayout = new EmptyLayout(this, lv);
		adapter = new SearchResultAdapter(resultList, this);
		lv.setAdapter(adapter);
		// 请求服务器
		requestData(Constant.PAGE_ONE, Constant.PAGE_COUNT);
	}

	/**
	 * 请求数据
	 * 
	 * @param page
	 *            查询页
	 * @param row
	 *            每一页的条数
	 */
	private void requestData(int page, int row) {
		// The loading view is shown for every page request, the later pages included.
		emptyLayout.showLoading();
		String searchKey = getIntent().getStringExtra("searchKey");
		// A missing keyword only shows a toast; the request still goes out with a null key_title.
		if (searchKey == null) {
			Toast.makeText(this, R.string.nodata_label, Toast.LENGTH_LONG)
					.show();
		}
		try {
			String uid = ConfigUtils.getInstance(this).getUid();
			Log.v("参数", searchKey + page + row);
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("key_title", searchKey);
			params.put("page", page);
			params.put("row", row);
			params.put("uid", uid);
			String timeout = ConfigUtils.getInstance(this).getAttrValue(
					Constant.CONN_TIME_OUT);
			String reqUrl = ConfigUtils.getInstance(this).getAttrValue(
					Constant.REQ_URL)
					+ "titleQuery/titleQuery";
			client.setTimeout(Integer.parseInt(timeout));
			// Set just before posting so that the scroll listener will not start a second request
			// until a callback clears it.
			isLoading = true;
			client.post(reqUrl, params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// Cleared first so that a later scroll can ask again whatever this reply
					// holds.
					isLoading = false;
					try {
						int code = response.optInt("code");
						if (code == 0) {
							JSONObject data = response.optJSONObject("data");
							if (data == null) {
								emptyLayout.showEmpty();
							} else {
								// With currentPage 1 and totalPage 3, pages becomes 2 and
								// hasNextPage true; with currentPage 3 and totalPage 3,
								// hasNextPage becomes false and pages stays 3.
								pages = data.optInt("currentPage");
								int totalPage = data.optInt("totalPage");
								if (pages < totalPage) {
									hasNextPage = true;
									pages++;
								} else {
									hasNextPage = false;
								}
								Log.v("页数是", pages + "");
								Log.v("总页数", totalPage + "");
								JSONArray result = data.optJSONArray("items");
								Log.v("搜索的", result.toString());
								// An item that fails to parse is skipped by the inner catch, and
								// the items after it are still added.
								for (int i = 0; i < result.length(); i++) {
									try {
										searchResult = new SearchResult(
												result.getJSONObject(i));
										resultList.add(searchResult);
										adapter.notifyDataSetChanged();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} else {
							String msg = response.optString("msg");
							emptyLayout.setErrorMessage(msg);
							emptyLayout.showError();
							Toast.makeText(SearchResultActivity.this, msg,
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Any other exception while handling the reply shows the serve_error toast
						// and leaves the rows already added.
						Toast.makeText(SearchResultActivity.this,
								R.string.serve_error, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
					// Cleared so that scrolling to the bottom again can retry the request.
					isLoading = false;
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
}
