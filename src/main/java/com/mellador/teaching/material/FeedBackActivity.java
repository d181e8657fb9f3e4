/*
 * Lets the user send feedback text with an email address to the server's problem/feedback
 * endpoint, and pick images from a picker to show in a grid. onClick dispatches the two buttons.
 * sendFeedBack validates the input, posts it with AsyncHttpClient and closes the screen after a
 * successful reply. onActivityResult resolves a picked image to a file path and appends it to
 * images, which setAdapter then shows.
 */
package com.mellador.teaching.material;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.SimpleUtils;
import com.mellador.teaching.util.Utily;
import com.mellador.teaching.util.ViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class FeedBackActivity extends  BaseActivity implements View.OnClickListener {
	private ProgressDialog progressDialog;
	private EditText etOpinion;
	private EditText et_email;
	/**
	 * Request code that matches the picker's result in onActivityResult to the album request.
	 */
	private final int REQUEST_ALBUM = 1;
	/**
	 * File paths of the picked images, one grid cell each, in pick order.
	 */
	private List<String> images = new ArrayList<String>();
	private String filename;
	private GridView gridView;
	private BaseAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_feedback);
		initHeaderLayout("意见反馈");
		initView();
		initEvent();
	}
	
	private void initView(){
		progressDialog = new ProgressDialog(this);
		et_email = (EditText) findViewById(R.id.et_email);
		etOpinion = (EditText) findViewById(R.id.et_feedback);
		gridView = (GridView) findViewById(R.id.gv_image);
	}
	
	private void initEvent(){
		ViewHelper.setOnClickListener(this, R.id.send_feedback, this);
		ViewHelper.setOnClickListener(this, R.id.photograph, this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.send_feedback:
			sendFeedBack();
			break;
		case R.id.photograph:
			Intent albumIntent = new Intent("android.intent.action.GET_CONTENT");
			albumIntent.addCategory("android.intent.category.OPENABLE");
			albumIntent.setType("image/*");
			startActivityForResult(albumIntent, REQUEST_ALBUM);
			break;
		default:
			break;
		}
	}
	
	private void sendFeedBack(){
		final String opinion = etOpinion.getText().toString().trim();
		String email = et_email.getText().toString().trim();
		// The email is checked first and an empty field fails the pattern, so the opinion is only
		// checked once the email passes.
		String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		
		if(!email.matches(emailRegex)){
			Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_LONG ).show();
		}else{
			if(TextUtils.isEmpty(opinion)){
				Toast.makeText(this, "请输入反馈意见！", Toast.LENGTH_SHORT ).show();
			}else{
				try{
					progressDialog.setMessage("正在发送..");
					// The dialog stays up until one of the callbacks dismisses it.
					progressDialog.show();
					AsyncHttpClient client = new AsyncHttpClient();
					String url = SimpleUtils.getWholeUrl(this, "problem/feedback");
					RequestParams params = new RequestParams();
	
					params.put("uid", ConfigUtils.getInstance(this).getUid());
					params.put("content", opinion);
					params.put("email", email);
					
					client.post(url, params, new JsonHttpResponseHandler() {
	
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							progressDialog.dismiss();
							// A reply counts as accepted only when its JSON code is 0; a missing
							// code defaults to -1 and shows the server's msg instead.
							if (response.optInt("code", -1) == 0) {
								Toast.makeText(FeedBackActivity.this, "你的意见我们已经收到，我们会尽快处理！",
										Toast.LENGTH_SHORT).show();
								// Closing waits 2000 ms so the confirmation toast can be read
								// first.
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										finish();
									}
								}, 2000);
	
							} else {
								Toast.makeText(FeedBackActivity.this,
										response.optString("msg", ""), Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// A failure with a JSON body is passed to the string overload, so
							// dismissing and the error toast happen in one place.
							onFailure(statusCode, headers, (String) null, throwable);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							progressDialog.dismiss();
							Toast.makeText(FeedBackActivity.this, R.string.serve_error, Toast.LENGTH_SHORT).show();
						}
	
					});
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates and attaches the adapter on the first pick only; later picks just refresh it.
	 */
	private void setAdapter(){
		if(adapter==null){
			adapter = new ImageAdapter();
			gridView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	private class ImageAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new 60 dp square ImageView is built on every call, loading the stored path as a
			// Uri.
			ImageView imageView = new ImageView(FeedBackActivity.this);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(Utily.dp2px(getApplicationContext(), 60), Utily.dp2px(getApplicationContext(), 60));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(params);
			imageView.setImageURI(Uri.parse(images.get(position)));
			return imageView;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_ALBUM:
				if(data != null){
					ContentResolver resolver = getContentResolver();
					Uri imgUri = data.getData();
					String[] proj = {MediaStore.Images.Media.DATA};
					// The MediaStore DATA column turns the picked content Uri into a file path;
					// nothing is added when there is no row or the path is null, and the cursor is
					// closed either way.
					Cursor cursor = resolver.query(imgUri, proj, null, null, null);
					if(cursor!=null && cursor.moveToFirst() && cursor.getString(0)!=null){
						filename = cursor.getString(0);
						images.add(filename);
						filename = null;
						setAdapter();
						
					}
					if(cursor!=null){
						cursor.close();
					}
				}
				break;
			default:
				break;
			}
		}
		
	}
	
}
