/*
 * Sets itself as the static instance and initializes the ImageLoader singleton in onCreate, before
 * any activity starts, so getInstance and ImageLoader calls made from activities find both ready.
 * It also keeps a list of the activities callers add, which exit finishes all at once.
 */
package com.cyvovo.tvclient.util;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序类：初始化图片加载器，记录打开的Activity以便一次退出。
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// These become the loader's default options, used by every displayImage call that passes
		// none.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// At most three images load at the same time.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.threadPoolSize(3)
				.defaultDisplayImageOptions(options)
				.build());
	}

	/**
	 * Records an activity so that exit() can finish it.
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every recorded activity, which ends the application's UI.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared after the loop, so a later exit does not finish the same activities again.
		activityList.clear();
	}
}
