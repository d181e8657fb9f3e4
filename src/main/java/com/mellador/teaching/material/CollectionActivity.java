/*
 * Shows the user's collected items in an expandable list, grouped under names the server returns,
 * loading pages one at a time as the user pulls up and merging each page into the adapter's
 * groupList and dataMap. A toggle switches edit mode, which shows row check boxes and a delete
 * bar; the adapter's deleteList holds the checked rows. currentPage and totalPage come from each
 * reply and decide whether pulling up asks for another page. Deleting sends the selected ids to
 * the server, clears the adapter and reloads from page one.
 */
package com.mellador.teaching.material;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshExpandableListView;
import com.kanak.emptylayout.EmptyLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.R;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.NetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends ExpandableListActivity {
	
	private LinearLayout backLayout;
	
	private PullToRefreshExpandableListView collectionListView;
	private ExpandableListView actualListView;
	private CollectionAdapter adapter;
	private EmptyLayout emptyLayout;
	
	private ToggleButton collectionEditToggleBtn;
	protected LinearLayout deleteLayout;
	protected ToggleButton selectAllToggleBtn;
	protected Button deleteButton;
	
	private int currentPage = Constant.PAGE_ONE;
	private int totalPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		collectionListView = (PullToRefreshExpandableListView) findViewById(R.id.collection_list);
		collectionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Paging stops once the last reply's current page has reached its total: with
				// currentPage 2 and totalPage 2 no request is sent, while currentPage 1 and
				// totalPage 3 requests page 2. onRefreshComplete is still needed here so the
				// pull-up indicator ends.
				if (currentPage >= totalPage) {
					collectionListView.getLoadingLayoutProxy().setPullLabel("没有更多数据");
					collectionListView.onRefreshComplete();
				} else {
					loadData(currentPage+1, Constant.PAGE_COUNT);
				}
			}
		});
		actualListView = collectionListView.getRefreshableView();
		// 取消默认箭头
		actualListView.setGroupIndicator(null);
		actualListView.setDivider(new ColorDrawable(0));
		actualListView.setSelector(android.R.color.transparent);
		actualListView.setCacheColorHint(android.R.color.transparent);
		actualListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			// Returning true consumes the click, so tapping a group header only ever expands it
			// and never collapses it.
			@Override
			public boolean onGroupClick(ExpandableListView listview, View view, int groupPosition, long id) {
				listview.expandGroup(groupPosition);
				return true;
			}
		});
		actualListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(
					ExpandableListView listview,
					View view,
					int groupposition,
					int childposition,
					long rowId) {
				// The row's "id" is the collection record's id, while its "resourceId" is what the
				// detail screen receives under the "qrcode" key.
				JSONObject childJson = adapter.getChild(groupposition, childposition);
				String id = childJson.optString("id"); // 收藏的id
				String qrcode = childJson.optString("resourceId");
				Intent intent = new Intent(CollectionActivity.this, MaterialDtlActivity.class);
				intent.putExtra("qrcode", qrcode);
				intent.putExtra("id", id);
				startActivity(intent);
				return true;
			}
		});
		collectionEditToggleBtn = (ToggleButton) findViewById(R.id.collection_edit_togglebtn);
		collectionEditToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// deleteLayout is looked up further down in onCreate; this works because the
				// listener only runs on a later toggle.
				if (isChecked) { // 编辑模式
					Animation anim = AnimationUtils.loadAnimation(CollectionActivity.this, R.anim.slide_in_from_bottom);
					deleteLayout.startAnimation(anim);
					deleteLayout.setVisibility(View.VISIBLE);
				} else { // 完成编辑模式
					Animation anim = AnimationUtils.loadAnimation(CollectionActivity.this, R.anim.slide_out_to_bottom);
					deleteLayout.startAnimation(anim);
					deleteLayout.setVisibility(View.GONE);
				}
				// Both entering and leaving edit mode start with nothing selected; the refresh
				// shows or hides every row's check box.
				adapter.isShowCBox = isChecked;
				adapter.deleteList.clear();
				adapter.notifyDataSetChanged();
			}
		});
		deleteLayout = (LinearLayout) findViewById(R.id.delete_layout);
		selectAllToggleBtn = (ToggleButton) findViewById(R.id.select_all_togglebtn);
		deleteButton = (Button) findViewById(R.id.delete_button);
		
		selectAllToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton togglebtn, boolean isChecked) {
				// The selection is rebuilt from scratch: when checked, every row of every group is
				// added, so groups of 3 and 2 rows give 5 entries; when unchecked, nothing is
				// added and the selection stays empty.
				if (adapter.getGroupCount() == 0) return;
				adapter.deleteList.clear();
				for (int groupposition=0; groupposition<adapter.getGroupCount(); groupposition++) {
					List<JSONObject> childList = adapter.getChildList(groupposition);
					for (int childposition=0; childposition<childList.size(); childposition++) {
						if (isChecked) adapter.deleteList.add(childList.get(childposition));
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteItem();
			}
		});
		
		// Wraps the list view so loading, empty and error states can be shown in its place.
		emptyLayout = new EmptyLayout(this, actualListView);
		
		adapter = new CollectionAdapter();
		setListAdapter(adapter);
		
		emptyLayout.showLoading();
		loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT);
	}

	/**
	 * Returns at once: the request is asynchronous and its handler runs later, merging the page
	 * into the adapter or showing an error state. The user id, timeout and base URL come from
	 * ConfigUtils; any exception while building or sending the request, such as a timeout value
	 * that is not an integer, is caught and printed.
	 */
	private void loadData(final int page, int row) {
		boolean isNetAvailable = NetUtils.isNetAvailable(this);
		if (!isNetAvailable) {
			emptyLayout.showNetworkError();
		} else {
			try {
				String uid = ConfigUtils.getInstance(this).getUid();
				AsyncHttpClient client = new AsyncHttpClient();
				String timeout = ConfigUtils.getInstance(this).getAttrValue(Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL);
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("page", page);
				params.put("row", row);
				client.setTimeout(Integer.parseInt(timeout));
				client.post(reqUrl + "resourceCollect/showCollect", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						collectionListView.onRefreshComplete();
						int code = response.optInt("code");
						// A code of 0 marks success; any other code shows the server's "msg" as
						// the empty message.
						if (code == 0) {
							JSONObject data = response.optJSONObject("data");
							currentPage = data.optInt("currentPage");
							totalPage = data.optInt("totalPage");
							// "items" maps each group name to an array of row objects, with one
							// group per key.
							JSONObject items = data.optJSONObject("items");
							Iterator<String> iterator = items.keys();
							while(iterator.hasNext()) {
								String groupName = iterator.next();
								JSONArray childArray = items.optJSONArray(groupName);
								// A day already shown from an earlier page gets this page's rows appended.
								ArrayList<JSONObject> childList = adapter.dataMap.get(groupName);
								if (childList == null) {
									childList = new ArrayList<JSONObject>();
									adapter.groupList.add(groupName);
								}
								// A group with no array still gets an entry, with an empty row
								// list.
								for (int i=0; childArray!=null&&i<childArray.length(); i++) {
									JSONObject child = childArray.optJSONObject(i);
									childList.add(child);
								}
								adapter.dataMap.put(groupName, childList);
							}
							// Sorts group names in descending string order, so a group named "B"
							// is shown above "A", and a group added by a later page takes its
							// sorted place rather than going to the end.
							Collections.sort(adapter.groupList, new Comparator<String>() {

								@Override
								public int compare(String lhs, String rhs) {
									return rhs.compareTo(lhs);
								}
							});
							adapter.notifyDataSetChanged();
							// The edit toggle is only visible while there is at least one group to
							// select from.
							if (adapter.getGroupCount() == 0) {
								collectionEditToggleBtn.setVisibility(View.GONE);
								emptyLayout.showEmpty();
							} else {
								collectionEditToggleBtn.setVisibility(View.VISIBLE);
							}
						} else {
							collectionEditToggleBtn.setVisibility(View.GONE);
							emptyLayout.setEmptyMessage(response.optString("msg"));
							emptyLayout.showEmpty();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						collectionListView.onRefreshComplete();
						emptyLayout.setErrorMessage(responseString);
						emptyLayout.showError();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						collectionListView.onRefreshComplete();
						emptyLayout.setErrorMessage(throwable.getMessage());
						emptyLayout.showError();
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With an empty selection only a toast is shown and no request is made. Otherwise the selected
	 * rows' ids are joined with commas and posted along with the user id.
	 */
	protected void deleteItem() {
		if (adapter.deleteList.isEmpty()) {
			Toast.makeText(this, R.string.message_delete_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		short i = 0;
		String codeIds = "";
		// The counter skips the comma after the last entry: ids 7, 9 and 12 give "7,9,12".
		for (JSONObject object : adapter.deleteList) {
			String codeId = object.optString("id");
			codeIds += codeId;
			if (i != adapter.deleteList.size() - 1) {
				codeIds += ",";
			}
			i++;
		}
		try {
			String timeout = ConfigUtils.getInstance(this).getAttrValue(Constant.CONN_TIME_OUT);
			String reqUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL);
			AsyncHttpClient client = new AsyncHttpClient();
			String uid = ConfigUtils.getInstance(this).getUid();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("codeIds", codeIds);
			client.setTimeout(Integer.parseInt(timeout));
			client.post(reqUrl + "resourceCollect/cancleCollect", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// The adapter is cleared on every reply, whatever its code; only a code of 0
					// reloads the list from the first page.
					adapter.clear();
					try {
						int code = response.optInt("code");
						if (code == 0) {
							Toast.makeText(CollectionActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT);
						} else {
							emptyLayout.setErrorMessage(response.optString("msg"));
							emptyLayout.showError();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					adapter.clear();
					emptyLayout.setErrorMessage(responseString);
					emptyLayout.showError();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs right after the request is sent, not after its reply, so it sees the adapter as it
		// was before the handler clears it.
		if (adapter.getGroupCount() == 0) {
			collectionEditToggleBtn.setVisibility(View.GONE);
			emptyLayout.showEmpty();
			emptyLayout.hideEmptyButton();
		}
	}
	
	/**
	 * Rows live in dataMap under their group name, and groupList fixes the order of groups; both
	 * are filled by loadData. deleteList holds the checked rows as the same instances that dataMap
	 * holds, so contains and remove match them.
	 */
	private class CollectionAdapter extends BaseExpandableListAdapter {
		
		boolean isShowCBox = false;
		LayoutInflater inflater = getLayoutInflater();
		
		List<String> groupList = new ArrayList<String>();
		Map<String, ArrayList<JSONObject>> dataMap = new HashMap<String, ArrayList<JSONObject>>();
		
		private List<JSONObject> deleteList = new ArrayList<JSONObject>();

		
		@Override
		public JSONObject getChild(int groupposition, int childpposition) {
			return getChildList(groupposition).get(childpposition);
		}

		@Override
		public long getChildId(int groupposition, int childpposition) {
			// Ids are the child's position within its group; group ids are likewise positions.
			return childpposition;
		}

		@Override
		public View getChildView(
				final int groupposition,
				final int childpposition,
				boolean isExpanded,
				View convertView,
				ViewGroup parent) {
			// Reuses a recycled row's holder so the lookups by id only run when a row is first
			// inflated.
			ChildViewHolder childViewHolder = null;
			if(convertView == null) {
				childViewHolder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.downloaded_listitem, parent, false);
				childViewHolder.materialNameLabel = (TextView) convertView.findViewById(R.id.material_name_label);
				childViewHolder.materialPublisherLabel = (TextView) convertView.findViewById(R.id.material_publisher_label);
				childViewHolder.deleteCBox = (CheckBox) convertView.findViewById(R.id.delete_cbox);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}
			
			final JSONObject itemData = getChild(groupposition, childpposition);
			childViewHolder.materialNameLabel.setText(itemData.optString("name"));
			// The second label shows the row's "grade" value.
			childViewHolder.materialPublisherLabel.setText(itemData.optString("grade"));
			childViewHolder.deleteCBox.setVisibility(isShowCBox?View.VISIBLE:View.GONE);
			// A row is checked while it is in the delete list. The recycled view's old listener
			// is removed first, so restoring the state fires no listener.
			childViewHolder.deleteCBox.setOnCheckedChangeListener(null);
			childViewHolder.deleteCBox.setChecked(deleteList.contains(itemData));
			childViewHolder.deleteCBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The presence check keeps a row from being added twice.
					if (isChecked && !deleteList.contains(itemData)) {
						deleteList.add(itemData);
					} else if (!isChecked) {
						deleteList.remove(itemData);
					}
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupposition) {
			ArrayList<JSONObject> childList = getChildList(groupposition);
			return childList==null?0:childList.size();
		}

		@Override
		public String getGroup(int groupposition) {
			// Looking up a group also expands it, so every group that is drawn, or whose rows are
			// looked up, ends up expanded.
			actualListView.expandGroup(groupposition);
			return groupList.get(groupposition);
		}

		@Override
		public int getGroupCount() {
			return groupList==null?0:groupList.size();
		}

		@Override
		public long getGroupId(int groupposition) {
			return groupposition;
		}

		@Override
		public View getGroupView(int groupposition, boolean isExpand, View view, ViewGroup parent) {
			// A new header view is inflated each time; the recycled view passed in is not reused.
			view = inflater.inflate(R.layout.downloaded_groupitem, parent, false);
			TextView downloadedTimeLabel = (TextView) view.findViewById(R.id.downloaded_time_label);
			String downloadedTime = getGroup(groupposition);
			downloadedTimeLabel.setText(downloadedTime);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupposition, int childpposition) {
			return true;
		}
		
		public ArrayList<JSONObject> getChildList(int groupposition) {
			// Returns null when no rows are stored under that group's name; getChildrenCount turns
			// that into 0.
			return dataMap!=null?dataMap.get(getGroup(groupposition)):null;
		}
		
		/**
		 * Empties the rows, group order and selection together and refreshes the list.
		 */
		public void clear() {
			if (dataMap != null) {
				dataMap.clear();
				groupList.clear();
				deleteList.clear();
				notifyDataSetChanged();
			}
		}
		
		class ChildViewHolder {
			TextView materialNameLabel;
			TextView materialPublisherLabel;
			CheckBox deleteCBox;
		}
	}
}
