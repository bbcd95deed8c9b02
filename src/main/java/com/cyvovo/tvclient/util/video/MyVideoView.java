/*
 * Sizes the video view to exactly what its parent allows, whatever the video's own dimensions are.
 * onMeasure is the only override; layout and playback are left to VideoView.
 */
package com.cyvovo.tvclient.util.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes all the space its parent gives it, instead of shrinking to the video's
 * aspect ratio as VideoView does, so the picture fills the player area.
 */
public class MyVideoView extends VideoView {

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size offered by the parent, whatever the video's own size is. With no limit from the
		// parent the view has no size of its own (0).
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		// VideoView's own onMeasure is never called, so its aspect-ratio fitting never runs.
		setMeasuredDimension(width, height);
	}
}
