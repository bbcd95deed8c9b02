/*
 * Shows a TV page of timed sale promotions split into four tabs (past, VIP, common, future), with
 * a scrolling gallery of items and a detail panel for the selected item. init switches the content
 * layout, wires the tab buttons and clicks the common tab. onClick sets currentIndex and a
 * parameter map, and showCentainMemberFlash sends the request. Its callback drops replies that
 * arrive for another page or tab, stores the list and posts message 4660. The handler then
 * inflates the detail layout, binds the view fields, fills them with the first item and sets up
 * the gallery listeners. For flashType "0" it also starts a one-second Timer whose ticks post 4659
 * to refresh the countdown, sharing currentFlashInfo, activityTimeInfo and flagTip across threads.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.FlashAdapter;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.requestEntity.FlashRqEntity;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DateTimeUtil;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;
import com.cyvovo.tvclient.widget.ShanGouGalleryFlow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page driven by MainActivity through init; it is also the click listener for the four tab
 * buttons, and it keeps the state of the tab and item currently shown.
 */
@SuppressLint("NewApi")
public class NewFlashPage extends CommonPage implements
        View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Host activity, used for the content layout, view lookup, network requests, progress dialogs,
     * messages and the shared image loader.
     */
    private MainActivity parent;
    /**
     * Passed unchanged to changeContentLayout when init switches to the flash page layout.
     */
    private Map<String, Object> paramMap;

    /**
     * Tab buttons; their order in flashTypeButtonList, not the order declared here, sets the index
     * each one is restyled by.
     */
    ImageButton btnCommonMemberFlash, btnVipMemberFlash, btnPastMemberFlash,
            btnfutureMemberFlash;
    /**
     * Item whose details and countdown are shown: set to the first list item on each load and to
     * the selected item by the gallery; the timer thread reads it on every tick.
     */
    private Map<String, Object> currentFlashInfo;
    /**
     * Container that the handler empties and refills with the layout for the current flashType, so
     * child views looked up earlier belong to the previous layout.
     */
    private LinearLayout currentFlashLinearLayout;
    /**
     * Last position reported by the gallery; the left key hands focus to the side menu only when
     * this is 0.
     */
    private int currentGalleryIndex;
    private FlashAdapter flashAdapter;
    /**
     * Created only for flashType "0" lists; cancelled when the view changes, on past and future
     * clicks, on item click and before a new one is scheduled.
     */
    private Timer myFlashTimer;
    /**
     * Parameters of the most recent request; the handler reads flashType and userLevel from here,
     * so it reflects the last click, not necessarily the reply being drawn.
     */
    private Map<String, String> showCentainMemberFlashParamMap;
    /**
     * Sale state of the item last filled by the flashType "0" fill method: 0 upcoming, 1 in
     * progress, 2 ended or sold out; a 4659 tick only updates the digits when it is 1.
     */
    private int flagTip;

    /**
     * Countdown digit views, re-bound from the freshly inflated layout on every 4660 message.
     */
    private TextView tvHour;
    private TextView tvMinute;
    private TextView tvSecond;

    /**
     * Detail view fields, all re-bound in the 4660 branch; the fill methods write to them, so they
     * must not run before that binding.
     */
    TextView txReduce;
    TextView txMarketPrice;
    TextView txFlashPrice; // 限时价格
    ImageView ivProduce; // 闪购产品图片
    ImageView iv;
    TextView tvFlashTip;

    /** 特卖商品信息列表 */
    List<Map<String, Object>> flashPromotionInfoMapList;

    /**
     * Image options: memory and disk caching, RGB_565 bitmaps, and the default product drawable
     * while loading, on failure and for an empty URI.
     */
    DisplayImageOptions options;

    ExecutorService fixedThreadPool;

    /**
     * Index order here is past 0, VIP 1, common 2, future 3, matching the currentIndex values set
     * in onClick and the switch cases in the response callback.
     */
    private List<ImageButton> flashTypeButtonList = new ArrayList<ImageButton>();

    int preIndex = 0;

    /**
     * Countdown text written by the timer thread before each 4659 message and read by the handler;
     * it stays null until the first tick.
     */
    private String activityTimeInfo = null;

    ShanGouGalleryFlow galleryFlow;

    /**
     * Stores references only; views are looked up later in init, after the layout has been
     * switched.
     */
    public NewFlashPage(MainActivity parent, Map<String, Object> oldParam) {
        super();
        this.parent = parent;
        this.paramMap = oldParam;
    }

    @Override
    public void init() {
        // Must run first: every findContentViewById call below looks in the layout this installs.
        parent.changeContentLayout(R.layout.flash_page, paramMap);
        // 切换到其他页面时停止闪购定时器
        parent.setOnViewChangedListener(new MainActivity.OnViewChangedListener() {
            @Override
            public void onViewChanged(int layoutResId) {
                // Timer.cancel may be called again on an already cancelled timer; a cancelled
                // Timer cannot schedule again, so the handler creates a new one on each load.
                if (myFlashTimer != null) {
                    myFlashTimer.cancel();
                }
            }
        });
        fixedThreadPool = Executors.newFixedThreadPool(3);
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_product_default)
                .showImageOnFail(R.drawable.ic_product_default)
                .showImageForEmptyUri(R.drawable.ic_product_default).build();
        // Placeholder lookup; the 4660 branch looks this container up again before using it.
        currentFlashLinearLayout = (LinearLayout) parent
                .findContentViewById(R.id.currentFlash);
        btnCommonMemberFlash = (ImageButton) parent.findContentViewById(R.id.commonMemberFlash);
        btnCommonMemberFlash.setOnClickListener(this);
        btnVipMemberFlash = (ImageButton) parent.findContentViewById(R.id.vipMemberFlash);
        btnVipMemberFlash.setOnClickListener(this);
        btnPastMemberFlash = (ImageButton) parent.findContentViewById(R.id.past);
        btnPastMemberFlash.setOnClickListener(this);
        btnfutureMemberFlash = (ImageButton) parent.findContentViewById(R.id.future);
        btnfutureMemberFlash.setOnClickListener(this);
        // Adds in the order past, VIP, common, future so that list index equals the currentIndex
        // value of each tab.
        flashTypeButtonList.add(btnPastMemberFlash);
        flashTypeButtonList.add(btnVipMemberFlash);
        flashTypeButtonList.add(btnCommonMemberFlash);
        flashTypeButtonList.add(btnfutureMemberFlash);

        // Each button carries a map holding two drawable names under the keys SELECT_ICON and
        // COMMON_ICON.
        Map<String, Object> btnCommonMemberFlashIconMap = new HashMap<String, Object>();
        btnCommonMemberFlashIconMap.put("SELECT_ICON", "btn_common_member_flash_select_icon");
        btnCommonMemberFlashIconMap.put("COMMON_ICON", "btn_common_member_flash_common_icon");
        btnCommonMemberFlash.setTag(btnCommonMemberFlashIconMap);
        Map<String, Object> btnVipMemberFlashIconMap = new HashMap<String, Object>();
        btnVipMemberFlashIconMap.put("SELECT_ICON", "btn_vip_member_flash_select_icon");
        btnVipMemberFlashIconMap.put("COMMON_ICON", "btn_vip_member_flash_common_icon");
        btnVipMemberFlash.setTag(btnVipMemberFlashIconMap);
        Map<String, Object> btnPastMemberFlashIconMap = new HashMap<String, Object>();
        btnPastMemberFlashIconMap.put("SELECT_ICON", "btn_past_member_flash_select_icon");
        btnPastMemberFlashIconMap.put("COMMON_ICON", "btn_past_member_flash_common_icon");
        btnPastMemberFlash.setTag(btnPastMemberFlashIconMap);
        Map<String, Object> btnFutureMemberFlashIconMap = new HashMap<String, Object>();
        btnFutureMemberFlashIconMap.put("SELECT_ICON", "btn_future_member_flash_select_icon");
        btnFutureMemberFlashIconMap.put("COMMON_ICON", "btn_future_member_flash_common_icon");
        btnfutureMemberFlash.setTag(btnFutureMemberFlashIconMap);
        // Chooses the background from currentIndex, not from hasFocus, so the selected tab keeps
        // its "check" selector whether or not it has focus; for example, with currentIndex 2 the
        // common button gets selector_bg_btn_common_check and the VIP button gets
        // selector_bg_btn_vip.
        View.OnFocusChangeListener myFlashTypeButtonOnFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.getId() == R.id.past) {
                    if (currentIndex == 0) {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_wangqi_check);
                    } else {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_wangqi);
                    }
                } else if (v.getId() == R.id.future) {
                    if (currentIndex == 3) {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_tommorrow_check);
                    } else {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_tommorrow);
                    }
                } else if (v.getId() == R.id.commonMemberFlash) {
                    if (currentIndex == 2) {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_common_check);
                    } else {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_common);
                    }
                } else if (v.getId() == R.id.vipMemberFlash) {
                    if (currentIndex == 1) {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_vip_check);
                    } else {
                        v.setBackgroundResource(R.drawable.selector_bg_btn_vip);
                    }
                }
            }
        };
        btnCommonMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
        btnVipMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
        btnPastMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
        btnfutureMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
        // 默认选中普通会员闪购
        btnCommonMemberFlash.callOnClick();
    }

    /**
     * Builds the request URL from the given parameters plus the stored COOKIE_LINKDATA cookie,
     * tags the request with the current tab, shows the progress dialog and hands the reply to the
     * callback below, which receives the tag as rq.
     */
    public void showCentainMemberFlash(Map<String, String> param) {

        // Stored before the request is sent so the handler can read flashType and userLevel when
        // the reply is drawn.
        showCentainMemberFlashParamMap = param;

        ParamVo paramVo = new ParamVo();

        // Copies every entry, for example flashType, userLevel and TYPE from onClick.
        for (String key : param.keySet()) {
            paramVo.put(key, param.get(key));
        }

        SharedFileUtil sf = SharedFileUtil.getInstance(parent);
        String linkdata = sf.getCookie("COOKIE_LINKDATA");
        // Cookie text is appended after the page parameters and before the string is turned into
        // the query.
        paramVo.append(linkdata);
        String paramStr = paramVo.toString();

        // Base address comes from a string resource; the encoded parameters are appended straight
        // after it.
        String uriAPI = parent.getString(R.string.url_get_flash_promotion_list);
        uriAPI += paramStr;

        RequestVo requestVo = new RequestVo(uriAPI, parent, null, false, false);
        FlashRqEntity entity = new FlashRqEntity();
        // Records which tab asked, so a reply that comes back after the user has switched tabs can
        // be recognised.
        entity.setTab(currentIndex);
        parent.showProgressDialog(null);
        parent.getDataFromServer(requestVo, new MainActivity.DataCallbackNew<ResultVo>() {

            @Override
            public void processData(ResultVo result,
                    boolean isSuccess, Object rq) {
                // Reply arrived after the user left the flash page: only the dialog is closed and
                // nothing is drawn.
                if (parent.currentPageId != R.layout.flash_page) {
                    parent.closeProgressDialog();
                    return;
                }
                // Example: tap VIP (tab 1), then past (tab 0) before VIP replies; the VIP reply
                // carries tab 1 while currentIndex is 0, so it is dropped. The empty branch lets a
                // matching tab continue.
                if (currentIndex == ((FlashRqEntity)rq).getTab()) {
                } else {
                    parent.closeProgressDialog();
                    return;
                }
                // Restyles all four tabs from currentIndex, using the same mapping as the focus
                // listener in init.
                for (int i = 0; i < flashTypeButtonList.size(); i++) {
                    if (i == currentIndex) {

                        switch (i) {
                            case 0:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_wangqi_check);
                                break;
                            case 1:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_vip_check);
                                break;
                            case 2:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_common_check);
                                break;
                            case 3:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_tommorrow_check);
                                break;
                        }
                    } else {
                        switch (i) {
                            case 0:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_wangqi);
                                break;
                            case 1:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_vip);
                                break;
                            case 2:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_common);
                                break;
                            case 3:
                                flashTypeButtonList.get(i).setBackgroundResource(R.drawable.selector_bg_btn_tommorrow);
                                break;
                        }
                    }
                }
                // Removing the list from itself empties it.
                flashLinearLayoutList.removeAll(flashLinearLayoutList);
                // Status "1" means success; any other status shows the server message and leaves
                // the previous content on screen.
                if (result.getStatus().equals("1")) {
                    flashPromotionInfoMapList = result.getList();
                    // A non-empty list is drawn by the handler through message 4660, which also
                    // closes the dialog again when it finishes.
                    if (flashPromotionInfoMapList.size() > 0) {
                        handler.sendEmptyMessage(4660);
                    } else {
                        // Empty list: shows the empty-data alert and hides the gallery and the
                        // detail panel, keeping their layout space.
                        parent.findContentViewById(R.id.emptyDataAlert).setVisibility(View.VISIBLE);
                        View view = parent.findContentViewById(R.id.Gallery01);
                        view.setVisibility(View.INVISIBLE);
                        view = parent.findContentViewById(R.id.currentFlash);
                        view.setVisibility(View.INVISIBLE);
                    }
                    parent.closeProgressDialog();
                } else {
                    parent.closeProgressDialog();
                    parent.showMessage(result.getMessage());
                }
            }
        }, entity);

    }

    /** 功能描述：将当前选中的闪购商品截取为ImageView */
    public ImageView convertLinearLayoutToImageView(RelativeLayout rLayout) {
        // Renders a layout to a bitmap: wraps it in a new LinearLayout, measures it with no
        // limits, lays it out at a fixed 220 by 220, builds the drawing cache and gives that
        // bitmap to ImageUtil.loadImage. rLayout must have no parent, since addView throws
        // IllegalStateException for a view that already has one.
        LinearLayout linear = new LinearLayout(parent);
        linear.addView(rLayout);
        ImageView bmImage = new ImageView(parent);

        linear.setDrawingCacheEnabled(true);
        linear.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Fixed size in pixels, regardless of the measured size.
        linear.layout(0, 0, 220, 220);
        linear.buildDrawingCache(true);

        ImageUtil.loadImage(parent, bmImage, linear.getDrawingCache());
        return bmImage;
    }

    /**
     * Looks up a resource of type raw by name in the app's own package and decodes it as a bitmap;
     * getIdentifier returns 0 when the name is not found.
     */
    public Bitmap getRes(String pName) {
        ApplicationInfo appInfo = parent.getApplicationInfo();
        int resID = parent.getResources()
                .getIdentifier(pName, "raw", appInfo.packageName);
        return BitmapFactory.decodeResource(parent.getResources(), resID);
    }

    List<RelativeLayout> flashLinearLayoutList = new ArrayList<RelativeLayout>();

    /** 当前闪购分类的index */
    int currentIndex;

    /**
     * Fills the detail panel for flashType "0" lists and sets flagTip from the item's start and
     * end times, remaining quantity and countdown text; both load and gallery selection call it.
     */
    @SuppressLint("SimpleDateFormat")
    @SuppressWarnings("deprecation")
    private LinearLayout fillOneFlashPromotionInfoToCurrentFlashLinearLayout(String userLevel,
            Map<String, Object> oneFlashPromotionInfo) {
        String marketPriceTmp = (String) oneFlashPromotionInfo.get("price");
        String flashPriceTmp = (String) oneFlashPromotionInfo.get("finalPrice");
        // Difference is formatted as a double, for example price "100" and finalPrice "80" give
        // "20.0"; a price that does not parse throws NumberFormatException.
        String reduceTmp = String.valueOf(Double.parseDouble(marketPriceTmp)
                - Double.parseDouble(flashPriceTmp));
        // URL is the image server prefix followed by the master media path; when no media is
        // flagged as master, only the prefix remains.
        String productImageUrl = CommonUtil.getImageServer() + getMediaUrl(oneFlashPromotionInfo);
        // 填充各项数据
        txReduce.setText(reduceTmp);
        txMarketPrice.setText(marketPriceTmp);
        txFlashPrice.setText("￥" + flashPriceTmp);
        parent.imageLoader.displayImage(productImageUrl, ivProduce, options);
        parent.imageLoader.displayImage(productImageUrl, ivProduce, options);
        String endAt = (String) oneFlashPromotionInfo.get("endAt");
        String startAt = (String) oneFlashPromotionInfo.get("startAt");
        // Arguments go end first, then start. The text returned is read below: empty, starting
        // with "-", or "H:M:S" or "M:S" digits.
        String beginAndEndTimeInfo = DateTimeUtil.getActivityTimeInfo(endAt,
                startAt);
        String remainingQuantity = (String) oneFlashPromotionInfo.get("remainingQuantity");
        // 时间控件填写
        String startTime = (String) oneFlashPromotionInfo.get("startAt");
        String endTime = (String) oneFlashPromotionInfo.get("endAt");
        // Times must match this pattern exactly, for example "2000-01-01 09:00:00"; the format
        // uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateNow = new Date();
        // Keeps its default 0 when parsing fails, while flagTip then keeps the value from the
        // previous item; if now equals the start or end to the millisecond, no branch below
        // matches and both stay likewise.
        int flagTime = 0; // 默认为即将开始
        // flagTip: 0即将开始 1立即购买 2抢光了
        // flagTime: 0即将开始 1正在进行中 2已经结束
        try {
            Date dateStart = sdf.parse(startTime);
            Date dateEnd = sdf.parse(endTime);
            if (dateNow.before(dateStart)) {
                // 商品即将开始
                flagTip = 0;
                flagTime = 0;
            } else if (dateNow.after(dateStart) && dateNow.before(dateEnd)) {
                // 商品正在进行
                flagTip = 1;
                flagTime = 1;
            } else if (dateNow.after(dateEnd)) {
                // 商品已结束
                flagTip = 2;
                flagTime = 2;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A remaining quantity of "0" turns an in-progress or ended item into sold out; before the
        // start the upcoming state is kept.
        if ("0".equals(remainingQuantity) && flagTime != 0) { // 已开始且卖完了
            flagTime = 2;
            flagTip = 2;
        }
        switch (flagTime) {
            case 0:
                tvHour.setText("--");
                tvMinute.setText("--");
                tvSecond.setText("--");
                tvFlashTip.setText("即将开始！");
                iv.setImageResource(R.drawable.flash_page_view_detail);
                break;
            case 1:
                tvFlashTip.setText("立即抢购！");
                // In these two branches the digits become 00 but the subscript image keeps
                // whatever the previous item set.
                if (beginAndEndTimeInfo.equals("")) {
                    tvHour.setText("00");
                    tvMinute.setText("00");
                    tvSecond.setText("00");
                } else if (beginAndEndTimeInfo.startsWith("-")) {
                    tvHour.setText("00");
                    tvMinute.setText("00");
                    tvSecond.setText("00");
                } else {
                    // Example: "1:5:9" gives 01, 05, 09; "12:30" gives minute 12 and second 30
                    // while hour stays null, and TextView shows null as empty text.
                    String[] timeArr = beginAndEndTimeInfo.split(":");
                    String hour = null;
                    String minute = null;
                    String second = null;
                    if (timeArr.length == 3) {
                        hour = timeArr[0];
                        if (hour.length() == 1) {
                            hour = "0" + hour;
                        }
                        minute = timeArr[1];
                        if (minute.length() == 1) {
                            minute = "0" + minute;
                        }
                        second = timeArr[2];
                        if (second.length() == 1) {
                            second = "0" + second;
                        }
                    } else if (timeArr.length == 2) {
                        minute = timeArr[0];
                        if (minute.length() == 1) {
                            minute = "0" + minute;
                        }
                        second = timeArr[1];
                        if (second.length() == 1) {
                            second = "0" + second;
                        }
                    }
                    tvHour.setText(hour);
                    tvMinute.setText(minute);
                    tvSecond.setText(second);
                    iv.setImageResource(R.drawable.flash_page_is_flashing);
                }
                break;
            case 2:
                // Ended or sold out: zero digits with the sold-out subscript.
                tvHour.setText("00");
                tvMinute.setText("00");
                tvSecond.setText("00");
                tvFlashTip.setText("抢光了！");
                iv.setImageResource(R.drawable.flash_page_sell_out);
                break;
        }
        return currentFlashLinearLayout;
    }

    /** 功能描述：往当前闪购元素中填入过去闪购时间内数据 */
    private void fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(Map<String, Object> oneFlashPromotionInfo) {

        String marketPriceTmp = (String) oneFlashPromotionInfo.get("price");
        String flashPriceTmp = (String) oneFlashPromotionInfo.get("finalPrice");
        String reduceTmp = String.valueOf(Double.parseDouble(marketPriceTmp)
                - Double.parseDouble(flashPriceTmp));
        Log.d("xiao-qi", "reduce: " + reduceTmp);
        String productImageUrl = CommonUtil.getImageServer() + getMediaUrl(oneFlashPromotionInfo);
        // 填充各项数据
        txReduce.setText(reduceTmp);
        txMarketPrice.setText(marketPriceTmp);
        txFlashPrice.setText("￥" + flashPriceTmp);
        parent.imageLoader.displayImage(productImageUrl, ivProduce, options);
        iv.setImageResource(R.drawable.flash_page_sell_out);
        tvFlashTip.setText("抢光了！");
    }

    /** 功能描述：往当前闪购元素中填入未来闪购时间内数据 */
    private void fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(Map<String, Object> oneFlashPromotionInfo) {
        String marketPriceTmp = (String) oneFlashPromotionInfo.get("price");
        String flashPriceTmp = (String) oneFlashPromotionInfo.get("finalPrice");
        String reduceTmp = String.valueOf(Double.parseDouble(marketPriceTmp)
                - Double.parseDouble(flashPriceTmp));
        Log.d("xiao-qi", "reduce: " + reduceTmp);
        txReduce.setText(reduceTmp);
        String productImageUrl = CommonUtil.getImageServer() + getMediaUrl(oneFlashPromotionInfo);
        // 填充各项数据
        txMarketPrice.setText(marketPriceTmp);
        txFlashPrice.setText("￥" + flashPriceTmp);
        parent.imageLoader.displayImage(productImageUrl, ivProduce, options);
        iv.setImageResource(R.drawable.flash_page_view_detail);
        tvFlashTip.setText("即将开始！");
    }

    /**
     * Returns the MEDIA_URL of the last entry whose IS_MASTER is "1", or "" if none is; the
     * MEDIA_LIST key must be present. String.valueOf lets both the string "1" and the number 1
     * match.
     */
    private String getMediaUrl(Map<String, Object> ele) {
        String url = "";
        List<Map<String, Object>> mediaList = (List<Map<String, Object>>) ele.get("MEDIA_LIST");
        if (mediaList.size() > 0) {
            for (Map<String, Object> e : mediaList) {
                String isMaster = String.valueOf(e.get("IS_MASTER"));
                if (isMaster != null && isMaster.equals("1")) {
                    url = (String) e.get("MEDIA_URL");
                }
            }
        }
        return url;
    }

    boolean isContinue = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the page, so both
     * messages run there; 4659 refreshes the countdown and 4660 draws a freshly loaded list.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4659) {
                // activityTimeInfo is assigned by the timer thread just before it posts 4659, so
                // it is not null here.
                if (activityTimeInfo.equals("")) {
                    // 已经卖完界面
                    ((ImageView) currentFlashLinearLayout.findViewById(R.id.iv_subscript))
                            .setImageResource(R.drawable.flash_page_sell_out);
                    TextView tv = (TextView) currentFlashLinearLayout.findViewById(R.id.flashTip);
                    tv.setText("抢光了！");
                } else if (activityTimeInfo.startsWith("-")) {
                    // 即将进行界面
                    ((ImageView) currentFlashLinearLayout.findViewById(R.id.iv_subscript))
                            .setImageResource(R.drawable.flash_page_view_detail);
                    TextView tv = (TextView) currentFlashLinearLayout.findViewById(R.id.flashTip);
                    tv.setText("即将开始！");
                } else {
                    // 进行中界面

                    String hour = null;
                    String minute = null;
                    String second = null;
                    // Only an in-progress item (flagTip 1) gets new digits on a tick; the fill
                    // method sets the 00 or -- values for the other states.
                    switch (flagTip) {
                        case 0:
                            break;
                        case 1:
                            // Same parsing as in the fill method: three parts give hour, minute
                            // and second, two give minute and second, and any other count leaves
                            // all three null, so the digits show empty.
                            String[] timeArr = activityTimeInfo.split(":");
                            if (timeArr.length == 3) {
                                hour = timeArr[0];
                                if (hour.length() == 1) {
                                    hour = "0" + hour;
                                }
                                minute = timeArr[1];
                                if (minute.length() == 1) {
                                    minute = "0" + minute;
                                }
                                second = timeArr[2];
                                if (second.length() == 1) {
                                    second = "0" + second;
                                }
                            } else if (timeArr.length == 2) {
                                minute = timeArr[0];
                                if (minute.length() == 1) {
                                    minute = "0" + minute;
                                }
                                second = timeArr[1];
                                if (second.length() == 1) {
                                    second = "0" + second;
                                }
                            }
                            tvHour.setText(hour);
                            tvMinute.setText(minute);
                            tvSecond.setText(second);
                            break;
                        case 2:
                            break;
                    }

                }
            } else if (msg.what == 4660) {
                // Builds the whole page for the list stored by the response callback: shows the
                // gallery and panel, inflates the detail layout, binds views, fills the first item
                // and wires the gallery.
                parent.findContentViewById(R.id.emptyDataAlert).setVisibility(View.INVISIBLE);
                galleryFlow = (ShanGouGalleryFlow) parent.findContentViewById(R.id.Gallery01);
                galleryFlow.setVisibility(View.VISIBLE);
                currentFlashLinearLayout = (LinearLayout) parent.findContentViewById(R.id.currentFlash);
                currentFlashLinearLayout.setVisibility(View.VISIBLE);
                LayoutInflater inflater = null;
                // "0" uses the today layout with a live countdown, "1" the future layout and "2"
                // the past layout; any other value adds no layout, and the view fields below are
                // then looked up in an empty container.
                String flashType = showCentainMemberFlashParamMap.get("flashType");
                if (flashType.equals("0")) {
                    currentFlashLinearLayout.removeAllViews();
                    inflater = parent.getLayoutInflater();
                    RelativeLayout currentRL = (RelativeLayout) inflater.inflate(R.layout.flash_page_product_today, null);
                    currentFlashLinearLayout.addView(currentRL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else if (flashType.equals("1")) {
                    currentFlashLinearLayout = (LinearLayout) parent.findContentViewById(R.id.currentFlash);
                    currentFlashLinearLayout.removeAllViews();
                    inflater = parent.getLayoutInflater();
                    RelativeLayout currentRL = (RelativeLayout) inflater.inflate(R.layout.flash_page_product_future, null);
                    currentFlashLinearLayout.addView(currentRL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else if (flashType.equals("2")) {
                    currentFlashLinearLayout = (LinearLayout) parent.findContentViewById(R.id.currentFlash);
                    currentFlashLinearLayout.removeAllViews();
                    inflater = parent.getLayoutInflater();
                    RelativeLayout currentRL = (RelativeLayout) inflater.inflate(R.layout.flash_page_product_past, null);
                    currentFlashLinearLayout.addView(currentRL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // 取得闪购的view的相关id准备赋值

                tvFlashTip = (TextView) currentFlashLinearLayout.findViewById(R.id.flashTip);
                // Re-binding must follow the inflate above and come before any fill call; an id
                // absent from the chosen layout leaves its field null.
                txReduce = (TextView) currentFlashLinearLayout.findViewById(R.id.reduce);
                txMarketPrice = (TextView) currentFlashLinearLayout.findViewById(R.id.marketPrice);
                txFlashPrice = (TextView) currentFlashLinearLayout.findViewById(R.id.flashPrice); // 限时价格
                ivProduce = (ImageView) currentFlashLinearLayout.findViewById(R.id.iv_produce); // 闪购产品图片
                iv = (ImageView) currentFlashLinearLayout.findViewById(R.id.iv_subscript);
                tvHour = (TextView) currentFlashLinearLayout.findViewById(R.id.hour);
                tvMinute = (TextView) currentFlashLinearLayout.findViewById(R.id.minute);
                tvSecond = (TextView) currentFlashLinearLayout.findViewById(R.id.seconds);

                // The first item is shown at once, before the gallery reports any selection.
                currentFlashInfo = flashPromotionInfoMapList.get(0);
                if (flashType.equals("0")) {
                    fillOneFlashPromotionInfoToCurrentFlashLinearLayout(
                            showCentainMemberFlashParamMap.get("userLevel"),
                            currentFlashInfo);
                    // The timer fires at once and then every 1000 ms. Each tick reads
                    // currentFlashInfo, so the countdown follows whichever gallery item is
                    // selected. The timer of an earlier tab is cancelled first.
                    if (myFlashTimer != null) {
                        myFlashTimer.cancel();
                    }
                    // A fresh Timer is needed because a cancelled Timer throws
                    // IllegalStateException on schedule.
                    myFlashTimer = new Timer();
                    myFlashTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // 每秒刷新剩余时间
                            activityTimeInfo = DateTimeUtil.getActivityTimeInfo(
                                    (String) currentFlashInfo.get("endAt"),
                                    (String) currentFlashInfo.get("startAt"));
                            // Runs on the timer thread; the message carries the item and hands the
                            // UI work to the handler.
                            Message msg = new Message();
                            msg.what = 4659;
                            msg.obj = currentFlashInfo;
                            handler.sendMessage(msg);
                        }

                    }, 0, 1000);
                } else if (flashType.equals("1")) { // 未来闪购显示填充
                    fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(currentFlashInfo);
                } else if (flashType.equals("2")) { // 过去闪购显示填充
                    fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(currentFlashInfo);
                }
                flashLinearLayoutList.removeAll(flashLinearLayoutList);
                galleryFlow = (ShanGouGalleryFlow) parent.findContentViewById(R.id.Gallery01);
                // position indexes flashPromotionInfoMapList; a missing or empty productId only
                // shows a message, otherwise the timer is stopped and the product detail page is
                // opened with that id.
                galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                            int position, long arg3) {
                            String pid = (String) flashPromotionInfoMapList
                            .get(position).get("productId");
                            if (pid == null || "".equals(pid)) {
                                parent.showMessage(parent.getString(R.string.product_msg_empty));
                            } else {
                                if (myFlashTimer != null) {
                                    myFlashTimer.cancel();
                                }
                                Map<String, Object> param = new HashMap<String, Object>();
                                param.put("productId", pid);
                                Log.d("xiao-qi", "首页调用：pid: " + pid);
                                PageController.getInstance().open("ProductDetail",
                                        parent, param);
                            }

                    }
                });

                // 选中项变化时刷新当前闪购信息
                galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                            View view, final int position, long id) {
                        // Keeps the position for the left-key check and points the countdown timer
                        // at the new item, since each tick reads currentFlashInfo.
                        currentGalleryIndex = position;

                        currentFlashInfo = flashPromotionInfoMapList
                                .get(position);

                        // Publishes the selected product id on the host activity.
                        parent.currentKeyedFlashpicPid = (String) currentFlashInfo
                                .get("productId");

                        // Chooses the fill method by the flashType of the last request, matching
                        // the layout inflated in the 4660 branch.
                        String flashType = showCentainMemberFlashParamMap.get("flashType");
                        if (flashType.equals("0")) {
                            fillOneFlashPromotionInfoToCurrentFlashLinearLayout(
                                    showCentainMemberFlashParamMap
                                            .get("userLevel"),
                                    currentFlashInfo);
                        } else if (flashType.equals("1")) {
                            // 显示未来闪购
                            fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(currentFlashInfo);
                        } else if (flashType.equals("2")) { // 过去闪购显示填充
                            fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(currentFlashInfo);
                        }

                        // Compares Drawable objects by identity, not by image, before setting the
                        // focus background on the detail panel.
                        if (parent.getResources()
                                .getDrawable(R.drawable.bg_flash_focus) != currentFlashLinearLayout
                                .getBackground()) {
                            currentFlashLinearLayout
                                    .setBackgroundResource(R.drawable.bg_flash_focus);
                        }

                        // 在 post 中再次设置焦点背景
                        currentFlashLinearLayout.post(new Runnable() {

                            // Repeats the same check after the current message, so a background
                            // set by other handling of this selection is replaced by the focus
                            // background.
                            @Override
                            public void run() {
                                if (parent.getResources()
                                        .getDrawable(R.drawable.bg_flash_focus) != currentFlashLinearLayout
                                        .getBackground()) {
                                    currentFlashLinearLayout
                                            .setBackgroundResource(R.drawable.bg_flash_focus);
                                }
                            }
                        });

                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> adapterView) {
                    }
                });

                // Tells the adapter whether this is a today list (0) or a past or future list (1).
                int type = 0;
                if (flashType.equals("0")) {
                    type = 0;
                } else {
                    type = 1;
                }
                // Status comes from the first item only: 0 when the countdown text is empty, 1
                // when it starts with "-", 2 otherwise. The activityTimeInfo below is a local
                // variable, so the field read on timer ticks is not changed.
                int currentStatus = 0;
                String activityTimeInfo = DateTimeUtil.getActivityTimeInfo((String) currentFlashInfo.get("endAt"),
                        (String) currentFlashInfo.get("startAt"));
                if (activityTimeInfo.equals("")) {
                    currentStatus = 0;
                } else if (activityTimeInfo.startsWith("-")) {
                    currentStatus = 1;
                } else {
                    currentStatus = 2;
                }
                // The adapter gets the whole list, so the item-click and selection positions index
                // the same list.
                flashAdapter = new FlashAdapter(parent, flashPromotionInfoMapList, type, currentStatus, parent.imageLoader);
                galleryFlow.setAdapter(flashAdapter);
                // Selects the second item; once the gallery reports it, onItemSelected refills the
                // panel for that item instead of the first.
                galleryFlow.setSelection(1);

                // Returns false in every case, so the gallery still handles each key itself after
                // the background changes made here.
                galleryFlow.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode,
                            KeyEvent event) {
                        // On key release of right, up or down, the panel gets the focus background
                        // back.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // 松开右、上、下键时恢复焦点背景
                            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                if (parent.getResources()
                                        .getDrawable(R.drawable.bg_flash_focus) != currentFlashLinearLayout
                                        .getBackground()) {
                                    currentFlashLinearLayout
                                            .setBackgroundResource(R.drawable.bg_flash_focus);
                                }
                            }
                        } else {
                            switch (keyCode) {
                            // Left on the first item returns the panel to its normal background,
                            // clears gallery focus and moves focus to the side menu.
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // to side menu focus
                                if (currentGalleryIndex == 0) {
                                    if (parent.getResources()
                                            .getDrawable(R.drawable.flash_page_item_bg) != currentFlashLinearLayout
                                            .getBackground()) {
                                        currentFlashLinearLayout
                                                .setBackgroundResource(R.drawable.flash_page_item_bg);
                                    }
                                    galleryFlow.clearFocus();

                                    ViewGroup viewGroup = (ViewGroup) parent.findViewById(R.id.body_menu);
                                    if (viewGroup != null) {
                                        // Third child of the side menu container; if it or the
                                        // container is missing, focus is not moved.
                                        View menuButton = viewGroup.getChildAt(2);
                                        if (menuButton != null) {
                                            menuButton.requestFocus();
                                            menuButton.requestFocusFromTouch();
                                        }
                                    }
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                // On key press of up or down the panel goes back to its normal
                                // background; the release branch above sets the focus background
                                // again.
                                if (parent.getResources()
                                        .getDrawable(R.drawable.flash_page_item_bg) != currentFlashLinearLayout
                                        .getBackground()) {
                                    currentFlashLinearLayout
                                            .setBackgroundResource(R.drawable.flash_page_item_bg);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        return false;
                    }
                });
                // Runs after the gallery has its adapter, then sets the focus background and gives
                // the gallery focus so remote keys reach its key listener.
                galleryFlow.post(new Runnable() {
                    @Override
                    public void run() {
                        if (parent.getResources()
                                .getDrawable(R.drawable.bg_flash_focus) != currentFlashLinearLayout
                                .getBackground()) {
                            currentFlashLinearLayout
                                    .setBackgroundResource(R.drawable.bg_flash_focus);
                        }
                        galleryFlow.requestFocusFromTouch();
                        galleryFlow.requestFocus();
                    }
                });
            }
            // Runs after every message, so each one-second tick also closes the progress dialog.
            parent.closeProgressDialog();
        }
    };

    @Override
    public void onClick(View v) {
        // Each tab sets currentIndex before the request so the reply can be matched. Past uses
        // flashType "2" and future "1", both for levels "1,2,3,4,5"; VIP uses "0" with "3,4,5" and
        // common "0" with "1,2". Past and future stop the timer at once; for VIP and common the
        // handler replaces it when the reply arrives.
        switch (v.getId()) {
        case R.id.past: // 过去抢购
            currentIndex = 0;
            if (myFlashTimer != null) { // 过去或未来闪购需要暂停闪售时间计时器
                myFlashTimer.cancel();
            }
            Map<String, String> pastParam = new HashMap<String, String>();
            pastParam.put("flashType", "2");
            pastParam.put("userLevel", "1,2,3,4,5");
            pastParam.put("TYPE", "0");
            showCentainMemberFlash(pastParam);
            break;
        case R.id.vipMemberFlash:
            currentIndex = 1;
            Map<String, String> vipParam = new HashMap<String, String>();
            vipParam.put("flashType", "0");
            vipParam.put("userLevel", "3,4,5");
            vipParam.put("TYPE", "0");
            showCentainMemberFlash(vipParam);
            break;
        case R.id.commonMemberFlash:
            currentIndex = 2;
            Map<String, String> commonParam = new HashMap<String, String>();
            commonParam.put("flashType", "0");
            commonParam.put("userLevel", "1,2");
            commonParam.put("TYPE", "0");
            showCentainMemberFlash(commonParam);
            break;
        case R.id.future: // 未来抢购
            currentIndex = 3;
            if (myFlashTimer != null) { // 过去或未来闪购需要暂停闪售时间计时器
                myFlashTimer.cancel();
            }
            Map<String, String> futureParam = new HashMap<String, String>();
            futureParam.put("flashType", "1");
            futureParam.put("userLevel", "1,2,3,4,5");
            futureParam.put("TYPE", "0");
            showCentainMemberFlash(futureParam);
            break;
        default:
            break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            boolean isLoopRunning = false;
            if (isLoopRunning) {
                parent.flashpicSelected = true;
            }
        } else {
            boolean isLoopRunning = false;
            if (isLoopRunning) {
                parent.flashpicSelected = false;
            }
        }
    }

}
