package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal, focusable Gallery of flash-sale cells. Its adapters give their cells
 * Gallery.LayoutParams; everything the pages use is Gallery's own behaviour.
 */
public class ShanGouGalleryFlow extends Gallery {

    public ShanGouGalleryFlow(Context context) {
        super(context);
    }

    public ShanGouGalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShanGouGalleryFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
