/*
 * Thin wrappers over the ImageLoader singleton: loadImage uses displayImage for ImageViews and a
 * background load for other views, and loadImageWithDefault adds this class's shared options.
 */
package com.cyvovo.tvclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cyvovo.tvclient.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * 图片加载（Universal Image Loader，在 MyApplication 中初始化）。
 */
public class ImageUtil {
	/**
	 * Built once and shared by every loadImageWithDefault call.
	 */
	private static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_product_default)
			.showImageForEmptyUri(R.drawable.ic_product_default)
			.showImageOnFail(R.drawable.ic_product_default)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

	/**
	 * Loads the image at url into view asynchronously: into the image of an ImageView (or
	 * ImageButton), into the background of any other view.
	 */
	public static void loadImage(Context context, final View view, String url) {
		if (view instanceof ImageView) {
			// Without options, the loader uses the defaults given to it in MyApplication.onCreate,
			// so no placeholder is shown.
			ImageLoader.getInstance().displayImage(url, (ImageView) view);
		} else {
			// loadImage gives no view to the loader, so nothing changes until the bitmap arrives,
			// and a failure leaves the old background in place.
			ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
					// The bitmap is wrapped with the view's resources, so the drawable gets the
					// screen density of that view.
					view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
				}
			});
		}
	}

	/**
	 * Shows a bitmap that is already at hand.
	 */
	public static void loadImage(Context context, ImageView view, Bitmap bitmap) {
		view.setImageBitmap(bitmap);
	}

	/**
	 * Like loadImage, with ic_product_default shown while loading and when there is no image.
	 */
	public static void loadImageWithDefault(Context context, ImageView view, String url) {
		ImageLoader.getInstance().displayImage(url, view, defaultOptions);
	}
}
