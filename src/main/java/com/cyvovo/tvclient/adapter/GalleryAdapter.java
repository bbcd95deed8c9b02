/*
 * Binds the page's list of picture maps to Gallery cells: getView builds or reuses one ImageView
 * per position, turns the map's relative path into a full URL on CommonUtil's image server, and
 * passes it with this adapter's options to the ImageLoader it was given. The list is held by
 * reference, so after the page changes it, notifyDataSetChanged is needed before the gallery shows
 * the new count and pictures.
 */
package com.cyvovo.tvclient.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.CommonUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Banner pictures for the GalleryFlow, one ImageView per picture map. The image is the map's
 * ad_source_resource path on the image server, loaded through the given ImageLoader. The adapter
 * keeps the page's own list, so getCount always follows dataList.
 */
public class GalleryAdapter extends BaseAdapter {
	/**
	 * Only used as the Context for new ImageViews and for reading the dimension resources.
	 */
	private MainActivity activity;
	private ArrayList<Map<String, Object>> dataList;
	/**
	 * Supplied by the caller; every cell's load goes through it.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public GalleryAdapter(MainActivity activity, ArrayList<Map<String, Object>> dataList, ImageLoader imageLoader) {
		this.activity = activity;
		this.dataList = dataList;
		this.imageLoader = imageLoader;
		// Cached in memory and on disc so that moving back to a picture does not fetch it again;
		// RGB_565 stores 2 bytes per pixel instead of 4, with no alpha, and the default product
		// picture covers loading, failure and a missing path.
		this.options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.ic_product_default)
				.showImageOnFail(R.drawable.ic_product_default)
				.showImageForEmptyUri(R.drawable.ic_product_default)
				.build();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A recycled view already has its size and scale type, so only a new one needs them.
		if (convertView == null) {
			imageView = new ImageView(activity);
			// A fixed picture size from the dimension resources; the page draws its focus frame
			// at 1.5 times the size of the selected view.
			imageView.setLayoutParams(new Gallery.LayoutParams(
					activity.getResources().getDimensionPixelSize(R.dimen.s_600),
					activity.getResources().getDimensionPixelSize(R.dimen.s_340)));
			// FIT_XY stretches each picture over the whole cell, ignoring its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			imageView = (ImageView) convertView;
		}
		Map<String, Object> picData = dataList.get(position);
		// A null entry in the list and a missing key both end as a null path.
		Object path = picData == null ? null : picData.get("ad_source_resource");
		String url = null;
		// String.valueOf accepts non-string values; a path "ad/1.jpg" becomes the image server
		// prefix followed by "ad/1.jpg", while "" leaves url null.
		if (path != null && !TextUtils.isEmpty(String.valueOf(path))) {
			url = CommonUtil.getImageServer() + path;
		}
		// A null url shows the empty-uri image.
		imageLoader.displayImage(url, imageView, options);
		return imageView;
	}
}
