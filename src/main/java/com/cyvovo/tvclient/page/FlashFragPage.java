/*
 * Shows the flash-sale screen by switching the activity's content layout, then adding a new
 * FlashFragment into the page_flash_frag container through a fragment transaction, and stores that
 * fragment in parent.fragment so the activity can reach it afterwards.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.page.fragment.FlashFragment;

import java.util.Map;

/**
 * 限时抢购页面碎片
 *
 */
@SuppressLint("NewApi")
public class FlashFragPage extends CommonPage {
	private MainActivity parent;
	private LinearLayout linear;
	private Map<String, Object> paramMap;

	public FlashFragPage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
	}

	@Override
	public void init() {
		parent.changeContentLayout(R.layout.flash_page_new, this.paramMap);

		// The container only exists once the flash_page_new layout has been applied above, so this
		// lookup must come after changeContentLayout.
		linear = (LinearLayout) parent.findViewById(R.id.page_flash_frag);

		// 将限时抢购碎片加入布局
		FragmentManager fm = parent.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		FlashFragment fragment = new FlashFragment(); 
		ft.add(linear.getId(), fragment);
		// commit schedules the add rather than performing it at once, so the fragment's views are
		// not yet attached when init returns.
		ft.commit();
		parent.fragment = fragment;
	}
}
