/*
 * Sends clicks on the personal settings and address views to PageController, which opens
 * PersonalPage or AddressPage with a null parameter map. Any other view id is ignored.
 */
package com.cyvovo.tvclient.listener;

import android.view.View;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.engine.PageController;

public class PersonalListener implements View.OnClickListener {
	private static final String TAG = "PersonalListener";
	private MainActivity parent;

	public PersonalListener(MainActivity parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_set:
			PageController.getInstance().open("PersonalPage", parent, null);
			break;
		case R.id.personal_address:
			PageController.getInstance().open("AddressPage", parent, null);
			break;
		}
	}
}
