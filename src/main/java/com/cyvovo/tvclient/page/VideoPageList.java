/*
 * Opens the video list for a category. It loads the fragment_video_page layout, then adds a
 * VideoPageFragment carrying this page's parameter map into the linear_video_frag container in one
 * committed transaction. The fragment is also stored in the activity's fragment field.
 */
package com.cyvovo.tvclient.page;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.page.fragment.VideoPageFragment;

import java.util.Map;

public class VideoPageList extends CommonPage
{

	MainActivity parent;
	private Map<String,Object> paramMap;
	private LinearLayout linear;

	public VideoPageList(MainActivity parent, Map<String,Object> param)
	{
		this.parent = parent;
		paramMap=param;
	}

	@Override
	public void init()
	{
		parent.changeContentLayout(R.layout.fragment_video_page, paramMap);
		// Looked up on the whole activity rather than the content area; its id becomes the
		// container id for the fragment add below.
		linear = (LinearLayout) parent.findViewById(R.id.linear_video_frag);
		
		FragmentManager fm = parent.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		VideoPageFragment fragment = new VideoPageFragment();
		fragment.setParamsMap(paramMap);
		ft.add(linear.getId(), fragment);
		ft.commit();
		parent.fragment = fragment;

	}

}
