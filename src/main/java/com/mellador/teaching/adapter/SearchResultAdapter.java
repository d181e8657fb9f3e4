/*
 * Backs a list of search results in which each row shows a result's image, title and content. The
 * constructor keeps the caller's list, gets a layout inflater and sets up the image loader and its
 * display options. getView inflates the row layout only when no recycled view is offered, and
 * caches the row's three child views in a ViewHolder stored as the view's tag. It then fills those
 * views from the list entry at the requested position, and each position doubles as its item id.
 */
package com.mellador.teaching.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kanak.emptylayout.EmptyLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mellador.teaching.R;
import com.mellador.teaching.entity.SearchResult;
import com.mellador.teaching.util.ImageCacheUtility;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference, so changes the caller makes to this list show up after
	 * notifyDataSetChanged.
	 */
	private List<SearchResult> list;
	private LayoutInflater inflater;
	private EmptyLayout emptyLayout;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    

	public SearchResultAdapter(List<SearchResult> list, Context context) {
		this.mContext = context;
		this.list = list;
		inflater = LayoutInflater.from(mContext);
		
        imageLoader = ImageLoader.getInstance();
        // The loader is the library's process-wide singleton, initialised here with its default
        // configuration built from this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        
        // Options used for every image request in getView, built by ImageCacheUtility from
        // R.drawable.default_small.
        options = ImageCacheUtility.initImageCacheOptions(R.drawable.default_small);
        
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view requests no rows and neither getItem nor
		// getView touch the list.
		return (list != null) ? list.size() : 0;
	}

	@Override
	public SearchResult getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Only a fresh row is inflated and searched with findViewById; a recycled row already
		// carries its ViewHolder in the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with no parent, so the list supplies the row's layout params rather than
			// the root of the XML.
			convertView = inflater.inflate(R.layout.activity_search_results_item, null);
			viewHolder.search_img = (ImageView) convertView
					.findViewById(R.id.search_img);
			viewHolder.search_title = (TextView) convertView
					.findViewById(R.id.search_title);
			viewHolder.seatrch_content = (TextView) convertView
					.findViewById(R.id.search_content);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
        
    	// The image is loaded into the holder's ImageView, which a recycled row reuses for
    	// whatever position it now shows.
    	imageLoader.displayImage(list.get(position).getSearch_img(),viewHolder.search_img,options);
		
		viewHolder.search_title.setText(list.get(position)
				.getSearch_title());
		viewHolder.seatrch_content.setText(list.get(position)
				.getSearch_content());

		return convertView;
	}

	/**
	 * Static holder so it keeps no reference to the adapter.
	 */
	public static class ViewHolder {

		ImageView search_img;
		TextView search_title;
		TextView seatrch_content;
	}
}
