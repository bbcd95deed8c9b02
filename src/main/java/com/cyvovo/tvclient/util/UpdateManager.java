package com.cyvovo.tvclient.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.UpdateCheckingActivity;
import com.cyvovo.tvclient.constants.Constants;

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
    private static final String TAG = "UpdateManager";
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAILED = 3;

    private Context mContext;
    private HashMap<String, String> mHashMap;
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    private File mApkFile;
    private volatile boolean cancelUpdate = false;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DOWNLOAD:
                if (mProgress != null) {
                    mProgress.setProgress(msg.arg1);
                }
                break;
            case DOWNLOAD_FINISH:
                dismissDownloadDialog();
                installApk();
                break;
            case DOWNLOAD_FAILED:
                dismissDownloadDialog();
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
        this.mHashMap = info == null ? new HashMap<String, String>() : info;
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
        String serverVersion = mHashMap.get("version");
        if (serverVersion == null) {
            return false;
        }
        try {
            return Double.parseDouble(serverVersion.trim()) > DataUtils.getAppVersion(mContext);
        } catch (NumberFormatException e) {
            Logger.e(TAG, "bad server version: " + serverVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "own package not found: " + e.getMessage());
        }
        return false;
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
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                holdStart(false);
            }
        });
        builder.create().show();
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.soft_updating);
        View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        if (mProgress != null) {
            mProgress.setMax(100);
            mProgress.setProgress(0);
        }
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
        downloadApk();
    }

    private void downloadApk() {
        cancelUpdate = false;
        mApkFile = new File(saveDir(), apkName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(mHashMap.get("url"), mApkFile);
            }
        }, "apk-download").start();
    }

    /**
     * Runs on the download thread and reports to mHandler.
     */
    private void download(String url, File target) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        boolean done = false;
        try {
            if (url == null || url.trim().length() == 0) {
                throw new IOException("no download url");
            }
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            long length = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(target);
            byte[] buf = new byte[4096];
            long count = 0;
            int lastProgress = -1;
            int n;
            while (!cancelUpdate && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                count += n;
                if (length > 0) {
                    int progress = (int) (count * 100 / length);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mHandler.obtainMessage(DOWNLOAD, progress, 0).sendToTarget();
                    }
                }
            }
            done = !cancelUpdate;
        } catch (IOException e) {
            Logger.e(TAG, "download " + url + ": " + e);
        } catch (RuntimeException e) {
            Logger.e(TAG, "download " + url + ": " + e);
        } finally {
            closeQuietly(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    done = false;
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (done) {
            target.setReadable(true, false);
            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
        } else {
            target.delete();
            if (!cancelUpdate) {
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }
        }
    }

    /**
     * Hands the downloaded APK to the system installer.
     */
    private void installApk() {
        if (mApkFile == null || !mApkFile.exists()) {
            holdStart(false);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no installer: " + e.getMessage());
        } catch (RuntimeException e) {
            Logger.e(TAG, "install: " + e);
        }
        // should the installation be declined, the app still goes on
        holdStart(false);
    }

    private File saveDir() {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = mContext.getExternalCacheDir();
        }
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The "name" of the info map as a plain file name ending in .apk, or the default APK name.
     */
    private String apkName() {
        String name = mHashMap.get("name");
        if (name != null) {
            name = name.trim().replace('/', '_').replace('\\', '_');
        }
        if (name == null || name.length() == 0 || name.startsWith(".")) {
            return Constants.DOWNLOAD_APK_NAME;
        }
        return name.toLowerCase().endsWith(".apk") ? name : name + ".apk";
    }

    private void dismissDownloadDialog() {
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            try {
                mDownloadDialog.dismiss();
            } catch (RuntimeException e) {
                Logger.e(TAG, "dismiss: " + e);
            }
        }
    }

    /**
     * true keeps UpdateCheckingActivity from jumping to MainActivity; false lets it go on.
     */
    private void holdStart(boolean hold) {
        if (mContext instanceof UpdateCheckingActivity) {
            ((UpdateCheckingActivity) mContext).canUpdateSystem = hold;
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
