/*
 * A LinearLayout that builds one child per adapter item and enlarges a child while it has focus.
 * Each child carries its own scale animation in its tag, and one shared focus listener starts or
 * clears it.
 */
package com.cyvovo.tvclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class MiuiLayoutView extends LinearLayout {

	public MiuiLayoutView(Context context) {
		this(context, null);
	}
	
	public MiuiLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAdapter(BaseAdapter adapter) {
		if(adapter == null){
			Log.e("wj", "adapter : null");
			return;
		}
		
		int count = adapter.getCount();
		OnAnimFocusChangedListener listener = new OnAnimFocusChangedListener();

		for (int i = 0; i < count; i++) {
            
            // Passing null as the convert view means every item is built fresh.
            View items = adapter.getView(i, null, this);
            Animation anim = focusScaleAnimation(null);
            // The focus listener casts the tag back to an Animation, so the tag must not be
            // replaced with anything else.
            items.setTag(anim);
            items.setOnFocusChangeListener(listener);
            addView(items);
        }
	}

	public Animation focusScaleAnimation(Animation.AnimationListener animationListener) {

		// Grows from full size to 1.3 times about the view's center over one second; fillAfter
		// keeps the enlarged size after it ends, until clearAnimation on focus loss.
		Animation animation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000);
		if (animationListener != null) {
			animation.setAnimationListener(animationListener);
		}
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillAfter(true);
		return animation;
	}
	
	private class OnAnimFocusChangedListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				v.startAnimation((Animation)v.getTag());
			}else{
				v.clearAnimation();
			}
		}
		
	}
	
	
}
