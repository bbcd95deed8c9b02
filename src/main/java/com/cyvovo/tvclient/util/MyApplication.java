package com.cyvovo.tvclient.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序类：初始化图片加载器，记录打开的Activity以便一次退出。
 * It must be named in the manifest (android:name=".util.MyApplication"); it is also the Context
 * that DataUtils uses when it has none of its own.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private List<Activity> activityList = new LinkedList<Activity>();

    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            // Only when the manifest does not name this class: a stand-in that can still
            // record and finish activities, but is not a usable Context.
            instance = new MyApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (MyApplication.class) {
            if (instance != null && instance != this) {
                activityList.addAll(instance.activityList);
            }
            instance = this;
        }
        initImageLoader(this);
    }

    /**
     * Records an activity so that exit() can finish it. Activities already finishing are dropped.
     */
    public void addActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // UIL must be initialised before first use, even if onCreate above never ran
        initImageLoader(activity.getApplicationContext());
        synchronized (activityList) {
            for (Activity a : new ArrayList<Activity>(activityList)) {
                if (a.isFinishing() || a.isDestroyed()) {
                    activityList.remove(a);
                }
            }
            if (!activityList.contains(activity)) {
                activityList.add(activity);
            }
        }
    }

    /**
     * Finishes every recorded activity, which ends the application's UI.
     */
    public void exit() {
        List<Activity> copy;
        synchronized (activityList) {
            copy = new ArrayList<Activity>(activityList);
            activityList.clear();
        }
        for (Activity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private static void initImageLoader(Context context) {
        if (context == null) {
            return;
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        synchronized (imageLoader) {
            if (imageLoader.isInited()) {
                return;
            }
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(3)
                    .defaultDisplayImageOptions(options)
                    .build();
            imageLoader.init(config);
        }
    }
}
