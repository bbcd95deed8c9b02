/*
 * Only passes a theme resource on to Dialog, so the caller picks its style.
 */
package com.cyvovo.tvclient.util;

import android.app.Dialog;
import android.content.Context;

/**
 * 自定义样式的对话框（收货地址的添加/编辑）。
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
