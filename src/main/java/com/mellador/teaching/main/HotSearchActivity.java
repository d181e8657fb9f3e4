/*
 * Shows a search screen with a grid of hot search terms passed in by the starting Intent and a
 * list of past searches stored through HistoryDAO. Hot terms come from the "searchData" extra, a
 * JSON string whose "data" array is wrapped into one JSONObject per term under
 * "search_result_data". History rows get the same wrapping, so both adapters read the same key.
 * Tapping either list, or submitting text in the edit box, opens SearchResultActivity with the
 * term as the "searchKey" extra. A submitted term is first added to history unless already stored,
 * and the history list is then rebuilt.
 */
package com.mellador.teaching.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.sprinkles.CursorList;
import com.kanak.emptylayout.EmptyLayout;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.dao.HistoryDAO;
import com.mellador.teaching.dao.entity.HistoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSearchActivity extends BaseActivity {

	private JSONArray data;
	private List<JSONObject> searchResultList;
	private SearchAdapter hotAdapter;
	private HistorySearchAdapter historyAdapter;
	private View root;
	private GridView hot_content;
	private ListView history_list;
	/**
	 * Hot terms in grid order, filled by getSearch; it stays null when the extra is missing or the
	 * response code is not 0.
	 */
	private List<JSONObject> hotSeatchList;
	/**
	 * Rows last loaded by loadHistoryGridData; the history click handler indexes into it by list
	 * position.
	 */
	private List<JSONObject> historyData;
	private EmptyLayout emptyLayout;
	private EditText ed_search;
	private Button delete_btn,clear_button;
	private LinearLayout history_empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ed_search = (EditText) findViewById(R.id.search_key_edit2);
		hot_content = (GridView)findViewById(R.id.hot_search_gridview);
		history_list = (ListView) findViewById(R.id.history_list);
		delete_btn = (Button) findViewById(R.id.delete_history);
		clear_button = (Button) findViewById(R.id.hot_clear_button);
		history_empty = (LinearLayout) findViewById(R.id.empty_history);
		// Wraps the hot grid so getSearch can switch it to an empty view.
		emptyLayout = new EmptyLayout(this, hot_content);

		//热门搜索设置适配器
		hotAdapter = new SearchAdapter();
		hot_content.setAdapter(hotAdapter);
		
		// Must run after hotAdapter is created, because initHotGridData writes into
		// hotAdapter.bookData.
		getSearch();
		hot_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The position maps straight into hotSeatchList because the grid adapter's
				// bookData is that same list object.
				JSONObject jsonObj = hotSeatchList.get(position);
				Intent intent = new Intent();
				intent.putExtra("searchKey", jsonObj.optString("search_result_data"));
				Log.v("点击的值为", jsonObj.optString("search_result_data"));
				intent.setClass(HotSearchActivity.this, SearchResultActivity.class);
				startActivity(intent);
			}
		});
		history_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(historyData!= null){
					JSONObject jsonObj = historyData.get(position);
					Intent intent = new Intent();
					intent.putExtra("searchKey", jsonObj.optString("search_result_data"));
					intent.setClass(HotSearchActivity.this, SearchResultActivity.class);
					Log.v("点击的值为", jsonObj.optString("search_result_data"));
					startActivity(intent);
				}
			}
		});
		delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All rows are deleted from the database first, then the shown list is emptied and
				// the empty-history placeholder is revealed.
				HistoryDAO.getInstance().deleteSearchKey();
				if(historyAdapter.bookData != null){
					historyAdapter.bookData.clear();
					history_empty.setVisibility(View.VISIBLE);
				}
				historyAdapter.notifyDataSetChanged();
			}
		});
		clear_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ed_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action starts a search, whatever actionId is. An empty box shows a
				// toast and returns false, leaving the action unconsumed.
				String searchKey = v.getText().toString();
				if (TextUtils.isEmpty(searchKey)) {
					Toast.makeText(HotSearchActivity.this, R.string.error_search_key_empty, Toast.LENGTH_LONG).show();
					return false;
				}
				
				/***加载SQLite数据库***/
				try {
					CursorList<HistoryModel> cList = HistoryDAO.getInstance().querySearchKey();
					history_empty.setVisibility(View.GONE);
					boolean isSame = false;
					// With no stored rows the key is saved at once. Otherwise it is compared with
					// each stored key and saved only if none matches exactly, case-sensitively.
					// For example, with "math" stored, "Math" is saved but "math" is not.
					if(cList.size() == 0){
						HistoryDAO.getInstance().saveSearchKey(searchKey);
					}else{
					for (HistoryModel model : cList) {
						JSONObject jsonObj = new JSONObject();
						Log.v("fdfff", searchKey+jsonObj.optString("search_result_data"));
						jsonObj.put("search_result_data", model.getSearchKey());
						if(searchKey.equals(jsonObj.optString("search_result_data").toString())){
							isSame = true;
							break;
						}else{
							isSame = false;
						}
					}
					if(!isSame){
						HistoryDAO.getInstance().saveSearchKey(searchKey);
					}
					}
					// A fresh adapter is installed and reloaded so the new key appears; it also
					// replaces the adapter that the delete button clears.
					historyAdapter = new HistorySearchAdapter();
					history_list.setAdapter(historyAdapter);
					loadHistoryGridData();
					historyAdapter.notifyDataSetChanged();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Navigation happens even when the JSON handling above threw; returning true marks
				// the action as handled.
				Intent intent = new Intent();
				intent.putExtra("searchKey", searchKey);
				intent.setClass(HotSearchActivity.this, SearchResultActivity.class);
				startActivity(intent);
				return true;
			}
		});
		//历史搜索设置适配器
		historyAdapter = new HistorySearchAdapter();
		history_list.setAdapter(historyAdapter);
		loadHistoryGridData();
	}

	/**
	 * 填充历史搜索列表数据
	 */
	private void loadHistoryGridData(){
		// Rebuilds the history from every stored row in query order. The placeholder is shown when
		// there are no rows but is not hidden here when rows exist; the submit handler hides it.
		List<JSONObject> dataList = new ArrayList<JSONObject>();
		try {
			CursorList<HistoryModel> cList = HistoryDAO.getInstance().querySearchKey();
			if(cList.size() == 0){
				history_empty.setVisibility(View.VISIBLE);
			}
			for (HistoryModel model : cList) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("search_result_data", model.getSearchKey());
				dataList.add(jsonObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// historyData keeps this new list while the adapter receives a copy of its entries, so
		// clearing the adapter's list later leaves historyData unchanged.
		historyData = dataList;
		historyAdapter.bookData.clear();
		historyAdapter.bookData.addAll(dataList);
		historyAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取热门搜索列表
	 */
	private void getSearch() {
		try {
			// Expected shape is {"code":0,"data":["a","b"]}, which yields two grid cells, "a" and
			// "b".
			String response = getIntent().getStringExtra("searchData");
			// A missing extra shows a toast and the empty view; text that is not valid JSON falls
			// into the outer catch and also shows the empty view.
			if (response == null) {
				Toast.makeText(this, R.string.nodata_label,
							Toast.LENGTH_LONG).show();
					emptyLayout.showEmpty();
			} else {
			JSONObject result = new JSONObject(response);
				try {
					int code = result.optInt("code");
					// A non-zero code leaves hotSeatchList as it is (null on first call), and the
					// adapter then gets null, which getCount reports as zero items.
					if (code == 0) {
						JSONArray data = result.optJSONArray("data");
						if (data == null) {
							emptyLayout.showEmpty();
							return;
						}
						hotSeatchList = new ArrayList<JSONObject>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject jsonObj = new JSONObject();
							// optString renders non-string elements as text; for example, a number
							// 5 becomes "5".
							jsonObj.put("search_result_data", data.optString(i));
							hotSeatchList.add(jsonObj);
						}
					} 
					initHotGridData(hotSeatchList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			emptyLayout.showEmpty();
		}
	}
	private void initHotGridData(List<JSONObject> dataList) {
		// The list is assigned by reference, so the grid and its click handler read the same
		// entries.
		hotAdapter.bookData = dataList;
		hotAdapter.notifyDataSetChanged();
	}
	@SuppressLint("ViewHolder")
	private class SearchAdapter extends BaseAdapter {
		List<JSONObject> bookData;

		/**
		 * Each getView picks one of these three colours at random, so a cell's colour can change
		 * whenever it is redrawn.
		 */
		int[] itemColor = { R.color.pink, R.color.blue,
				R.color.black };
		int tvSize = 15;
		int tvPadding = (int) getResources().getDimension(
				R.dimen.default_title_indicator_top_padding);
		LayoutInflater inflater;

		SearchAdapter() {
			DisplayMetrics _dm = getResources().getDisplayMetrics();
			inflater = getLayoutInflater();

			tvSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					10, _dm);
			tvPadding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, _dm);
		}

		@Override
		public int getCount() {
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

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int randomColor = itemColor[getRandomIndex()];

			// A new view is inflated on every call and convertView is not reused.
			convertView = inflater.inflate(R.layout.hot_listitem, parent, false);
			TextView tv =   (TextView)convertView.findViewById(R.id.item_label);
			tv.setTextColor(getResources().getColor(randomColor));
			//设置文字居中
			tv.setGravity(Gravity.CENTER);
			tv.setMaxLines(1);
			tv.setEllipsize(TruncateAt.END);
			tv.setText(getItem(position).optString("search_result_data"));
			return convertView;
		}
		/** 产生随机数 **/
		private int getRandomIndex() {
			// Math.random() lies in [0,1), so the result is 0, 1 or 2; for example, 0.7 * 3 = 2.1
			// truncates to 2, staying within itemColor.
			return (int) (Math.random() * 3);
		}
	}
	private class HistorySearchAdapter extends BaseAdapter {
		int tvSize = 8;
		int tvPadding = (int) getResources().getDimension(
				R.dimen.default_title_indicator_top_padding);
		/**
		 * Starts as an empty list, so it can be cleared and refilled without a null check.
		 */
		List<JSONObject> bookData = new ArrayList<JSONObject>();
		LayoutInflater inflater;
		HistorySearchAdapter() {
			DisplayMetrics _dm = getResources().getDisplayMetrics();
			inflater = getLayoutInflater();
			tvSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					7, _dm);
			tvPadding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, _dm);
		}
		@Override
		public int getCount() {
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
			convertView = inflater.inflate(R.layout.historyitem, parent, false);
			TextView tv1 =   (TextView)convertView.findViewById(R.id.item_label);
			// History rows use a fixed dark grey and one line, ellipsized at the end.
			tv1.setTextColor(Color.DKGRAY);
			tv1.setMaxLines(1);
			tv1.setEllipsize(TruncateAt.END);
			tv1.setText(getItem(position).optString("search_result_data"));
			return convertView;
		}
	}
	
}
