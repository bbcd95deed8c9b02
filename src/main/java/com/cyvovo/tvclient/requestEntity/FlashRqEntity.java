/*
 * Holds one int through a getter and setter with no range check; a new entity starts at 0, the
 * past tab, until setTab is called.
 */
package com.cyvovo.tvclient.requestEntity;

/**
 * The flash-sale tab a request was made for (0 past, 1 VIP, 2 common, 3 future). It travels with
 * the request and comes back with the answer, so a reply for a tab the page has left can be
 * dropped.
 */
public class FlashRqEntity {
	private int tab;

	public int getTab() {
		return tab;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}
}
