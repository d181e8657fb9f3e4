/*
 * Drives an expandable filter list whose groups come from the filter_array string resource; each
 * group's children are the JSON objects that the supplied map holds under that group's name.
 * valueMap keeps the current choice per group under two keys, name + "value" for the label shown
 * in the group row and name + "id". The constructor starts every group at the all_value label with
 * id "0". The adapter is also its own child-click listener and must be registered on the
 * ExpandableListView. A click stores the child's id and value, collapses the group and redraws the
 * list; getValueMap exposes these selections, and reset restores the defaults.
 */
package com.mellador.teaching.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mellador.teaching.R;
import com.mellador.teaching.constant.WebConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 *         <筛选界面扩展列表适配器>
 * 
 * @FileName StudyFilterAdapter.java
 * 
 * 
 */
public class StudyFilterAdapter extends BaseExpandableListAdapter implements
		ExpandableListView.OnChildClickListener {

	private Activity act;
	private String[] groupArray;
	/**
	 * Keyed by the group names from filter_array; a group with no entry yields a null child list.
	 */
	private Map<String, List<JSONObject>> dataMap;

	/**
	 * For a group named G the keys are "Gvalue" and "Gid", so both entries share one map.
	 */
	private Map<String, String> valueMap;

	private LayoutInflater inflater;

	public StudyFilterAdapter(Activity _act,
			Map<String, List<JSONObject>> _dataMap) {
		act = _act;
		dataMap = _dataMap;
		inflater = act.getLayoutInflater();
		Resources res = act.getResources();
		groupArray = res.getStringArray(R.array.filter_array);
		valueMap = new HashMap<String, String>();
		for (String s : groupArray) {
			valueMap.put(s + "value", res.getString(R.string.all_value));
			valueMap.put(s + "id", String.valueOf(0));
		}
	}

	@Override
	public JSONObject getChild(int groupposition, int childposition) {
		// A group with no entry in dataMap makes this throw a NullPointerException, but
		// getChildrenCount reports 0 then, so the list never asks for such a child.
		return getChildList(groupposition).get(childposition);
	}

	@Override
	public long getChildId(int groupposition, int childposition) {
		return childposition;
	}

	@Override
	public View getChildView(int groupposition, int childposition,
			boolean isExpand, View convertView, ViewGroup parent) {
		// A new view is built on every call and convertView is ignored; false keeps the parent for
		// layout params only.
		TextView childLabel = (TextView) inflater.inflate(
				R.layout.tv_listitem, parent, false);
		// optString gives an empty string when the child has no "value" field.
		childLabel.setText(getChild(groupposition, childposition).optString(
				WebConstant.WEB_ATTR_VALUE));
		return childLabel;
	}

	@Override
	public int getChildrenCount(int groupposition) {
		List<JSONObject> childList = getChildList(groupposition);
		return childList == null ? 0 : childList.size();
	}

	@Override
	public String getGroup(int groupposition) {
		return groupArray[groupposition];
	}

	@Override
	public int getGroupCount() {
		return groupArray.length;
	}

	@Override
	public long getGroupId(int groupposition) {
		return groupposition;
	}

	@Override
	public View getGroupView(int groupposition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Rebuilt on every call, so a redraw always picks up the latest label from valueMap.
		View groupView = inflater.inflate(R.layout.study_filter_grouitem,
				parent, false);

		String groupName = getGroup(groupposition);
		TextView groupNameLabel = (TextView) groupView
				.findViewById(R.id.group_name_label);
		groupNameLabel.setText(groupName);

		TextView groupValueLabel = (TextView) groupView
				.findViewById(R.id.group_value_label);
		// 获取每个组的当前值
		String groupValue = valueMap.get(groupName + "value");
		groupValueLabel.setText(groupValue);
		return groupView;
	}

	public List<JSONObject> getChildList(int groupposition) {
		return dataMap.get(getGroup(groupposition));
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView listview, View convertView,
			int groupposition, int childposition, long id) {

		JSONObject childJson = getChild(groupposition, childposition);
		// 获取组名
		String groupName = getGroup(groupposition);
		// 开始设置组下面的子组选中时的值
		valueMap.put(groupName + "id", childJson.optString("id"));
		valueMap.put(groupName + "value", childJson.optString("value"));
		// The group is collapsed and then redrawn, so its row shows the label just chosen.
		listview.collapseGroup(groupposition);
		// 刷新适配器 ，通知列表发生了变化
		this.notifyDataSetChanged();

		// Returning false reports the click as not consumed.
		return false;
	}

	public Map<String, String> getValueMap() {
		// Returns the live map rather than a copy, so callers see later selections and their
		// writes change what the group rows display.
		return valueMap;
	}

	// 重置过滤条件
	public void reset() {
		for (String s : groupArray) {
			// Labels go back to the literal "全部" and ids to "0".
			valueMap.put(s + "value", "全部");
			valueMap.put(s + "id", String.valueOf(0));
		}
		this.notifyDataSetChanged();
	}
}
