/*
 * Keeps one self-update download of the app under watch for every screen built on this activity.
 * onCreate gets the system DownloadManager, wraps it in DownloadManagerPro, opens the default
 * shared preferences and registers a receiver for finished downloads; onDestroy unregisters it.
 * Each completion broadcast leads to queryDownloadStatus, which looks up the download id saved
 * under VERSON_DOWNLOAD_ID in those preferences. It then either launches the package installer on
 * the fetched APK or reports the failure and cleans up.
 */
package com.cyvovo.tvclient.base;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.DownloadManagerPro;

import java.io.File;

public class BaseActivity extends FragmentActivity {
	protected DownloadManager downloadManager;
	protected DownloadManagerPro downloadManagerPro;
	protected SharedPreferences share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("wj", "BaseActivity");
		downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
		share = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		downloadManagerPro = new DownloadManagerPro(downloadManager);
		// The receiver is registered here and removed in onDestroy, so it lives exactly as long as
		// this activity instance.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's own download id is only logged; the status check below always uses
			// the stored id, so any finished download triggers it.
			Log.e("intent", "" + intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
			BaseActivity.this.queryDownloadStatus();
		}
	};

	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		// If no id was ever stored, the filter uses 0.
		query.setFilterById(share.getLong(Constants.VERSON_DOWNLOAD_ID, 0));
		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			// PAUSED and PENDING have no break and fall through into the RUNNING branch, so all
			// three only log.
			case DownloadManager.STATUS_PAUSED:
				Log.e("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.e("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				// 正在下载，不做任何事情
				Log.e("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 完成
				Log.e("down", "下载完成");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The activity is started from the application context, which is not an activity,
				// so Android needs NEW_TASK here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The APK is expected in the public Downloads directory under DOWNLOAD_APK_NAME,
				// not at the path the download row records.
				intent.setDataAndType(
						Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + Constants.DOWNLOAD_APK_NAME),
						"application/vnd.android.package-archive");
				getApplicationContext().startActivity(intent);
				break;
			case DownloadManager.STATUS_FAILED:
				// 清除已下载的内容
				Log.e("down", "STATUS_FAILED：" + downloadManagerPro.getErrorCode(share.getLong(Constants.VERSON_DOWNLOAD_ID, 0)));
				AlertUtils.alert(this, "下载失败，请重试！");
				downloadManager.remove(share.getLong(Constants.VERSON_DOWNLOAD_ID, 0));
				// clear() wipes every key in the default preferences, not only the stored download
				// id.
				share.edit().clear().commit();
				break;
			}
		}
		c.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		this.unregisterReceiver(receiver);
	}
}
