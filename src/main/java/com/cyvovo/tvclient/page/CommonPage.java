/*
 * Base type for pages; each subclass builds its screen when init is called.
 */
package com.cyvovo.tvclient.page;

public abstract class CommonPage {
	public abstract void init(); 
}
