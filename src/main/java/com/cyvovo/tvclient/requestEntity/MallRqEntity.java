/*
 * Three ints with getters and setters and no checks; a new entity starts with page, sort and tab
 * all 0, so each one a request needs must be set before it is sent.
 */
package com.cyvovo.tvclient.requestEntity;

/**
 * The page, sort and tab a mall search was sent for. It is copied onto the ResultVo of the
 * answer, so the page can drop replies for a state it has already left.
 */
public class MallRqEntity {
	private int page;
	private int sort;
	private int tab;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getTab() {
		return tab;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}
}
