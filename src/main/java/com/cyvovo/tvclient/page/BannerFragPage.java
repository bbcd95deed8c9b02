/*
 * Banner page: init swaps in the page_banner_frag layout, then adds a new BannerFragment to that
 * layout's linear container and stores the fragment on the activity. The layout change must come
 * first, because the container is looked up only after it.
 */
package com.cyvovo.tvclient.page;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.page.fragment.BannerFragment;

import java.util.Map;

public class BannerFragPage extends CommonPage{
	private MainActivity activity;
	private Map<String, Object> param;
	private LinearLayout linear;
	
	
	public BannerFragPage(MainActivity activity, Map<String, Object> param) {
		super();
		this.activity = activity;
		this.param = param;
	}

	@Override
	public void init() {
		activity.changeContentLayout(R.layout.page_banner_frag, param);
		linear = (LinearLayout) activity.findViewById(R.id.linear_bannner_frag);
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		BannerFragment fragment = new BannerFragment();
		ft.add(linear.getId(), fragment);
		// commit() schedules the add rather than running it at once, so the fragment's view may
		// not exist yet when init returns.
		ft.commit();
		// Overwrites whatever the activity's fragment field held before.
		activity.fragment = fragment;
	}

}
