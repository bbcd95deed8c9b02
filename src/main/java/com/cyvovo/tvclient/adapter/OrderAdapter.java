/*
 * Shows order records, each a map keyed by upper-case column names, as rows with id, receiver,
 * amount, creation date and status text. Rows are inflated from the layout id given to the
 * constructor, and their child views are cached in a holder on the row's tag. Every field is set
 * again on each bind, and escapeOrderStatus turns the numeric status id into a label.
 */
package com.cyvovo.tvclient.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.DataUtils;

import java.util.List;
import java.util.Map;

public class OrderAdapter extends BaseAdapter {

    private static final String TAG = "OrderAdapter";

    private List<Map<String, Object>> orderList;

    private Context context;

    private LayoutInflater mInflater;

    private int resource;

    /**
     * Holds the holder of the row being bound; getView overwrites it before each use, so nothing
     * carries over from one call to the next.
     */
    private ViewHolder holder;

    public OrderAdapter(Context context, List<Map<String, Object>> orderList, int resource) {
        this.orderList = orderList;
        this.context = context;
        this.resource = resource;
        mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public OrderAdapter(Context context, List<Map<String, Object>> orderList, int resource,
                        String[] from, int[] to) {
        this.orderList = orderList;
        this.context = context;
        this.resource = resource;
        mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public OrderAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return orderList.size();
    }

    @Override
    public Object getItem(int position) {
        return orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("dev-log", "position: " + position);
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Inflated without a parent, so the root's layout_width and layout_height attributes
            // are not turned into layout parameters here.
            convertView = mInflater.inflate(resource, null);
            holder.tvOrderId = (TextView) convertView
                    .findViewById(R.id.order_id);
            holder.tvOrderRecevier = (TextView) convertView
                    .findViewById(R.id.order_receiver);
            holder.tvOrderAmount = (TextView) convertView
                    .findViewById(R.id.order_amount);
            holder.tvOrderDate = (TextView) convertView
                    .findViewById(R.id.order_date);
            holder.tvOrderStatus = (TextView) convertView
                    .findViewById(R.id.order_status);
            convertView.setTag(holder);
        }
        // A null entry is skipped, leaving the row's texts as they were.
        Map<String, Object> order = orderList.get(position);
        if (order != null) {
            // String.valueOf turns a missing key into the text "null" instead of failing.
            String orderid = String.valueOf(order.get("ORDER_ID"));
            holder.tvOrderId.setText(orderid);
            holder.tvOrderRecevier.setText(String.valueOf(order
                    .get("RECEIVER")));
            holder.tvOrderAmount.setText("￥"
                    + DataUtils.editPriceStr(String.valueOf(order
                    .get("ORDER_AMOUNT"))));
            holder.tvOrderDate.setText(String.valueOf(order.get("CREATE_AT")));
            // ORDER_STATUS_ID may be stored as a number or a string but must read as an integer.
            // Otherwise Integer.parseInt throws NumberFormatException, and that includes a missing
            // key, which becomes "null".
            String orderStatus = escapeOrderStatus(Integer.parseInt(String.valueOf(order.get("ORDER_STATUS_ID"))));
            holder.tvOrderStatus.setText(orderStatus);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvOrderId;
        TextView tvOrderRecevier;
        TextView tvOrderAmount;
        TextView tvOrderDate;
        TextView tvOrderStatus;
    }

    /**
     * Maps several ids onto one label: 0 and 3 read as submitted, 1 and 2 as cancelled, 4 as
     * pending review, 5 as awaiting payment, 6 to 8 as leaving the warehouse, 9 and 10 as awaiting
     * receipt, and 20 as completed. For example, 7 gives the leaving-warehouse label, and 11 gives
     * an empty string.
     */
    private String escapeOrderStatus(int orderStatusId) {
        String text = "";
        switch (orderStatusId) {
            case 0:
            case 3:
                text = "提交订单";
                break;
            case 1:
            case 2:
                text = "已取消订单";
                break;
            case 4:
                text = "待审核";
                break;
            case 5:
                text = "等待付款";
                break;
            case 6:
            case 7:
            case 8:
                text = "正在出库";
                break;
            case 9:
            case 10:
                text = "等待收货";
                break;
            case 20:
                text = "完成订单";
                break;
            default:
                text = "";
        }
        return text;
    }

}
