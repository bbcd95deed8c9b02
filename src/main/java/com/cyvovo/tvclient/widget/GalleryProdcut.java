/*
 * A Gallery that lets one key listener see each key event before the Gallery's own handling, and
 * that can step to the next item by calling Gallery's non-public moveNext through reflection.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;

import java.lang.reflect.Method;

public class GalleryProdcut extends Gallery {
    private View.OnKeyListener mOnKeyListener;

    public GalleryProdcut(Context context) {
        this(context, null);
    }

    public GalleryProdcut(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mOnKeyListener != null) {
            // A listener that returns true consumes the event, so the Gallery does not act on that
            // key.
            if (mOnKeyListener.onKey(this, event.getKeyCode(), event))
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        // The listener is kept here rather than passed to the superclass, so it is consulted only
        // in dispatchKeyEvent above.
        this.mOnKeyListener = l;
    }


    // 通过反射调用 Gallery 的非公开方法 moveNext
    @SuppressWarnings( "unchecked" )
    public void moveNext() {
        try {
            Class c = Class.forName("android.widget.Gallery");
            Method[] methods = c.getDeclaredMethods();
            // Every declared method named moveNext is made accessible and invoked on this
            // instance; any failure is only printed.
            for (Method method : methods) {
                if (method.getName().equals("moveNext")) {
                    method.setAccessible(true);
                    method.invoke(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
