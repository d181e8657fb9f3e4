/*
 * Base for list pages hosted inside TrajectoryFragment. It inflates a shared layout holding an
 * expandable list, an empty-state overlay and a delete bar, and wires the select-all toggle and
 * delete button to the abstract selectOrDeselectAll and deleteItem. Fields are filled in lifecycle
 * order: act in onAttach, parentFragment in onCreate, inflater in onCreateView and the views in
 * onViewCreated. Subclasses must call super.onViewCreated before using any of them. Subclasses
 * also supply loadData and can call showLoginView to put a login prompt in the empty area.
 */
package com.mellador.teaching.material;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.kanak.emptylayout.EmptyLayout;
import com.mellador.teaching.R;
import com.mellador.teaching.main.TrajectoryFragment;
import com.mellador.teaching.util.SimpleUtils;

public abstract class TrajectoryBaseFragment extends Fragment {
	protected TrajectoryFragment parentFragment;
	protected LayoutInflater inflater;
	protected Activity act;
	protected ExpandableListView treeView;
	protected EmptyLayout emptyLayout;
	protected LinearLayout deleteLayout;
	protected ToggleButton selectAllToggleBtn;
	protected Button deleteButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the parent fragment to be a TrajectoryFragment; any other parent
		// throws ClassCastException.
		parentFragment = (TrajectoryFragment) getParentFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		act = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so subclass adapters can inflate their rows with it.
		this.inflater = inflater;
		return inflater.inflate(R.layout.fragment_trajectory_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		treeView = (ExpandableListView) view.findViewById(R.id.pulltorefresh_listview);
		// Groups stay expanded; swallow group clicks
		treeView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		deleteLayout = (LinearLayout) view.findViewById(R.id.delete_layout);
		selectAllToggleBtn = (ToggleButton) view.findViewById(R.id.select_all_togglebtn);
		deleteButton = (Button) view.findViewById(R.id.delete_button);
		selectAllToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton togglebtn, boolean checked) {
				selectOrDeselectAll(checked);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteItem();
			}
		});
		// Built last because it wraps treeView, which is found above.
		emptyLayout = new EmptyLayout(act, treeView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected abstract void loadData();

	protected abstract void selectOrDeselectAll(boolean checked);

	protected abstract void deleteItem();

	/**
	 * Turns the empty view's button into a login button that forwards to the login screen, sets
	 * the given image and shows the empty state.
	 */
	protected void showLoginView(int resId) {
		emptyLayout.setEmptyViewButtonId(R.id.empty_button);
		emptyLayout.setEmptyButtonResId(R.string.login_label);
		emptyLayout.setEmptyButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleUtils.forwardToLogin(act);
			}
		});
		emptyLayout.changeEmptyImageResId(resId);
		emptyLayout.showEmpty();
	}
}
