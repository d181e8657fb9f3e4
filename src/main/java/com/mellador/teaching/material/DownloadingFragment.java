/*
 * Shows the queue of teaching materials waiting to download and downloads each one, with a round
 * progress bar per row. The queue is the app-wide list WonderApplication.resDataList, which the
 * adapter reads directly. The first time a row is bound, a DownloadThread is submitted to a thread
 * pool and stored in downloadThreads. When all of its files are fetched, the thread posts the item
 * to the handler. The handler then writes the item as XML, removes it from the queue and refreshes
 * the list and the parent's count label.
 */
package com.mellador.teaching.material;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kanak.emptylayout.EmptyLayout;
import com.thoughtworks.xstream.XStream;
import com.mellador.teaching.R;
import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.dao.entity.ResDataModel;
import com.mellador.teaching.dao.entity.ResItemModel;
import com.mellador.teaching.dao.entity.ResUrlModel;
import com.mellador.teaching.main.TrajectoryFragment;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.MyThreadPool;
import com.mellador.teaching.util.SimpleUtils;
import com.mellador.teaching.view.RoundProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HandlerLeak")
public class DownloadingFragment extends ListFragment {
	
	private String TAG = DownloadingFragment.class.getSimpleName();
	private LayoutInflater inflater;
	private DownloadingAdapter adapter;
	private Activity act;
	/**
	 * Assigned in onCreate by casting getParentFragment(), so this fragment must be nested in a
	 * TrajectoryFragment or onCreate throws ClassCastException; its count label and toggle buttons
	 * are updated from several methods here.
	 */
	private TrajectoryFragment parentFragment;
	private EmptyLayout emptyLayout;
	/** The download running for each queued item, so binding its row again starts no second one. */
	private Map<ResDataModel, DownloadThread> downloadThreads = new ConcurrentHashMap<ResDataModel, DownloadThread>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentFragment = (TrajectoryFragment) this.getParentFragment(); 
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		act = activity;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// EmptyLayout wraps the list view and swaps between the list and its loading and empty
		// states.
		emptyLayout = new EmptyLayout(act, getListView());
		adapter = new DownloadingAdapter();
		setListAdapter(adapter);
		
		emptyLayout.setEmptyMessage(getResources().getString(R.string.empty_downloading_label));
		emptyLayout.changeEmptyImageResId(R.drawable.no_downloaded);
		// When not logged in, the list is left unloaded here and onResume shows the login prompt
		// instead.
		if (WonderApplication.isLogin) {
			loadData();
		} 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView inflates rows with this inflater, so rows can only be built once the activity
		// has been created.
		inflater = act.getLayoutInflater();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// While this tab is visible, the parent's two toggle buttons are hidden.
		if (isVisibleToUser) {
			parentFragment.scanRecordsToggleBtn.setVisibility(View.GONE);
			parentFragment.downloadedToggleBtn.setVisibility(View.GONE);
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The count is refreshed on every resume because finished downloads shrink the shared list
		// while the fragment is away.
		parentFragment.downloadingLabel.setText(String.valueOf(WonderApplication.resDataList.size()));
		if (!WonderApplication.isLogin) {
			showLoginView();
		} else {
			if (WonderApplication.resDataList.size() > 0) {
				emptyLayout.showLoading();
				adapter.notifyDataSetChanged();
			} else {
				emptyLayout.changeEmptyImageResId(R.drawable.no_downloaded);
				emptyLayout.showEmpty();
				emptyLayout.hideEmptyButton();
			}
		}
	}

	
	
	/**
	 * Refreshes the rows and the count label, and shows the empty state without its button when
	 * the queue is empty.
	 */
	protected void loadData() {
		adapter.notifyDataSetChanged();
		parentFragment.downloadingLabel.setText(String.valueOf(WonderApplication.resDataList.size()));
		if (adapter.getCount() == 0) {
			emptyLayout.changeEmptyImageResId(R.drawable.no_downloaded);
			emptyLayout.showEmpty();
			emptyLayout.hideEmptyButton();
		}
	}

	
	/**
	 * Reads WonderApplication.resDataList in place, and binding a row is also what starts that
	 * item's download.
	 */
	private class DownloadingAdapter extends BaseAdapter {
		MyThreadPool myThreadPool = new MyThreadPool();
		
		@Override
		public int getCount() {
			return WonderApplication.resDataList == null ? 0 : WonderApplication.resDataList.size();
		}

		@Override
		public ResDataModel getItem(int position) {
			return WonderApplication.resDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// A new row is inflated on every call and convertView is ignored, so each bind creates
			// a fresh progress bar.
			View view = inflater.inflate(R.layout.downloading_listitem, viewGroup, false);
			TextView materialNameLabel = (TextView) view.findViewById(R.id.material_name_label);
			TextView materialstageLabel = (TextView) view.findViewById(R.id.material_stage_label);
			TextView materialPublisherLabel = (TextView) view.findViewById(R.id.material_publisher_label);
			RoundProgressBar roundProgressBar = (RoundProgressBar) view.findViewById(R.id.download_progressbar);
			
			ResDataModel itemData = getItem(position);
			materialNameLabel.setText(itemData.getResourceName());
			materialstageLabel.setText(itemData.getStage() + itemData.getSubject());
			materialPublisherLabel.setText(itemData.getPublisher() + itemData.getGrade() + itemData.getTerm());
			// Only the first bind of an item submits a DownloadThread; later binds find it in the
			// map and just point it at the new bar.
			DownloadThread thread = downloadThreads.get(itemData);
			if (thread == null) {
				downloadThreads.put(itemData, thread = new DownloadThread(itemData, roundProgressBar));
				myThreadPool.submit(thread);
			}
			// The running download reports to the most recently bound bar, so progress follows the
			// row that is on screen.
			thread.roundProgressBar = roundProgressBar;
			
			return view;
		}

		public void clear() {
			WonderApplication.resDataList.clear();
			this.notifyDataSetChanged();
		}
		
		
	}
	
	/**
	 * Downloads every URL of one queued item in order, resuming each file from its current length,
	 * then hands the item to the handler.
	 */
	private class DownloadThread extends Thread {
		SimpleDateFormat formater;
		SimpleDateFormat sdf;
		ResDataModel itemData;
		/**
		 * Volatile because getView writes it on the UI thread while the worker reads it for every
		 * chunk.
		 */
		volatile RoundProgressBar roundProgressBar;
		
		DownloadThread(ResDataModel itemData, RoundProgressBar roundProgressBar) {
			this.itemData = itemData;
			this.roundProgressBar = roundProgressBar;
			formater = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		}
		@Override
		public void run() {
			super.run();
			try{
				List<ResUrlModel> downUrls = new ArrayList<ResUrlModel>();
				List<ResItemModel> resources = itemData.getResources();
				// All URLs of all resources are flattened into one list and fetched one after
				// another over the same progress scale.
				for (ResItemModel resource : resources) {
					downUrls.addAll(resource.getUrls());
				}
				
				int len = 0;
				long totalReadSize = 0L;
				// fileSize starts at 100 and grows by each file's Content-Length only when that
				// file is reached; totalReadSize accumulates over all files, counting existing
				// local bytes too.
				long fileSize = 100L;
				byte[] data = new byte[102400]; 
				InputStream inputStream = null;
				RandomAccessFile randomAccessFile = null;
				HttpURLConnection urlConnection = null;
				
				for (ResUrlModel url : downUrls) {
					URL uri = new URL(url.getRemoteUrl());
					Log.d(TAG, uri.getPath());
					urlConnection = (HttpURLConnection) uri.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty("Connection", "Keep-Alive"); 
					urlConnection.setConnectTimeout(300000);// 300second
					
					urlConnection.setAllowUserInteraction(true);
					// Any status other than 200 throws, which ends the whole item and reaches the
					// catch below.
					if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						fileSize += urlConnection.getContentLength();
						Log.d(TAG, "fileSize = " + fileSize);
						File file = new File(url.getLocalUrl());
						totalReadSize += file.length();
						
						Log.d(TAG, "totalReadSize = " + totalReadSize);
						randomAccessFile = new RandomAccessFile(file, "rw");
						// continue after the bytes already saved locally
						randomAccessFile.seek(file.length());
						inputStream = new BufferedInputStream(urlConnection.getInputStream(), 102400);
						// The response starts at byte 0, so the bytes already on disk are skipped
						// before writing; skip may return fewer bytes than asked, so it loops
						// until done or until it returns 0.
						long skipped, left = file.length();
						while (left > 0 && (skipped = inputStream.skip(left)) > 0) {
							left -= skipped;
						}
						
						while ((len = inputStream.read(data)) != -1) {
							randomAccessFile.write(data, 0, len);
							totalReadSize += len;
							// Progress is only updated while below fileSize; e.g. totalReadSize
							// 450 and fileSize 900 give progress 450*360/900 = 180 degrees and
							// text "50%".
							if (totalReadSize < fileSize) {
								roundProgressBar.setProgress(Math.round(totalReadSize * 360.0F / fileSize));
								roundProgressBar.setText(Math.round(((float)totalReadSize/fileSize)*100) + "%");
							}
						}
						inputStream.close();
						randomAccessFile.close();
					} else {
						throw new IOException("HTTP " + urlConnection.getResponseCode());
					}
					urlConnection.disconnect();
				}
				
				/** modify downloadtime */
				itemData.setDownloadtime(formater.format(new Date()));
				itemData.setDownloadTimestamp(sdf.format(new Date()));
				// The finished item goes through the handler, so the XML save and the list change
				// run on the handler's thread, not the worker's.
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = itemData;
				handler.sendMessage(msg);
				
			} catch (Exception e) {
				e.printStackTrace();
				// Dropping the entry lets the next bind of this row start a fresh attempt; the
				// item stays in resDataList.
				downloadThreads.remove(itemData);
			}
		}
	}
	
	
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; what == 0, a finished item,
	 * is the only message handled.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				parentFragment.downloadingLabel.setText(String.valueOf(WonderApplication.resDataList.size()));

				// saveDownlodResToXML removes the item from the shared list; dropping its thread
				// and notifying the adapter then removes the row.
				saveDownlodResToXML((ResDataModel)msg.obj);
				downloadThreads.remove(msg.obj);
				adapter.notifyDataSetChanged();
				
				if (WonderApplication.resDataList.size() == 0) {
					adapter.clear();
					emptyLayout.showEmpty();
				}
				
				
			}
		};
	};
	
	/**
	 * Writes the finished item to <qrcode>.xml in the user's download directory, then takes it off
	 * the queue.
	 */
	private void saveDownlodResToXML(ResDataModel resData) {
		try {
			String username = ConfigUtils.getInstance(act).getUsername(); 
			
			String qrcode = resData.getQrcode();
			
			String filePath = SimpleUtils.createDownloadDir(act, username, qrcode);
			File file = new File(filePath, qrcode + ".xml");
			FileOutputStream fos = new FileOutputStream(file);
			XStream xstream = new XStream();
			// The aliases set the XML element names used for the three model classes.
			xstream.alias("data", ResDataModel.class);
			xstream.alias("resources", ResItemModel.class);
			xstream.alias("urls", ResUrlModel.class);
			
			xstream.toXML(resData, fos);
			fos.close();
			
			// Removal comes only after the XML is written, so any exception above leaves the item
			// queued and its row still listed.
			WonderApplication.resDataList.remove(resData);
			parentFragment.downloadingLabel.setText(String.valueOf(WonderApplication.resDataList.size()));
			Log.e("after downloading mcount", adapter.getCount()+"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the empty view into a login prompt whose button forwards to the login screen.
	 */
	private void showLoginView() {
		emptyLayout.setEmptyViewButtonId(R.id.empty_button);
		emptyLayout.setEmptyButtonResId(R.string.login_label);
		emptyLayout.setEmptyButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SimpleUtils.forwardToLogin(act);
			}
		});
		emptyLayout.changeEmptyImageResId(R.drawable.qrcode_downloaded);
		emptyLayout.showEmpty();
	}
	
}
