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
     * {bytes downloaded so far, total bytes, status}. Values that cannot be read are -1 for the
     * sizes and 0 for the status.
     */
    public int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[] { -1, -1, 0 };
        Cursor c = query(downloadId);
        if (c == null) {
            return bytesAndStatus;
        }
        try {
            if (c.moveToFirst()) {
                bytesAndStatus[0] = readInt(c, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, -1);
                bytesAndStatus[1] = readInt(c, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, -1);
                bytesAndStatus[2] = readInt(c, DownloadManager.COLUMN_STATUS, 0);
            }
        } catch (RuntimeException e) {
            Logger.e("DownloadManagerPro", "getBytesAndStatus: " + e);
        } finally {
            c.close();
        }
        return bytesAndStatus;
    }

    /**
     * The COLUMN_REASON of the download (why it failed or is paused), or -1 when unknown.
     */
    public int getErrorCode(long downloadId) {
        int reason = -1;
        Cursor c = query(downloadId);
        if (c == null) {
            return reason;
        }
        try {
            if (c.moveToFirst()) {
                reason = readInt(c, DownloadManager.COLUMN_REASON, -1);
            }
        } catch (RuntimeException e) {
            Logger.e("DownloadManagerPro", "getErrorCode: " + e);
        } finally {
            c.close();
        }
        return reason;
    }

    private Cursor query(long downloadId) {
        if (downloadManager == null) {
            return null;
        }
        try {
            return downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        } catch (RuntimeException e) {
            Logger.e("DownloadManagerPro", "query " + downloadId + ": " + e);
            return null;
        }
    }

    private static int readInt(Cursor c, String column, int defaultValue) {
        int index = c.getColumnIndex(column);
        if (index < 0) {
            return defaultValue;
        }
        return c.getInt(index);
    }
}
