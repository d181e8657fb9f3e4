/*
 * Shows the user's books in a three-column pull-to-refresh grid, switching between scanned and
 * unscanned books and narrowing them by a keyword or by five dictionary filters chosen in a side
 * menu. The filter lists are fetched in onActivityCreated and handed to a StudyFilterAdapter.
 * Confirming the menu, or switching tabs, copies the adapter's choices into the five filter
 * fields, which loadData turns into request parameters. loadData appends each returned page to the
 * inner MaterialAdapter's dataList, so callers clear the adapter before asking for page one, and
 * pull-up asks for currentPage + 1 until totalPage is reached. In edit mode rows carry check boxes
 * whose state lives in checkArray (by position) and deleteList (by object); deleteItem sends the
 * selected rows to the server and removes them locally.
 */
package com.mellador.teaching.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshGridView;
import com.kanak.emptylayout.EmptyLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rey.slidelayout.SlideLayout;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.adapter.StudyFilterAdapter;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.material.MaterialSummaryActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.ImageCacheUtility;
import com.mellador.teaching.util.NetUtils;
import com.mellador.teaching.util.SimpleUtils;
import com.mellador.teaching.view.CleanableEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 学习模块 采用handmark的下拉刷新框架实现
 * 
 */
public class StudyFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach and used as the Context for toasts, HTTP handlers, config lookups and
	 * starting activities, so every later lifecycle step relies on it.
	 */
	private Activity act;

	private Button filterButton; // 过滤
	/** 批量删除 **/
	protected LinearLayout deleteLayout; // 删除展示布局
	protected Button deleteButton; // 删除按钮
	protected ToggleButton selectAllToggleBtn; // 全选按钮
	/**
	 * Toggling it turns edit mode on or off, and each change drops every selection.
	 */
	private ToggleButton studyEditToggleBtn; // 批量删除的切换按钮

	/** 过滤列表 **/
	private SlideLayout slideLayout; // 侧拉层
	private ExpandableListView filterListView; // 过滤列表项
	private Button confirmButton; // 确定按钮
	private Button resetButton; // 重置按钮
	/**
	 * Its checked button decides scanType; onResume reads it to decide whether to reload the
	 * scanned list.
	 */
	private RadioGroup scanStateRadipGp; // 扫描状态

	/**
	 * Wraps actualGridView to show the loading, empty, network-error and error states that
	 * loadData, deleteItem and showLoginView switch between.
	 */
	private EmptyLayout emptyLayout; // 空数据和错误提示页

	private MaterialAdapter adapter;

	private GridView actualGridView;
	private PullToRefreshGridView pullToRefreshGridView;

	private CleanableEditText searchKeyEdit; // 图书关键字搜索

	/**
	 * Overwritten from the server's currentPage after each successful load and compared with
	 * totalPage to decide whether pull-up fetches more.
	 */
	private int currentPage = Constant.PAGE_ONE;
	private int totalPage = 1;

	/**
	 * Sent as the scanned parameter; SCANED also decides item clicks, the edit toggle and whether
	 * a login is required.
	 */
	private int scanType = Constant.SCANED; // 扫描标识(0-否,1-是)

	/** 过滤查询条件 **/
	private String subject = String.valueOf(0); // 科目
	/**
	 * The filter ids here and on the line above stay numeric strings; "0" matches the id of the
	 * shared all entry and makes loadData send an empty value for that filter.
	 */
	private String term = String.valueOf(0); // 学期
	private String publisher = String.valueOf(0); // 出版社
	private String stage = String.valueOf(0); // 学段
	private String grade = String.valueOf(0); // 年级

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Each list starts with the same all entry, added in onViewCreated, followed by the server
	 * items that loadFilterData appends.
	 */
	private List<JSONObject> stageList; // 学段数据集
	private List<JSONObject> gradeList; // 年级数据集
	private List<JSONObject> subjectList; // 科目数据集
	private List<JSONObject> termList; // 学期数据集
	private List<JSONObject> publisherList; // 出版社数据集

	/**
	 * Taken from the activity in onActivityCreated; MaterialAdapter.getView needs it to inflate
	 * new cells.
	 */
	private LayoutInflater inflater;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.act = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_study, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		searchKeyEdit = (CleanableEditText) view
				.findViewById(R.id.search_key_edit);
		// An editor action starts a keyword search: an empty key only shows a toast, and on the
		// scanned tab a logged-out user gets the login prompt instead of a request.
		searchKeyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String searchKey = v.getText().toString();
				if (TextUtils.isEmpty(searchKey)) {
					Toast.makeText(act, R.string.error_search_key_empty,
							Toast.LENGTH_LONG).show();
				} else {

					if (!WonderApplication.isLogin && Constant.SCANED == scanType) {
						adapter.clear();
						showLoginView();
					} else {
						// Page one replaces the grid, so the old rows are dropped first because
						// loadData only appends.
						adapter.clear();
						emptyLayout.showLoading();
						loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT_12);
					}

				}

				// Returning true consumes the editor action in both branches.
				return true;
			}
		});
		searchKeyEdit
				.setOnDrawableClickListener(new CleanableEditText.OnDrawableClickListener() {

					@Override
					public void onDrawableClick() {

						// Logged-out users on the scanned tab get the login prompt and the text is
						// left as it is.
						if (!WonderApplication.isLogin && Constant.SCANED == scanType) {
							showLoginView();
						} else {
							// With the text emptied, loadData picks the book/search endpoint, so
							// page one reloads by filters alone.
							searchKeyEdit.setText("");
							searchKeyEdit.setClearIconVisible(false);
							adapter.clear();
							loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT_12);
						}

					}
				});

		filterButton = (Button) view.findViewById(R.id.filter_button);
		filterButton.setOnClickListener(this);

		studyEditToggleBtn = (ToggleButton) view
				.findViewById(R.id.study_edit_togglebtn);
		studyEditToggleBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton toggleBtn,
							boolean checked) {
						// Entering edit mode unchecks select-all first; if it was checked, its
						// listener runs and clears the checks before the reset below.
						if (checked) {
							selectAllToggleBtn.setChecked(false);
							Animation anim = AnimationUtils.loadAnimation(act,
									R.anim.slide_in_from_bottom);
							deleteLayout.startAnimation(anim);
							deleteLayout.setVisibility(View.VISIBLE);
						} else {
							Animation anim = AnimationUtils.loadAnimation(act,
									R.anim.slide_out_to_bottom);
							deleteLayout.startAnimation(anim);
							deleteLayout.setVisibility(View.GONE);
						}

						// Either way the selections are dropped, so a new edit session starts with
						// nothing marked, and the redraw shows or hides the check boxes.
						adapter.isShowCBox = checked;
						adapter.checkArray.clear();
						adapter.deleteList.clear();
						adapter.notifyDataSetChanged();
					}
				});

		deleteLayout = (LinearLayout) view.findViewById(R.id.delete_layout);
		selectAllToggleBtn = (ToggleButton) view
				.findViewById(R.id.select_all_togglebtn);
		selectAllToggleBtn.setOnCheckedChangeListener(selectOrDeselectListener);
		deleteButton = (Button) view.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);

		slideLayout = (SlideLayout) view.findViewById(R.id.slide_layout);
		filterListView = (ExpandableListView) view
				.findViewById(R.id.filter_listview);
		confirmButton = (Button) view.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(this);
		resetButton = (Button) view.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(this);
		scanStateRadipGp = (RadioGroup) view
				.findViewById(R.id.scan_state_radiogp);
		scanStateRadipGp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radiogp, int checkedId) {

				// Switching tabs drops the current rows before any reload.
				adapter.clear();

				switch (checkedId) {
				case R.id.scaned_radiobtn:

					scanType = Constant.SCANED;

					// Scanned books need a login; without one only the login prompt is shown and
					// no filter reset or load happens.
					if (!WonderApplication.isLogin) {
						showLoginView();
					} else {
						// resetFilter runs before getFilter, so the filter fields pick up the side
						// menu's state after its reset rather than the earlier choices.
						resetFilter();
						getFilter();
						studyEditToggleBtn.setVisibility(View.VISIBLE);
						emptyLayout.showLoading();
						loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT_12);
					}
					break;

				case R.id.unscaned_radiobtn:

					// No login check on this tab; scanType is set before loadData so the request
					// carries the unscanned flag.
					resetFilter();
					getFilter();
					studyEditToggleBtn.setVisibility(View.GONE);
					deleteLayout.setVisibility(View.GONE);
					scanType = Constant.UNSCANED;
					emptyLayout.showLoading();
					loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT_12);
					break;
				}
			}
		});

		pullToRefreshGridView = (PullToRefreshGridView) view
				.findViewById(R.id.material_pullgridview);
		actualGridView = pullToRefreshGridView.getRefreshableView();
		// Three columns with 10 px spacing; the transparent ColorDrawable replaces the default
		// press highlight.
		actualGridView.setNumColumns(3);
		actualGridView.setSelector(new ColorDrawable(0));
		actualGridView.setHorizontalSpacing(10);
		actualGridView.setVerticalSpacing(10);

		adapter = new MaterialAdapter(true);
		pullToRefreshGridView.setAdapter(adapter);

		emptyLayout = new EmptyLayout(act, actualGridView);
		emptyLayout.setEmptyMessage(getResources().getString(
				R.string.empty_data_label));
		emptyLayout.setErrorNetworkButtonClickListener(this);
		emptyLayout.setEmptyButtonClickListener(this);

		// The shared ImageLoader is initialised with a default configuration each time the view is
		// created.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(act));
		options = ImageCacheUtility.initImageCacheOptions(R.drawable.wuwang);

		pullToRefreshGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Only scanned rows open the summary screen, passing the row's id under
						// the qrcode extra; unscanned rows just show a prompt.
						if (scanType == Constant.SCANED) {

							JSONObject itemData = adapter.getItem(position);
							Intent intent = new Intent(act,
									MaterialSummaryActivity.class);
							intent.putExtra("qrcode", itemData.optString("id"));
							startActivity(intent);
							act.overridePendingTransition(
									R.anim.slide_in_from_left,
									R.anim.slide_out_from_left);
						} else {
							Toast.makeText(act, "快去扫描图书吧", Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
		pullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					// Pull-down does nothing here; reloads come from the tabs, search, filters,
					// the empty button or onResume.
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

						// When the last page is already loaded, the pull label changes and the
						// indicator stops without a request; e.g. currentPage 3 of totalPage 3
						// stops, while currentPage 2 of 3 loads page 3 and appends it.
						if (currentPage >= totalPage) {
							pullToRefreshGridView.getLoadingLayoutProxy()
									.setPullLabel("没有更多数据");
							pullToRefreshGridView.onRefreshComplete();
						} else {
							loadData(currentPage + 1, Constant.PAGE_COUNT_12);
						}

					}
				});

		/***** 过滤条件 *******/
		String allValue = getResources().getString(R.string.all_value);
		// One all entry with id 0 is built, and the same instance heads every filter list,
		// matching the "0" defaults of the filter fields.
		JSONObject allJson = new JSONObject();
		try {
			allJson.put("id", 0);
			allJson.put("value", allValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		stageList = new ArrayList<JSONObject>();
		gradeList = new ArrayList<JSONObject>();
		subjectList = new ArrayList<JSONObject>();
		termList = new ArrayList<JSONObject>();
		publisherList = new ArrayList<JSONObject>();

		stageList.add(allJson);
		gradeList.add(allJson);
		subjectList.add(allJson);
		termList.add(allJson);
		publisherList.add(allJson);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The inflater must exist before the grid draws any row; loadFilterData needs
		// filterListView, which onViewCreated has already found.
		inflater = act.getLayoutInflater();

		// 动态加载过滤数据
		loadFilterData();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The delete bar is hidden on every resume, and on the scanned tab the edit toggle is
		// unchecked and page one reloaded, so returning from the summary screen shows fresh rows.
		deleteLayout.setVisibility(View.GONE); // every time is gone
		if (scanStateRadipGp.getCheckedRadioButtonId() == R.id.scaned_radiobtn) {
			if (!WonderApplication.isLogin) {
				studyEditToggleBtn.setVisibility(View.INVISIBLE);
				adapter.clear();
				showLoginView();
			} else {
				studyEditToggleBtn.setVisibility(View.VISIBLE);
				studyEditToggleBtn.setChecked(false);

				scanType = Constant.SCANED;
				adapter.clear();
				emptyLayout.showLoading();
				loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT_12);
			}
		} else {
			studyEditToggleBtn.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {

		// While logged out, every click handled here, including reset and the empty button, goes
		// to login instead.
		if (!WonderApplication.isLogin) {
			SimpleUtils.forwardToLogin(act);
		} else {

			switch (v.getId()) {
			case R.id.empty_button:
				emptyLayout.showLoading();
				loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT_12);
				break;
			case R.id.delete_button:
				deleteItem();
				break;
			case R.id.filter_button:
				if (slideLayout.isState(0, 2)) {
					slideLayout.closeRightMenu(true);
				} else {
					slideLayout.openRightMenu(true);
				}
				break;
			case R.id.confirm_button:

				// Confirming drops the keyword so loadData uses the filter endpoint; nothing is
				// reloaded unless the filter adapter exists, which needs loadFilterData to have
				// succeeded.
				searchKeyEdit.setText("");
				slideLayout.closeRightMenu(true);
				StudyFilterAdapter fadapter = (StudyFilterAdapter) filterListView
						.getExpandableListAdapter();

				if (null != fadapter) {

					adapter.clear();
					// Each filter id is read under its label string plus "id"; the labels match
					// the keys loadFilterData used for dataMap.
					Map<String, String> valueMap = fadapter.getValueMap();
					Resources res = getResources();

					/***** 设置过滤条件 ****/
					stage = valueMap.get(res
							.getString(R.string.stage_label) + "id");
					grade = valueMap.get(res.getString(R.string.grade_label)
							+ "id");
					subject = valueMap.get(res.getString(R.string.subject_label)
							+ "id");
					term = valueMap.get(res.getString(R.string.term_label)
							+ "id");
					publisher = valueMap.get(res
							.getString(R.string.publisher_label) + "id");

					emptyLayout.showLoading();
					loadData(Constant.PAGE_ONE, Constant.PAGE_COUNT_12);

				}

				break;
			case R.id.reset_button:
				// Reset only clears the side menu's choices; the filter fields and grid keep their
				// values until confirm or a tab switch reads them.
				resetFilter();

				break;
			}
		}

	}

	/**
	 * 动态加载过滤数据
	 */
	private void loadFilterData() {

		// A failed request leaves the menu without an adapter, and confirm, resetFilter and
		// getFilter then skip their work.
		try {

			AsyncHttpClient client = new AsyncHttpClient();
			String reqUrl = ConfigUtils.getInstance(act).getAttrValue(
					Constant.REQ_URL);

			client.get(reqUrl + "dictionary/" + "all",
					new FileAsyncHttpResponseHandler(act) {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, File file) {

						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								File file) {
							String response = SimpleUtils.parseFile(file);

							try {

								JSONObject result = new JSONObject(response);
								// Only code 0 is handled; any other code leaves the lists and the
								// menu unchanged.
								int code = result.optInt("code");

								if (code == 0) {
									JSONArray data = result.optJSONArray("data");
									for (short i = 0; i < data.length(); i++) {
										JSONObject jsonObj = data
												.optJSONObject(i);

										// Each dictionary block is routed by its index string to
										// one list and appended after the all entry; blocks with
										// other indexes are skipped.
										if (jsonObj.optString("index").equals(
												"study_stage")) {
											JSONArray items = jsonObj
													.optJSONArray("items");
											for (short j = 0; j < items
													.length(); j++) {
												stageList.add(items
														.optJSONObject(j));
											}
										}

										if (jsonObj.optString("index").equals(
												"study_grade")) {
											JSONArray items = jsonObj
													.optJSONArray("items");
											for (short j = 0; j < items
													.length(); j++) {
												gradeList.add(items
														.optJSONObject(j));
											}
										}

										if (jsonObj.optString("index").equals(
												"book_subject")) {
											JSONArray items = jsonObj
													.optJSONArray("items");
											for (short j = 0; j < items
													.length(); j++) {
												subjectList.add(items
														.optJSONObject(j));
											}
										}

										if (jsonObj.optString("index").equals(
												"book_publisher")) {
											JSONArray items = jsonObj
													.optJSONArray("items");
											for (short j = 0; j < items
													.length(); j++) {
												publisherList.add(items
														.optJSONObject(j));
											}
										}

										if (jsonObj.optString("index").equals(
												"study_term")) {
											JSONArray items = jsonObj
													.optJSONArray("items");
											for (short j = 0; j < items
													.length(); j++) {
												termList.add(items
														.optJSONObject(j));
											}
										}

									}

									Resources res = act.getResources();
									// The map is keyed by the same label strings that confirm and
									// getFilter combine with "id" to read choices back.
									Map<String, List<JSONObject>> dataMap = new HashMap<String, List<JSONObject>>();
									dataMap.put(
											res.getString(R.string.stage_label),
											stageList);
									dataMap.put(
											res.getString(R.string.subject_label),
											subjectList);
									dataMap.put(
											res.getString(R.string.publisher_label),
											publisherList);
									dataMap.put(
											res.getString(R.string.grade_label),
											gradeList);
									dataMap.put(
											res.getString(R.string.term_label),
											termList);
									StudyFilterAdapter fadapter = new StudyFilterAdapter(
											act, dataMap);
									filterListView.setAdapter(fadapter);
									filterListView.setOnChildClickListener(fadapter);

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载扫描/未扫描数据
	 */
	private void loadData(int page, int row) {

		// Without a network the error view is shown and any running pull-up indicator is stopped,
		// with no request sent.
		if (!NetUtils.isNetAvailable(act)) {
			emptyLayout.showNetworkError();
			pullToRefreshGridView.onRefreshComplete();
		} else {

			try {

				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();

				// A filter of "0" means all and is sent as an empty string, e.g. stage "0" and
				// grade "3" send stage="" and grade="3"; each value is parsed with Integer.valueOf
				// first.
				params.put("subject",
						Integer.valueOf(subject).intValue() == 0 ? "" : subject);
				params.put("grade",
						Integer.valueOf(grade).intValue() == 0 ? "" : grade);
				params.put("stage",
						Integer.valueOf(stage).intValue() == 0 ? "" : stage);
				params.put("publisher",
						Integer.valueOf(publisher).intValue() == 0 ? ""
								: publisher);
				params.put("term",
						Integer.valueOf(term).intValue() == 0 ? "" : term);

				params.put("page", page);
				params.put("row", row);
				params.put("scanned", scanType);

				// uid is added only when logged in, so unscanned requests go out without one.
				if (WonderApplication.isLogin) {
					String uid = ConfigUtils.getInstance(act).getUid();
					params.put("uid", uid);
				}

				String timeout = ConfigUtils.getInstance(act).getAttrValue(
						Constant.CONN_TIME_OUT);

				String searchKey = searchKeyEdit.getText().toString();

				String reqUrl = ConfigUtils.getInstance(act).getAttrValue(
						Constant.REQ_URL);

				// A non-empty keyword switches to the bookSearch endpoint and adds keyName; the
				// filters are sent either way.
				if (!TextUtils.isEmpty(searchKey)) {
					// 调用关键字搜索接口
					reqUrl += "book/bookSearch";
					params.put("keyName", searchKey);
				} else {
					// 调用查询书籍接口
					reqUrl += "book/search";
				}

				// The configured timeout string is parsed as an integer before the request is
				// posted.
				client.setTimeout(Integer.parseInt(timeout));
				client.post(reqUrl, params,
						new FileAsyncHttpResponseHandler(act) {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									File file) {
								emptyLayout.setErrorMessage(throwable
										.getMessage());
								emptyLayout.showError();
								pullToRefreshGridView.onRefreshComplete();

							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, File file) {

								String response = SimpleUtils.parseFile(file);

								try {

									JSONObject result = new JSONObject(response);
									int code = result.optInt("code");
									if (code == 0) {

										JSONObject data = result
												.optJSONObject("data");
										// Page counters come from the response, so the next
										// pull-up continues from the page the server reports.
										currentPage = data
												.optInt("currentPage");
										totalPage = data.optInt("totalPage");
										JSONArray items = data
												.optJSONArray("items");

										// Rows are appended, never replaced; a missing items array
										// adds nothing.
										for (int i = 0; items != null
												&& i < items.length(); i++) {
											adapter.dataList.add(items
													.optJSONObject(i));
										}

										adapter.notifyDataSetChanged();
										pullToRefreshGridView
												.onRefreshComplete();
										// An empty result shows the empty-scan message without its
										// button and hides the edit toggle; scanned rows show it.
										if (adapter.getCount() == 0) {
											studyEditToggleBtn
													.setVisibility(View.INVISIBLE);
											emptyLayout
													.setEmptyMessage(getResources()
															.getString(
																	R.string.empty_scan_label));
											emptyLayout
													.setEmptyMessageComment(getResources()
															.getString(
																	R.string.empty_scan_comment_label));
											emptyLayout.showEmpty();
											emptyLayout.hideEmptyButton();
										} else if (scanType == Constant.SCANED) {
											studyEditToggleBtn
													.setVisibility(View.VISIBLE);
										}

									} else {
										// A non-zero code shows the server's msg in the error
										// view.
										emptyLayout.setErrorMessage(result
												.optString("msg"));
										emptyLayout.showError();
										pullToRefreshGridView.onRefreshComplete();
									}

								} catch (JSONException e) {
									e.printStackTrace();
									// An unparseable response shows the error view without setting
									// a new message.
									emptyLayout.showError();
									pullToRefreshGridView.onRefreshComplete();
								}

							}
						});

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 登陆页
	 */
	private void showLoginView() {
		// The login prompt reuses the empty view: its button is relabelled and now forwards to
		// login, replacing the listener set in onViewCreated.
		emptyLayout.setEmptyMessage(getResources().getString(
				R.string.empty_scan_label));
		emptyLayout.setEmptyMessageComment(getResources().getString(
				R.string.empty_scan_comment_label));
		emptyLayout.setEmptyButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SimpleUtils.forwardToLogin(act);
			}
		});
		emptyLayout.changeEmptyButtonResId(R.string.login_label);
		emptyLayout.showEmpty();
	}

	/**
	 * Holds the grid rows as JSON objects and keeps selection twice, in checkArray by position for
	 * drawing and in deleteList by object for sending, so the two are cleared together whenever
	 * rows change.
	 */
	private class MaterialAdapter extends BaseAdapter {
		boolean isShowCBox = false; // 显示CHeckBox
		/**
		 * Base address placed before each row's icon path; it stays null if reading the config
		 * throws.
		 */
		String url = null;
		List<JSONObject> dataList = new ArrayList<JSONObject>();
		List<JSONObject> deleteList = new ArrayList<JSONObject>();
		SparseBooleanArray checkArray = new SparseBooleanArray();

		MaterialAdapter(boolean _isScaned) {
			try {
				url = ConfigUtils.getInstance(act).getAttrValue(
						Constant.REQ_URL);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup viewGroup) {

			ViewHolder holder = null;

			if (null == convertView) {

				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.study_list_item,
						viewGroup, false);
				holder.materialImgView = (ImageView) convertView
						.findViewById(R.id.material_imgview);
				holder.materialNameLabel = (TextView) convertView
						.findViewById(R.id.material_name_label);
				holder.materialClassifyLabel = (TextView) convertView
						.findViewById(R.id.material_classify_label);
				holder.deleteCBox = (CheckBox) convertView
						.findViewById(R.id.delete_cbox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The cover address is url plus the row's icon field; name and fullName fill the two
			// labels and show an empty string when missing, since optString returns "".
			final JSONObject itemData = getItem(position);
			imageLoader.displayImage(
					url + itemData.optString("icon"),
					holder.materialImgView,
					options);

			holder.materialNameLabel.setText(itemData.optString("name"));

			String classifyValue = itemData.optString("fullName");
			holder.materialClassifyLabel.setText(classifyValue);

			// Recycled cells take their check state from checkArray, not from the reused view;
			// the reused view's old listener is removed first, so restoring the tick fires none.
			holder.deleteCBox.setVisibility(isShowCBox ? View.VISIBLE
					: View.GONE);
			holder.deleteCBox.setOnCheckedChangeListener(null);
			holder.deleteCBox.setChecked(checkArray.get(position));
			holder.deleteCBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// The listener closes over this position and row, so a tick records
							// the position for redraws and the object for deletion, with no
							// duplicates in deleteList.
							checkArray.put(position, isChecked);

							if (isChecked && !deleteList.contains(itemData)) {
								deleteList.add(itemData);
							} else if (!isChecked && deleteList.contains(itemData)) {
								deleteList.remove(itemData);
							}

						}
					});

			return convertView;
		}

		class ViewHolder {
			TextView materialNameLabel;
			TextView materialClassifyLabel;
			CheckBox deleteCBox; // 删除单选框
			ImageView materialImgView;
		}

		/**
		 * Clear all data
		 */
		public void clear() {
			// Also hides the check boxes, but leaves the edit toggle's own state untouched.
			isShowCBox = false;
			checkArray.clear();
			dataList.clear();
			deleteList.clear();
			notifyDataSetChanged();

		}
	}

	/** slidelayout 过滤条件重置 **/
	private void resetFilter() {
		StudyFilterAdapter fadapter = (StudyFilterAdapter) filterListView
				.getExpandableListAdapter();
		if (null != fadapter) {
			fadapter.reset();
		}
	}

	/** slidelayout 过滤条件获取 **/
	private void getFilter() {
		StudyFilterAdapter fadapter = (StudyFilterAdapter) filterListView
				.getExpandableListAdapter();
		if (null != fadapter) {

			adapter.clear();
			Map<String, String> valueMap = fadapter.getValueMap();
			Resources res = getResources();

			/***** 设置过滤条件 ****/
			stage = valueMap.get(res.getString(R.string.stage_label) + "id");
			grade = valueMap.get(res.getString(R.string.grade_label) + "id");
			subject = valueMap.get(res.getString(R.string.subject_label) + "id");
			term = valueMap.get(res.getString(R.string.term_label) + "id");
			publisher = valueMap
					.get(res.getString(R.string.publisher_label) + "id");

		}
	}

	/**
	 * Delete item for remote server
	 */
	private void deleteItem() {

		if (!adapter.deleteList.isEmpty()) {

			// Ids are joined with commas in deleteList order, e.g. rows with ids 5 and 9 give
			// "5,9"; the last id gets no trailing comma.
			String books = "";
			short i = 0;
			for (JSONObject object : adapter.deleteList) {
				String bookId = object.optString("id");
				books += bookId;

				if (i != adapter.deleteList.size() - 1) {
					books += ",";
				}
				i++;
			}

			try {

				String timeout = ConfigUtils.getInstance(act).getAttrValue(
						Constant.CONN_TIME_OUT);
				String reqUrl = ConfigUtils.getInstance(act).getAttrValue(
						Constant.REQ_URL);
				AsyncHttpClient client = new AsyncHttpClient();

				String uid = ConfigUtils.getInstance(act).getUid();

				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("books", books);
				client.setTimeout(Integer.parseInt(timeout));
				// Rows leave the grid only after the server answers with code 0.
				client.post(reqUrl + "book/remove", params,
						new FileAsyncHttpResponseHandler(act) {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									File file) {

								Toast.makeText(act, throwable.getMessage(),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, File file) {
								String response = SimpleUtils.parseFile(file);
								try {
									JSONObject result = new JSONObject(response);
									int code = result.optInt("code");
									if (code == 0) {

										Toast.makeText(act, "删除成功",
												Toast.LENGTH_SHORT).show();

										// Positions shift after removal, so the position-keyed
										// checks are dropped rather than moved.
										adapter.checkArray.clear();

										// removeAll takes out the objects collected in deleteList,
										// which are the same instances held in dataList; the list
										// is then emptied for the next selection.
										adapter.dataList
												.removeAll(adapter.deleteList);
										adapter.deleteList.clear();

										adapter.notifyDataSetChanged();

										// When nothing remains, the empty view is shown without
										// its button, and the edit toggle and delete bar are
										// hidden.
										if (adapter.getCount() == 0) {
											adapter.clear();
											emptyLayout.showEmpty();
											emptyLayout.hideEmptyButton();
											studyEditToggleBtn
													.setVisibility(View.GONE);
											deleteLayout
													.setVisibility(View.GONE);
										}

									} else {

										Toast.makeText(act,
												result.optString("msg"),
												Toast.LENGTH_SHORT).show();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// Pressing delete with nothing selected only shows a toast.
			Toast.makeText(act, R.string.message_delete_empty,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A field initialised with the fragment, so it already exists when onViewCreated attaches it
	 * to the select-all toggle.
	 */
	private CompoundButton.OnCheckedChangeListener selectOrDeselectListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton togglebtn, boolean checked) {

			// Select-all gives deleteList every row (deselect empties it) and every position the
			// new state in checkArray. The redraw then shows it on the check boxes.
			if (adapter.getCount() != 0) {
				adapter.deleteList.clear();
				if (checked) {
					adapter.deleteList.addAll(adapter.dataList);
				}
				adapter.checkArray.clear();
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.checkArray.put(i, checked);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

}
