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
 * Spinner adapter over a list of option maps. Each row shows the map's value under labelKey, and
 * getItem gives the map itself, so callers can read the option's id from the selected item.
 * The closed view and the drop-down rows both use R.layout.item_spinner, whose root is a TextView.
 */
public class SpinnerAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> list;
    private String labelKey;

    public SpinnerAdapter(Context context, List<Map<String, String>> list, String labelKey) {
        this.context = context;
        this.list = list;
        this.labelKey = labelKey;
    }

    @Override
    public int getCount() {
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
            textView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        // Read as Object: the maps come from parsed JSON and the value may not be a String.
        Object label = list.get(position).get(labelKey);
        textView.setText(label == null ? "" : String.valueOf(label));
        return textView;
    }
}
