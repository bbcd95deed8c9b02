/*
 * Shows the home banner carousel for a TV client and drives its auto-advance. init swaps in the
 * gallery layout, requests a session cookie, looks up views, fetches carousel entries for space
 * "113" and binds listeners. initByDate skips the requests when it is handed data from an earlier
 * visit. Once data is ready, handler message 1 builds the indicator dots, attaches the adapter,
 * starts the timer and places the highlight frame over the selected item. A Timer sends message 0
 * every 5 seconds to advance or wrap the gallery, D-pad keys reschedule it, and clicks or layout
 * changes cancel it. currentPosition, isSelected, selectedTime and both timers are shared across
 * these callbacks.
 */
package com.cyvovo.tvclient.page;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.GalleryAdapter;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.util.JsonUtil;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;
import com.cyvovo.tvclient.widget.GalleryFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页
 */
public class BannerPage extends CommonPage {
    
    // FIELD
    //======================================================
    private static final String TAG = "HomePage";
    /**
     * Sent as spaceId in the carousel request, and also the key under which the response's first
     * list element holds the banner entries.
     */
    private static final String TV_SPACE_ID = "113"; 
    
    private GalleryFlow gallery;
    /**
     * Periodic auto-advance timer whose task sends message 0 every DURATION ms; timerController
     * replaces it, and closeTimer and dealWithSelected cancel it and set it to null.
     */
    private Timer timer;
    private GalleryAdapter adapter;
    /**
     * One-shot timer that delays restarting the auto-advance timer by 2 seconds after closely
     * spaced manual key presses.
     */
    private Timer keyTimer;
    // 是否手动控制周期
    private boolean isSelected;
    // 最后一次手动控制周期的时间
    private long selectedTime;
    /**
     * Highlight frame laid over the selected gallery item; it is sized in message 1 and shown or
     * hidden by the focus, selection, key and click handlers.
     */
    private ImageView imageview;
    View view;
    private LinearLayout mBannerTipLinearlayout;
    /**
     * Last position reported by onItemSelected; message 0 wraps to 0 once it reaches mtipCount -
     * 1, and LEFT at 0 moves focus out to the menu.
     */
    private int currentPosition;
    /**
     * Index 0 is the unselected dot image and index 1 the selected one.
     */
    private Drawable[] drawables;

    /**
     * Only initByDate fills this list, and a type "6" click passes it on to
     * CarouselRecommendationPage; requestHttp does not add to it.
     */
    private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();

    // 保存当前动画是否在运行中
    boolean isStop = true;

    // 轮播图下面的标记
    private ImageView[] mImages;

    /**
     * Dot count; the initial 6 holds only until initImageCount replaces it with the entry count.
     */
    private int mtipCount = 6;
    
    /**
     * Auto-advance period in ms, used both as the first delay and as the repeat interval.
     */
    private final int DURATION = 5000;
    
    
    /**
     * Entries in ascending numeric-key order; requestHttp appends to this list rather than
     * replacing it.
     */
    private ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private MainActivity activity;
    private Map<String, Object> param;

    /**
     * The activity supplies views, resources, network calls and page switching; param is passed
     * unchanged to changeContentLayout.
     */
    public BannerPage(MainActivity activiyt, Map<String, Object> param) {
        this.activity = activiyt;
        this.param = param;
    }
    
    //FUNCTION
    //==============================================================
    @Override
    public void init() {
        // The layout must be in place before initView, because every view is looked up through the
        // activity.
        activity.changeContentLayout(R.layout.view_gallery1, param);
        initCookie();
        initView();
        requestHttp();
        bindEvent();
    }
    
    /**
     * With both lists non-null, rebuilds the layout and sends message 1 directly, so no session or
     * carousel request is made. If either list is null, it falls back to the full init.
     */
    public void initByDate(ArrayList<Map<String, Object>> dataList,
            ArrayList<Bitmap> mBitmaps) {
        if (dataList == null || mBitmaps == null) {
            init();
        } else {
            this.dataList = dataList;
            this.mBitmaps = mBitmaps;
            activity.changeContentLayout(R.layout.view_gallery1, param);
            initView();
            bindEvent();
            mHandler.sendEmptyMessage(1);
        }
    }
    
    private void initView() {
        mBannerTipLinearlayout = (LinearLayout) activity
                .findViewById(R.id.banner_tip_linearlayout);
        imageview = (ImageView) activity.findViewById(R.id.imageview);
        // Two states per dot; onItemSelected picks between them.
        drawables = new Drawable[2];
        drawables[0] = activity.getResources()
                .getDrawable(R.drawable.tip01);
        drawables[1] = activity.getResources()
                .getDrawable(R.drawable.tip02);
        gallery = (GalleryFlow) activity.findViewById(R.id.gallery_flow);
        gallery.setSpacing(20);
        // 防止重复焦点闪烁效果
        gallery.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // 设置没有滚动的边框
        gallery.setFadingEdgeLength(0);
        gallery.setGravity(Gravity.CENTER_VERTICAL);
        // A 1000 ms scroll animation finishes well within the 5000 ms auto-advance period.
        gallery.setAnimationDuration(1000);
    }

    /**
     * 向后台请求首页中轮播图和推荐信息
     */
    private void requestHttp() {
        // Joins spaceId with the stored COOKIE_LINKDATA value, and the resulting string is
        // appended directly to the configured carousel URL.
        String param = new ParamVo()
                .put("spaceId", TV_SPACE_ID)
                .append(SharedFileUtil.getInstance(activity).getCookie("COOKIE_LINKDATA")).toString();
        String url = activity.getString(R.string.url_get_carousel_chart_by_id) + param;
        RequestVo reqvo = new RequestVo(url, activity, null, false, false);
        // The dialog is closed in both branches of the callback, and again by message 1.
        activity.showProgressDialog(null);
        activity.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
            @SuppressWarnings("unchecked")
            @Override
            public void processData(ResultVo resultVo, boolean isSuccess) {
                Logger.d(TAG, "获取到的轮播图数据");
                // Only status "1" counts as success; for a null result the dialog is closed and
                // nothing is shown, otherwise the server message is displayed.
                if (resultVo != null && "1".equals(resultVo.getStatus())) {
                    // The first list element maps the space id to a map whose keys are numeric
                    // strings and whose values are the entry maps.
                    Map<String, Object> oneTerminalMap = (Map<String, Object>) resultVo.getList().get(0).get(TV_SPACE_ID);
                    // Keys are parsed and sorted as integers, so keys "10", "2" and "1" come out
                    // as 1, 2, 10, whereas string order would give "1", "10", "2".
                    ArrayList<Integer> keyArr = new ArrayList<Integer>();
                    for(String key : oneTerminalMap.keySet()) {
                       keyArr.add(Integer.parseInt(key)); 
                    }
                    Collections.sort(keyArr);
                    for(Integer key : keyArr) {
                        Map<String, Object> onePicDataMap = (Map<String, Object>) oneTerminalMap.get(String.valueOf(key));
                        dataList.add(onePicDataMap);
                    }
                    // Adapter setup is handed to mHandler, so it runs on the thread whose looper
                    // the handler was built with.
                    mHandler.sendEmptyMessage(1);
                    activity.closeProgressDialog();
                } else {
                    activity.closeProgressDialog();
                    if (resultVo != null) {
                        activity.showMessage(resultVo.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Message 0 is one auto-advance tick and message 1 sets up the loaded data; any other value
     * falls to the default branch and does nothing.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:
                // With 4 entries, positions 0 to 2 call moveNext, and at position 3 the selection
                // jumps back to 0 with animation.
                if (currentPosition >= mtipCount - 1) {
                    gallery.setSelection(0, true);
                }
                else {
                    gallery.moveNext();
                }
                break;
            case 1:
                activity.closeProgressDialog();
                // The dots are built before setAdapter, so mImages exists when selection callbacks
                // start indexing it.
                initImageCount();

                adapter = new GalleryAdapter(activity, dataList, activity.imageLoader);
                gallery.setAdapter(adapter);
                // Posting defers the work until after the gallery has laid out the new items, so
                // getSelectedView returns a measured view.
                gallery.post(new Runnable() {
                    @Override
                    public void run() {
                        gallery.requestFocus();
                        timerController();
                        int s1 = activity.getResources().getDimensionPixelSize(R.dimen.s_1);
                        int s3 = activity.getResources().getDimensionPixelSize(R.dimen.s_3);
                        int s47 = activity.getResources().getDimensionPixelSize(R.dimen.s_47);
                        int s25 = activity.getResources().getDimensionPixelSize(R.dimen.s_25);
                        if (gallery.getSelectedView() != null) {
                            // The frame is 1.5 times the selected item's size minus dimension
                            // trims. It is shifted left and up by a quarter of the item's size so
                            // it stays centred on it. For example, with the trims taken as zero, a
                            // 200x100 item at left 300 and top 50 gives a 300x150 frame at
                            // leftMargin 250 and topMargin 25.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    (int) (gallery.getSelectedView().getWidth() * 1.5f) - s3,
                                    (int) (gallery.getSelectedView().getHeight() * 1.5f) - s47);
                            params.leftMargin = gallery.getSelectedView().getLeft()
                                    - (int) (gallery.getSelectedView().getWidth() * 0.25f) + s1;
                            // s25 is subtracted inside the cast from the quarter-height offset, so
                            // it moves the frame down, whereas s1 is added outside the cast and
                            // moves it right.
                            params.topMargin =  gallery.getSelectedView().getTop()
                                    - (int) (gallery.getSelectedView().getHeight() * 0.25f - s25);
                            imageview.setLayoutParams(params);

                        }
                    }
                });
                break;
            default:
                break;
            }
        };
    };

    /**
     * 轮播图下面小圆点的初始化
     */
    private void initImageCount() {

        // The dot count becomes the entry count, so an empty list gives zero dots.
        mtipCount = dataList.size();

        mImages = new ImageView[mtipCount];

        for (int i = 0; i < mtipCount; i++) {
            ImageView imageview = new ImageView(activity);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Dots start with no image; onItemSelected sets one on every dot.
            mImages[i] = imageview;
            // Equal weights spread the dots evenly across the row.
            p.weight = 1;
            mBannerTipLinearlayout.addView(imageview, p);
        }

    }

    /**
     * 添加事件
     */
    private void bindEvent() {
        // 离开页面时停止轮播
        activity.setOnViewChangedListener(new MainActivity.OnViewChangedListener() {
            @Override
            public void onViewChanged(int layoutResId) {
                // Any layout change stops both timers, so ticks no longer move this gallery after
                // the page is left.
                closeTimer();
            }
        });

        // 焦点监听事件
        gallery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus marks the carousel as user-controlled, which lets the next
                // selection show the frame.
                if (hasFocus) {
                    isSelected = true;
                }
            }
        });

        // 中间轮播模块被选中的监听
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

                // The frame is only revealed while the carousel is user-controlled; auto-advance
                // alone does not show it.
                if (imageview.getVisibility() != View.VISIBLE && isSelected) {
                    imageview.setVisibility(View.VISIBLE);
                }

                currentPosition = position;
                for (int i = 0; i < mtipCount; i++) {
                    // position % mtipCount keeps the index within the dot range; for example, with
                    // 5 entries, position 7 lights dot 2.
                    if (i == position % mtipCount) {
                        mImages[i].setImageDrawable(drawables[1]);
                    } else {
                        mImages[i].setImageDrawable(drawables[0]);
                    }
                }
            }
        });

        // 中间轮播模块的点击监听
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                // 停止循环
                closeTimer();

                // The timer is stopped and the frame hidden, and neither is restored here.
                imageview.setVisibility(View.GONE);
                if(dataList == null || dataList.size() == 0) {
                    Logger.e("gallery_onitemclicklistener", "数据为空");
                    return;
                }
                // position indexes dataList directly, in the order the adapter was built from.
                Map<String, Object> onePicDataMap = dataList.get(position);
                // ad_source_url holds a JSON string; its "type" picks the destination, and the
                // first element of its "param" list carries the target's arguments.
                Map<String, Object> adSourceUrlMap = JsonUtil.parseJSON2Map((String) onePicDataMap.get("ad_source_url"));
                String type = (String) adSourceUrlMap.get("type");
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("ONE_PIC_DATA_MAP", onePicDataMap);
                // Types 1 and 4 open the mall page, 6 the recommendation page, 2 product detail, 5
                // a channel and 3 the activity page; any other type opens nothing after the timer
                // has already been stopped.
                if (type.equals("1") || type.equals("4")) {
                    Log.d("xiao-qi", "if(type.equals(\"1\") || type.equals(\"4\")) {// 搜索");
                    CarouselMallPage  page = new CarouselMallPage(activity, param);
                    page.init();
                } else if (type.equals("6")) {// 搜索
                    Log.d("xiao-qi", "if(type.equals(\"6\")) {// 搜索");
                    CarouselRecommendationPage page = new CarouselRecommendationPage(activity, param);
                    // The current entries and bitmaps are handed over before init, so the
                    // recommendation page holds them.
                    page.saveHomeDate(dataList, mBitmaps);
                    page.init();
                } else if (type.equals("2")) {// 详情
                    Map<String, Object> map = ((List<Map<String, Object>>) adSourceUrlMap.get("param")).get(0);
                    PageController.getInstance().open("ProductDetail", activity, map);
                } else if (type.equals("5")) {// 频道
                    // channelType 1, 2 and 6 open the mall, flash-sale and video pages and check
                    // left menu items 1, 2 and 4; any other value does nothing.
                    int channelType = Integer.valueOf(String.valueOf(((List<Map<String, Object>>)adSourceUrlMap.get("param")).get(0).get("channelType")));
                    switch (channelType) {
                    case 1:// 优惠
                        activity.setLeftCheckByIndex(1);
                        new MallPage(activity, null).init();
                        break;
                    case 2:// 闪购
                        activity.setLeftCheckByIndex(2);
                        new FlashPage(activity, null).init();
                        break;
                    case 6:// 视频
                        activity.setLeftCheckByIndex(4);
                        new VideoPage(activity, ((List<Map<String, Object>>) adSourceUrlMap.get("param")).get(0)).init();
                        break;
                    default:
                        break;
                    }
                } else if (type.equals("3")) {// 活动
                    CarouselActivityPage page = new CarouselActivityPage(activity, param);
                    page.init();
                }
            }
        });

        // 中间轮播模块具体的键盘点击监听事件
        gallery.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On release, RIGHT, UP and DOWN mark the carousel as user-controlled and show the
                // frame, so UP and DOWN hide it while pressed and show it again when released.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                            || keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {// 放开右、上、下键时

                        isSelected = true;

                        if (imageview.getVisibility() != View.VISIBLE) {
                            imageview.setVisibility(View.VISIBLE);
                        }
                    }
                }

                else {
                    // Every branch returns false, so the gallery still processes the key itself,
                    // for example to move the selection.
                    switch (keyCode) {

                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (imageview.getVisibility() != View.GONE) {
                            imageview.setVisibility(View.GONE);
                        }
                        isSelected = false;
                        return false;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // LEFT on the first item leaves the carousel and hands focus to the first
                        // child of body_menu.
                        if (currentPosition == 0) {
                            isSelected = false;
                            if (imageview.getVisibility() != View.GONE) {
                                imageview.setVisibility(View.GONE);
                            }
                            gallery.clearFocus();

                            // 这里调用左侧菜单的第一项获取焦点
                            ViewGroup viewGroup = (ViewGroup) activity
                                    .findViewById(R.id.body_menu);
                            if (viewGroup != null) {
                                View view = viewGroup.getChildAt(0);
                                if (view != null) {
                                    view.requestFocus();
                                    view.requestFocusFromTouch();
                                }
                            }
                            return false;
                        }
                        // 不在第一项时与右键相同处理
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // RIGHT, ENTER, CENTER, and LEFT when not on the first item, all reach this
                    // point; control then falls into default and returns false.
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        isSelected = true;
                        dealWithSelected();
                        // The time is recorded after dealWithSelected, so that call compares
                        // against the previous press rather than this one.
                        selectedTime = System.currentTimeMillis();
                    default:
                        return false;
                    }
                }
                return false;
            }
        });
    }
    
    /**
     * 定时器
     */
    private void timerController() {
        // Cancelling the old timer first keeps exactly one periodic task running.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // TimerTask runs on the Timer's own thread, so it only sends a message, and the gallery is
        // moved on the handler's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        }, DURATION, DURATION);
    }
    
    /**
     * 处理手动控制时间的方法
     */
    private void dealWithSelected() {
        // 关闭定时器
        if (timer != null) {
            // Auto-advance stops while the user is pressing keys.
            timer.cancel();
            timer = null;
        }
        // 距上次手动控制超过2秒, 直接打开定时器
        if (System.currentTimeMillis() - selectedTime >= 2000) {
            // Presses 3000 ms apart restart the timer at once, giving the next tick 5 s later.
            // Presses 500 ms apart restart it 2 s after the latest one, so the next tick comes 7 s
            // after it.
            timerController();
        }
        // 否则, 延迟2秒打开定时器
        else {
            // Cancelling the pending delay means only the latest press schedules a restart.
            if (keyTimer != null) {
                keyTimer.cancel();
            }
            keyTimer = new Timer();
            keyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on keyTimer's thread, so the restart is handed to the main thread,
                    // where closeTimer runs too; a delay closed meanwhile restarts nothing.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (keyTimer != null) {
                                timerController();
                            }
                        }
                    });
                }
            }, 2000);
        }
    }
    
    /**
     * 关闭旧定时器
     */
    public void closeTimer() {
        // Called on layout change and on item click; it stops both the running period and any
        // pending delayed restart.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (keyTimer != null) {
            keyTimer.cancel();
            keyTimer = null;
        }

    }
    /**
     * Requests a session with IS_PHONE=1 and the stored COOKIE_LINKDATA value. On status "1", the
     * first list element is stored as cookies and the cart count is refreshed; a failed result
     * shows its message, and a null result is ignored.
     */
    private void initCookie() {
        String param = new ParamVo()
                .put("IS_PHONE", "1")
                .append(SharedFileUtil.getInstance(activity).getCookie("COOKIE_LINKDATA")).toString();
        String url = activity.getString(R.string.url_generate_session) + param;
        RequestVo reqvo = new RequestVo(url, activity, null, false, false);
        activity.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
            @SuppressWarnings("unchecked")
            @Override
            public void processData(ResultVo resultVo, boolean isSuccess) {
                Logger.e(TAG, "处理首页返回数据");
                if (resultVo != null && "1".equals(resultVo.getStatus())) {
                    Map<String, Object> cookieMap = resultVo.getList().get(0);
                    SharedFileUtil.getInstance(activity).addCookies(cookieMap);
                    activity.getShoppingCardNum();
                } else if (resultVo != null) {
                    activity.showMessage(resultVo.getMessage());
                }
            }
        });
    }
    
    /**
     * 开始轮播动画
     */

    public void startGalleryAnimation() {

         // isStop is set here, and message 2 is sent to mHandler after DURATION ms.
         isStop = false;

         mHandler.sendEmptyMessageDelayed(2, DURATION);

    }

    // 停止轮播动画
    public void stopGalleryAnimation() {
         isStop = true;
    }

    /**
     * 当前界面销毁的时候调用
     */
    public void onDestroyView() {
        mImages = null;
    }
}
