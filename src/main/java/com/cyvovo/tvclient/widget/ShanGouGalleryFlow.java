/*
 * GalleryFlow under another class name for the flash-sale layout; only the constructor is
 * declared, so all behaviour comes from GalleryFlow.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal, focusable Gallery of flash-sale cells; the pages' key listeners see each key
 * first, as in GalleryFlow.
 */
public class ShanGouGalleryFlow extends GalleryFlow {

	public ShanGouGalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
