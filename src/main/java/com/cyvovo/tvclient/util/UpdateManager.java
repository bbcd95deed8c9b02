/*
 * Runs the update flow on the main thread through dialogs and one worker thread: checkUpdate
 * compares versions and shows the notice, its confirm button opens the progress dialog and starts
 * download, and download reports progress, success or failure as messages to mHandler, which moves
 * the bar, starts the installer or shows an error. Every way out of the flow (later, cancel,
 * failure, install) calls holdStart(false), matching the holdStart(true) made in checkUpdate.
 */
package com.cyvovo.tvclient.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.UpdateCheckingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 软件更新：比较版本，提示更新，下载 APK 并显示进度，下载完成后启动安装。
 * The info map holds "version" (compared as a number with the installed versionName), "name"
 * (the APK file name) and "url" (where to download it). While the notice or the download is
 * up, UpdateCheckingActivity.canUpdateSystem is true, which holds its jump to MainActivity.
 */
public class UpdateManager {
	/**
	 * Message codes from download to mHandler; for DOWNLOAD, arg1 carries the percent.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAILED = 3;

	private Context mContext;
	private HashMap<String, String> mUpdateInfo;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private File mApkFile;
	/**
	 * Written by the cancel button on the main thread and read by the download loop on the worker
	 * thread; volatile makes the change visible there.
	 */
	private volatile boolean cancelUpdate = false;

	/**
	 * Bound to the main looper, so the dialogs and toast it touches are used on the UI thread
	 * whichever thread sent the message.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请重试！", Toast.LENGTH_SHORT).show();
				holdStart(false);
				break;
			default:
				break;
			}
		}
	};

	public UpdateManager(Context context, HashMap<String, String> info) {
		this.mContext = context;
		this.mUpdateInfo = info;
	}

	/**
	 * Offers the update when the server's version is newer, else says the app is up to date.
	 */
	public void checkUpdate() {
		if (isUpdate()) {
			holdStart(true);
			showNoticeDialog();
		} else {
			Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isUpdate() {
		try {
			// Compared as numbers: a server "1.3" against an installed "1.2" gives true and equal
			// versions give false; an installed package that cannot be found counts as up to date.
			return Double.parseDouble(mUpdateInfo.get("version")) > DataUtils.getAppVersion(mContext);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				holdStart(false);
			}
		});
		// Not cancelable, so the back key cannot close the notice; only the two buttons can, and
		// each of them leads to releasing the hold.
		builder.setCancelable(false);
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// Assigned before the thread starts, so the first DOWNLOAD message finds the bar.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
				holdStart(false);
			}
		});
		builder.setCancelable(false);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Also set before the thread starts: download writes this file and installApk later opens
		// the same one, named after "name" plus ".apk" in the app's external cache directory.
		mApkFile = new File(mContext.getExternalCacheDir(), mUpdateInfo.get("name") + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	/**
	 * Runs on the download thread and reports to mHandler.
	 */
	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUpdateInfo.get("url")).openConnection();
			// -1 when the server sends no length; the percent then stays 0.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(mApkFile);
			byte[] buf = new byte[4096];
			int count = 0;
			int n;
			// The cancel flag is checked before each read, so cancelling stops the copy after the
			// current chunk.
			while (!cancelUpdate && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				count += n;
				// One message per chunk: 500,000 of 2,000,000 bytes gives 500000 * 100 / 2000000 =
				// 25.
				mHandler.obtainMessage(DOWNLOAD, length > 0 ? count * 100 / length : 0, 0).sendToTarget();
			}
			out.close();
			in.close();
			// A cancelled download sends nothing, since the cancel button has already released the
			// hold.
			if (!cancelUpdate) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (IOException e) {
			// Any I/O error, on connect, read or write, closes the progress dialog and shows the
			// failure toast through mHandler.
			mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
	}

	/**
	 * Hands the downloaded APK to the system installer.
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed to start an activity from a Context that may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
		holdStart(false);
	}

	/**
	 * true keeps UpdateCheckingActivity from jumping to MainActivity; false lets it go on.
	 */
	private void holdStart(boolean hold) {
		// With any other context there is no flag to set, and the call has no effect.
		if (mContext instanceof UpdateCheckingActivity) {
			((UpdateCheckingActivity) mContext).canUpdateSystem = hold;
		}
	}
}
