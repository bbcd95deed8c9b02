/*
 * Shows a sliding window of at most showCount views from a list inside a container, moving the
 * window one step up or down per call. The window position lives in static fields, so it persists
 * between calls and is shared by every list and container that uses this class.
 */
package com.cyvovo.tvclient.util;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * 滚出一个窗口：
 * 指定一个容器；
 * 指定一个最大数A；
 * 在容器中选定从某位置开始的后面的最多A个控件。
 */
public class RollingPicWindow {
	public static final int UP = -1;
	public static final int DOWN = 1;

	private static int allCount;
	private static int showCount = 3;
	private static int beginNum = 1;
	private static int endNum = -999;

	@SuppressLint("NewApi")
	public static void operateBtn(List<View> _allBtns, int _showCount, ViewGroup scrollingWindow, int operation) {
		allCount = _allBtns.size();
		showCount = _showCount;
		if (beginNum < 1) {
			beginNum = 1;
		}

		// endNum is 1-based and inclusive, and it is clamped to the list size.
		endNum = beginNum + showCount - 1;

		if (endNum > allCount) {
			endNum = allCount;
		}

		if (operation == UP) {
			if (beginNum > 1) { // 当前不是第一个
				beginNum--;
				endNum = beginNum + showCount - 1;
				if (endNum > allCount) {
					endNum = allCount;
				}
			}
		} else if (operation == DOWN) {
			// Example: with 5 views, showCount 3 and beginNum 1, endNum becomes 4 and beginNum 2,
			// so indexes 1 to 3 are shown.
			if (endNum < allCount) { // 当前不是最后一个
				endNum++;
				beginNum = endNum - (showCount - 1);
				if (beginNum < 1) {
					beginNum = 1;
				}
			}
		}
		// Views are re-added in window order; any operation value other than UP or DOWN just
		// redraws the current window.
		scrollingWindow.removeAllViews();

		for (int i = beginNum - 1; i < endNum; i++) {
			Log.d("xiaoqi", "i:" + i);
			Log.d("xiaoqi", "beginNum:" + beginNum);
			Log.d("xiaoqi", "endNum:" + endNum);
			View child = _allBtns.get(i);
			child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)); 
			scrollingWindow.addView(child);
		}
	}

}
