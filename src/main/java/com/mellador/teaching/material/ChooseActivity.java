/*
 * Presents a single-choice list and hands the picked value back to the launching activity through
 * setResult. The "type" extra chooses the source: a fixed local array with ChooseAdapter, or rows
 * fetched over HTTP and shown through ChooseGradeAdapter. The two network paths share the
 * gradeList field with the adapter, and the item click listener reads that field, so a click maps
 * to the row it shows. Callers are expected to start it through actionStart and read the "data"
 * extra (plus "id" for fetched rows) in onActivityResult.
 */
package com.mellador.teaching.material;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.SimpleUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint view-holder warning, since ChooseGradeAdapter inflates a new row on every
 * getView call instead of reusing the recycled view.
 */
@SuppressLint("ViewHolder")
public class ChooseActivity extends BaseActivity {

    /**
     * Values of the "type" extra; TYPE_GRAGE and TYPE_IDENTITY rows come from the server, TYPE_SEX
     * rows from sexArray.
     */
    public static final int TYPE_SEX = 1;
    public static final int TYPE_GRAGE = 2;
    public static final int TYPE_IDENTITY = 3;

    private final String[] sexArray = new String[]{"男", "女"};
    private final String[] gradeArray = new String[]{"小学", "初一", "初二", "初三"};

    private ListView listView;
    /**
     * Points at sexArray in the local-list case; ChooseAdapter and its click listener both index
     * into it.
     */
    private String[] datas;
    private BaseAdapter adapter;
    /**
     * Set by the response handlers and shared by reference with gradeAdapter, so click positions
     * line up with the rows on screen.
     */
    private List<JSONObject> gradeList;
    private ChooseGradeAdapter gradeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_choose);
        initView();
    }

    private void initView() {

        listView = (ListView) findViewById(R.id.choose_list);
        super.initHeaderLayout(getIntent().getStringExtra("title"));
        // Without a "type" extra the sex list is shown; any value other than 1 or 2 falls through
        // to the typeCode request branch.
        int type = getIntent().getIntExtra("type", TYPE_SEX);
        if (type == TYPE_SEX) {

            datas = sexArray;
            adapter = new ChooseAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent();
                    intent.putExtra("data", datas[position]);
                    Log.v("sex", datas[position]);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (type == TYPE_GRAGE) {

            gradeAdapter = new ChooseGradeAdapter();
            listView.setAdapter(gradeAdapter);

            // The request is asynchronous, so the list starts empty and items only become
            // clickable once the response arrives.
            requestData();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent();
                    // The result carries both the shown "value" and its "id" from the same server
                    // object.
                    intent.putExtra("data", gradeList.get(position).optString("value"));
                    intent.putExtra("id", gradeList.get(position).optString("id"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            gradeAdapter = new ChooseGradeAdapter();
            listView.setAdapter(gradeAdapter);

            // Same adapter as the grade case, but filled from a different endpoint whose response
            // has a different shape.
            requestType();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent();
                    String data = gradeList.get(position).optString("value");

                    Log.v("dddddddddd ", data);
                    intent.putExtra("data", gradeList.get(position).optString("value"));
                    intent.putExtra("id", gradeList.get(position).optString("id"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    private void requestType() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // The endpoint is appended directly to the configured base URL, so that value must
            // already end with a path separator.
            String reqUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL);
            client.get(reqUrl + "user/typeCode", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        int code = response.optInt("code");
                        // A code of 0 means success; any other code shows the server's "msg" text
                        // as a toast and leaves gradeList unchanged.
                        if (code == 0) {
                            JSONArray data = response.optJSONArray("data");
                            if (data == null) {
                                return;
                            }
                            gradeList = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                gradeList.add(data.optJSONObject(i));
                            }
                        } else {
                            String msg = response.optString("msg");
                            Toast.makeText(ChooseActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                        // Runs even after an error code; if no list was ever built, null is passed
                        // and the adapter's getCount treats it as zero rows.
                        initGradeData(gradeList);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Toast.makeText(ChooseActivity.this, R.string.serve_error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Sends JSON error responses to the string failure handler, so both failure
                    // kinds show the same toast.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        } catch (IOException e) {
            // If setup throws an IOException, no request is sent and the list stays empty.
            e.printStackTrace();
        }
    }

    private void requestData() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            String reqUrl = ConfigUtils.getInstance(this).getAttrValue(Constant.REQ_URL);
                    client.get(reqUrl + "dictionary/all", new FileAsyncHttpResponseHandler(this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // The body arrives as a downloaded file and is read into a string before JSON
                    // parsing.
                    String response = SimpleUtils.parseFile(file);

                    try {
                        JSONObject result = new JSONObject(response);
                        // A fresh list is built on every response, but the adapter only receives
                        // it when the code is 0.
                        gradeList = new ArrayList<>();
                        int code = result.optInt("code");
                        if (code == 0) {
                            JSONArray data = result.optJSONArray("data");
                            for (short i = 0; i < data.length(); i ++) {
                                JSONObject jsonObj = data.optJSONObject(i);
                                // Only dictionary entries whose "index" is "study_grade"
                                // contribute, and their "items" arrays are merged into one list;
                                // for example two matching entries with 3 and 2 items give 5 rows.
                                if (jsonObj.optString("index").equals("study_grade")) {
                                    JSONArray items = jsonObj.optJSONArray("items");
                                    for (short j = 0; j < items.length(); j ++) {
                                        gradeList.add(items.optJSONObject(j));
                                    }
                                }
                            }
                            initGradeData(gradeList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // A failed download only shows a toast; the list stays empty.
                    Toast.makeText(ChooseActivity.this, R.string.serve_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initGradeData(List<JSONObject> grade) {
        // Swaps the adapter's list reference rather than copying into it, so the activity field
        // and the adapter hold the same list.
        gradeAdapter.gradeList = grade;

        gradeAdapter.notifyDataSetChanged();
    }

    /**
     * Serves the local string array, reusing recycled row views when the ListView supplies one.
     */
    private class ChooseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.length;
        }

        @Override
        public Object getItem(int position) {
            return datas[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(ChooseActivity.this).inflate(R.layout.item_choose, viewGroup, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(datas[position]);
            return view;
        }

    }

    private class ChooseGradeAdapter extends BaseAdapter {

        /**
         * Starts as an empty list so getCount returns 0 before any response; initGradeData later
         * replaces the reference.
         */
        List<JSONObject> gradeList = new ArrayList<JSONObject>();

        LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getCount() {
            // The null check covers requestType passing a list that was never created.
            return gradeList == null ? 0 : gradeList.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return gradeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View v = inflater.inflate(R.layout.tv_listitem, viewGroup, false);
            TextView tv = (TextView) v.findViewById(R.id.item_label);

            // Each fetched row shows its "value" field; the "id" is used only when the row is
            // picked.
            tv.setText(getItem(position).optString("value"));

            return v;
        }
    }

    /**
     * The launcher gets requestCode back in onActivityResult, with RESULT_OK only when an item was
     * picked.
     */
    public static void actionStart(Activity activity, int requestCode, String title, int type) {
        Intent intent = new Intent(activity, ChooseActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

}
