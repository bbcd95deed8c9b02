/*
 * A banner Gallery that adds two things to GalleryProdcut. A post override runs Gallery's own
 * runnables as animation callbacks. moveNext advances one item by sending a made-up d-pad key
 * press into onKeyDown.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * The banner Gallery: GalleryProdcut's key listener, and moveNext, which the banner pages use for
 * autoplay.
 */
public class GalleryFlow extends GalleryProdcut {

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Gallery's own runnables (its scroll steps, which post themselves again until the scroll's
	 * time is up) run as animation callbacks, once a frame: under a clock that moves only from frame
	 * to frame (Robolectric's), plain posts of one moment would never let that time pass. Other
	 * posts stay plain messages, which wait for a pending layout.
	 */
	@Override
	public boolean post(Runnable action) {
		// Only runnables whose class is nested in Gallery take the animation path; any runnable
		// declared elsewhere goes through super.post unchanged.
		if (action != null && action.getClass().getEnclosingClass() == Gallery.class) {
			postOnAnimation(action);
			return true;
		}
		return super.post(action);
	}

	/**
	 * Scrolls one item towards the end, animated like a key press. Newer Gallery versions have no
	 * moveNext for GalleryProdcut's reflection to find, so the step goes through the Gallery's key
	 * handling of a d-pad press, straight to onKeyDown, with the click sound kept off. On the last
	 * item nothing happens; the callers wrap to the first item themselves.
	 */
	@Override
	public void moveNext() {
		// Gallery maps d-pad right to the next item only in left-to-right layouts.
		int keyCode = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
				? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// The current sound setting is saved first and restored in finally, so an exception from
		// onKeyDown cannot leave the view muted.
		boolean soundEnabled = isSoundEffectsEnabled();
		setSoundEffectsEnabled(false);
		try {
			onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		} finally {
			setSoundEffectsEnabled(soundEnabled);
		}
	}
}
