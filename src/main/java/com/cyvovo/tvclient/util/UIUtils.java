/*
 * Builds the loading dialog from its own theme and layout and shows it at once; the caller keeps
 * the returned Dialog and has to dismiss it when the work ends.
 */
package com.cyvovo.tvclient.util;

import android.app.Dialog;
import android.content.Context;

import com.cyvovo.tvclient.R;

/**
 * 界面工具。
 */
public class UIUtils {

	/**
	 * Creates the loading dialog, shows it and returns it. The back key cancels it.
	 */
	public static Dialog showLoading(Context context) {
		Dialog dialog = new Dialog(context, R.style.myLoadingDialogTheme_pay);
		// The layout is set before show, so the dialog appears with its content from the first
		// frame.
		dialog.setContentView(R.layout.loading_process_dialog_color);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
