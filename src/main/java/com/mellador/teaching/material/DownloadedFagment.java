/*
 * Shows the logged-in user's downloaded materials in an expandable list grouped by download time,
 * with a delete mode. loadData reads one XML description per folder under the user's download
 * directory, deserialises each with XStream into a ResDataModel and collects the distinct download
 * times. groupByDownloadedTime then builds the group keys and the time-to-models map and hands
 * both to the adapter. The parent's toggle button switches delete mode, and deleteList is the
 * selection that checkbox listeners, selectOrDeselectAll and deleteItem all share. That selection
 * is cleared whenever the mode flips or the data is rebuilt, so it never points at models from an
 * older load.
 */
package com.mellador.teaching.material;

import android.content.Intent;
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

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.dao.entity.ResDataModel;
import com.mellador.teaching.dao.entity.ResItemModel;
import com.mellador.teaching.dao.entity.ResUrlModel;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.SimpleUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadedFagment extends TrajectoryBaseFragment {

	private DownloadedAdapter adapter;
	/**
	 * Selected models awaiting deletion; membership also decides each checkbox's checked state
	 * when a row is drawn.
	 */
	private List<ResDataModel> deleteList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setBackgroundResource(R.drawable.downloaded_bg);

		// The adapter is created here, so onResume and loadData rely on the view having been
		// created first.
		adapter = new DownloadedAdapter();
		treeView.setAdapter(adapter);
		deleteList = new ArrayList<ResDataModel>();

		treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View convertView, int groupposition, int childposition, long id) {
				ResDataModel itemData = adapter.getChild(groupposition, childposition);
				Intent intent = new Intent(act, DownloadDtlActivity.class);
				intent.putExtra("RES_DATA_MODEL", itemData);
				startActivity(intent);
				act.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left);
				return true;
			}

		});

		// Entering or leaving delete mode slides the delete bar in or out, shows or hides row
		// checkboxes and drops any earlier selection.
		parentFragment.downloadedToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton togglebtn, boolean checked) {
				if(checked) {
					Animation anim = AnimationUtils.loadAnimation(act, R.anim.slide_in_from_bottom);
					deleteLayout.startAnimation(anim);
					deleteLayout.setVisibility(View.VISIBLE);
				} else {
					Animation anim = AnimationUtils.loadAnimation(act, R.anim.slide_out_to_bottom);
					deleteLayout.startAnimation(anim);
					deleteLayout.setVisibility(View.GONE);
				}
				adapter.isShowCBox = checked;
				deleteList.clear();
				adapter.notifyDataSetChanged();
			}

		});

		emptyLayout.setEmptyMessage(getResources().getString(R.string.empty_downloaded_label));
		emptyLayout.changeEmptyImageResId(R.drawable.no_downloaded);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When logged out, stale rows are cleared and a login prompt takes the list's place.
		if (WonderApplication.isLogin) {
			loadData();
		} else {
			adapter.clear();
			showLoginView(R.drawable.no_downloaded);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The scan-records toggle belongs to the sibling tab, so it is hidden whenever this tab
		// becomes visible.
		if (isVisibleToUser && WonderApplication.isLogin) {
			parentFragment.scanRecordsToggleBtn.setVisibility(View.GONE);
			loadData();
		}
	}

	@Override
	protected void loadData() {
		List<ResDataModel> modelList = new ArrayList<ResDataModel>();
		// Holds each download time once, in order of first appearance; it becomes the set of group
		// keys.
		final List<String> downloadedTimeList = new ArrayList<String>();
		try {
			String username = ConfigUtils.getInstance(act).getUsername();
			String downDir = SimpleUtils.getDownloadDir(act, username);
			File dir = new File(downDir);
			File[] files = dir.listFiles();
			// File.listFiles returns null when the directory is missing, so a missing directory
			// and an empty one both show the empty state and hide the delete controls.
			if (files == null || files.length == 0) {
				adapter.clear();
				emptyLayout.changeEmptyImageResId(R.drawable.no_downloaded);
				emptyLayout.showEmpty();
				emptyLayout.hideEmptyButton();
				parentFragment.scanRecordsToggleBtn.setVisibility(View.GONE);
				parentFragment.downloadedToggleBtn.setVisibility(View.GONE);
				deleteLayout.setVisibility(View.GONE);
				return;
			}

			for (final File file : files) {
				// Each download folder holds an XML description named after the folder
				File[] xmlFile = file.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.equals(file.getName()+".xml");
					}
				});
				// Folders without the matching XML are ignored rather than shown as broken
				// entries.
				if (xmlFile == null || xmlFile.length == 0) continue;
				String xmlData = SimpleUtils.parseFile(xmlFile[0]);
				XStream xstream = createXStream();
				// Aliases map the XML element names "data", "resources" and "urls" onto the entity
				// classes so fromXML can rebuild the nested model.
				xstream.alias("data", ResDataModel.class);
				xstream.alias("resources", ResItemModel.class);
				xstream.alias("urls", ResUrlModel.class);
				ResDataModel resDataModel = (ResDataModel)xstream.fromXML(xmlData);
				modelList.add(resDataModel);
				if (!downloadedTimeList.contains(resDataModel.getDownloadtime())) {
					downloadedTimeList.add(resDataModel.getDownloadtime());
				}
			}
			// Example: folders with times "B", "A", "B" give keys ["B", "A"] and a map where "B"
			// holds two models.
			groupByDownloadedTime(downloadedTimeList, modelList);
			// A zero group count here means no folder produced a model, so the empty state
			// replaces the list.
			if (adapter.getGroupCount() == 0) {
				parentFragment.downloadedToggleBtn.setVisibility(View.GONE);
				deleteLayout.setVisibility(View.GONE);
				emptyLayout.changeEmptyImageResId(R.drawable.no_downloaded);
				emptyLayout.showEmpty();
				emptyLayout.hideEmptyButton();
			} else {
				parentFragment.downloadedToggleBtn.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts by denying every type, then allows nulls, primitives, arrays, any Collection or Map,
	 * String, Date and anything under the entity package. Any other type named in the XML makes
	 * fromXML throw, which loadData's catch absorbs, abandoning the rest of that load.
	 */
	private XStream createXStream() {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypesByWildcard(new String[] { "com.mellador.teaching.dao.entity.**" });
		return xstream;
	}

	private void groupByDownloadedTime(final List<String> downloadedTimeList, final List<ResDataModel> modelList) {
		if (modelList == null || modelList.size() == 0) return;
		ResDataModel[] modelArray = new ResDataModel[modelList.size()];
		modelList.toArray(modelArray);
		// Sorting newest timestamp first means each group's child list, filled by walking this
		// array, is also newest first.
		Arrays.sort(modelArray, new Comparator<ResDataModel>() {
			@Override
			public int compare(ResDataModel left, ResDataModel right) {
				return right.getDownloadTimestamp().compareTo(left.getDownloadTimestamp());
			}
		});
		// HashMap iteration order is arbitrary, which is why the keys are copied out and sorted
		// explicitly below.
		Map<String, ArrayList<ResDataModel>> dataMap = new HashMap<String, ArrayList<ResDataModel>>();
		for (String downloadedTime : downloadedTimeList) {
			ArrayList<ResDataModel> childList = new ArrayList<ResDataModel>();
			for (ResDataModel model : modelArray) {
				if (downloadedTime.equals(model.getDownloadtime())) {
					childList.add(model);
				}
			}
			dataMap.put(downloadedTime, childList);
		}
		Iterator<String> iterator = dataMap.keySet().iterator();
		List<String> timeList = new ArrayList<String>();
		while (iterator.hasNext()) {
			timeList.add(iterator.next());
		}
		String[] groupArray = new String[timeList.size()];
		timeList.toArray(groupArray);
		// Reverse lexical order of the time strings, so "B" comes before "A".
		Arrays.sort(groupArray, new Comparator<String>() {
			@Override
			public int compare(String left, String right) {
				return right.compareTo(left);
			}
		});
		// Group keys and map are swapped in together; the selection is cleared because it referred
		// to models from the previous load.
		adapter.groupArray = groupArray;
		adapter.dataMap = dataMap;
		deleteList.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void selectOrDeselectAll(boolean checked) {
		if (adapter.getGroupCount() != 0) {
			deleteList.clear();
			for (int groupposition = 0; groupposition < adapter.getGroupCount(); groupposition++) {
				if (checked) {
					deleteList.addAll(adapter.getChildList(groupposition));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void deleteItem() {
		if (deleteList.isEmpty()) {
			Toast.makeText(act, R.string.message_delete_empty, Toast.LENGTH_SHORT).show();
		} else {
			try {
				String username = ConfigUtils.getInstance(act).getUsername();
				// Each selected model's folder is deleted by qrcode. The row is removed from
				// whichever group holds it only if the deletion reported success, so failed rows
				// stay visible.
				for (final ResDataModel deleteModel : deleteList) {
					String qrcode = deleteModel.getQrcode();
					boolean result = SimpleUtils.deleteDownloadDir(act, username, qrcode);
					if (result) {
						for (int groupposition = 0; groupposition < adapter.getGroupCount(); groupposition++) {
							ArrayList<ResDataModel> childList = adapter.getChildList(groupposition);
							if (childList.contains(deleteModel)) {
								childList.remove(deleteModel);
							}
						}
					}
				}
				deleteList.clear();
				adapter.notifyDataSetChanged();
				// Groups whose children were all removed still exist, so emptiness is judged by
				// child counts rather than group count.
				boolean isEmpty = true;
				for (short i = 0; i < adapter.getGroupCount(); i++) {
					if (adapter.getChildrenCount(i) > 0) {
						isEmpty = false;
						break;
					}
				}
				// With nothing left, the adapter is cleared and delete mode's controls are hidden
				// along with the toggle.
				if (isEmpty) {
					adapter.clear();
					emptyLayout.showEmpty();
					emptyLayout.hideEmptyButton();
					deleteLayout.setVisibility(View.GONE);
					parentFragment.downloadedToggleBtn.setVisibility(View.GONE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Backs the expandable list: groupArray gives the order and labels of the groups, and dataMap
	 * maps each label to its children; both are replaced by groupByDownloadedTime.
	 */
	private class DownloadedAdapter extends BaseExpandableListAdapter {

		Map<String, ArrayList<ResDataModel>> dataMap;
		String[] groupArray;

		/**
		 * Set by the delete-mode toggle; read in getChildView to show or hide each row's checkbox.
		 */
		boolean isShowCBox = false;

		@Override
		public ResDataModel getChild(int groupposition, int childpposition) {
			return getChildList(groupposition).get(childpposition);
		}

		@Override
		public long getChildId(int groupposition, int childpposition) {
			return childpposition;
		}

		@Override
		public View getChildView(int groupposition, final int childpposition, boolean isExpanded, View convertView, ViewGroup parent) {
			ChildViewHolder childViewHolder;
			if(convertView == null) {
				childViewHolder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.downloaded_listitem, parent, false);
				childViewHolder.materialNameLabel = (TextView)convertView.findViewById(R.id.material_name_label);
				childViewHolder.materialPublisherLabel = (TextView)convertView.findViewById(R.id.material_publisher_label);
				childViewHolder.deleteCBox = (CheckBox)convertView.findViewById(R.id.delete_cbox);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}

			final ResDataModel itemData = getChild(groupposition, childpposition);
			childViewHolder.materialNameLabel.setText(itemData.getResourceName());
			// The second line joins stage, subject, publisher, grade and term with no separator.
			childViewHolder.materialPublisherLabel.setText(itemData.getStage()+itemData.getSubject()+itemData.getPublisher()+itemData.getGrade()+itemData.getTerm());
			childViewHolder.deleteCBox.setVisibility(isShowCBox ? View.VISIBLE : View.GONE);
			// The listener is detached before setChecked so that restoring state on a recycled row
			// cannot fire the previous row's listener and change deleteList for the wrong item.
			childViewHolder.deleteCBox.setOnCheckedChangeListener(null);
			childViewHolder.deleteCBox.setChecked(deleteList.contains(itemData));
			childViewHolder.deleteCBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// Ticking adds the row's model once; unticking removes it, keeping deleteList
					// in step with what is shown.
					if (checked && !deleteList.contains(itemData)) {
						deleteList.add(itemData);
					} else {
						deleteList.remove(itemData);
					}
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupposition) {
			ArrayList<ResDataModel> childList = getChildList(groupposition);
			return childList == null ? 0 : childList.size();
		}

		@Override
		public String getGroup(int groupposition) {
			// Every group is kept expanded
			treeView.expandGroup(groupposition);
			return groupArray[groupposition];
		}

		@Override
		public int getGroupCount() {
			return (groupArray == null ? 0 : groupArray.length);
		}

		@Override
		public long getGroupId(int groupposition) {
			return groupposition;
		}

		@Override
		public View getGroupView(int groupposition, boolean isExpand, View convertView, ViewGroup parent) {
			// A fresh group view is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.downloaded_groupitem, parent, false);
			TextView downloadedTimeLabel = (TextView)view.findViewById(R.id.downloaded_time_label);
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

		public ArrayList<ResDataModel> getChildList(int groupposition) {
			// Children are found by the group's time string, so groupArray and dataMap must come
			// from the same groupByDownloadedTime call; null means no data has been loaded yet.
			return dataMap != null ? dataMap.get(getGroup(groupposition)) : null;
		}

		public void clear() {
			// Before the first load dataMap is null and there is nothing to clear, so no refresh
			// is sent.
			if (dataMap != null) {
				groupArray = null;
				dataMap.clear();
				notifyDataSetChanged();
			}
		}

		class ChildViewHolder {
			TextView materialNameLabel, materialPublisherLabel;
			CheckBox deleteCBox;
		}

	}

}
