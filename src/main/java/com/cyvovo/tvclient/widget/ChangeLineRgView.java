/*
 * Lays out radio buttons in wrapping rows. onMeasure walks the visible children to add up row
 * widths and heights, and onLayout repeats the same walk to place them, so both must break rows by
 * the same rule. Children marked GONE take no space in either pass. Layout params are cast to
 * MarginLayoutParams, which RadioGroup's own params extend.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * A RadioGroup that puts its buttons side by side and starts a new row when the next button does
 * not fit in the width left. Being a RadioGroup keeps the buttons mutually exclusive. Each row is
 * as high as its highest child; child margins are respected.
 */
public class ChangeLineRgView extends RadioGroup {

	public ChangeLineRgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		// Without a width limit everything goes into one row.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : widthSize - paddingH;

		int lineWidth = 0;
		int lineHeight = 0;
		int usedHeight = 0;
		int widestLine = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Each child is measured against the group's own specs with no space marked as used,
			// so it may ask for the full width; the row break below then decides where it goes.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A child wider than the whole row still gets a row of its own.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				// Closes the finished row. With maxLineWidth 300 and children 120, 120 and 100
				// wide, the rows are 240 and 100, so widestLine ends at 240.
				widestLine = Math.max(widestLine, lineWidth);
				usedHeight += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// The last row is never closed inside the loop, so its width and height are added here;
		// with no visible children both stay 0.
		widestLine = Math.max(widestLine, lineWidth);
		usedHeight += lineHeight;

		// resolveSize caps the wanted size at an AT_MOST limit and takes an EXACTLY size as given.
		int width = resolveSize(Math.max(widestLine + paddingH, getSuggestedMinimumWidth()),
				widthMeasureSpec);
		int height = resolveSize(Math.max(usedHeight + paddingV, getSuggestedMinimumHeight()),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		// The right edge is in the group's own coordinates, because children are placed relative
		// to the group and not to its parent.
		int maxRight = r - l - getPaddingRight();

		int x = left;
		int y = top;
		int lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int fullWidth = childWidth + lp.leftMargin + lp.rightMargin;
			// Same row breaks as in onMeasure.
			if (x > left && x + fullWidth > maxRight) {
				x = left;
				y += lineHeight;
				lineHeight = 0;
			}
			int childLeft = x + lp.leftMargin;
			int childTop = y + lp.topMargin;
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
			x += fullWidth;
			lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
		}
	}
}
