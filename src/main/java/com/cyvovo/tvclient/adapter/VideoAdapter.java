/*
 * Binds the page's list of video maps to grid cells through the ViewHolder pattern: a new cell is
 * inflated once and its three child views are cached in its tag, then every call clears the
 * background, sets the two texts and starts the thumbnail load through the ImageLoader singleton
 * that MyApplication initializes. The list is held by reference, so the page's changes show after
 * notifyDataSetChanged.
 */
package com.cyvovo.tvclient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvovo.tvclient.R;

import java.util.List;
import java.util.Map;

/**
 * Grid cells of the video page, one per video map: the THUMBNAIL image (a full URL), the TITLE
 * and the DESC text, from R.layout.item_video_page_one_row. The pages use a cell's background as
 * the highlight of the playing video, so every cell is handed out with no background.
 */
public class VideoAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;
	private DisplayImageOptions options;

	public VideoAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
		// The thumbnail placeholder stays while loading, on failure and for a null THUMBNAIL;
		// caching in memory and on disc avoids downloading a thumbnail again when its cell is
		// bound again.
		this.options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.video_item_thumb)
				.showImageOnFail(R.drawable.video_item_thumb)
				.showImageForEmptyUri(R.drawable.video_item_thumb)
				.build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_page_one_row, parent, false);
			holder = new ViewHolder();
			holder.ivThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_info);
			// Stored so that a recycled cell skips the three findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled cell may still carry the highlight of the item it showed before.
		convertView.setBackgroundDrawable(null);

		Map<String, Object> video = list.get(position);
		// The casts require TITLE, DESC and THUMBNAIL to be Strings or null; any other value type
		// fails here with ClassCastException.
		holder.tvTitle.setText((String) video.get("TITLE"));
		holder.tvDesc.setText((String) video.get("DESC"));
		ImageLoader.getInstance().displayImage((String) video.get("THUMBNAIL"), holder.ivThumbnail, options);
		return convertView;
	}

	/**
	 * Holds the child views of one inflated cell; it lives in the cell's tag for as long as the
	 * cell is recycled.
	 */
	static class ViewHolder {
		ImageView ivThumbnail;
		TextView tvTitle;
		TextView tvDesc;
	}
}
