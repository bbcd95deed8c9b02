/*
 * Binds flash-sale product entries, each a map of string fields, into square Gallery cells that
 * show price, saving, product image, a countdown in the today layout, and a status badge with tip
 * text. The adapter is built with a fixed layout type and a fixed list status. For each cell,
 * getView inflates a new view or reuses one, works out the saving from price and finalPrice, and
 * derives a time phase from startAt, endAt and remainingQuantity. It then combines that phase with
 * the list status to pick the badge.
 */
package com.cyvovo.tvclient.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.DateTimeUtil;
import com.cyvovo.tvclient.util.ImageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FlashAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * List-wide status: 0 shows every item as sold out and 1 shows every item as upcoming. With 2,
     * each item's own time phase chooses the badge; any other value leaves the badge and tip as
     * the layout or a reused cell had them.
     */
    private int currentStatus;
    /**
     * Layout choice: 0 inflates the today layout, which has hour, minute and second views, and any
     * other value inflates the past layout, where those three holder fields stay null. Because the
     * value is fixed for the adapter, every reused cell matches the layout getView expects.
     */
    private int type;
    private List<Map<String, Object>> flashPromotionInfoMapList;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public FlashAdapter(Activity activity, List<Map<String, Object>> flashPromotionInfoMapList, int type, int currentStatus, ImageLoader imageLoader) {
        this.activity = activity;
        this.flashPromotionInfoMapList = flashPromotionInfoMapList;
        this.type = type;
        this.currentStatus = currentStatus;
        this.imageLoader = imageLoader;
        // Options for the posted ImageLoader call: cached in memory and on disc, decoded as
        // RGB_565 at two bytes per pixel, with the default product drawable shown while loading,
        // on failure and for an empty URI.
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
        return flashPromotionInfoMapList.size();
    }

    @Override
    public Object getItem(int i) {
        return flashPromotionInfoMapList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            // The cell is square, with its side taken from the s_365 dimension resource in pixels
            // for the current display.
            int dimen = activity.getResources().getDimensionPixelSize(R.dimen.s_365);
            Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(dimen, dimen);
            holder = new ViewHolder();
            if (type == 0) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.flash_page_product_today, null);
                holder.tvHour = (TextView) convertView.findViewById(R.id.hour);
                holder.tvMinute = (TextView) convertView.findViewById(R.id.minute);
                holder.tvSecond = (TextView) convertView.findViewById(R.id.seconds);
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.flash_page_product_past, null);
            }
            convertView.setLayoutParams(layoutParams);
            holder.txReduce = (TextView) convertView.findViewById(R.id.reduce);
            holder.txMarketPrice = (TextView) convertView.findViewById(R.id.marketPrice);
            holder.txFlashPrice = (TextView) convertView.findViewById(R.id.flashPrice);
            holder.ivProduce = (ImageView) convertView.findViewById(R.id.iv_produce);
            holder.tvTip = (TextView) convertView.findViewById(R.id.flashTip);
            holder.ivSubscript = (ImageView) convertView.findViewById(R.id.iv_subscript);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Map<String, Object> currentFlashInfo = flashPromotionInfoMapList.get(i); //获取当前item的信息
        // 计算节省出来的价钱
        String price = DataUtils.editPriceStr((String) currentFlashInfo.get("price"));
        String finalPrice = DataUtils.editPriceStr((String) currentFlashInfo.get("finalPrice"));
        // Both prices must parse as doubles after editPriceStr, or getView throws
        // NumberFormatException. For example, price 100.00 and finalPrice 79.50 give 20.5, which
        // goes back through editPriceStr for display.
        double priceDouble = Double.parseDouble(price);
        double finalPriceDouble = Double.parseDouble(finalPrice);
        String reduce = DataUtils.editPriceStr(String.valueOf(priceDouble - finalPriceDouble));
        // 获取图片地址
        String image = CommonUtil.getImageServer() + getMediaUrl(currentFlashInfo);
        // 设置数据
        holder.txReduce.setText(reduce);
        holder.txMarketPrice.setText(price);
        holder.txFlashPrice.setText("￥" + finalPrice);
        // The same URL goes to ImageUtil.loadImage and also, through a MyRunnable posted to the
        // market price view, to imageLoader with this adapter's options; the posted call runs
        // later on the UI thread.
        ImageUtil.loadImage(activity, holder.ivProduce, image);
        holder.txMarketPrice.post(new MyRunnable(image, holder.ivProduce));

        String remainingQuantity = (String) currentFlashInfo.get("remainingQuantity");
        String startTime = (String) currentFlashInfo.get("startAt"); // 获取开始时间
        String endTime = (String) currentFlashInfo.get("endAt"); // 获取结束时间
        // Item phase: 0 means upcoming, 1 running and 2 ended. It stays 0 when either date fails
        // to parse, and also when now equals the start or end instant exactly, because none of the
        // before/after tests holds there.
        int flagTime = 0;
        // 比较时间
        SimpleDateFormat timeSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateNow = new Date();
        try {
            Date dateStart = timeSimpleDateFormat.parse(startTime);
            Date dateEnd = timeSimpleDateFormat.parse(endTime);
            if(dateNow.before(dateStart)) { // 即将开始
                flagTime = 0;
            } else if(dateNow.after(dateStart) && dateNow.before(dateEnd)) { // 正在进行
                flagTime = 1;
            } else if(dateNow.after(dateEnd)) { // 已经结束
                flagTime = 2;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 不处于即将开始状态的时候(正在进行或已经结束), 如果库存是0则认为已经结束
        if("0".equals(remainingQuantity) && (flagTime != 0)) {
            flagTime = 2;
        }
         //若果当前为今日抢购则，显示倒计时
        if (type == 0) {
            String endAt = (String) currentFlashInfo.get("endAt");
            String startAt = (String) currentFlashInfo.get("startAt");
            // The countdown string is split on ':', with three parts read as hours, minutes and
            // seconds and two parts as minutes and seconds. An empty result, or one starting with
            // '-', leaves the three views untouched.
            String beginAndEndTimeInfo = DateTimeUtil.getActivityTimeInfo(endAt, startAt);
            if (!beginAndEndTimeInfo.equals("") && !beginAndEndTimeInfo.startsWith("-")) {
                String[] split = beginAndEndTimeInfo.split(":");
                String hour = split[0];
                String minute = split[1];
                String second = split.length > 2 ? split[2] : "";
                // Each part is zero-padded to two digits, so 1:5:30 becomes 01, 05 and 30.
                if (split.length == 3) {
                    hour = split[0];
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    minute = split[1];
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    second = split[2];
                    if (second.length() == 1) {
                        second = "0" + second;
                    }
                } else if (split.length == 2) {
                    minute = split[0];
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    second = split[1];
                    if (second.length() == 1) {
                        second = "0" + second;
                    }
                }
                // Only a running item shows the computed countdown; an upcoming item shows dashes
                // and an ended one shows zeros. Because stock "0" forces phase 2, such an item
                // reads 00:00:00 even before its end time.
                switch (flagTime)
                {
                    case 0: // 即将开始
                        holder.tvHour.setText("--");
                        holder.tvMinute.setText("--");
                        holder.tvSecond.setText("--");
                        break;
                    case 1: // 正在进行
                        holder.tvHour.setText(hour);
                        holder.tvMinute.setText(minute);
                        holder.tvSecond.setText(second);
                        break;
                    case 2: // 已经结束
                        holder.tvHour.setText("00");
                        holder.tvMinute.setText("00");
                        holder.tvSecond.setText("00");
                        break;
                    default:
                        break;
                }
            }
        }
        //根据标记的值来显示商品的状态
        switch (currentStatus)
        {
            case 0: //已经抢光
                holder.ivSubscript.setImageResource(R.drawable.flash_page_sell_out);
                holder.tvTip.setText("抢光了！");
                break;
            case 1: //即将开始
                holder.ivSubscript.setImageResource(R.drawable.flash_page_view_detail);
                holder.tvTip.setText("即将开始！");
                break;
            case 2: //正在进行
                switch(flagTime)
                {
                    case 0: // 即将开始
                        holder.ivSubscript.setImageResource(R.drawable.flash_page_view_detail);
                        holder.tvTip.setText("即将开始！");
                        break;
                    case 1: //正在进行的
                        holder.ivSubscript.setImageResource(R.drawable.flash_page_is_flashing);
                        holder.tvTip.setText("立即抢购！");
                        break;
                    case 2: //已经结束
                        holder.ivSubscript.setImageResource(R.drawable.flash_page_sell_out);
                        holder.tvTip.setText("抢光了！");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Returns the MEDIA_URL of an entry whose IS_MASTER reads 1; String.valueOf lets either an
     * Integer 1 or a String "1" match, and when several match the last one wins. With no match or
     * an empty list it returns an empty string, so the image URL is just the server prefix.
     */
    private String getMediaUrl(Map<String, Object> ele) {//获取主媒体地址
        String mediaUrl = "";
        List<Map<String, Object>> mediaList = (List<Map<String, Object>>) ele.get("MEDIA_LIST");//主媒体
        if (mediaList.size() > 0) {
            for (Map<String, Object> e : mediaList) {
                String isMaster = String.valueOf(e.get("IS_MASTER"));
                if (isMaster != null && isMaster.equals("1")) {
                    mediaUrl = (String) e.get("MEDIA_URL");
                }
            }
        }
        return mediaUrl;
    }

    /**
     * Defers an ImageLoader display of one URL into one ImageView, reading the outer adapter's
     * imageLoader and options when it runs.
     */
    private class MyRunnable implements  Runnable {
        private String url;
        private ImageView iv;

        public MyRunnable(String url, ImageView iv) {
            this.url = url;
            this.iv = iv;
        }

        @Override
        public void run() {
            imageLoader.displayImage(url, iv, options);

        }
    }

    /**
     * Caches a cell's child views on its tag so reuse skips findViewById; the three countdown
     * fields stay null for the past layout.
     */
    static class ViewHolder {
        TextView tvTip;
        TextView tvHour;
        TextView tvMinute;
        TextView tvSecond;
        TextView txReduce;
        TextView txMarketPrice;
        TextView txFlashPrice;
        ImageView ivProduce;
        ImageView ivSubscript;
    }
}
