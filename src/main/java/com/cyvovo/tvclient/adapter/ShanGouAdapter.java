/*
 * Feeds a Gallery from a list of strings, inflating each cell from item_gallery_shangou at a fixed
 * 350 by 345 pixel size. Each cell's countdown, price and image views are cached in a holder on
 * the cell's tag. getView returns the cell without setting any text or image from the list, so
 * every cell shows the layout's own content.
 */
package com.cyvovo.tvclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvovo.tvclient.R;

import java.util.ArrayList;

public class ShanGouAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> list;

    public ShanGouAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the string at that position, and getItemId uses the position itself as the id.
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery_shangou, null);
            // The values are raw pixels, not a dimension resource, so the cell keeps the same
            // pixel size at every screen density.
            convertView.setLayoutParams(new Gallery.LayoutParams(350, 345));
            holder = new ViewHolder();
            holder.tvHour = (TextView) convertView.findViewById(R.id.tv_hour);
            holder.tvMinute = (TextView) convertView.findViewById(R.id.tv_minute);
            holder.tvSecond = (TextView) convertView.findViewById(R.id.tv_second);
            holder.tvPriceFalsh = (TextView) convertView.findViewById(R.id.tv_price_shangou);
            holder.tvPriceOut = (TextView) convertView.findViewById(R.id.tv_price_out);
            holder.tvPriceSave = (TextView) convertView.findViewById(R.id.tv_price_save);
            holder.ivProduct = (ImageView) convertView.findViewById(R.id.iv_produce);
            holder.ivSubscript = (ImageView) convertView.findViewById(R.id.iv_subscript);
            convertView.setTag(holder);
        } else {
            // A reused cell already carries its holder from the first inflation, so no view
            // lookups are repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    static class ViewHolder {
        TextView tvHour;
        TextView tvMinute;
        TextView tvSecond;
        TextView tvPriceFalsh;
        TextView tvPriceOut;
        TextView tvPriceSave;
        ImageView ivProduct;
        ImageView ivSubscript;
    }
}
