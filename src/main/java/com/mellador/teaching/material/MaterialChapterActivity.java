/*
 * Shows a list of chapters parsed from the JSON string passed in the "scan_result" intent extra. A
 * missing or empty extra shows the empty state. A nonzero code shows the error state with the
 * server's msg. Otherwise the array at data.data feeds the adapter. Tapping a row, when the
 * network is available, shows the progress bar and hands the chapter's id to
 * QRCodeTask.loadChapter. The bar is hidden on an IOException, on an error response and in onStop.
 */
package com.mellador.teaching.material;

import android.content.Intent;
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
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.util.NetUtils;
import com.zxing.QRCodeTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 教学资料--章节列表
public class MaterialChapterActivity extends BaseActivity {
    private ListView chapterListView;
    private EmptyLayout emptyLayout;
    private ChapterListAdapter adapter;
    /**
     * Made visible on a row tap; hidden by the failure paths and in onStop.
     */
    private SmoothProgressBar smoothprogressbar = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_list);

        initHeaderLayout(R.string.material_chapter_title);

        smoothprogressbar = (SmoothProgressBar) findViewById(R.id.smooth_progressbar);

        chapterListView = (ListView) findViewById(R.id.material_listview);
        // Wraps the list so empty and error states can be shown in its place.
        emptyLayout = new EmptyLayout(this, chapterListView);

        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long _id) {
                // With no network the tap only shows a toast; no progress bar and no load.
                if (!NetUtils.isNetAvailable(MaterialChapterActivity.this)) {
                    Toast.makeText(MaterialChapterActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                } else {
                    smoothprogressbar.setVisibility(View.VISIBLE);

                    // adapter is set only by a successful loadData, and rows exist only then, so a
                    // tap always finds it assigned.
                    JSONObject chapter = adapter.getItem(position);
                    String chapterId = chapter.optString("id");

                    QRCodeTask qrTask = new QRCodeTask();
                    try {
                        qrTask.loadChapter(MaterialChapterActivity.this, chapterId);
                    } catch (IOException e) {
                        // Only an IOException hides the bar here; otherwise it stays visible until
                        // onStop.
                        smoothprogressbar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // 扫码后获取的数据，json对象
        Intent intent = getIntent();
        String scan_result = intent.getStringExtra("scan_result");
        // A null or empty extra skips parsing entirely.
        if (scan_result == null || "".equals(scan_result)) {
            emptyLayout.setEmptyMessage(getResources().getString(R.string.nodata_label));
            emptyLayout.showEmpty();
        } else {
            loadData(scan_result);
        }
    }

    // 装配章节列表
    private void loadData(String scan_result) {
        try {
            JSONObject jData = new JSONObject(scan_result);
            // optInt yields 0 when "code" is missing, so such input is treated as success.
            int ret = jData.optInt("code");
            if (ret == 0) {
                JSONObject dataObj = jData.optJSONObject("data");
                // Chapters sit under data.data; optJSONArray returns null if absent, which the
                // adapter shows as zero rows.
                JSONArray chapters = dataObj.optJSONArray("data");
                adapter = new ChapterListAdapter(chapters);
                chapterListView.setAdapter(adapter);
            } else {
                emptyLayout.setErrorMessage(jData.optString("msg"));
                emptyLayout.showError();
                smoothprogressbar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Malformed JSON shows the error state without setting a message first.
            emptyLayout.showError();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guards against the bar not having been found.
        if (smoothprogressbar != null) {
            smoothprogressbar.setVisibility(View.GONE);
        }
    }

    private class ChapterListAdapter extends BaseAdapter {
        private JSONArray dataArray;
        private LayoutInflater inflater;

        ChapterListAdapter(JSONArray _dataArray) {
            dataArray = _dataArray;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // A null array gives an empty list instead of an exception.
            return (dataArray == null ? 0 : dataArray.length());
        }

        @Override
        public JSONObject getItem(int position) {
            return dataArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows: the holder is stored in the view's tag so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.material_chapter_listitem, parent, false);
                holder.materialNameLabel = (TextView) convertView.findViewById(R.id.material_name_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject jObj = getItem(position);
            holder.materialNameLabel.setText(jObj.optString("name"));
            return convertView;
        }

        class ViewHolder {
            TextView materialNameLabel;
        }
    }
}
