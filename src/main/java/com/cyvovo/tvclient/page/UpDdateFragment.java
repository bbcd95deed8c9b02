/*
 * A dialog that offers an app update described by UpdateInfo. It shows the version description one
 * item per line and, on confirm, queues the APK through the system DownloadManager. The download
 * id is stored in shared preferences so an earlier download can be removed before a new one
 * starts, or when the user quits. A forceupdate value of "0" makes the update optional: confirm
 * dismisses the dialog and downloads in the background, cancel just dismisses, and the dismiss
 * listener is notified. Any other value keeps the dialog open showing progress, and cancel or
 * dismiss finish the activity. Create it with newInstance so that info is in the arguments
 * onCreate reads.
 */
package com.cyvovo.tvclient.page;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.requestEntity.UpdateInfo;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.DataUtils;

import java.io.File;

public class UpDdateFragment extends DialogFragment implements View.OnClickListener {
	private DownloadManager downloadManager;
	private SharedPreferences share;
	private UpdateInfo info;
	private TextView tvUpdateInfo;
	private Button btnEnsure;
	private Button btnCancle;
	private Button btnUpdateLater;
	private LinearLayout linearInfo;
	private LinearLayout linearPro;
	private ProgressBar pb;
	private OnDialogDismissListener dialogDismissListener;
	/**
	 * 设置样式为无标题，皮肤为透明
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Transparent);
		// Read again here, since a fragment the system recreates (after a configuration change)
		// keeps only its arguments, not the fields newInstance set.
		info = (UpdateInfo) getArguments().getSerializable("info");
		// These replace whatever newInstance assigned, so both fields are always taken from the
		// current activity.
		downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		share = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	}

	/**
	 * 构建视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_update, container, false);
		tvUpdateInfo = (TextView) view.findViewById(R.id.tv_info);
		btnEnsure = (Button) view.findViewById(R.id.button_ensure);
		btnCancle = (Button) view.findViewById(R.id.button_cancel);
		btnUpdateLater = (Button) view.findViewById(R.id.button_ensure_later);
		linearInfo = (LinearLayout) view.findViewById(R.id.linear_update_info);
		linearPro = (LinearLayout) view.findViewById(R.id.linear_update_progress);
		pb = (ProgressBar) view.findViewById(R.id.progressbar);
		btnEnsure.setOnClickListener(this);
		btnCancle.setOnClickListener(this);
		btnUpdateLater.setOnClickListener(this);
		// Together with the Transparent style, this leaves only the layout's own drawing visible.
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		return view;
	}

	/**
	 * 构建view成功
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The description is split into items, each trimmed and joined with newlines, with no
		// newline after the last. For example, items " fix A " and "fix B" give "fix A\nfix B".
		String[] infoArr = info.getVersiondescription().split("\uff1b");
		StringBuffer sbInfo = new StringBuffer();
		if (infoArr != null){	
			for(int i = 0; i < infoArr.length; i++){
				if (i != infoArr.length -1){
					sbInfo.append(infoArr[i].trim() + '\n');
				} else {
					sbInfo.append(infoArr[i].trim());
				}
			}
			tvUpdateInfo.setText(sbInfo);
		}
		// Initial focus goes to the confirm button.
		btnEnsure.requestFocus();
	}
	
	/**
	 * The fields set here hold only until onCreate, which reads info back from the arguments and
	 * fetches the two services again.
	 */
	public static UpDdateFragment newInstance(UpdateInfo info, DownloadManager downloadManager,SharedPreferences share){
		UpDdateFragment frag = new UpDdateFragment();
		frag.downloadManager = downloadManager;
		frag.share = share;
		frag.info = info;
		Bundle args = new Bundle();
		args.putSerializable("info", info);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onClick(View v) {
		if (v == btnEnsure) {
			// Optional update: the dialog closes and the download continues in the background.
			if("0".equals(info.getForceupdate())){
				AlertUtils.alert(getActivity(), "正在下载最新版本…");
				dismiss();
				downApk();
			}else {
				// A forced update needs external storage, because the APK goes to the public
				// Downloads directory.
				if (!DataUtils.ExistSDCard()) {
					AlertUtils.alert(getActivity(), "请检查您的SdCard等外接设备！");
				} else {
					linearInfo.setVisibility(View.GONE);
					linearPro.setVisibility(View.VISIBLE);
					// Once a forced download starts, back cannot close the dialog. Focus moves to
					// the update-later button, whose branch below removes the download and
					// finishes the activity.
					setCancelable(false);
					btnUpdateLater.requestFocus();
					downApk();
				}
			}
		} else if(v == btnCancle) {
			// Cancelling an optional update only closes the dialog, while cancelling a forced one
			// closes the whole activity.
			if("0".equals(info.getForceupdate())){
				dismiss();
			}else {
				getActivity().finish();
			}
		} else {
			// Removes the stored download, using 0 when none was saved, before finishing.
			downloadManager.remove(share.getLong(Constants.VERSON_DOWNLOAD_ID, 0));
			getActivity().finish();
		}
	}
	
	private void downApk() {
		// Removing the previously stored id first means only the newest download is tracked under
		// that key.
		downloadManager.remove(share.getLong(Constants.VERSON_DOWNLOAD_ID, 0));
		String url = info.getUpdateurl();
		Log.e("wj", "开始下载！");
		Uri resource = Uri.parse(url);  
		DownloadManager.Request request = new DownloadManager.Request(resource);  
		// No roaming, a hidden notification and no entry in the downloads UI.
		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		request.setVisibleInDownloadsUi(false);
		File folder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Creates the Downloads folder when it is missing so the destination set below can be
		// written.
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Constants.DOWNLOAD_APK_NAME);
		long id = downloadManager.enqueue(request);
		// commit writes the id synchronously, so later remove calls can find it.
		share.edit().putLong(Constants.VERSON_DOWNLOAD_ID, id).commit();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.e("wj","onDismiss");
		// An optional update hands control back through the listener. A forced update, or a null
		// info, finishes the activity.
		if(info != null && "0".equals(info.getForceupdate())){
			if(dialogDismissListener != null){
				dialogDismissListener.onDialogDismiss();
			}
		} else {
			if(getActivity() != null)
				getActivity().finish();
		}
	}

	public void setDialogDismissListener(
			OnDialogDismissListener dialogDismissListener) {
		this.dialogDismissListener = dialogDismissListener;
	}

	public interface OnDialogDismissListener {
		void onDialogDismiss();
	}
	
	/**
	 * Sets the maximum before the progress so the value is not limited by the old maximum; for
	 * example, max 200 and pro 150 shows three quarters. It only works once onCreateView has set
	 * pb.
	 */
	public void updateProgress(int pro, int max){
		pb.setMax(max);
		pb.setProgress(pro);
		
	}
}
