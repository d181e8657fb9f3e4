/*
 * Shows the signed-in user's scan records as an expandable list grouped by scan time, and lets the
 * user tick records and delete them on the server. loadData fetches a JSON object whose keys are
 * scan times and whose values are arrays of records. It sorts the keys newest first and hands both
 * to ScanRecordsAdapter. The parent's scanRecordsToggleBtn switches edit mode, which shows the
 * checkboxes and the delete bar. Ticks live in deleteList, which the adapter's checkbox listeners,
 * selectOrDeselectAll and deleteItem all share; after a successful delete the list is emptied and
 * loadData runs again.
 */
package com.mellador.teaching.material;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.NetUtils;
import com.mellador.teaching.util.SimpleUtils;
import com.mellador.teaching.view.HKDialogLoading;
import com.zxing.QRCodeTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanRecordsFragment extends TrajectoryBaseFragment {
	private ScanRecordsAdapter adapter;
	/**
	 * Records ticked for deletion. Rows test membership with contains on the very JSONObject
	 * instances the adapter hands out, so entries must come from getChild or getChildList, not
	 * from re-parsed data.
	 */
	private List<JSONObject> deleteList;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundResource(R.drawable.scan_records_bg);
		adapter = new ScanRecordsAdapter();
		treeView.setAdapter(adapter);
		// Tapping a record shows a cancellable loading dialog and passes the record's id and the
		// stored uid to QRCodeTask.loadQrcode. The dialog is dismissed in finally, whether
		// loadQrcode returns or throws IOException.
		treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View convertView, int groupposition, int childposition, long id) {
				HKDialogLoading dialog = HKDialogLoading.show(act);
				dialog.setCancelable(true);
				try {
					String cid = adapter.getChild(groupposition, childposition).optString("id");
					String uid = ConfigUtils.getInstance(act).getUid();
					QRCodeTask task = new QRCodeTask();
					task.loadQrcode(act, cid, uid);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					dialog.dismiss();
				}
				// Returning false leaves the click unconsumed.
				return false;
			}
		});

		// Edit mode: checking slides the delete bar in and resets select-all, and unchecking
		// slides it out. Either way isShowCBox follows the toggle, so getChildView shows or hides
		// every row's checkbox on the redraw.
		parentFragment.scanRecordsToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton togglebtn, boolean checked) {
				if (checked) {
					// If select-all was checked, unchecking it here also runs
					// selectOrDeselectAll(false) through the base class listener.
					selectAllToggleBtn.setChecked(false);
					Animation anim = AnimationUtils.loadAnimation(act, R.anim.slide_in_from_bottom);
					deleteLayout.startAnimation(anim);
					deleteLayout.setVisibility(View.VISIBLE);
				}
				else {
					Animation anim = AnimationUtils.loadAnimation(act, R.anim.slide_out_to_bottom);
					deleteLayout.startAnimation(anim);
					deleteLayout.setVisibility(View.GONE);
				}
				adapter.isShowCBox = checked;
				// Emptying deleteList means rows are drawn unchecked on the next redraw.
				deleteList.clear();
				adapter.notifyDataSetChanged();
			}
		});
		emptyLayout.setEmptyMessage(getResources().getString(R.string.empty_trajectory_label));
		emptyLayout.setEmptyMessageComment(getResources().getString(R.string.empty_scan_comment_label));
		deleteList = new ArrayList<JSONObject>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume while logged in. Otherwise both parent toggles are hidden, the
		// adapter's records are dropped and the login prompt fills the empty area.
		if (WonderApplication.isLogin) {
			loadData();
		}
		else {
			parentFragment.scanRecordsToggleBtn.setVisibility(View.GONE);
			parentFragment.downloadedToggleBtn.setVisibility(View.GONE);
			adapter.clear();
			showLoginView(R.drawable.no_data);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only on becoming visible: this page owns the scan-records toggle, so that toggle is
		// shown and the downloaded toggle hidden.
		if (isVisibleToUser) {
			parentFragment.scanRecordsToggleBtn.setVisibility(View.VISIBLE);
			parentFragment.downloadedToggleBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void loadData() {
		boolean isNetAvailable = NetUtils.isNetAvailable(act);
		// Without a network only the network-error view is shown and no request is made.
		if (!isNetAvailable) {
			emptyLayout.showNetworkError();
		}
		else {
			emptyLayout.showLoading();
			try {
				String uid = ConfigUtils.getInstance(act).getUid();
				AsyncHttpClient client = new AsyncHttpClient();
				// Timeout and base URL come from ConfigUtils; the timeout string is parsed as an
				// integer before it is applied.
				String timeout = ConfigUtils.getInstance(act).getAttrValue(Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(act).getAttrValue(Constant.REQ_URL);
				client.setTimeout(Integer.parseInt(timeout));
				// GET on the base URL plus qrcode/trace, with the uid as the query parameter.
				client.get(reqUrl + "qrcode/trace?uid=" + uid, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int code = response.optInt("code");
							// Code 0 means success; any other code shows the server's msg text as
							// the error.
							if (code == 0) {
								JSONObject data = response.optJSONObject("data");
								List<String> groupList = new ArrayList<String>();
								Map<String, JSONArray> dataMap = new HashMap<String, JSONArray>();
								// Each key of data becomes one group, a scan time, and its array
								// holds that group's records. The order in which keys come out is
								// not relied on, because the list is sorted below.
								Iterator<String> iterator = data.keys();
								while (iterator.hasNext()) {
									String scantime = iterator.next();
									groupList.add(scantime);
									JSONArray childArray = data.optJSONArray(scantime);
									dataMap.put(scantime, childArray);
								}
								// Newest scan time first
								Collections.sort(groupList, new Comparator<String>() {

									@Override
									public int compare(String s1, String s2) {
										// Reversed string comparison: compare("0930", "1015")
										// returns "1015".compareTo("0930"), which is positive, so
										// "1015" is placed first.
										return s2.compareTo(s1);
									}
								});
								// Both collections are replaced together so group positions and
								// dataMap keys stay in step.
								adapter.groupList = groupList;
								adapter.dataMap = dataMap;
								adapter.notifyDataSetChanged();
								// An empty result hides the edit toggle and the delete bar and
								// shows the empty message without its button; otherwise the toggle
								// is shown again.
								if (adapter.getGroupCount() == 0) {
									parentFragment.scanRecordsToggleBtn.setVisibility(View.GONE);
									deleteLayout.setVisibility(View.GONE);
									emptyLayout.showEmpty();
									emptyLayout.hideEmptyButton();
								}
								else {
									parentFragment.scanRecordsToggleBtn.setVisibility(View.VISIBLE);
								}
							}
							else {
								emptyLayout.setErrorMessage(response.optString("msg"));
								emptyLayout.showError();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Both failure overloads show the generic error view, one for non-JSON bodies
					// and one for JSON error bodies.
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						emptyLayout.showError();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						emptyLayout.showError();
					}
				});
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void selectOrDeselectAll(boolean checked) {
		if (adapter.getGroupCount() != 0) {
			// Rebuilds deleteList from scratch. When checked it adds every record of every group,
			// so two groups of 2 and 3 records give 5 entries. When unchecked the inner loop
			// condition fails at once and the list stays empty, and the redraw then unticks every
			// box.
			deleteList.clear();
			for (int groupposition = 0; groupposition < adapter.getGroupCount(); groupposition++) {
				JSONArray childArray = adapter.getChildList(groupposition);
				for (int childposition = 0; checked && childposition < childArray.length(); childposition++) {
					deleteList.add(childArray.optJSONObject(childposition));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void deleteItem() {
		// Sends one request for all ticked records; with nothing ticked only a toast is shown.
		if (!deleteList.isEmpty()) {
			String traces = "";
			short i = 0;
			// Joins the traceId values with commas and no trailing comma: records with traceIds a,
			// b and c give "a,b,c". A record without a traceId adds an empty entry, because
			// optString returns "".
			for (JSONObject object : deleteList) {
				String traceId = object.optString("traceId");
				traces += traceId;
				// i counts the records already written, so the comma is skipped after the last
				// one.
				if (i != deleteList.size() - 1)
					traces += ",";
				i++;
			}
			try {
				String timeout = ConfigUtils.getInstance(act).getAttrValue(Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(act).getAttrValue(Constant.REQ_URL);
				AsyncHttpClient client = new AsyncHttpClient();
				String uid = ConfigUtils.getInstance(act).getUid();
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("traces", traces);
				client.setTimeout(Integer.parseInt(timeout));
				// POSTs uid and traces to qrcode/removetrace. The response body arrives as a file
				// and is read back into a string before it is parsed as JSON.
				client.post(reqUrl + "qrcode/removetrace", params, new FileAsyncHttpResponseHandler(act) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						String response = SimpleUtils.parseFile(file);
						try {
							JSONObject result = new JSONObject(response);
							int code = result.optInt("code");
							if (code == 0) {
								Toast.makeText(act, "删除成功", Toast.LENGTH_SHORT).show();
								// On success the ticks are cleared and the list is fetched again.
								deleteList.clear();
								loadData();
							}
							else {
								Toast.makeText(act, result.optString("msg"), Toast.LENGTH_SHORT).show();
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
						// The toast text is the throwable's message.
						Toast.makeText(act, throwable.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (adapter.getGroupCount() == 0) {
				emptyLayout.showEmpty();
				emptyLayout.hideEmptyButton();
			}
		}
		else {
			Toast.makeText(act, R.string.message_delete_empty, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adapter over groupList (sorted scan times) and dataMap (scan time to record array). Both
	 * stay null until the first successful load, and the count methods treat null as zero.
	 */
	private class ScanRecordsAdapter extends BaseExpandableListAdapter {
		List<String> groupList;
		Map<String, JSONArray> dataMap;
		/**
		 * Mirrors the edit toggle and decides checkbox visibility on every row.
		 */
		boolean isShowCBox = false;

		@Override
		public JSONObject getChild(int groupposition, int childposition) {
			JSONArray dataArray = getChildList(groupposition);
			return dataArray.optJSONObject(childposition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupposition, final int childposition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			// Holder views are looked up only when a row is first inflated; recycled rows reuse
			// the holder stored in the tag.
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.scan_records_listitem, parent, false);
				holder.deleteCBox = (CheckBox) convertView.findViewById(R.id.delete_cbox);
				holder.materialNameLabel = (TextView) convertView.findViewById(R.id.material_name_label);
				holder.beisaoLabel = (TextView) convertView.findViewById(R.id.beisao_label);
				holder.beikanLabel = (TextView) convertView.findViewById(R.id.beikan_label);
				holder.materialPublisherLabel = (TextView) convertView.findViewById(R.id.material_publisher_label);
				convertView.setTag(holder);
			}
			else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			final JSONObject dataItem = getChild(groupposition, childposition);
			// The second line joins stage, subject, publisher, grade and term with no separator; a
			// missing field adds an empty string.
			String publisher = dataItem.optString("stage") + dataItem.optString("subject") + dataItem.optString("publisher") + dataItem.optString("grade") + dataItem.optString("term");
			holder.materialNameLabel.setText(dataItem.optString("name"));
			holder.beisaoLabel.setText(dataItem.optString("scancount"));
			holder.beikanLabel.setText(dataItem.optString("viewcount"));
			holder.materialPublisherLabel.setText(publisher);
			holder.deleteCBox.setVisibility((isShowCBox ? View.VISIBLE : View.GONE));
			// A row is ticked while it is in deleteList; the recycled view's old listener is
			// removed first, so restoring the tick fires none.
			holder.deleteCBox.setOnCheckedChangeListener(null);
			holder.deleteCBox.setChecked(deleteList.contains(dataItem));
			holder.deleteCBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Adds a record only if it is absent, so checking twice still leaves one
					// entry; unchecking removes it.
					if (isChecked && !deleteList.contains(dataItem))
						deleteList.add(dataItem);
					else if (!isChecked)
						deleteList.remove(dataItem);
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupposition) {
			JSONArray childArray = getChildList(groupposition);
			return childArray == null ? 0 : childArray.length();
		}

		@Override
		public String getGroup(int groupposition) {
			// Expands the group as a side effect. getGroupView and getChildList both call this, so
			// every group that is drawn or looked up gets opened.
			treeView.expandGroup(groupposition);
			return groupList.get(groupposition);
		}

		@Override
		public int getGroupCount() {
			return groupList == null ? 0 : groupList.size();
		}

		@Override
		public long getGroupId(int groupposition) {
			return groupposition;
		}

		@Override
		public View getGroupView(int groupposition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A new group row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.scan_records_groupitem, parent, false);
			TextView scantimeLabel = (TextView) view.findViewById(R.id.scan_time_label);
			scantimeLabel.setText(getGroup(groupposition));
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupposition, int childposition) {
			return true;
		}

		public JSONArray getChildList(int groupposition) {
			// Null until data has loaded, and also null for a group whose key is no longer in
			// dataMap, as after clear.
			return dataMap != null ? dataMap.get(getGroup(groupposition)) : null;
		}

		public void clear() {
			// Empties only dataMap and keeps groupList, so the groups remain with zero children
			// until the next load; before any load it does nothing.
			if (dataMap != null) {
				dataMap.clear();
				notifyDataSetChanged();
			}
		}

		/**
		 * Caches a child row's views in its tag.
		 */
		class ChildViewHolder {
			CheckBox deleteCBox;
			TextView materialNameLabel;
			TextView beisaoLabel;
			TextView beikanLabel;
			TextView materialPublisherLabel;
		}
	}
}
