/*
 * Span click handler that shows the clicked widget's tag text as a long toast on the parent
 * activity.
 */
package com.cyvovo.tvclient.listener;

import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.cyvovo.tvclient.MainActivity;

public class LinkListener extends ClickableSpan {
	private static final String TAG = "LinkListener";

	private MainActivity parent;

	public LinkListener(MainActivity parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View widget) {
		// The widget must carry a non-null tag.
		Toast.makeText(parent, widget.getTag().toString(), Toast.LENGTH_LONG).show();
	}

}
