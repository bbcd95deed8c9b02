/*
 * Shows a TV page of timed promotion items under four tab buttons: past, VIP member, common member
 * and upcoming. A tab click sets currentIndex and a parameter map, and showCentainMemberFlash
 * requests the list through MainActivity; the callback restyles the tabs and, for a non-empty
 * list, sends message 0x1234 to the handler. The handler builds the large detail panel, the
 * gallery adapter and the gallery's click, selection and key listeners. The panel mirrors the
 * selected gallery item, filled by one of three methods chosen by the stored flashType. For
 * flashType 0 a Timer recomputes the remaining time every second and the handler writes it to the
 * panel.
 */
package com.cyvovo.tvclient.page.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.DateTimeUtil;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.LogCat;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 抢购Fragment
 * 
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class FlashFragment extends Fragment implements View.OnClickListener{
	// Host activity, set in onActivityCreated. It supplies the server request, the progress
	// dialog, the inflater and the content view lookups used throughout, so no request or handler
	// work can run before that assignment.
	private MainActivity parent;
	private View emptyDataAlert;
	// Item shown in the detail panel. It starts as the first list entry, then follows gallery
	// selection, and the timer task reads its endAt and startAt on every tick, so the countdown
	// always tracks the selected item.
	private Map<String, Object> currentFlashInfo;
	// Countdown views of the today layout, looked up again each time a flashType 0 result is
	// shown. Only the tick branch of the handler writes through these fields; the fill methods use
	// their own local lookups.
	private TextView tvHour,tvMinute,tvSecond;

	// Selected tab: 0 past, 1 VIP, 2 common, 3 upcoming. The values match positions in
	// flashTypeButtonList and are copied into each request so that a late response can be matched
	// against the tab still selected.
	int currentIndex;
	private LinearLayout currentFlashLinearLayout;

	ShanGouGalleryFlow galleryFlow;
	// Position of the selected gallery item. At 0 a left key press moves focus out of the gallery
	// to the side menu instead of staying in the gallery.
	private int currentGalleryIndex;
	// Parameters of the latest tab request. Its flashType decides which layout and fill method the
	// handler and the selection listener use: "0" for the VIP and common tabs, "1" for upcoming
	// and "2" for past.
	private Map<String, String> showCentainMemberFlashParamMap;

	// Countdown timer for flashType 0 results. A running timer is cancelled before a new one is
	// created, on the past and upcoming tabs, on a product click and in onDestroy.
	private Timer myFlashTimer;
	ImageButton btnCommonMemberFlash,btnVipMemberFlash,btnPastMemberFlash,btnfutureMemberFlash;
	// Filled in init in the order past, VIP, common, upcoming, so a button's index equals the
	// currentIndex value of its tab; the response callback relies on this to pick each button's
	// background.
	private List<ImageButton> flashTypeButtonList = new ArrayList<ImageButton>();


	DisplayImageOptions options; // 缓存参数封装
	
	// 结果集
	List<Map<String, Object>> flashPromotionInfoMapList;
	// Rebuilt for every non-empty result from the new list, the adapter type and the first item's
	// status.
	private FlashAdapter flashAdapter;

	int preIndex = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		View view = inflater.inflate(R.layout.flash_page, container, false);
		initView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// parent must be set before init, since init ends with a tab click that starts a request
		// through parent.
		parent = (MainActivity) getActivity();
		init();
	}
	
	/**
	 * 初始化view
	 */
	private void initView(View v){
		// Looks up the tab buttons, the gallery, the empty-data notice and the panel from the
		// inflated page; init attaches listeners to these, so a missing id here would fail there.
		currentFlashLinearLayout = (LinearLayout) v.findViewById(R.id.currentFlash);
		btnCommonMemberFlash = (ImageButton) v.findViewById(R.id.commonMemberFlash);
		btnVipMemberFlash = (ImageButton) v.findViewById(R.id.vipMemberFlash);
		btnPastMemberFlash = (ImageButton) v.findViewById(R.id.past);
		btnfutureMemberFlash = (ImageButton) v.findViewById(R.id.future);
		
		galleryFlow = (ShanGouGalleryFlow)v.findViewById(R.id.Gallery01);
		
		emptyDataAlert = v.findViewById(R.id.emptyDataAlert);
		currentFlashLinearLayout = (LinearLayout) v.findViewById(R.id.currentFlash);

	}
	
	private void init(){

		// Image options: RGB_565 bitmaps, kept in the memory and disc caches, with the default
		// product drawable while loading, on failure and for an empty URI.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)   // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)  // 设置下载的图片是否缓存在SD卡中  
				.bitmapConfig(Bitmap.Config.RGB_565)    
				.showImageOnLoading(R.drawable.ic_product_default)    // 正在加载
				.showImageOnFail(R.drawable.ic_product_default)		 // 加载失败
				.showImageForEmptyUri(R.drawable.ic_product_default)  // 数据为空
				.build();

		// All four tabs share onClick, which tells them apart by view id.
		btnCommonMemberFlash.setOnClickListener(this);
		btnVipMemberFlash.setOnClickListener(this);
		btnPastMemberFlash.setOnClickListener(this);
		btnfutureMemberFlash.setOnClickListener(this);
		// The add order fixes the index-to-tab mapping used in the response callback; changing it
		// would give the checked background to the wrong button.
		flashTypeButtonList.add(btnPastMemberFlash);		
		flashTypeButtonList.add(btnVipMemberFlash);
		flashTypeButtonList.add(btnCommonMemberFlash);
		flashTypeButtonList.add(btnfutureMemberFlash);

		// Each button's tag holds a map from SELECT_ICON and COMMON_ICON to drawable resource
		// names for its selected and normal look.
		Map<String, Object> commonMemberFlashUnselectedButtonMap = new HashMap<String, Object>();
		commonMemberFlashUnselectedButtonMap.put("SELECT_ICON", "btn_common_member_flash_select_icon");
		commonMemberFlashUnselectedButtonMap.put("COMMON_ICON", "btn_common_member_flash_common_icon");
		btnCommonMemberFlash.setTag(commonMemberFlashUnselectedButtonMap);
		
		Map<String, Object> vipMemberFlashUnselectedButtonMap = new HashMap<String, Object>();
		vipMemberFlashUnselectedButtonMap.put("SELECT_ICON", "btn_vip_member_flash_select_icon");
		vipMemberFlashUnselectedButtonMap.put("COMMON_ICON", "btn_vip_member_flash_common_icon");
		btnVipMemberFlash.setTag(vipMemberFlashUnselectedButtonMap);
		
		Map<String, Object> pastMemberFlashUnselectedButtonMap = new HashMap<String, Object>();
		pastMemberFlashUnselectedButtonMap.put("SELECT_ICON", "btn_past_member_flash_select_icon");
		pastMemberFlashUnselectedButtonMap.put("COMMON_ICON", "btn_past_member_flash_common_icon");
		btnPastMemberFlash.setTag(pastMemberFlashUnselectedButtonMap);
		
		Map<String, Object> futureMemberFlashUnselectedButtonMap = new HashMap<String, Object>();
		futureMemberFlashUnselectedButtonMap.put("SELECT_ICON", "btn_future_member_flash_select_icon");
		futureMemberFlashUnselectedButtonMap.put("COMMON_ICON", "btn_future_member_flash_common_icon");
		btnfutureMemberFlash.setTag(futureMemberFlashUnselectedButtonMap);
		
		// Runs on both gaining and losing focus. A tab gets its checked selector when its fixed
		// index equals currentIndex and its plain selector otherwise, so the active tab stays
		// marked while focus moves along the row. Example: with currentIndex 1, the VIP button
		// keeps selector_bg_btn_vip_check whatever its focus state.
		View.OnFocusChangeListener myFlashTypeButtonOnFocusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v.getId() == R.id.past) {
					if(currentIndex==0){
						v.setBackgroundResource(R.drawable.selector_bg_btn_wangqi_check);
					}else{
						v.setBackgroundResource(R.drawable.selector_bg_btn_wangqi);
					}
				}else if(v.getId() == R.id.future){
					if(currentIndex==3){
						v.setBackgroundResource(R.drawable.selector_bg_btn_tommorrow_check);
					}else{
						v.setBackgroundResource(R.drawable.selector_bg_btn_tommorrow);
					}
				}else if (v.getId() == R.id.commonMemberFlash) {
					if(currentIndex==2){
						v.setBackgroundResource(R.drawable.selector_bg_btn_common_check);
					}else{
						v.setBackgroundResource(R.drawable.selector_bg_btn_common);
					}					
				}else if(v.getId() == R.id.vipMemberFlash){
					if(currentIndex==1){
						v.setBackgroundResource(R.drawable.selector_bg_btn_vip_check);
					}else{
						v.setBackgroundResource(R.drawable.selector_bg_btn_vip);
					}
				}
			}
		};
		btnCommonMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
		btnVipMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
		btnPastMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
		btnfutureMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
		// Simulates a click on the common tab, which sets currentIndex to 2 and sends the first
		// request, so the page opens on the common member list.
		btnCommonMemberFlash.callOnClick();
	}

	// Keeps the parameter map for the handler, adds each entry and the COOKIE_LINKDATA cookie to a
	// ParamVo, appends its string form to the url_get_flash_promotion_list resource and fetches
	// the list with a progress dialog open. The entity carries the tab index back to the callback
	// as its tab argument.
	public void showCentainMemberFlash(Map<String, String> paramMap){
		// Stored before the request because the handler reads flashType and userLevel from this
		// field when the result arrives, not from the request.
		this.showCentainMemberFlashParamMap = paramMap;

		ParamVo paramVo = new ParamVo();
		Set<String> keys = paramMap.keySet();
		for (String key : keys) {
			paramVo.put(key, paramMap.get(key));
		}
		paramVo.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_flash_promotion_list) + param;
		RequestVo reqvo = new RequestVo(url, parent, null,  false, false);
		FlashRqEntity entity = new FlashRqEntity();
		// Captures currentIndex at send time. If the user picks another tab before this returns,
		// the values differ and the callback drops this result.
		entity.setTab(currentIndex);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo,new MainActivity.DataCallbackNew<ResultVo>(){
			@Override
			public void processData(ResultVo result, boolean isSuccess,
					Object tab) {
				// Responses can arrive after the user has already switched tabs or left the page.
				// The tab stored in the entity when the request was made is compared with the
				// current one, and this fragment with the one shown. A stale result only closes
				// the progress dialog and never replaces the newer tab's content.
				if(currentIndex == ((FlashRqEntity)tab).getTab() && parent.currentPageId == R.layout.flash_page_new && parent.fragment == FlashFragment.this){
					// Gives the selected tab its checked background and the other three their
					// plain ones. Example: currentIndex 3 sets selector_bg_btn_tommorrow_check on
					// position 3 and plain selectors on positions 0 to 2.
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

							default:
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

							default:
								break;
							}
						}
					}

					// Removing the list from itself empties it.
					flashLinearLayoutList.removeAll(flashLinearLayoutList);
					//回调解析数据
					if(result.getStatus().equals("1")){
						// The list is replaced here and read by the handler, the gallery listeners
						// and the adapter. A non-empty list is shown through message 0x1234.
						flashPromotionInfoMapList  = result.getList();
						if(flashPromotionInfoMapList.size()>0){
							handler.sendEmptyMessage(0x1234);
						} else {
							//显示空数据
							emptyDataAlert = parent.findContentViewById(R.id.emptyDataAlert);
							emptyDataAlert.setVisibility(View.VISIBLE);
							galleryFlow.setVisibility(View.INVISIBLE);
							currentFlashLinearLayout.setVisibility(View.INVISIBLE);
						}
						parent.closeProgressDialog();
					} else{
						parent.closeProgressDialog();
						parent.showMessage(result.getMessage());
					}
				}else{
					parent.closeProgressDialog();
				}
			}
		}, entity);
	}

	// Renders a layout into a picture. The layout is wrapped in a new LinearLayout, measured with
	// no size limit, laid out as a 220 by 220 pixel box, and its drawing cache is handed to
	// ImageUtil.loadImage for a new ImageView. The given layout gains a new parent, so under
	// Android's view rules it must not already be attached to another parent.
	public ImageView convertLinearLayoutToImageView(RelativeLayout rLayout) {
		LinearLayout linear=new LinearLayout(parent);
		linear.addView(rLayout);

		ImageView bmImage=new ImageView(parent);	
		linear.setDrawingCacheEnabled(true);
		linear.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		linear.layout(0, 0,220,220);
		linear.buildDrawingCache(true);
		ImageUtil.loadImage(parent, bmImage, linear.getDrawingCache());
		return bmImage;
	}
	// Last zero-padded hour, minute and second strings, shared by the tick branch and the current
	// panel fill. When the time text has only two parts, h is not reassigned and keeps its earlier
	// value.
	String h = null;
	String m = null;
	String s = null;

	// State set by the current panel fill: 0 not started, 1 running, 2 ended or sold out. The tick
	// branch writes digits only when it is 1, so ticks for a finished item leave the panel text
	// alone.
	private int flagTip;
	// Message codes: 0x1233 is a countdown tick from the timer. 0x1234 means a non-empty result list
	// is ready to show. 0x1235 fills one item from the list at index arg2 and stores arg1 in
	// preIndex. Every message ends by closing the progress dialog, so each tick calls it as well.
	final Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// 每秒刷新倒计时
			if(msg.what == 0x1233){   
				// activityTimeInfo is written by the timer thread just before it posts this
				// message. An empty string switches the panel to the sold-out icon and text, a
				// leading minus to the not-started icon and text, and any other value is taken as
				// a colon-separated remaining time.
				if(activityTimeInfo.equals("")){
					ImageView iv = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_subscript);
					iv.setImageResource(R.drawable.flash_page_sell_out);
					TextView tvFlashTip = (TextView)currentFlashLinearLayout.findViewById(R.id.flashTip);
					tvFlashTip.setText("抢光了！");
				}else if(activityTimeInfo.startsWith("-")){
					// 即将开始(图标)											
					ImageView iv = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_subscript);
					iv.setImageResource(R.drawable.flash_page_view_detail);
					TextView tvFlashTip = (TextView)currentFlashLinearLayout.findViewById(R.id.flashTip);
					tvFlashTip.setText("即将开始！");
				}else{

					switch (flagTip) {
					case 1:
						// Each part is padded to two digits. Example: "1:5:9" gives 01, 05 and 09;
						// "12:30" gives minute 12 and second 30.
						String[] timeArr = activityTimeInfo.split(":");
						if(timeArr.length == 3){
							h = timeArr[0];
							if(h.length()==1){
								h = "0"+h ;
							}
							m = timeArr[1];
							if(m.length()==1){
								m = "0"+m ;
							}
							s = timeArr[2];
							if(s.length()==1){
								s = "0"+s ;
							}
						}else if(timeArr.length == 2){
							m = timeArr[0];
							if(m.length()==1){
								m = "0"+m ;
							}
							s = timeArr[1];
							if(s.length()==1){
								s = "0"+s ;
							}
						}
						tvHour.setText(h);
						tvMinute.setText(m);
						tvSecond.setText(s);
						break;
					}
				}   					
			} else if (msg.what == 0x1234) {
				// 结果类型刷分别加载
				emptyDataAlert.setVisibility(View.INVISIBLE);
				galleryFlow.setVisibility(View.VISIBLE);
				currentFlashLinearLayout.setVisibility(View.VISIBLE);

				// flashType picks the panel layout: "0" the today layout with countdown views, "1"
				// the future layout, "2" the past layout. The panel is emptied first so it holds a
				// single product view; branches "1" and "2" first look the panel up again from the
				// activity content view. Any other value leaves the panel as it was.
				String flashType  = showCentainMemberFlashParamMap.get("flashType");
				if (flashType.equals("0")) {
					currentFlashLinearLayout.removeAllViews();
					RelativeLayout flashPageProductToday = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.flash_page_product_today, null);
					currentFlashLinearLayout.addView(flashPageProductToday, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					tvHour = (TextView) currentFlashLinearLayout.findViewById(R.id.hour);
					tvMinute = (TextView) currentFlashLinearLayout.findViewById(R.id.minute);
					tvSecond = (TextView) currentFlashLinearLayout.findViewById(R.id.seconds);
				} else if (flashType.equals("1")) {
					currentFlashLinearLayout = (LinearLayout) parent.findContentViewById(R.id.currentFlash);
					currentFlashLinearLayout.removeAllViews();
					RelativeLayout flashPageProductFuture = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.flash_page_product_future, null);
					currentFlashLinearLayout.addView(flashPageProductFuture, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else if (flashType.equals("2")) {
					currentFlashLinearLayout = (LinearLayout) parent.findContentViewById(R.id.currentFlash);
					currentFlashLinearLayout.removeAllViews();
					RelativeLayout flashPageProductPast = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.flash_page_product_past, null);
					currentFlashLinearLayout.addView(flashPageProductPast, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}

				// The first item fills the panel before the adapter is set; the selection listener
				// replaces it when the gallery reports a selection.
				currentFlashInfo = flashPromotionInfoMapList.get(0);
				if(flashType.equals("0")){

					fillOneFlashPromotionInfoToCurrentFlashLinearLayout(showCentainMemberFlashParamMap.get("userLevel"), currentFlashInfo);
					// The TimerTask runs on a background thread, so it only computes the time text
					// and hands it to the handler. All view updates happen in the handler on the
					// main thread. The first tick runs at once, then one follows every 1000 ms.
					// The timer is cancelled on the past and future tabs, on an item click and in
					// onDestroy, and the timer of an earlier tab before this one starts.
					if (myFlashTimer != null) {
						// A timer from an earlier flashType 0 result must stop before the new one,
						// or two tasks would write activityTimeInfo and post ticks.
						myFlashTimer.cancel();
					}
					myFlashTimer = new Timer ();  
					myFlashTimer.schedule ( new TimerTask () {  
						@Override
						public void run () {  
							// Recomputed on the timer thread from the item currently in the panel,
							// so a change of gallery selection is picked up on the next tick.
							activityTimeInfo = DateTimeUtil.getActivityTimeInfo((String)currentFlashInfo.get("endAt"), (String)currentFlashInfo.get("startAt"));
							Message msg = new Message();
							msg.what = 0x1233;
							// The item is attached as obj, but the tick branch reads the shared
							// activityTimeInfo field instead.
							msg.obj = currentFlashInfo;

							handler.sendMessage(msg);
						}

					}, 0,1000);  
				} else if (flashType.equals("1")) {
					fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(currentFlashInfo);
				} else if (flashType.equals("2")){
					fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(currentFlashInfo);
				}

				// Empties the layout list again after the panel is built.
				flashLinearLayoutList.removeAll(flashLinearLayoutList);
				// A click opens the product page for the item at that position. An empty or
				// missing productId only shows a message. Otherwise the countdown is cancelled
				// before leaving the page and ProductDetail is opened with the productId in its
				// parameter map.
				galleryFlow.setOnItemClickListener( new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
						// The position indexes flashPromotionInfoMapList directly, so the adapter
						// must list items in the same order as that list.
						String pid = (String) flashPromotionInfoMapList.get(position).get("productId");
						if (pid == null || "".equals(pid)) {
							parent.showMessage(parent.getString(R.string.product_msg_empty));
						} else {
							if (myFlashTimer != null) {
								myFlashTimer.cancel();
							}
							
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("productId", pid);

							Log.d("flash-log", "首页调用：pid: " + pid);

							PageController.getInstance().open("ProductDetail", parent, param);	
						}
					}

				});
				// On selection the index, the panel item and parent.currentKeyedFlashpicPid are
				// updated and the panel is refilled by the flashType method. Because
				// currentFlashInfo changes, a running countdown switches to the selected item on
				// its next tick. Raising the panel is posted to run after the current message, so
				// the panel is put in front of its siblings once the selection has been handled.
				galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						currentGalleryIndex = position;
						currentFlashInfo = flashPromotionInfoMapList.get(position);
						parent.currentKeyedFlashpicPid = (String)currentFlashInfo.get("productId");

						String flashType  = showCentainMemberFlashParamMap.get("flashType");
						if (flashType.equals("0")) {
							fillOneFlashPromotionInfoToCurrentFlashLinearLayout(showCentainMemberFlashParamMap.get("userLevel"), currentFlashInfo);
						} else if (flashType.equals("1")) {
							fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(currentFlashInfo);
						} else if(flashType.equals("2")){
							fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(currentFlashInfo);
						}
						currentFlashLinearLayout.post(new Runnable() {
							public void run() {
								currentFlashLinearLayout.bringToFront();
							}
						});
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}  

				});

				// 判断结果类别,并显示adapter
				
				int type = flashType.equals("0")?0:1;
				// type is 0 for flashType "0" and 1 otherwise. currentStatus comes from the first
				// item's time text: 0 when empty (sold out), 1 with a leading minus (not started),
				// 2 otherwise (running). Both are passed to the adapter with the activity's image
				// loader.
				String activityTimeInfoTmp = DateTimeUtil.getActivityTimeInfo((String)currentFlashInfo.get("endAt"), (String)currentFlashInfo.get("startAt"));
				int currentStatus;
				if(activityTimeInfoTmp.equals("")){
					// 抢光了
					currentStatus = 0;
				}else if(activityTimeInfoTmp.startsWith("-")){
					// 即将开始(图标)	
					currentStatus = 1;
				}else{
					// 进入倒计时，立即抢购
					currentStatus = 2;
				}
				flashAdapter = new FlashAdapter(parent, flashPromotionInfoMapList, type , currentStatus, parent.imageLoader);
				galleryFlow.setAdapter(flashAdapter);
				// Preselects position 1, the second entry; when the gallery reports it, the
				// selection listener refills the panel for that item.
				galleryFlow.setSelection(1);

				// On key up, right, up and down give the panel its focus background. On key down,
				// left at position 0 clears gallery focus, resets the panel background and moves
				// focus to the third child of body_menu when present; left elsewhere keeps the
				// panel on top with its focus background; up and down reset the background.
				// Returning false leaves the key for the gallery's own handling.
				galleryFlow.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT 
									|| keyCode == KeyEvent.KEYCODE_DPAD_UP
									|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
								parent.findContentViewById(R.id.currentFlash).setBackgroundResource(R.drawable.bg_flash_focus);
							}
						} else {
							switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_LEFT:
								if(currentGalleryIndex == 0){
									currentFlashLinearLayout.setBackgroundResource(R.drawable.flash_page_item_bg);
									galleryFlow.clearFocus();
									ViewGroup viewGroup=(ViewGroup) parent.findViewById(R.id.body_menu);
									if ( viewGroup!=null ) {
										View view=viewGroup.getChildAt(2);
										if (view!=null) {
											view.requestFocus();
											view.requestFocusFromTouch();
										}
									}
								} else {
									currentFlashLinearLayout.bringToFront();
									currentFlashLinearLayout.setBackgroundResource(R.drawable.bg_flash_focus);

								}
								break;
							case KeyEvent.KEYCODE_DPAD_RIGHT:
								break;
							case KeyEvent.KEYCODE_DPAD_UP:
								parent.findContentViewById(R.id.currentFlash).setBackgroundResource(R.drawable.flash_page_item_bg);
								break;
							case KeyEvent.KEYCODE_DPAD_DOWN:
								parent.findContentViewById(R.id.currentFlash).setBackgroundResource(R.drawable.flash_page_item_bg);
								break;
							}
						}
						return false;
					}
				});

				// Posted so it runs after this message, once the new adapter and listeners are in
				// place; it marks the panel as focused and moves focus into the gallery.
				galleryFlow.post(new Runnable() {
					@Override
					public void run() {
						parent.findContentViewById(R.id.currentFlash).setBackgroundResource(R.drawable.bg_flash_focus);
						galleryFlow.requestFocusFromTouch();
						galleryFlow.requestFocus();
					}
				});
			} else if (msg.what == 0x1235) {
				// 填充单个抢购项
				String flashType  = showCentainMemberFlashParamMap.get("flashType");
				// Builds a fresh item layout for the entry at arg2 with the builder matching
				// flashType.
				if (flashType.equals("0")) {
					fillOneFlashPromotionInfoToOneLinearLayout(showCentainMemberFlashParamMap.get("userLevel"), flashPromotionInfoMapList.get(msg.arg2));
				} else if (flashType.equals("1")){
					fillOneFlashPromotionInfoToOneFutureFlashLinearLayout(flashPromotionInfoMapList.get(msg.arg2));
				} else if (flashType.equals("2")){
					fillOneFlashPromotionInfoToOnePastFlashLinearLayout(flashPromotionInfoMapList.get(msg.arg2));
				}

				preIndex = msg.arg1;
			}
			// Reached by every message code, so each tick also calls closeProgressDialog.
			parent.closeProgressDialog();
		};
	}; 

	// Only read by the log call in the past panel fill; the builder methods declare local
	// variables of the same name.
	private LinearLayout flashPageProduct = null; 	
	// Written by the timer thread and read by the handler on the main thread.
	private String activityTimeInfo = null;
	// Emptied on every accepted response and again when a result is shown.
	List<RelativeLayout> flashLinearLayoutList = new ArrayList<RelativeLayout>();
	boolean isContinue = true;

	// Writes one item into the panel's today layout: formatted prices, the saving, the master
	// image and a state chosen from startAt, endAt, the current time and remainingQuantity. It
	// also sets flagTip for the tick branch. The panel must already hold the today layout, since
	// every view here is looked up inside it.
	private LinearLayout fillOneFlashPromotionInfoToCurrentFlashLinearLayout(String userLevel, Map<String, Object> oneFlashPromotionInfo){
		String promotionId = String.valueOf(oneFlashPromotionInfo.get("promotionId"));
		String productName = (String) oneFlashPromotionInfo.get("productName");
		String englishName = (String) oneFlashPromotionInfo.get("englishName");
		String price = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("price"));
		String finalPrice = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("finalPrice"));
		// Both prices are formatted first and then parsed, so editPriceStr must return a number
		// Double.parseDouble accepts, or a NumberFormatException is thrown. Example: 199.00 and
		// 159.00 give 40.0, which is formatted again.
		String reduce = DataUtils.editPriceStr(String.valueOf(Double.parseDouble(price) - Double.parseDouble(finalPrice)));

		Log.d("flash-log", "reduce: " + reduce);

		String proImage = (String) oneFlashPromotionInfo.get("proImage");
		// The image shown comes from mediaUrl, the master media entry, not from this _S address.
		String masterImageUrl = CommonUtil.getImageServer() + proImage + "_S";
		String maxLimitNum = (String) oneFlashPromotionInfo.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer() + getMediaUrl(oneFlashPromotionInfo);

		//倒计时
		TextView tvHour = (TextView) currentFlashLinearLayout.findViewById(R.id.hour);
		TextView tvMinute = (TextView) currentFlashLinearLayout.findViewById(R.id.minute);
		TextView tvSecond = (TextView) currentFlashLinearLayout.findViewById(R.id.seconds);
		// 抢购倒计时下的文字
		TextView tvFlashTip = (TextView)currentFlashLinearLayout.findViewById(R.id.flashTip);
		// *** 节省金额  txReduce *** //
		TextView txReduce = (TextView)currentFlashLinearLayout.findViewById(R.id.reduce);
		txReduce.setText(reduce);
		// *** 市场价 *** //
		TextView txMarketPrice = (TextView)currentFlashLinearLayout.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// *** 抢购价 *** // 
		TextView txFlashPrice = (TextView)currentFlashLinearLayout.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);	                			

		// 主图标
		ImageView ivProduce = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);

		// 右上角标签
		ImageView iv = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_subscript);

		//获取活动时间
		String endAt = (String) oneFlashPromotionInfo.get("endAt");
		String startAt = (String) oneFlashPromotionInfo.get("startAt");
		// Same three cases as in the tick branch: empty, leading minus or a colon-separated
		// remaining time.
		String beginAndEndTimeInfo = DateTimeUtil.getActivityTimeInfo(endAt,startAt);

		String remainingQuantity = (String) oneFlashPromotionInfo.get("remainingQuantity");

		//Here, these lines is begin to change the background view of the flash page item , which is according 
		//to the start time or end time.

		String startTime = (String) oneFlashPromotionInfo.get("startAt");
		String endTime = (String) oneFlashPromotionInfo.get("endAt");

		// Dates must match this pattern. Example: now 10:00, startAt 09:00 and endAt 12:00 on the
		// same day give flagTime 1.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		int flagTime = 0;//0 is to show 即将开始！,1 is to show 立即抢购！,2 is to show 抢光了！.
		Date dateNow = new Date();

		// If either date fails to parse, or the current time equals startAt or endAt exactly, no
		// branch runs: flagTime stays 0 and flagTip keeps its earlier value.
		try {
			Date dateStart = sdf.parse(startTime);
			Date dateEnd = sdf.parse(endTime);

			if(dateNow.before(dateStart)){//show 即将开始！
				flagTime = 0;
				flagTip = 0;
			}else if(dateNow.after(dateStart) && dateNow.before(dateEnd)){//show 立即抢购！
				flagTime = 1;
				flagTip = 1;

			}else if(dateNow.after(dateEnd)){//show 抢光了！
				flagTime = 2;
				flagTip = 2;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A remaining quantity of "0" turns a running or ended item into sold out; an item that
		// has not started keeps its state.
		if("0".equals(remainingQuantity)){
			if(flagTime != 0){
				flagTime = 2;
				flagTip=2;
			}
		}

		// Case 0 shows dashes, case 1 shows the padded remaining time with the flashing icon when
		// the time text is a positive value, and case 2 shows zeros with the sold-out icon. Case 2
		// is last, so it needs no break.
		switch(flagTime){
		case 0:{
			tvHour.setText("--");
			tvMinute.setText("--");
			tvSecond.setText("--");
			tvFlashTip.setText("即将开始！");
			iv.setImageResource(R.drawable.flash_page_view_detail);
			break;
		}
		case 1:{
			tvFlashTip.setText("立即抢购！");
			// The empty and minus cases write nothing, leaving the previous digits and icon in
			// place.
			if(beginAndEndTimeInfo.equals("")){

			}else if (beginAndEndTimeInfo.startsWith("-")) {

			}else {
				String[] timeArr = beginAndEndTimeInfo.split(":");
				if (timeArr.length == 3) {
					h = timeArr[0];
					if (h.length() == 1) {
						h = "0" + h;
					}
					m = timeArr[1];
					if (m.length() == 1) {
						m = "0" + m;
					}
					s = timeArr[2];
					if (s.length() == 1) {
						s = "0" + s;
					}
				} else if (timeArr.length == 2) {
					m = timeArr[0];
					if (m.length() == 1) {
						m = "0" + m;
					}
					s = timeArr[1];
					if (s.length() == 1) {
						s = "0" + s;
					}
				}

				tvHour.setText(h);
				tvMinute.setText(m);
				tvSecond.setText(s);
				iv.setImageResource(R.drawable.flash_page_is_flashing);
			}
			break;
		}
		case 2:{
			tvHour.setText("00");
			tvMinute.setText("00");
			tvSecond.setText("00");
			tvFlashTip.setText("抢光了！");
			iv.setImageResource(R.drawable.flash_page_sell_out);
		}
		}

		return currentFlashLinearLayout;

	}

	// Fills the panel's past layout with formatted prices, the saving and the master image. The
	// sold-out icon and text are set whatever the item's dates are.
	private void fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(Map<String, Object> oneFlashPromotionInfo){
		String promotionId = String.valueOf(oneFlashPromotionInfo.get("promotionId"));
		String productName = (String) oneFlashPromotionInfo.get("productName");
		String englishName = (String) oneFlashPromotionInfo.get("englishName");
		String price = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("price"));
		String finalPrice = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("finalPrice"));
		String reduce = DataUtils.editPriceStr(String.valueOf(Double.parseDouble(price) - Double.parseDouble(finalPrice)));

		Log.d("flash-log", "reduce: " + reduce);

		String proImage = (String) oneFlashPromotionInfo.get("proImage");
		String masterImageUrl = CommonUtil.getImageServer() + proImage + "_S";
		String maxLimitNum = (String) oneFlashPromotionInfo.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer() + getMediaUrl(oneFlashPromotionInfo);

		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);

		// *** 节省金额  txReduce ***///
		TextView txReduce = (TextView)currentFlashLinearLayout.findViewById(R.id.reduce);
		txReduce.setText(reduce);
		// *** 市场价 *** //
		TextView txMarketPrice = (TextView)currentFlashLinearLayout.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// *** 抢购价 *** // 
		TextView txFlashPrice = (TextView)currentFlashLinearLayout.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);	                			

		// 主图标
		ImageView ivProduce = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_produce);
		// The default picture replaces the previous item's image at once, before loadImage fetches
		// the new one.
		ivProduce.setImageResource(R.drawable.ic_product_default);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);

		// 右上角标签
		ImageView iv = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_subscript);
		iv.setImageResource(R.drawable.flash_page_sell_out);

		// 抢购标签
		TextView tvFlashTip = (TextView)currentFlashLinearLayout.findViewById(R.id.flashTip);
		tvFlashTip.setText("抢光了！");
	}

	// Fills the panel's future layout with formatted prices, the saving and the master image, and
	// always shows the not-started icon and text.
	private void fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(Map<String, Object> oneFlashPromotionInfo){
		String price = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("price"));
		String finalPrice = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("finalPrice"));
		String reduce = DataUtils.editPriceStr(String.valueOf(Double.parseDouble(price) - Double.parseDouble(finalPrice)));
		Log.d("flash-log", "reduce: " + reduce);

		// *** 节省金额  txReduce ***///
		TextView txReduce = (TextView)currentFlashLinearLayout.findViewById(R.id.reduce);
		txReduce.setText(reduce);
		String proImage = (String) oneFlashPromotionInfo.get("proImage");
		String masterImageUrl = CommonUtil.getImageServer() + proImage + "_S";
		String maxLimitNum = (String) oneFlashPromotionInfo.get("maxLimitNum");
		String mediaUrl = CommonUtil.getImageServer() + getMediaUrl(oneFlashPromotionInfo);

		// *** 市场价 *** //
		TextView txMarketPrice = (TextView)currentFlashLinearLayout.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// *** 抢购价 *** // 
		TextView txFlashPrice = (TextView)currentFlashLinearLayout.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);	                			

		// 主图标
		ImageView ivProduce = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);

		// 右上角标签
		ImageView iv = (ImageView)currentFlashLinearLayout.findViewById(R.id.iv_subscript);
		iv.setImageResource(R.drawable.flash_page_view_detail);

		TextView tvFlashTip = (TextView)currentFlashLinearLayout.findViewById(R.id.flashTip);
		tvFlashTip.setText("即将开始！");
	}
	
	
	// Inflates and fills a new today layout for one item without touching the panel. Prices are
	// shown as received, without editPriceStr. In the running case the time text must have three
	// colon-separated parts, since index 2 is read, and the parts are shown without padding.
	private RelativeLayout fillOneFlashPromotionInfoToOneLinearLayout(String userLevel, Map<String, Object> ele){
		String promotionId = String.valueOf(ele.get("promotionId"));
		String productName = (String) ele.get("productName");
		String englishName = (String) ele.get("englishName");
		String price = (String) ele.get("price");
		String finalPrice = (String) ele.get("finalPrice");
		// Example: price "100" and finalPrice "80" give "20.0", shown unformatted.
		String reduce = String.valueOf(Double.parseDouble(price) - Double.parseDouble(finalPrice));

		Log.d("flash-log", "reduce: " + reduce);

		String proImage = (String) ele.get("proImage");
		String masterImageUrl = CommonUtil.getImageServer() + proImage + "_S";
		String maxLimitNum = (String) ele.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer() + getMediaUrl(ele);

		RelativeLayout flashPageProduct = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.flash_page_product_today, null);

		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);

		//倒计时
		TextView tvHour = (TextView) flashPageProduct.findViewById(R.id.hour);
		TextView tvMinute = (TextView) flashPageProduct.findViewById(R.id.minute);
		TextView tvSecond = (TextView) flashPageProduct.findViewById(R.id.seconds);
		// *** 节省金额  txReduce ***///
		TextView txReduce = (TextView)flashPageProduct.findViewById(R.id.reduce);
		txReduce.setText(reduce);
		// *** 市场价 *** //
		TextView txMarketPrice = (TextView)flashPageProduct.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// *** 抢购价 *** // 
		TextView txFlashPrice = (TextView)flashPageProduct.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);	                			

		// 主图标
		ImageView ivProduce = (ImageView)flashPageProduct.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);
		//获取活动时间
		String endAt = (String) ele.get("endAt");
		String startAt = (String) ele.get("startAt");
		String beginAndEndTimeInfo = DateTimeUtil.getActivityTimeInfo(endAt,startAt);
		if(beginAndEndTimeInfo.equals("")){
			String h = "";
			String m = "";
			String s = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
		}else if (beginAndEndTimeInfo.startsWith("-")) {
			String h = "";
			String m = "";
			String s = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
		}else {
			String[] timeArr = beginAndEndTimeInfo.split(":");
			String h = timeArr[0];
			String m = timeArr[1];
			String s = timeArr[2];
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
			ImageView iv = (ImageView)flashPageProduct.findViewById(R.id.iv_subscript);
			iv.setImageResource(R.drawable.flash_page_is_flashing);
		}
		return flashPageProduct;
	}
	// Returns MEDIA_URL of the last MEDIA_LIST entry whose IS_MASTER reads "1", or an empty string
	// when none does. MEDIA_LIST must be present because size() is called on it. String.valueOf
	// lets a numeric 1 and a string "1" match alike. Example: entries with IS_MASTER 0, 1, 1 give
	// the third entry's URL. Callers prepend the image server address.
	private String getMediaUrl(Map<String, Object> ele) {
		List<Map<String, Object>> mediaList;
		String url = "";
		mediaList = (List<Map<String, Object>>)ele.get("MEDIA_LIST");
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

	// Inflates and fills a new past layout for one item. An empty time text shows empty digits
	// with the sold-out icon; otherwise the text must have three colon-separated parts.
	private RelativeLayout fillOneFlashPromotionInfoToOnePastFlashLinearLayout(Map<String, Object> ele){
		String promotionId = String.valueOf(ele.get("promotionId"));
		String productName = (String) ele.get("productName");
		String englishName = (String) ele.get("englishName");
		String price = (String) ele.get("price");
		String finalPrice = (String) ele.get("finalPrice");
		String reduce = String.valueOf(Double.parseDouble(price) - Double.parseDouble(finalPrice));

		Log.d("flash-log", "reduce: " + reduce);

		String proImage = (String) ele.get("proImage");
		String masterImageUrl = CommonUtil.getImageServer() + proImage + "_S";
		String maxLimitNum = (String) ele.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer() + getMediaUrl(ele);

		RelativeLayout flashPageProduct = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.flash_page_product_past, null);

		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);

		//倒计时
		TextView tvHour = (TextView) flashPageProduct.findViewById(R.id.hour);
		TextView tvMinute = (TextView) flashPageProduct.findViewById(R.id.minute);
		TextView tvSecond = (TextView) flashPageProduct.findViewById(R.id.seconds);
		// *** 节省金额  txReduce ***///
		TextView txReduce = (TextView)flashPageProduct.findViewById(R.id.reduce);
		txReduce.setText(reduce);
		// *** 市场价 *** //
		TextView txMarketPrice = (TextView)flashPageProduct.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// *** 抢购价 *** // 
		TextView txFlashPrice = (TextView)flashPageProduct.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);	                			

		// 主图标
		ImageView ivProduce = (ImageView)flashPageProduct.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);
		//获取活动时间
		String endAt = (String) ele.get("endAt");
		String startAt = (String) ele.get("startAt");
		String beginAndEndTimeInfo = DateTimeUtil.getActivityTimeInfo(endAt,startAt);
		if(beginAndEndTimeInfo.equals("")){
			String h = "";
			String m = "";
			String s = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
			// 抢光了
			ImageView iv = (ImageView)flashPageProduct.findViewById(R.id.iv_subscript);
			iv.setImageResource(R.drawable.flash_page_sell_out);
		}else if (beginAndEndTimeInfo.startsWith("-")) {
			String h = "";
			String m = "";
			String s = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
		}else {
			String[] timeArr = beginAndEndTimeInfo.split(":");
			String h = timeArr[0];
			String m = timeArr[1];
			String s = timeArr[2];
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
		}	                		
		return flashPageProduct;		
	}
	
	// Inflates and fills a new future layout for one item. An empty time text gives empty digits,
	// a leading minus sets the not-started icon and writes the fragment-wide h, m and s, and any
	// other text is split into three parts shown without padding.
	private RelativeLayout fillOneFlashPromotionInfoToOneFutureFlashLinearLayout(Map<String, Object> ele){
		String promotionId = String.valueOf(ele.get("promotionId"));
		String productName = (String) ele.get("productName");
		String englishName = (String) ele.get("englishName");
		String price = (String) ele.get("price");
		String finalPrice = (String) ele.get("finalPrice");
		Log.e("wj", "finalPrice===========:" + finalPrice);
		String reduce = String.valueOf(Double.parseDouble(price) - Double.parseDouble(finalPrice));
		Log.d("flash-log", "reduce: " + reduce);

		String mediaUrl = CommonUtil.getImageServer() + getMediaUrl(ele);
		RelativeLayout flashPageProduct = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.flash_page_product_future, null);

		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);

		//倒计时
		TextView tvHour = (TextView) flashPageProduct.findViewById(R.id.hour);
		TextView tvMinute = (TextView) flashPageProduct.findViewById(R.id.minute);
		TextView tvSecond = (TextView) flashPageProduct.findViewById(R.id.seconds);
		// *** 节省金额  txReduce ***///
		TextView txReduce = (TextView)flashPageProduct.findViewById(R.id.reduce);
		txReduce.setText(reduce);
		// *** 市场价 *** //
		TextView txMarketPrice = (TextView)flashPageProduct.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// *** 抢购价 *** // 
		TextView txFlashPrice = (TextView)flashPageProduct.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);	                			

		// 主图标
		ImageView ivProduce = (ImageView)flashPageProduct.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);
		//获取活动时间
		String endAt = (String) ele.get("endAt");
		String startAt = (String) ele.get("startAt");
		String beginAndEndTimeInfo = DateTimeUtil.getActivityTimeInfo(endAt,startAt);
		if(beginAndEndTimeInfo.equals("")){
			String h = "";
			String m = "";
			String s = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
		}else if (beginAndEndTimeInfo.startsWith("-")) {
			// 即将开始
			ImageView iv = (ImageView)flashPageProduct.findViewById(R.id.iv_subscript);
			iv.setImageResource(R.drawable.flash_page_view_detail);
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
		}else {
			String[] timeArr = beginAndEndTimeInfo.split(":");
			String h = timeArr[0];
			String m = timeArr[1];
			String s = timeArr[2];
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(s);
		}	                		
		return flashPageProduct;		
	}

	// Each tab sets currentIndex before the request, because showCentainMemberFlash copies it into
	// the request entity. Past and upcoming cancel the countdown here since their results start no
	// timer; VIP and common leave it, as the handler cancels it before starting a new one.
	// flashType and userLevel go to the server and choose the handler branch.
	@Override
	public void onClick(View v) {
		Map<String, String> paramMap;
		
		switch (v.getId()) {
		case R.id.past:
			currentIndex = 0;
			if (myFlashTimer != null) {
				myFlashTimer.cancel();
			}
			paramMap = new HashMap<String, String>();
			paramMap.put("flashType", "2");
			paramMap.put("userLevel", "1,2,3,4,5");
			paramMap.put("TYPE", "0");
			showCentainMemberFlash(paramMap);
			break;
		case R.id.vipMemberFlash:
			currentIndex = 1;
			paramMap = new HashMap<String, String>();
			paramMap.put("flashType", "0");
			paramMap.put("userLevel", "3,4,5");
			paramMap.put("TYPE", "0");
			showCentainMemberFlash(paramMap);
			break;
		case R.id.commonMemberFlash:
			currentIndex = 2;
			paramMap = new HashMap<String, String>();
			paramMap.put("flashType", "0");
			paramMap.put("userLevel", "1,2");
			paramMap.put("TYPE", "0");
			showCentainMemberFlash(paramMap);
			break;
		case R.id.future:
			currentIndex = 3;
			if (myFlashTimer != null) {
				myFlashTimer.cancel();
			}
			paramMap = new HashMap<String, String>();
			paramMap.put("flashType", "1");
			paramMap.put("userLevel", "1,2,3,4,5");
			paramMap.put("TYPE", "0");
			showCentainMemberFlash(paramMap);
			break;

		default:
			break;
		}

	}

	// Looks up a raw resource by name in the app's package and decodes it as a bitmap;
	// getIdentifier returns 0 for an unknown name.
	public Bitmap getRes(String name) {
		ApplicationInfo appInfo = parent.getApplicationInfo();
		int resID = parent.getResources().getIdentifier(name, "raw", appInfo.packageName);
		return BitmapFactory.decodeResource(parent.getResources(),resID);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		LogCat.e("FlashFragment onStop");

		// Stopping the timer ends the background ticks, so no further messages reach the handler
		// after the fragment is destroyed.
		if (myFlashTimer != null) {
			myFlashTimer.cancel();
			myFlashTimer = null;
		}
	}
}
