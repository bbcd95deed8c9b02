/*
 * Sets up the flash-sale page: it installs the page layout in the activity, looks up four buttons
 * and the gallery, and fills the gallery through ShanGouAdapter with a list of six identical
 * strings. No click handling is attached here.
 */
package com.cyvovo.tvclient.page;

import android.widget.Button;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.ShanGouAdapter;
import com.cyvovo.tvclient.widget.ShanGouGalleryFlow;

import java.util.ArrayList;
import java.util.Map;

public class ShanGouPage extends CommonPage{

	private Button btnWangqi;
	private Button btnVip;
	private Button btnCommon;
	private Button btnTomommow;
	private MainActivity activity;
	private ShanGouGalleryFlow shanGouGalleryFlow;
	private ShanGouAdapter adapter;

	Map<String, Object> param;

	public ShanGouPage(MainActivity activiyt, Map<String, Object> param) {
		this.activity = activiyt;
		this.param = param;
	}

	@Override
	public void init() {
		// The layout must be installed first, because the findViewById calls below search the
		// activity's current content.
		activity.changeContentLayout(R.layout.page_shangou, param);
		btnWangqi = (Button) activity.findViewById(R.id.btn_wangqi);
		btnVip = (Button) activity.findViewById(R.id.btn_vip);
		btnCommon = (Button) activity.findViewById(R.id.btn_common);
		btnTomommow = (Button) activity.findViewById(R.id.btn_tomommow);
		
		shanGouGalleryFlow = (ShanGouGalleryFlow) activity.findViewById(R.id.view_shangou_gallery);
		ArrayList<String> list = new ArrayList<String>();
		list.add("ddd");
		list.add("ddd");
		list.add("ddd");
		list.add("ddd");
		list.add("ddd");
		list.add("ddd");
		
		 adapter = new ShanGouAdapter(activity,list);
		
		shanGouGalleryFlow.setAdapter(adapter);
		
	}

}
