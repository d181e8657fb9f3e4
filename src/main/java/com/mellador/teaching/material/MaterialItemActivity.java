/*
 * Lists the teaching materials contained in a scan result, each with its QR code image and name.
 * The list comes only from the "scan_result" intent extra; without it an empty message is shown.
 * Tapping a row checks the network, shows a progress bar and passes the row's "id" to
 * QRCodeTask.loadDetail. The progress bar is hidden again when that call throws IOException, when
 * the response code is non-zero, and in onStop.
 */
package com.mellador.teaching.material;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.castorflex.smoothprogressbar.SmoothProgressBar;
import com.kanak.emptylayout.EmptyLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.util.ImageCacheUtility;
import com.mellador.teaching.util.NetUtils;
import com.zxing.QRCodeTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialItemActivity extends BaseActivity {

	private ItemListAdapter adapter;
	private EmptyLayout emptyLayout;
	private ListView itemListView;
	private SmoothProgressBar smoothprogressbar = null;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_material_list);
		this.initHeaderLayout(R.string.material_item_title);
		smoothprogressbar = (SmoothProgressBar) this.findViewById(R.id.smooth_progressbar);
		itemListView = (ListView) this.findViewById(R.id.material_listview);
		emptyLayout = new EmptyLayout(this, itemListView);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The network check comes first; without a connection no detail load starts and
				// the progress bar stays hidden.
				if (!NetUtils.isNetAvailable(MaterialItemActivity.this)) {
					Toast.makeText(MaterialItemActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
				} else {
					smoothprogressbar.setVisibility(View.VISIBLE);
					JSONObject jsonObject = adapter.getItem(position);
					String materialId = jsonObject.optString("id");
					// A new task is made per tap; loadDetail gets this activity as context
					// together with the material id.
					QRCodeTask task = new QRCodeTask();
					try {
						task.loadDetail(MaterialItemActivity.this, materialId);
					} catch (IOException e) {
						smoothprogressbar.setVisibility(View.GONE);
					}
				}
			}
		});
		
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		imageLoader.init(config);
		options = ImageCacheUtility.initImageCacheOptions(R.drawable.default_small);
		
		// Unlike the detail screen, no request is made here; a missing or empty extra always ends
		// in the empty state.
		String response = this.getIntent().getStringExtra("scan_result");
		if(response != null && !"".equals(response)){
			loadData(response);
		} else {
			emptyLayout.setEmptyMessage(this.getResources().getString(R.string.nodata_label));
			emptyLayout.showEmpty();
		}
	}
	
	private void loadData(String response) {
		try {
			JSONObject result = new JSONObject(response);
			int code = result.optInt("code");
			if (code == 0) {
				// Expects the array nested as data.data; a missing array gives an adapter with
				// zero rows.
				JSONArray items = result.optJSONObject("data").optJSONArray("data");
				// A fresh adapter is built per load and holds the array it is given.
				adapter = new ItemListAdapter(items);
				itemListView.setAdapter(adapter);
			} else {
				String msg = result.optString("msg");
				emptyLayout.setErrorMessage(msg);
				emptyLayout.showError();
				smoothprogressbar.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			emptyLayout.showError();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Guarded because the bar field starts as null before findViewById.
		if (smoothprogressbar != null) {
			smoothprogressbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Rows are read straight from the JSON array; getItem returns null for an index outside it.
	 */
	private class ItemListAdapter extends BaseAdapter {
		private JSONArray dataArray;
		private LayoutInflater inflater;

		ItemListAdapter(JSONArray items) {
			this.dataArray = items;
			inflater = MaterialItemActivity.this.getLayoutInflater();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.material_item_listitem, parent, false);
				holder.qrcodeImgView = (ImageView) convertView.findViewById(R.id.qrcode_imgview);
				holder.materialNameLabel = (TextView) convertView.findViewById(R.id.material_name_label);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject itemData = getItem(position);
			// Each row shows the image at "qrcodeUrl" and the "name" text; recycled rows are
			// overwritten every time.
			imageLoader.displayImage(itemData.optString("qrcodeUrl"), holder.qrcodeImgView, options);
			holder.materialNameLabel.setText(itemData.optString("name"));
			return convertView;
		}

		class ViewHolder {
			ImageView qrcodeImgView;
			TextView materialNameLabel;
		}
	}
}
