/*
 * Shows the signed-in user's profile from the app-wide UserInfo, lets each field be changed in
 * child screens, and posts the result to the server. fillMineInfoData copies UserInfo into the
 * labels and keeps the grade and identity ids in view tags. onClick starts an editor, chooser,
 * phone, camera or album activity with a request code, and onActivityResult writes each returned
 * "data" extra back into the matching label. A captured or picked photo goes through a crop step,
 * is shown rounded, and is saved to a file whose path is kept in filename. Saving reads everything
 * back from the labels and tags; on a server code of 0 it replaces the shared UserInfo and closes
 * the screen.
 */
package com.mellador.teaching.material;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.entity.UserInfo;
import com.mellador.teaching.main.ModifyPhoneActivity;
import com.mellador.teaching.util.BitmapUtil;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.ImageCacheUtility;
import com.mellador.teaching.util.Loading;
import com.mellador.teaching.util.SimpleUtils;
import com.mellador.teaching.util.Utily;
import com.mellador.teaching.util.ViewHelper;
import com.mellador.teaching.util.WDLog;
import com.mellador.teaching.view.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

public class MineInfoActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Photo-source panel: tapping the avatar shows it, and choosing camera, album or cancel hides
	 * it again.
	 */
	private View selectDialog;
	/**
	 * Request codes tell the results in onActivityResult apart, and the switch there chooses its
	 * branch by this value alone, so each must be distinct.
	 */
	private final int REQUEST_CAMERA = 1;
	private final int REQUEST_ALBUM = 2;
	private final int REQUEST_CROP_IMAGE = 3;
	private final int REQUEST_NICKNAME = 4;
	private final int REQUEST_NAME = 5;
	private final int REQUEST_SEX = 6;
	private final int REQUEST_AGE = 7;
	private final int REQUEST_PHONE = 8;
	private final int REQUEST_CLASS = 9;
	private final int REQUEST_SHCOOL = 10;
	private final int REQUEST_IDENTITY = 11;
	/**
	 * The camera writes to this fixed DCIM/temp.jpg file, and the same Uri is then given to the
	 * crop step. It stays null when external storage isn't mounted, and the camera option then
	 * shows a toast instead.
	 */
	private Uri imageUri = null;
	private CircleImageView ivHead;
	private TextView tvNickname;
	private TextView tvName;
	private TextView tvSex;
	private TextView tvAge;
	private TextView tvPhone;
	private TextView tvClass;
	private TextView tvShcool;
	private TextView tvIdentity;
	/**
	 * Path of the saved cropped avatar. It is null until a crop is saved, and getSubmitParams
	 * attaches an image only when it is set.
	 */
	private String filename = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_mine_info);
		super.initHeaderLayout("个人信息");
		initView();
		initEvent();
	}
	
	private void initView(){
		selectDialog = super.getView(R.id.dialog_select_img);
		ivHead = super.getView(R.id.mine_headImg);
		tvNickname = super.getView(R.id.mine_nickname);
		tvName = super.getView(R.id.mine_name);
		tvSex = super.getView(R.id.mine_sex);
		tvAge = super.getView(R.id.mine_age);
		tvPhone = super.getView(R.id.mine_phone);
		tvClass = super.getView(R.id.mine_class);
		tvShcool = super.getView(R.id.mine_shcool);
		tvIdentity = super.getView(R.id.mine_identity);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		     File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"temp.jpg");
		     imageUri = Uri.fromFile(file);
		}
		// The labels start from the shared UserInfo, and edits here stay in the views until the
		// server accepts a save.
		fillMineInfoData(WonderApplication.getInstance().userInfo);
	}
	
	private void fillMineInfoData(UserInfo userInfo){
		// Missing server values arrive as the literal text "null" and are shown as an empty label;
		// the fields themselves must be non-null, or equals throws.
		tvNickname.setText(userInfo.nickName.equals("null") ? "" : userInfo.nickName);
		tvName.setText(userInfo.realName.equals("null") ? "" : userInfo.realName);
		// Gender 1 shows 男 and any other value shows 女; getSubmitParams maps the label back to 1
		// or 2.
		tvSex.setText(userInfo.gender == 1 ? "男" : "女");
		// With no avatar, the default picture follows gender; otherwise the URL is loaded with
		// mine_head as placeholder.
		if("null".equals(userInfo.avatar)){
			if(userInfo.gender == 1){
				ivHead.setImageResource(R.drawable.mine_head);
			} else {
				ivHead.setImageResource(R.drawable.toux);
			}
		} else {
			ImageLoader.getInstance().displayImage(userInfo.avatar, ivHead, ImageCacheUtility.initImageCacheOptions(R.drawable.mine_head));
		}
		tvAge.setText(userInfo.age+"");
		tvPhone.setText(userInfo.mobile.equals("null") ? "" : userInfo.mobile);
		tvClass.setText(userInfo.gradeCode.equals("null") ? "" : userInfo.gradeCode);
		// The grade id travels in the view tag as a string; getSubmitParams sends the tag, not the
		// label, and turns the text "null" into an empty value.
		tvClass.setTag(userInfo.gradeId+"");
		tvShcool.setText(userInfo.schoolName.equals("null") ? "" : userInfo.schoolName);
		tvIdentity.setText(userInfo.identity.equals("null") ? "" : userInfo.identity);
		tvIdentity.setTag(userInfo.identityId+"");
	}
	
	private void initEvent(){
		ViewHelper.setOnClickListener(this, R.id.mine_headImg, this);
		ViewHelper.setOnClickListener(this, R.id.rl_nickname, this);
		ViewHelper.setOnClickListener(this, R.id.rl_name, this);
		ViewHelper.setOnClickListener(this, R.id.rl_sex, this);
		ViewHelper.setOnClickListener(this, R.id.rl_age, this);
		ViewHelper.setOnClickListener(this, R.id.rl_phone, this);
		ViewHelper.setOnClickListener(this, R.id.rl_grade, this);
		ViewHelper.setOnClickListener(this, R.id.rl_shcool, this);
		ViewHelper.setOnClickListener(this, R.id.btn_save, this);
		ViewHelper.setOnClickListener(this, R.id.dialog_select_img, this);
		ViewHelper.setOnClickListener(this, R.id.from_camera, this);
		ViewHelper.setOnClickListener(this, R.id.from_album, this);
		ViewHelper.setOnClickListener(this, R.id.cancle, this);
		ViewHelper.setOnClickListener(this, R.id.rl_identity, this);
	}
	
	@Override
	public void onClick(View v) {
		// Each row opens a child screen under its own request code, and its answer comes back
		// through onActivityResult.
		switch (v.getId()) {
		case R.id.mine_headImg:
			selectDialog.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_nickname:
			EditActivity.actionStart(this, REQUEST_NICKNAME, "昵称", "请输入昵称", InputType.TYPE_CLASS_TEXT);
			break;
		case R.id.rl_name:
			EditActivity.actionStart(this, REQUEST_NAME, "姓名", "请输入姓名", InputType.TYPE_CLASS_TEXT);
			break;
		case R.id.rl_sex:
			ChooseActivity.actionStart(this, REQUEST_SEX, "性别", ChooseActivity.TYPE_SEX);
			break;
		case R.id.rl_age:
			EditActivity.actionStart(this, REQUEST_AGE, "年龄", "请输入年龄", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case R.id.rl_phone:
			ModifyPhoneActivity.actionStart(this, REQUEST_PHONE , "手机号码修改", ModifyPhoneActivity.TYPE_PHONE);
			break;
		case R.id.rl_identity:
			ChooseActivity.actionStart(this, REQUEST_IDENTITY, "身份", ChooseActivity.TYPE_IDENTITY);
			break;
		case R.id.rl_grade:
			ChooseActivity.actionStart(this, REQUEST_CLASS, "年级", ChooseActivity.TYPE_GRAGE);
			break;
		case R.id.rl_shcool:
			EditActivity.actionStart(this, REQUEST_SHCOOL, "学校", "请输入学校", InputType.TYPE_CLASS_TEXT);
			break;
		case R.id.btn_save:
			saveMineInfo();
			break;
		case R.id.from_camera:
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera is started only when a file target exists; the panel is hidden either
			// way.
			if(imageUri != null){
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(cameraIntent, REQUEST_CAMERA);
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
			selectDialog.setVisibility(View.GONE);
			break;
		case R.id.from_album:
			// Opens the gallery for picking, limited to images; the picked Uri is returned in the
			// result's data.
			Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
			albumIntent.setType("image/*");  
			startActivityForResult(albumIntent, REQUEST_ALBUM);
			selectDialog.setVisibility(View.GONE);
			break;
		case R.id.cancle:
			selectDialog.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled child screens are ignored, so the labels keep their earlier values.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAMERA:
				// The camera result carries no data of its own: the photo is read from imageUri,
				// and the crop is requested at 80dp converted to pixels.
				Intent intent = BitmapUtil.cropImageIntent(imageUri, Utily.dp2px(this, 80));
				startActivityForResult(intent, REQUEST_CROP_IMAGE);
				break;
			case REQUEST_ALBUM:
				if(data != null){
					Uri uri = data.getData();
					Intent cropIntent = BitmapUtil.cropImageIntent(uri, Utily.dp2px(this, 80));
					startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
				}
				break;
			case REQUEST_CROP_IMAGE:
				if(data != null){
					// The crop returns its bitmap in the "data" extra. The rounded copy is shown
					// and saved as head.jpg; if saving throws, filename keeps its earlier value.
					Bitmap bitmap = data.getParcelableExtra("data");
					bitmap = BitmapUtil.createCirclImage(bitmap);
					ivHead.setImageBitmap(bitmap);
					try {
						filename = BitmapUtil.saveBitmap2File(this, bitmap, "head.jpg");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			case REQUEST_NICKNAME:
				if(data != null){
					String nickname = data.getStringExtra("data");
					tvNickname.setText(nickname);
				}
				break;
			case REQUEST_NAME:
				if(data != null){
					String name = data.getStringExtra("data");
					tvName.setText(name);
				}
				break;
			case REQUEST_SEX:
				UserInfo user = WonderApplication.getInstance().userInfo;
				if(data != null){
					String sex = data.getStringExtra("data");
					// The default avatar is swapped to match the new gender only while the user
					// has no server avatar and no newly cropped image; otherwise only the label
					// changes. sex must be non-null for equals.
					if("null".equals(user.avatar) && TextUtils.isEmpty(filename)){
						if(sex.equals("女")){
							ivHead.setImageResource(R.drawable.toux);
						} else {
							ivHead.setImageResource(R.drawable.mine_head);
						}
						tvSex.setText(sex);
					} else {
						tvSex.setText(sex);
					}
				}
				break;
			case REQUEST_AGE:
				if(data != null){
					String age = data.getStringExtra("data");
					tvAge.setText(age);
				}
				break;
			case REQUEST_PHONE:
				if(data != null){
					String phone = data.getStringExtra("data");
					tvPhone.setText(phone);
				}
				break;
			case REQUEST_CLASS:
				if(data != null){
					String grade = data.getStringExtra("data");
					tvClass.setText(grade);
					// Grade and identity results also carry an "id" extra. It replaces the tag,
					// because the tag is what gets submitted.
					tvClass.setTag(data.getStringExtra("id"));
				}
				break;
			case REQUEST_SHCOOL:
				if(data != null){
					String shcool = data.getStringExtra("data");
					tvShcool.setText(shcool);
				}
				break;
			case REQUEST_IDENTITY:
				if(data != null){
					String identity = data.getStringExtra("data");
					tvIdentity.setText(identity);
					tvIdentity.setTag(data.getStringExtra("id"));
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void saveMineInfo(){
		// The loading dialog is dismissed by the success callback and by both failure callbacks.
		final Loading loading = new Loading(this);
		loading.show("正在保存...");
		AsyncHttpClient client;
		try {
			client = new AsyncHttpClient();
			String url = SimpleUtils.getWholeUrl(this, "user/mod");
			// Reading the image file can throw IOException here; the outer catch then prints the
			// trace and no request is sent.
			RequestParams params = getSubmitParams();
			WDLog.i("url==>"+url+"?"+params);
			client.post(url, params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
					try {
						loading.dismiss();
						WDLog.i("MineInfoActivity", "response==>"+response.toString());
						// Code 0 means the save succeeded. The returned "userInfo" becomes the
						// shared UserInfo, so the next visit shows the server's version. Any other
						// code shows the server's msg and keeps the screen open for another try.
						int code = response.optInt("code");
						if(code == 0){
							JSONObject data = response.optJSONObject("userInfo");
							UserInfo userInfo = new UserInfo(data);
							WonderApplication.getInstance().userInfo = userInfo;
							Utily.showTip(MineInfoActivity.this, "保存成功！");
							MineInfoActivity.this.finish();
						} else {
							Utily.showTip(MineInfoActivity.this, response.optString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
					loading.dismiss();
					Utily.showTip(MineInfoActivity.this, R.string.serve_error);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
					// A failure that has a JSON body is passed to the string variant, so both
					// kinds of failure show the same serve_error tip.
					onFailure(statusCode, headers, (String) null, error);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the form from what the screen currently shows (labels, tags and the saved avatar
	 * file), not from the shared UserInfo.
	 */
	private RequestParams getSubmitParams() throws IOException{
		RequestParams params = new RequestParams();
		params.put("uid", ConfigUtils.getInstance(this).getUid());
		// An image is added only when a crop saved a file that exists and is not empty.
		if(!TextUtils.isEmpty(filename)){
			File imgFile = new File(filename);
			WDLog.i(imgFile.toString());
			if(imgFile.exists()){
				long size = imgFile.length();
				if(size > 0){
					// image file bytes are sent hex-encoded
					FileInputStream fis = new FileInputStream(imgFile);
					byte[] imgByte = new byte[fis.available()];
					fis.read(imgByte);
					fis.close();
					String imgStr = SimpleUtils.byte2hex(imgByte);
					params.put("imgFile", imgStr);
				}
			}
		}
		String nickname = tvNickname.getText().toString();
		params.put("nickName", nickname);
		String name = tvName.getText().toString();
		params.put("realName", name);
		// Label 男 is sent as 1 and anything else as 2, matching the mapping in fillMineInfoData.
		params.put("gender", tvSex.getText().toString().equals("男") ? 1 : 2);
		String age = tvAge.getText().toString();
		params.put("age", age);
		String phone = tvPhone.getText().toString();
		params.put("mobile", phone);
		// The tag is always set by fillMineInfoData before this runs, so toString has a value to
		// work on.
		String grade = tvClass.getTag().toString();
		if("null".equals(grade)){
			grade = "";
		}
		params.put("gid", grade);
		String shcool = tvShcool.getText().toString();
		// sid is always sent as "1"; the school itself is identified by the typed name in
		// schoolName.
		params.put("sid", "1");
		params.put("schoolName", shcool);
		// Identity follows the same tag rule as grade: the id is sent, and "null" becomes an empty
		// string.
		String identity = tvIdentity.getTag().toString();
		if("null".equals(identity)){
			identity = "";
		}
		params.put("typeCode", identity);
		return params;
	}
	

}
