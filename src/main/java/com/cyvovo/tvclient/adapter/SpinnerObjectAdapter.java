/*
 * Binds a list of maps to a Spinner: getView shows one TextView per map, reusing the recycled one
 * when given. The list is held by reference, so the caller's changes appear after
 * notifyDataSetChanged.
 */
package com.cyvovo.tvclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvovo.tvclient.R;

import java.util.List;
import java.util.Map;

/**
 * Spinner adapter over a list of maps with Object values, such as the areas of url_child_area.
 * Each row shows the map's value under displayKey, getItem gives the map itself and positions are
 * the list indexes. The closed view and the drop-down rows both use R.layout.item_spinner, whose
 * root is a TextView.
 */
public class SpinnerObjectAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;
	private String displayKey;

	public SpinnerObjectAdapter(Context context, List<Map<String, Object>> list, String displayKey) {
		this.context = context;
		this.list = list;
		this.displayKey = displayKey;
	}

	@Override
	public int getCount() {
		// A null list gives an empty spinner; with a count of 0, getItem and getView are not asked
		// for any position.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			// Inflating with the parent but attachToRoot false gives the row the parent's layout
			// params without adding it to the parent.
			textView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
		} else {
			textView = (TextView) convertView;
		}
		// A missing key or a null value shows empty text; any other value shows its
		// String.valueOf, e.g. Integer 3 as "3".
		Object value = list.get(position).get(displayKey);
		textView.setText(value == null ? "" : String.valueOf(value));
		return textView;
	}
}
