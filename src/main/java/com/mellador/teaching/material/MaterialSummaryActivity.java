/*
 * Shows a textbook's chapter list and opens a chapter when one is tapped. The chapters come from
 * one of two intent extras. A non-empty "qrcode" triggers a POST to book/view, whose response is
 * saved to a file, parsed, and read from its top-level "data" array; otherwise a "scan_result"
 * JSON string already in hand supplies them from data.chapters. Both paths end in loadData, which
 * builds a new adapter, while EmptyLayout covers the list for the loading, empty, error and
 * offline states. The progress bar shown on a tap is hidden again on an IOException or in onStop.
 */
package com.mellador.teaching.material;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.castorflex.smoothprogressbar.SmoothProgressBar;
import com.kanak.emptylayout.EmptyLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.NetUtils;
import com.mellador.teaching.util.SimpleUtils;
import com.zxing.QRCodeTask;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课本索引
 * 
 */
public class MaterialSummaryActivity extends BaseActivity {

	/**
	 * Shown when a chapter is tapped and hidden only by an IOException from the load or by onStop,
	 * so a returning user does not find it still running.
	 */
	private SmoothProgressBar smoothprogressbar = null;
	private EmptyLayout emptyLayout;
	private ListView summaryListView;
	/**
	 * Null until loadData runs; the click listener reads it, which only works because list items
	 * exist only once an adapter is set.
	 */
	private SummaryListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_material_list);
		initHeaderLayout(R.string.material_summary_title);

		smoothprogressbar = (SmoothProgressBar) findViewById(R.id.smooth_progressbar);
		summaryListView = (ListView) findViewById(R.id.material_listview);
		emptyLayout = new EmptyLayout(MaterialSummaryActivity.this,
				summaryListView);

		summaryListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Checked on each tap so an offline tap shows a toast instead of starting
						// the chapter load.
						if (!NetUtils.isNetAvailable(MaterialSummaryActivity.this)) {
							Toast.makeText(MaterialSummaryActivity.this,
									R.string.error_network, Toast.LENGTH_SHORT)
									.show();
						} else {
							smoothprogressbar.setVisibility(View.VISIBLE);
							JSONObject item = adapter.getItem(position);
							// optString gives "" when the item has no id, and that empty id is
							// still passed on to the load.
							String cid = item.optString("id");
							try {
								QRCodeTask task = new QRCodeTask();
								task.loadChapter(MaterialSummaryActivity.this,
										cid);
							} catch (IOException e) {
								smoothprogressbar.setVisibility(View.GONE);
							}
						}
					}
				});

		try {
			String qrcodestr = getIntent().getStringExtra("qrcode");
			String scanresultstr = getIntent().getStringExtra("scan_result");
			// qrcode takes priority: scan_result is read only when qrcode is null or empty.
			if (qrcodestr == null || "".equals(qrcodestr)) {
				if (scanresultstr != null && !"".equals(scanresultstr)) {
					JSONObject data = new JSONObject(scanresultstr);
					int code = data.optInt("code");
					String msg = data.optString("msg");
					if (code == 0) {
						// In this branch the chapters sit under data.chapters, whereas the network
						// reply below holds them directly under data.
						JSONArray dataArray = data.optJSONObject("data")
								.optJSONArray("chapters");
						loadData(dataArray);
					} else {
						emptyLayout.setEmptyMessage(msg);
						emptyLayout.showEmpty();
					}
				} else {
					// With neither extra present, the list is covered by the no-data message.
					emptyLayout.setEmptyMessage(getResources().getString(
							R.string.nodata_label));
					emptyLayout.showEmpty();
				}
			} else {
				if (!NetUtils.isNetAvailable(this)) {
					emptyLayout.showNetworkError();
				} else {
					emptyLayout.showLoading();
					final String timeout = ConfigUtils.getInstance(this)
							.getAttrValue(Constant.CONN_TIME_OUT);
					String reqUrl = ConfigUtils.getInstance(this).getAttrValue(
							Constant.REQ_URL)
							+ "book/view";
					AsyncHttpClient httpClient = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("id", qrcodestr);
					// The timeout from config is parsed as an integer; a non-numeric value throws
					// before the request is sent and is caught by the outer catch.
					httpClient.setTimeout(Integer.parseInt(timeout));
					httpClient.post(reqUrl, params,
							new FileAsyncHttpResponseHandler(
									MaterialSummaryActivity.this) {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, File file) {
									// The handler writes the body to a file, so it is read back
									// into a string before JSON parsing; a malformed body falls to
									// the JSONException branch, which shows the generic data
									// error.
									String contentStr = SimpleUtils
											.parseFile(file);
									try {
										JSONObject data = new JSONObject(
												contentStr);
										int code = data.optInt("code");
										String msg = data.optString("msg");
										if (code == 0) {
											JSONArray dataArray = data
													.optJSONArray("data");

											loadData(dataArray);
										} else {
											// A non-zero code shows the server's msg as an error,
											// unlike the scan_result path, which shows it as an
											// empty state.
											emptyLayout.setErrorMessage(msg);
											emptyLayout.showError();
										}
									} catch (JSONException e) {
										emptyLayout
												.setErrorMessage(getResources()
														.getString(
																R.string.error_data));
										emptyLayout.showError();
									}
								}

								@Override
								public void onFailure(int i, Header[] headers,
										Throwable throwable, File file) {
									emptyLayout.setErrorMessage(throwable
											.getMessage());
									emptyLayout.showError();
								}
							});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any earlier adapter; a null array yields an empty list because getCount treats null
	 * as zero.
	 */
	private void loadData(JSONArray data) {
		adapter = new SummaryListAdapter(data);
		summaryListView.setAdapter(adapter);
	}

	@Override
	protected void onStop() {
		// Hides the tap progress bar whenever the screen leaves view, since nothing else clears it
		// after a chapter load succeeds.
		super.onStop();
		if (smoothprogressbar != null) {
			smoothprogressbar.setVisibility(View.GONE);
		}
	}

	private class SummaryListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private JSONArray dataArray;

		SummaryListAdapter(JSONArray _dataArray) {
			this.dataArray = _dataArray;
			this.inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null array, as when the "chapters" or "data" key is missing, gives an empty list
			// rather than a crash.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is supplied, and its label
			// lookup is cached in the tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.material_summary2_listitem, parent, false);
				holder.materialNameLabel = (TextView) convertView
						.findViewById(R.id.material_name_label);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject item = getItem(position);
			String materialName = item.optString("name");
			holder.materialNameLabel.setText(materialName);

			return convertView;
		}

		class ViewHolder {
			TextView materialNameLabel;
		}
	}
}
