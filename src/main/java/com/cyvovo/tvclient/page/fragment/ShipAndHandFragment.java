/*
 * Shows a fixed delivery-and-installation page from a layout. getInstance creates one static
 * instance on its first call and returns that same instance on every later call.
 */
package com.cyvovo.tvclient.page.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvovo.tvclient.R;

/**
 * 配送和安装
 * 
 */
public class ShipAndHandFragment extends Fragment {
	private static ShipAndHandFragment shipAndHandFragment;

	public static ShipAndHandFragment getInstance() {
		if (shipAndHandFragment == null) {
			shipAndHandFragment = new ShipAndHandFragment();
		}
		return shipAndHandFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tabpage_4, container, false);
	}

}
