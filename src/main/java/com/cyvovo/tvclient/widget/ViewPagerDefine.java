/*
 * Declares only the two-argument constructor, so the view can be inflated from XML; everything
 * else is inherited unchanged from ViewPager.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The product detail ViewPager, declared in the layout under its own name. It behaves as the
 * support ViewPager.
 */
public class ViewPagerDefine extends ViewPager {

	public ViewPagerDefine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
