/*
 * Adds only a constructor that hands a String-valued list to SpinnerObjectAdapter, which does all
 * the binding.
 */
package com.cyvovo.tvclient.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Spinner adapter over a list of option maps with text values (dates, order states, invoice
 * types): each row shows the map's value under labelKey and getItem gives the map itself.
 */
public class SpinnerAdapter extends SpinnerObjectAdapter {

	/**
	 * The raw List cast bridges the two generic types; the parent only reads values and turns them
	 * into text with String.valueOf.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SpinnerAdapter(Context context, List<Map<String, String>> list, String labelKey) {
		super(context, (List) list, labelKey);
	}
}
