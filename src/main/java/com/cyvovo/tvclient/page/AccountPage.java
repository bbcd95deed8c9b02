/*
 * Account page whose init swaps the activity's content to the account layout, passing on the
 * parameter map given to the constructor.
 */
package com.cyvovo.tvclient.page;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;

import java.util.Map;

/**
 * 
 * <p>账户页</p>
 */
public class AccountPage extends CommonPage {
	private static final String TAG = "AccountPage";

	private MainActivity parent;
	private Map<String, Object> paramMap;

	public AccountPage(MainActivity parent, Map<String, Object> paramMap) {
		this.parent = parent;
		this.paramMap = paramMap;
	}

	@Override
	public void init() {
		parent.changeContentLayout(R.layout.account, paramMap);
	}
}
