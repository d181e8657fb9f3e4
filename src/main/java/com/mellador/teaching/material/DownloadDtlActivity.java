/*
 * Shows the sections of a downloaded resource, taken from the ResDataModel passed in the intent
 * under "RES_DATA_MODEL", as a list. Each row shows its section name and, by its type, either
 * text, local images scaled to the screen width, video thumbnails that open VideoPlayActivity, or
 * audio clips with a play toggle. All audio toggles drive the adapter's single AudioPlayer, and
 * currentPlayAudio records which clip plays so rebuilt rows show the right toggle state; onStop
 * pauses that player when the screen is no longer visible.
 */
package com.mellador.teaching.material;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kanak.emptylayout.EmptyLayout;
import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.dao.entity.ResDataModel;
import com.mellador.teaching.dao.entity.ResItemModel;
import com.mellador.teaching.dao.entity.ResUrlModel;
import com.mellador.teaching.util.SimpleUtils;

import java.util.List;

public class DownloadDtlActivity extends BaseActivity {

	private ListView downloadListView;
	private DownloadDtlListAdapter adapter;
	private int screenWidth;
	
	private EmptyLayout emptyLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_dtl);
		
		initHeaderLayout(R.string.material_dtl_title);
		
		ResDataModel resDataModel = (ResDataModel) getIntent().getSerializableExtra("RES_DATA_MODEL");
		
		downloadListView = (ListView) findViewById(R.id.download_listview);
		emptyLayout = new EmptyLayout(this, downloadListView);
		emptyLayout.showEmpty();
		
		adapter = new DownloadDtlListAdapter();
		adapter.dataList = resDataModel.getResources();
		downloadListView.setAdapter(adapter);
		
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		// The width is used to scale each image to fill a row while keeping its aspect ratio.
		screenWidth = wm.getDefaultDisplay().getWidth();
	}

	@Override
	protected void onStop() {
		super.onStop();
		adapter.player.pause();
	}

	class DownloadDtlListAdapter extends BaseAdapter {
		
		/**
		 * Local path of the clip playing; "" means none. Rows compare against it to restore
		 * their toggle state.
		 */
		private String currentPlayAudio = "";
		/**
		 * One player is shared by all rows, so starting a clip goes through the same instance that
		 * onStop pauses.
		 */
		private final AudioPlayer player = new AudioPlayer();
		private LayoutInflater inflater = getLayoutInflater();
		List<ResItemModel> dataList;

		@Override
		public int getCount() {
			return dataList==null?0:dataList.size();
		}

		@Override
		public ResItemModel getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are reused through the holder, but the media views inside sectionImgLayout are
		 * rebuilt on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ResItemModel itemData = getItem(position);
			final int type = itemData.getType();
			List<ResUrlModel> urls = itemData.getUrls();
			String sectionName = itemData.getName();
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.material_dtl_listitem, viewGroup, false);
				viewHolder.sectionNameLabel = (TextView) convertView.findViewById(R.id.section_name_label);
				viewHolder.sectionImgLayout = (LinearLayout) convertView.findViewById(R.id.section_img_layout);
				viewHolder.sectionDescLabel = (TextView) convertView.findViewById(R.id.section_desc_label);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (TextUtils.isEmpty(sectionName)) {
				viewHolder.sectionNameLabel.setVisibility(View.GONE);
			} else {
				viewHolder.sectionNameLabel.setVisibility(View.VISIBLE);
				viewHolder.sectionNameLabel.setText(sectionName);
			}
			if (type == 0) { // 文字描述
				viewHolder.sectionImgLayout.setVisibility(View.GONE);
				viewHolder.sectionDescLabel.setVisibility(View.VISIBLE);
				viewHolder.sectionDescLabel.setText(itemData.getContent());
			} else {
				viewHolder.sectionImgLayout.setVisibility(View.VISIBLE);
				// Removes media views left by the row's previous item before this item's are
				// added.
				viewHolder.sectionImgLayout.removeAllViews();
				viewHolder.sectionDescLabel.setVisibility(View.GONE);
			}
			// For text rows the loop still runs but no type branch matches, so nothing is added.
			for (short index=0; urls!=null&&index<urls.size(); index++) {
				final String localUrl = urls.get(index).getLocalUrl();
				if (1 == type || 2 == type) {
					View view = inflater.inflate(R.layout.inflate_picture_img, null);
					ImageView imgView = (ImageView) view.findViewById(R.id.section_imgview);
					Bitmap bitmap = SimpleUtils.readBitMap(DownloadDtlActivity.this, localUrl);
					// Height scales with the screen width; the float division keeps the fraction:
					// a 1080-pixel screen and a 540 by 300 bitmap give 2.0 times 300, a height of
					// 600.
					int height = (int) ((float)screenWidth/bitmap.getWidth() * bitmap.getHeight());
					imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
					imgView.setImageBitmap(bitmap);
					viewHolder.sectionImgLayout.addView(view);
				} else if (3 == type) {
					View view = inflater.inflate(R.layout.inflate_video_img, null);
					ImageView imgView = (ImageView) view.findViewById(R.id.section_imgview);
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localUrl, Video.Thumbnails.MICRO_KIND);
					if (bitmap != null) {
						// When the video yields a micro thumbnail it is cropped and scaled to 200
						// by 165; otherwise the layout's own image stays.
						bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 165);
						imgView.setImageBitmap(bitmap);
					}
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(DownloadDtlActivity.this, VideoPlayActivity.class);
							intent.putExtra("video_url", localUrl);
							startActivity(intent);
						}
					});
					viewHolder.sectionImgLayout.addView(view);
				} else if (4 == type) {
					View view = inflater.inflate(R.layout.inflate_audio_img, null);
					final AnimationDrawable animDrawable = (AnimationDrawable) ((ImageView)view.findViewById(R.id.audio_imgview)).getDrawable();
					ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.play_button);
					// The toggle and animation are set before any listener is attached, so
					// restoring a playing clip's state starts no playback.
					boolean isAudioPlay = currentPlayAudio.equals(localUrl);
					toggleButton.setChecked(isAudioPlay);
					if (isAudioPlay) {
						animDrawable.start();
					} else {
						animDrawable.stop();
					}
					toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
							// Checking plays this clip and records it as current; unchecking
							// pauses the player and clears the record, so no row shows as playing.
							if (isChecked) {
								player.playUrl(localUrl);
								currentPlayAudio = localUrl;
								animDrawable.start();
							} else {
								player.pause();
								currentPlayAudio = "";
								animDrawable.stop();
							}
						}
					});
					viewHolder.sectionImgLayout.addView(view);
				}
			}
			return convertView;
		}
		
		class ViewHolder {
			
			TextView sectionNameLabel;
			LinearLayout sectionImgLayout;
			TextView sectionDescLabel;

		}
	}
}
