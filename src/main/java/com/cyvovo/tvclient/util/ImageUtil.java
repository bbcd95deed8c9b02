package com.cyvovo.tvclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cyvovo.tvclient.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * 图片加载（Universal Image Loader，在 MyApplication 中初始化）。A URL that cannot be loaded
 * (empty, a bare server prefix, unreachable) leaves the view without the image; it never throws.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";
    private static DisplayImageOptions defaultOptions;

    /**
     * Loads the image at url into view asynchronously: into the image of an ImageView (or
     * ImageButton), into the background of any other view.
     */
    public static void loadImage(Context context, final View view, String url) {
        if (view == null) {
            return;
        }
        try {
            ImageLoader imageLoader = loader(context);
            if (imageLoader == null) {
                return;
            }
            if (view instanceof ImageView) {
                imageLoader.displayImage(url, (ImageView) view);
            } else {
                imageLoader.loadImage(url, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                        if (bitmap != null) {
                            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                        Logger.e(TAG, "load failed: " + imageUri);
                    }
                });
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "loadImage " + url + ": " + e);
        }
    }

    /**
     * Shows a bitmap that is already at hand (a copy of it, so that recycling the source, e.g.
     * a drawing cache, does not blank the view).
     */
    public static void loadImage(Context context, ImageView view, Bitmap bitmap) {
        if (view == null) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            view.setImageBitmap(null);
            return;
        }
        Bitmap.Config config = bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig();
        Bitmap copy = bitmap.copy(config, false);
        view.setImageBitmap(copy != null ? copy : bitmap);
    }

    /**
     * Like loadImage, with ic_product_default shown while loading and when there is no image.
     */
    public static void loadImageWithDefault(Context context, ImageView view, String url) {
        if (view == null) {
            return;
        }
        try {
            ImageLoader imageLoader = loader(context);
            if (imageLoader == null) {
                view.setImageResource(R.drawable.ic_product_default);
                return;
            }
            imageLoader.displayImage(url, view, defaultOptions());
        } catch (RuntimeException e) {
            Logger.e(TAG, "loadImageWithDefault " + url + ": " + e);
        }
    }

    private static synchronized DisplayImageOptions defaultOptions() {
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_product_default)
                    .showImageForEmptyUri(R.drawable.ic_product_default)
                    .showImageOnFail(R.drawable.ic_product_default)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
        }
        return defaultOptions;
    }

    /**
     * The shared ImageLoader. MyApplication initialises it; should that not have happened yet,
     * it is initialised here with the default configuration.
     */
    private static ImageLoader loader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited() && context != null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            synchronized (imageLoader) {
                if (!imageLoader.isInited()) {
                    imageLoader.init(ImageLoaderConfiguration.createDefault(appContext));
                }
            }
        }
        return imageLoader.isInited() ? imageLoader : null;
    }
}
