/*
 * Click listener tied to the main activity; its onClick and initTab bodies are empty, so clicks
 * routed through it do nothing.
 */
package com.cyvovo.tvclient.listener;

import android.view.View;

import com.cyvovo.tvclient.MainActivity;

public class MenuListener implements View.OnClickListener {
	private static final String TAG = "MenuListener";
	private MainActivity parent;

	public MenuListener(MainActivity parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {

	}

	protected void initTab() {
	}

}
