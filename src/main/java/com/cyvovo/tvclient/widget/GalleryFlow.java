package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * The banner Gallery. Besides the plain Gallery it offers moveNext, one animated step to the next
 * item, which the banner pages use for autoplay. Gallery's dispatchKeyEvent hands every key to its
 * own onKeyDown/onKeyUp and never to an OnKeyListener; here, as in GalleryProdcut, the listener
 * set by the page sees each key first, and returning true keeps the key from the Gallery.
 */
public class GalleryFlow extends Gallery {
    private View.OnKeyListener keyListener;

    public GalleryFlow(Context context) {
        super(context);
    }

    public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        keyListener = l;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyListener != null && keyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Gallery's own runnables (its scroll steps, which post themselves again until the scroll's
     * time is up) run as animation callbacks, once a frame: under a clock that moves only from frame
     * to frame (Robolectric's), plain posts of one moment would never let that time pass. Other
     * posts stay plain messages, which wait for a pending layout.
     */
    @Override
    public boolean post(Runnable action) {
        if (action != null && action.getClass().getEnclosingClass() == Gallery.class) {
            postOnAnimation(action);
            return true;
        }
        return super.post(action);
    }

    /**
     * Scrolls one item towards the end, animated like a key press. Gallery's own moveNext is not
     * public, so the step goes through the Gallery's key handling of a d-pad press. The key goes
     * straight to onKeyDown, so an OnKeyListener set by the page does not see it, and the click
     * sound is kept off for the step. On the last item nothing happens; the callers wrap to the
     * first item themselves.
     */
    public void moveNext() {
        // Gallery maps d-pad right to the next item only in left-to-right layouts.
        int keyCode = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean soundEnabled = isSoundEffectsEnabled();
        setSoundEffectsEnabled(false);
        try {
            onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        } finally {
            setSoundEffectsEnabled(soundEnabled);
        }
    }
}
