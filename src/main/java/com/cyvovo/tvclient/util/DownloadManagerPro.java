/*
 * Wraps the system DownloadManager to read one download by id: each method runs a filtered query,
 * reads the first row if there is one and closes the cursor, so callers poll again, for example
 * after a change on CONTENT_URI, instead of keeping a cursor open.
 */
package com.cyvovo.tvclient.util;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * 查询系统 DownloadManager 中某个下载的进度、状态和失败原因。
 */
public class DownloadManagerPro {
	/**
	 * The downloads provider URI; observe it (with descendants) to hear of progress.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

	private DownloadManager downloadManager;

	public DownloadManagerPro(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	/**
	 * {bytes downloaded so far, total bytes, status}; -1, -1, 0 when the download is unknown.
	 */
	public int[] getBytesAndStatus(long downloadId) {
		// The defaults stay when no row matches; 0 is not one of DownloadManager's status values,
		// so a status of 0 means the id was not found.
		int[] bytesAndStatus = new int[] { -1, -1, 0 };
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if (c.moveToFirst()) {
			bytesAndStatus[0] = (int) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			bytesAndStatus[1] = (int) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		}
		// Closed on both paths, whether a row was found or not.
		c.close();
		return bytesAndStatus;
	}

	/**
	 * The COLUMN_REASON of the download (why it failed), or -1 when unknown.
	 */
	public int getErrorCode(long downloadId) {
		// Stays -1 when the id matches no row.
		int reason = -1;
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if (c.moveToFirst()) {
			// The meaning of the reason depends on the status: an error code for a failed
			// download, a pause reason for a paused one.
			reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
		}
		c.close();
		return reason;
	}
}
