/*
 * Tests the update path through SplashActivity and UpdateCheckingActivity against the Store's
 * "version" entry. offer raises it to 2.0 before a test, and the After method back puts 1.0 back
 * so later tests see no update. Tests find the update dialog fragment by its tag and click its
 * buttons. They then drive Robolectric's shadow DownloadManager through the id the app keeps in
 * default shared preferences. Broadcasting ACTION_DOWNLOAD_COMPLETE then reaches the app's install
 * or failure handling.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.util.DownloadManagerPro;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The version check at the start, the update dialog, the download and the install. */
public class UpdateTest extends AppTest {

    /** Makes the stub offer version 2.0, optional or forced, for this test. */
    private static void offer(String force) throws Exception {
        // Writes into the shared Store map, so the offer stays in place past this test until
        // back() resets it; "0" is used for an optional update and "1" for a forced one.
        Store.get().map("version").put("versionnum", "2.0").put("forceupdate", force);
    }

    @After
    public void back() throws Exception {
        // Restores the no-update values; without this, every later splash screen in the run would
        // show the dialog.
        Store.get().map("version").put("versionnum", "1.0").put("forceupdate", "0");
    }

    private static DialogFragment updateDialog(final SplashActivity splash) throws Exception {
        // The fragment can be found before its view exists, so the wait needs both a tagged
        // fragment and a non-null view before callers read widgets from it.
        waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("updatefragment") != null
                && ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("updatefragment")).getView() != null);
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("updatefragment");
    }

    private static ShadowDownloadManager downloads(Activity a) {
        return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Completes the download the app enqueued with that status and tells the app. */
    private static void finishDownload(Activity a, int status) {
        // Reads back the id the app stored under this key when it enqueued, so the status is set
        // on the app's own request.
        long id = PreferenceManager.getDefaultSharedPreferences(a).getLong("VERSON_DOWNLOAD_ID", 0);
        shadowOf(downloads(a).getRequest(id)).setStatus(status);
        // The status is set first, because the app's receiver reads it when this broadcast
        // arrives.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Test
    public void optionalUpdateDownloadsGoesOnAndInstalls() throws Exception {
        offer("0");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View dialog = updateDialog(splash).getView();
        assertEquals("修复已知问题\n优化加载速度", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());

        dialog.findViewById(R.id.button_ensure).performClick();
        // Pressing the ensure button enqueues exactly one request, and that request's URI must
        // point at the APK file.
        assertEquals(1, downloads(splash).getRequestCount());
        long id = PreferenceManager.getDefaultSharedPreferences(splash).getLong("VERSON_DOWNLOAD_ID", 0);
        assertEquals("http://api.shop.example/CyvoVoTVClient.apk",
                shadowOf(downloads(splash).getRequest(id)).getUri().toString());
        // An optional update lets the splash go on to MainActivity while the download still runs.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        finishDownload(splash, DownloadManager.STATUS_SUCCESSFUL);
        // The install intent is looked for in the application's record of started activities, not
        // the splash's.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The package-archive MIME type marks the intent as an install, and its data must end in
        // the downloaded file name.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/CyvoVoTVClient.apk"));
    }

    @Test
    public void forcedUpdateShowsProgressAndCancelClosesTheApp() throws Exception {
        offer("1");
        // External storage is marked mounted before the splash starts, so the app finds storage
        // available when it downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        DialogFragment fragment = updateDialog(splash);
        View dialog = fragment.getView();
        dialog.findViewById(R.id.button_ensure).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linear_update_progress).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.linear_update_info).getVisibility());
        // A forced update's dialog must not close on Back.
        assertFalse(fragment.isCancelable());
        // the device's download moves on
        long id = PreferenceManager.getDefaultSharedPreferences(splash).getLong("VERSON_DOWNLOAD_ID", 0);
        // The shadow request reports 300 of 1000 bytes.
        shadowOf(downloads(splash).getRequest(id)).setTotalSize(1000);
        shadowOf(downloads(splash).getRequest(id)).setBytesSoFar(300);
        // Notifying the downloads content URI stands in for the system's change signal; the bar
        // then has to show progress 300 with max 1000.
        splash.getContentResolver().notifyChange(DownloadManagerPro.CONTENT_URI, null);
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressbar);
        waitFor(() -> bar.getProgress() == 300 && bar.getMax() == 1000);

        // In the forced case the later button cancels everything: the request is removed (count
        // 0), the splash finishes, and no MainActivity was started.
        dialog.findViewById(R.id.button_ensure_later).performClick();
        assertEquals(0, downloads(splash).getRequestCount());
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void updateDialogOutlivesAConfigurationChange() throws Exception {
        offer("0");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        updateDialog(splash.get());
        // recreate destroys the activity and builds a new one. updateDialog must find the restored
        // fragment by its tag on the new instance, and its text and ensure button must still work.
        splash.recreate();   // a configuration change, as the system makes it
        View dialog = updateDialog(splash.get()).getView();
        assertEquals("修复已知问题\n优化加载速度", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        dialog.findViewById(R.id.button_ensure).performClick();
        assertEquals(1, downloads(splash.get()).getRequestCount());
    }

    @Test
    public void failedDownloadIsToldAndRemoved() throws Exception {
        offer("0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        updateDialog(splash).getView().findViewById(R.id.button_ensure).performClick();
        finishDownload(splash, DownloadManager.STATUS_FAILED);
        // The toast appears after the broadcast is handled, so the test waits for its text. It
        // then checks that the failed request was removed from the download manager.
        waitFor(() -> "下载失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, downloads(splash).getRequestCount());
    }

    @Test
    public void updateCheckingScreenGoesOnOrOffersTheUpdate() throws Exception {
        // With no offer, the checking screen runs to its end ("100 %") and starts the next
        // activity.
        final UpdateCheckingActivity plain = Robolectric.buildActivity(UpdateCheckingActivity.class).setup().get();
        waitFor(() -> shadowOf(plain).peekNextStartedActivity() != null);
        assertEquals("100 %", ((TextView) plain.findViewById(R.id.completedProgressText)).getText().toString());

        offer("0");
        final UpdateCheckingActivity offered = Robolectric.buildActivity(UpdateCheckingActivity.class).setup().get();
        // canUpdateSystem is read straight off the activity. Both it and the alert must be set
        // before the positive button is pressed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && offered.canUpdateSystem);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing positive replaces the notice with another alert, which must hold the update
        // progress view.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress));
        // the first screen's start of MainActivity may still be on record: the install comes after it
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so repeated calls drain the
            // earlier MainActivity start until the install intent appears.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
        // After the install, the offered screen must itself start an activity.
        waitFor(() -> shadowOf(offered).peekNextStartedActivity() != null);
    }
}
