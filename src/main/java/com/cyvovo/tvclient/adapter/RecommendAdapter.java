/*
 * Lists recommended products from maps of string fields, showing image, shortened name, sale price
 * and market price. Tapping the image area opens the product detail page, and the buy button adds
 * the item to the cart. The adapter takes a MainActivity because it uses that activity's shared
 * imageLoader and its showMessage. getView sets every field and both click listeners again on each
 * call, so a reused row always acts on its current item.
 */
package com.cyvovo.tvclient.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private MainActivity context;
    /**
     * Photo options: memory and disc caching, RGB_565 decoding, and the default product drawable
     * while loading, on failure and for an empty URI.
     */
    private DisplayImageOptions options;

    static class ViewHolder {
        ImageView photo;
        LinearLayout linearImage;
        TextView title;
        TextView cyvovoPriceTitle;
        TextView cyvovoPriceVal;
        TextView marketPriceVal;
        View buy;
    }

    public RecommendAdapter(MainActivity context, List<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
        this.options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_product_default)
                .showImageOnFail(R.drawable.ic_product_default)
                .showImageForEmptyUri(R.drawable.ic_product_default)
                .build();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only swaps the list reference and calls no notify method itself.
     */
    public void setList(List<Map<String, Object>> list) {
        this.list = list;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.one_product_of_mall_and_winearound, null);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.cyvovoPriceVal = (TextView) convertView.findViewById(R.id.cyvovoPriceVal);
            viewHolder.marketPriceVal = (TextView) convertView.findViewById(R.id.marketPriceVal);
            viewHolder.linearImage = (LinearLayout) convertView.findViewById(R.id.linear_image);
            viewHolder.cyvovoPriceTitle = (TextView) convertView.findViewById(R.id.cyvovoPriceTitle);
            viewHolder.buy = convertView.findViewById(R.id.buy);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> ele = list.get(position);
        final String type = (String) ele.get("type");
        String name = (String) ele.get("productName");
        String pid = (String) ele.get("pid");
        String price = (String) ele.get("price");
        String salePrice = (String) ele.get("salePrice");
        String is_promotion = (String) ele.get("is_promotion");
        // Any value other than exactly "0", including a missing one, switches the price label to
        // the promotion title; "0" sets the layout's own title back on a recycled row.
        if(!"0".equals(is_promotion)){
            viewHolder.cyvovoPriceTitle.setText("促销价：￥");
        } else {
            viewHolder.cyvovoPriceTitle.setText("网酒价：¥");
        }
        String imageSrc = (String) ele.get("imageSrc");
        // The image address is the server prefix, then the source path, then the suffix _M.
        String imageUrl = CommonUtil.getImageServer() + imageSrc + "_M";

        context.imageLoader.displayImage(imageUrl, viewHolder.photo, options);
        // The pid travels on the view tag, so the click listener reads the id of whatever item the
        // row holds when it is tapped.
        viewHolder.photo.setTag(pid);
        viewHolder.linearImage.setTag(pid);
        viewHolder.linearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns a missing tag into "null", so both an empty pid and an
                // absent pid take the message branch instead of opening a detail page with no id.
                String pid = String.valueOf(v.getTag());
                if (!"".equals(pid) && !"null".equals(pid)) {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("productId", pid);
                    PageController.getInstance().open("ProductDetail", context, param);
                } else {
                    context.showMessage(context.getString(R.string.product_msg_empty));
                }
            }
        });
        // A name longer than 15 characters is cut to its first 15 plus three dots, so a
        // 20-character name shows as 18 characters.
        viewHolder.title.setText((name.length() > 15 ? (name.substring(0, 15) + "...") : name));
        viewHolder.cyvovoPriceVal.setText(DataUtils.editPriceStr(salePrice));
        viewHolder.marketPriceVal.setText(DataUtils.editPriceStr(price));
        // Each bind replaces the cart listener, passing it the adding-cart type derived from the
        // product type, the whole item map and Constants.ONE.
        viewHolder.buy.setOnClickListener(new CartButtonOnClickListener(context, CommonUtil.getAddingCartTypeByProductType(type), ele, Constants.ONE));
        return convertView;
    }
}
