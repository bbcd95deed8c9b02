/*
 * Shows the splash screen for at least three seconds while a worker thread fetches the store's
 * version info, then opens MainActivity. The version result comes back as message 0 on myHandler.
 * A newer server version opens an update dialog and pauses the countdown through isCheckTime until
 * that dialog is dismissed. controllerIntent either navigates or starts a once-a-second timer that
 * keeps calling it until the deadline passes. A content observer on the download provider turns
 * each change into message 1, which pushes progress to the open dialog.
 */
package com.cyvovo.tvclient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvovo.tvclient.base.BaseActivity;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.page.UpDdateFragment;
import com.cyvovo.tvclient.requestEntity.UpdateInfo;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.DownloadManagerPro;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 设置闪屏页面，创建activity 并继承自BaseActivity类 
 *
 */
public class SplashActivity extends BaseActivity {
	
	/**
	 * Start time in milliseconds, set in onCreate; navigation waits until 3000 ms after this
	 * value.
	 */
	private long initTime;

    private ExecutorService excutor;
	
	/**
	 * Created lazily by controllerIntent and shut down when navigation happens.
	 */
	private ScheduledExecutorService excutorTimer;
	private UpDdateFragment fragment;
	/**
	 * While false, timer ticks do nothing, so the splash stays put behind the update dialog.
	 */
	private boolean isCheckTime=true;

    private DownloadChangeObserver downloadObserver;



	/**
	 * SplashActivity的处理消息队列
	 */
	@SuppressLint("HandlerLeak") 
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// Message 0 carries the version lookup result posted by checkVerson; message 1 carries
			// download progress posted by updateView.
			switch (msg.what) {
			case 0:
				UpdateInfo updateInfo = (UpdateInfo) msg.obj;
				if (updateInfo == null) {
					Log.e("wj", "检测升级失败！");
					controllerIntent();
               } else {
					// A version string such as "1.2" becomes 1.2 and is compared numerically with
					// the installed version; a non-numeric string makes parseDouble throw.
					double netVersonCode = Double.parseDouble(updateInfo.getVersionnum());

					try {
						// 服务器版本更高则弹出升级窗口，否则继续跳转
						if (DataUtils.getAppVersion(SplashActivity.this) < netVersonCode) {
							Log.e("wj", "升級");
							isCheckTime = false;
                            fragment = UpDdateFragment.newInstance(updateInfo, downloadManager, share);
                            fragment.show(getSupportFragmentManager(), "updatefragment");
                            // 弹窗消失时恢复计时并继续跳转
                            fragment.setDialogDismissListener(new UpDdateFragment.OnDialogDismissListener() {
                                @Override
                                public void onDialogDismiss() {
                                    Log.e("wj", "onDialogDismiss");
                                    isCheckTime = true;
                                    controllerIntent();
                                }
                            });

						} else {
							controllerIntent();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				break;

                // 更新下载进度
                case 1:
                   // fragment is set only once the update dialog has been shown, so progress
                   // messages that arrive earlier are dropped.
                   if (fragment != null) {
                        fragment.updateProgress(msg.arg1, msg.arg2);
                    }

                    break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		initTime = System.currentTimeMillis();

        excutor = Executors.newSingleThreadScheduledExecutor();

		// The lookup runs on the single worker thread so the network call stays off the main
		// thread; its result returns through myHandler.
		checkVerson();

        // 监听下载内容变化，更新进度条
        downloadObserver = new DownloadChangeObserver();
        // With notifyForDescendants true, changes under any child URI of the download provider
        // trigger onChange; onDestroy unregisters the observer.
        getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);
	}
	/**
	 * 检查版本
	 */
	private void checkVerson(){
		excutor.execute(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = DataUtils.getAppStoreVersion();
				msg.what = 0;

				myHandler.sendMessage(msg);

			}
		});
	}


	/**
	 * 判断时间和下载进度，控制跳转到正确页面
	 */
	private void controllerIntent() {

		// Example: if the version reply arrives 1200 ms after start, this call schedules the
		// timer, which fires at once and then every second, and the tick near 3200 ms passes the
		// check and opens MainActivity.
		long currentTime = System.currentTimeMillis();
		//the time counter is 3 sencond
		if (currentTime >= initTime + 3000 && isCheckTime) {
			//close the time Controller
			if (excutorTimer != null) {
				excutorTimer.shutdown();
			}
			// Once finish has run, a later call from a timer tick or the dismiss listener does not
			// start MainActivity again.
			if (!isFinishing()) {
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}

		} else {
			// Only one timer is ever created, so later calls before the deadline add no extra
			// schedules.
			if (excutorTimer == null) {
				excutorTimer = Executors.newScheduledThreadPool(1);
				excutorTimer.scheduleAtFixedRate(new Runnable() {
					
					@Override
					public void run() {
						SplashActivity.this.controllerIntent();

					}
				}, 0, 1, TimeUnit.SECONDS);
			}
		}
	}


	/**
	 * 更新升级进度
	 */
	public void updateView() {

		// The download id saved in share selects the download to query, with 0 when none was
		// stored; the three returned values travel as arg1, arg2 and obj of message 1.
		int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(share.getLong(Constants.VERSON_DOWNLOAD_ID, 0));

		myHandler.sendMessage(myHandler.obtainMessage(1, bytesAndStatus[0], bytesAndStatus[1],
				bytesAndStatus[2]));

    }

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        getContentResolver().unregisterContentObserver(downloadObserver);
	}
	
	
	/**
	 * Passing myHandler to the super constructor makes onChange run on that handler's thread
	 * rather than on a binder thread.
	 */
	class DownloadChangeObserver extends ContentObserver {
		
        /** 
         * Creates a content observer. 
         * 创建一个新的ContentObserver ,此处为Handler消息处理程序,处理消息队列中消息
         */
        public DownloadChangeObserver() {
            super(myHandler);
        }
 
        @Override
        public void onChange(boolean selfChange) {
            updateView();
        }
		
	}
	
}
