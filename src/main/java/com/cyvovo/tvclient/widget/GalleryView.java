/*
 * A LinearLayout that inflates a layout holding a GalleryFlow and passes an adapter on to it; the
 * constructor sets 20px spacing, no fading edge and vertical centering.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.cyvovo.tvclient.R;

public class GalleryView extends LinearLayout {
    GalleryFlow mGallery = null;
    private Context context = null;

    public GalleryView(Context context) {
        this(context, null);
    }


    public GalleryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_gallery1, this, true);

        // The inflated layout must contain a GalleryFlow with id gallery_flow, or the cast or the
        // setters below fail.
        mGallery = (GalleryFlow) findViewById(R.id.gallery_flow);
        mGallery.setSpacing(20);
        mGallery.setFadingEdgeLength(0);
        mGallery.setGravity(Gravity.CENTER_VERTICAL);
    }


    public void setAdapter(BaseAdapter adapter) {
        // A null adapter is ignored and any earlier adapter stays.
        if (adapter != null) {
            mGallery.setAdapter(adapter);
        }
    }

}
