/*
 * Shows the flash-sale screen of a TV client: four tab buttons each request a promotion list from
 * the server, and the result fills a gallery plus a larger panel for the focused item. A tab click
 * goes through onClick to showCentainMemberFlash, whose callback stores the list and posts message
 * 0x1234 to the handler. That message inflates the panel layout for the tab's flashType, wires the
 * gallery's click, selection and key listeners, and sets the adapter. For today tabs a Timer
 * thread recomputes the remaining time each second and posts 0x1233, which redraws the countdown.
 * The fields currentIndex, currentFlashInfo, flagTip and activityTimeInfo are shared between these
 * callbacks, and stop, hooked to the activity's view change, cancels the timer.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.FlashAdapter;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.requestEntity.FlashRqEntity;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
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
 * （限时抢购）
 */
 @SuppressLint("NewApi")
public class FlashPage extends CommonPage implements View.OnClickListener,
		View.OnFocusChangeListener {
	private static final String TAG = "MallPage";
	/**
	 * Position of the gallery item last reported by onItemSelected; the key listener treats 0 as
	 * the left edge and moves focus to the side menu from there.
	 */
	private int currentGalleryIndex;
	/**
	 * Index of the active tab: 0 past, 1 VIP, 2 common, 3 future, matching the order of
	 * flashTypeButtonList. onClick sets it before each request, and the response callback drops
	 * any reply whose tab differs from it.
	 */
	int currentIndex;

	private LinearLayout textTip;
	ShanGouGalleryFlow galleryFlow;
	/**
	 * Timing state of the item last drawn in the today panel: 0 not started, 1 running, 2 ended or
	 * sold out. The 0x1233 branch only redraws the digits when it is 1.
	 */
	private int flagTip;
	/**
	 * Item shown in the large panel; written on the handler's thread at load and by
	 * onItemSelected, and read by the countdown timer thread on every tick.
	 */
	private Map<String, Object> currentFlashInfo;// current item ,watched
	/**
	 * Request parameters of the most recent tab; its flashType (0 today, 1 upcoming, 2 past)
	 * selects the layout and fill method in the handler and the selection listener.
	 */
	private Map<String, String> showCentainMemberFlashParamMap;
	private FlashAdapter flashAdapter;// 整个Gallery的适配器
	/**
	 * Tab buttons in index order past, VIP, common, future; the loop in the response callback maps
	 * list position to currentIndex, so this order must match the indices set in onClick.
	 */
	private List<ImageButton> flashTypeButtonList = new ArrayList<ImageButton>();
	/**
	 * Set from arg1 of the 0x1235 message.
	 */
	int preIndex = 0;
	
	/**
	 * Messages are handled on the looper of the thread that built this page; the timer thread and
	 * the network callback post here so that view changes happen on that thread. Every branch ends
	 * by closing the progress dialog.
	 */
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Posted by the countdown timer once a second; it only redraws, using activityTimeInfo
			// just computed on the timer thread. Empty text means the sale is over, a leading
			// minus means it has not started, anything else is a remaining time as H:M:S or M:S.
			if (msg.what == 0x1233) {// 更新当前Item时间

				if (activityTimeInfo.equals("")) {
					ImageView iv = (ImageView) currentFlashLinearLayout
							.findViewById(R.id.iv_subscript);
					iv.setImageResource(R.drawable.flash_page_sell_out);
					TextView tv = (TextView) currentFlashLinearLayout
							.findViewById(R.id.flashTip);
					tv.setText("抢光了！");
				} else if (activityTimeInfo.startsWith("-")) {
					ImageView iv = (ImageView) currentFlashLinearLayout
							.findViewById(R.id.iv_subscript);
					iv.setImageResource(R.drawable.flash_page_view_detail);
					TextView tv = (TextView) currentFlashLinearLayout
							.findViewById(R.id.flashTip);
					tv.setText("即将开始！");
				} else {
					// flagTip comes from the last today-panel fill; only a running item (1) gets
					// new digits here, so an upcoming or ended item keeps the text that fill
					// wrote.
					switch (flagTip) {
					case 1:
						// Example: "5:3:12" splits into three parts and shows 05, 03, 12; "7:9"
						// splits into two and shows a null hour with 07 and 09.
						String[] timeArr = activityTimeInfo.split(":");
						String h = null, m = null, s = null;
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
						// These views were cached when the today layout was inflated in the 0x1234
						// branch.
						tvHour.setText(h);
						tvMinute.setText(m);
						tvSecond.setText(s);
						break;

					default:
						break;
					}
				}
			} else if (msg.what == 0x1234) {
				// Posted once a tab's non-empty list has arrived: it rebuilds the panel for the
				// tab's type, wires the gallery and hands the list to a new adapter.
				parent.findContentViewById(R.id.emptyDataAlert).setVisibility(
						View.INVISIBLE);
				galleryFlow = (ShanGouGalleryFlow) parent
						.findContentViewById(R.id.Gallery01);
				galleryFlow.setVisibility(View.VISIBLE);
				parent.findContentViewById(R.id.currentFlash).setVisibility(
						View.VISIBLE);

				// flashType: 0:当日, 1:预热, 2:往期
				String flashType = showCentainMemberFlashParamMap.get("flashType");
				// Today tabs reuse the panel found in init, while the other two types look it up
				// again; each branch removes the previous tab's content before inflating the
				// layout for its type.
				if(flashType.equals("0")){
					currentFlashLinearLayout.removeAllViews();
					RelativeLayout flashPageProductToday = (RelativeLayout) parent
							.getLayoutInflater().inflate(R.layout.flash_page_product_today,
									null);
					
					
					currentFlashLinearLayout.addView( flashPageProductToday,new ViewGroup.LayoutParams(
					        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					// The countdown views are cached only for today tabs; the upcoming and past
					// layouts never update them.
					tvHour = (TextView) currentFlashLinearLayout.findViewById(R.id.hour);
					tvMinute = (TextView) currentFlashLinearLayout.findViewById(R.id.minute);
					tvSecond = (TextView) currentFlashLinearLayout.findViewById(R.id.seconds);
				}else if(flashType.equals("1")){
					currentFlashLinearLayout = (LinearLayout) parent
							.findContentViewById(R.id.currentFlash);
					currentFlashLinearLayout.removeAllViews();
					RelativeLayout flashPageProductFuture = (RelativeLayout) parent
							.getLayoutInflater().inflate(R.layout.flash_page_product_future,
									null);
					currentFlashLinearLayout .addView( flashPageProductFuture,new ViewGroup.LayoutParams(
					        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				}else if(flashType.equals("2")){
					currentFlashLinearLayout = (LinearLayout) parent
							.findContentViewById(R.id.currentFlash);
					currentFlashLinearLayout.removeAllViews();
					RelativeLayout flashPageProductPast = (RelativeLayout) parent
							.getLayoutInflater().inflate(R.layout.flash_page_product_past,
									null);
					currentFlashLinearLayout .addView( flashPageProductPast,new ViewGroup.LayoutParams(
					        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
					}
		
				
				
				
				// The first item fills the panel before any selection event; onItemSelected
				// replaces it once the gallery reports its selection.
				currentFlashInfo = flashPromotionInfoMapList.get(0);
				
				if(flashType.equals("0")){
					//填充当前选中Item
					fillOneFlashPromotionInfoToCurrentFlashLinearLayout(
							showCentainMemberFlashParamMap.get("userLevel"),
							currentFlashInfo);
					 // A new Timer is made each time this message is handled for a today tab. It
					 // fires at once and then every 1000 ms on its own thread. The task reads
					 // currentFlashInfo when it runs, so the countdown follows whichever item
					 // onItemSelected stored last. The timer of an earlier tab is cancelled first.
					 if (myFlashTimer != null) {
						 myFlashTimer.cancel();
					 }
					 myFlashTimer = new Timer();
						 myFlashTimer.schedule(new TimerTask() {
					            public void run() {
					            	// Runs on the Timer thread, so activityTimeInfo is written
					            	// here and read by the 0x1233 branch on the handler's thread.
					            	activityTimeInfo = DateTimeUtil
					            			.getActivityTimeInfo((String) currentFlashInfo
					            					.get("endAt"), (String) currentFlashInfo
					            					.get("startAt"));
									Message msg = new Message();
									msg.what = 0x1233;
									msg.obj = currentFlashInfo;
									handler.sendMessage(msg);
					            }
					        }, 0, 1000);
				}else if(flashType.equals("1")){
					fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(currentFlashInfo);			
				}else if(flashType.equals("2")){
					fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(currentFlashInfo);			

				}
				
				
				
				// Empties the cached item layouts so entries from the previous tab do not remain.
				flashLinearLayoutList.removeAll(flashLinearLayoutList);

				galleryFlow = (ShanGouGalleryFlow) parent
						.findContentViewById(R.id.Gallery01);
				
				// A click opens the item's product detail page when productId is non-empty; the
				// countdown timer is cancelled first so it stops posting ticks while the detail
				// page is shown.
				galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

					    // 进入商品详情页
						String pid = (String) flashPromotionInfoMapList.get(position).get("productId");
	
						//判断该商品的ID是否为空
						if(pid != null && !"".equals(pid)){
							
							//商品id不为空，则跳转到商品详情页
							if(myFlashTimer != null){
								myFlashTimer.cancel();
							}
							
							final Map<String, Object> param = new HashMap<String, Object>();
							
							param.put("productId", pid);						
							Log.d("xiao-qi", "首页调用：pid: "+pid);
							PageController.getInstance().open("ProductDetail", parent, param);
						}else{
							//商品Id为空，提示无法访问该商品的详情
							parent.showMessage(parent.getString(R.string.product_msg_empty));
						}


					}

				});
				galleryFlow
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								// Selection keeps currentGalleryIndex for the key listener, points
								// the running timer at the new item through currentFlashInfo,
								// records the product id on the activity, and repaints the panel
								// with the fill method for the tab's type.
								currentGalleryIndex = position;
								currentFlashInfo = flashPromotionInfoMapList
										.get(position);

								parent.currentKeyedFlashpicPid = (String) currentFlashInfo.get("productId");

								String flashType = showCentainMemberFlashParamMap.get("flashType");
								if(flashType.equals("0")){
									
									fillOneFlashPromotionInfoToCurrentFlashLinearLayout(showCentainMemberFlashParamMap.get("userLevel"),
											currentFlashInfo);
								}else if(flashType.equals("1")){
									fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(currentFlashInfo);			
								}else if(flashType.equals("2")){
									fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(currentFlashInfo);			

								}	
		
								// Posted to the panel's queue so it runs after this selection
								// callback returns, raising the panel above the gallery.
								currentFlashLinearLayout.post(new Runnable() {
									@Override
									public void run() {
										currentFlashLinearLayout.bringToFront();
									}
								});

							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});

				// 添加到GalleryFlow中
				int type = 0;
				// The adapter gets type 0 for today and 1 for upcoming and past, plus a status
				// taken from the first item only: 0 when its time text is empty, 1 when it starts
				// with a minus, 2 otherwise. A first item that has not started thus gives status 1
				// for the whole list.
				if(flashType.equals("0")){
					type = 0;
				}else{
					type = 1;
				}
				// This local shadows the field written by the timer; it only decides
				// currentStatus.
				String activityTimeInfo = DateTimeUtil
				.getActivityTimeInfo((String) currentFlashInfo
						.get("endAt"), (String) currentFlashInfo
						.get("startAt"));
				int currentStatus = 0;
				if(activityTimeInfo.equals("")){
					currentStatus = 0;
				}else if(activityTimeInfo.startsWith("-")){
					currentStatus = 1;
				}else{
					currentStatus = 2;
				}
				flashAdapter = new FlashAdapter(parent,
						flashPromotionInfoMapList, type,currentStatus,
						parent.imageLoader);
				
				galleryFlow.setAdapter(flashAdapter);			
				// Selects position 1, the second item, when the list is shown.
				galleryFlow.setSelection(1);
				
				// Only changes the panel background and focus; it returns false in every case, so
				// the gallery still handles the key and moves its selection.
				galleryFlow.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// On key release, right, up and down give the panel the focused
						// background; on other actions (key press), up and down restore the normal
						// background.
						if(event.getAction() == KeyEvent.ACTION_UP){
							switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_RIGHT:
							case KeyEvent.KEYCODE_DPAD_UP:
							case KeyEvent.KEYCODE_DPAD_DOWN:
								parent.findContentViewById(R.id.currentFlash).setBackgroundResource(R.drawable.bg_flash_focus);
				
								break;
							}
						}else{
							
							switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_UP:
							case KeyEvent.KEYCODE_DPAD_DOWN:
								parent.findContentViewById(R.id.currentFlash).setBackgroundResource(R.drawable.flash_page_item_bg);

								break;
							case KeyEvent.KEYCODE_DPAD_RIGHT:
								break;
							// Left at position 0 leaves the gallery: the panel loses its highlight
							// and focus goes to the third child of body_menu, if that view and
							// child exist.
							case KeyEvent.KEYCODE_DPAD_LEFT:
								if(currentGalleryIndex == 0){
									currentFlashLinearLayout.setBackgroundResource(R.drawable.flash_page_item_bg);

									galleryFlow.clearFocus();
									ViewGroup bodyMenuRl = (ViewGroup) parent.findViewById(R.id.body_menu);
									if(bodyMenuRl != null){
										final View view  = bodyMenuRl.getChildAt(2);
										if(view != null){
											view.requestFocus();
											view.requestFocusFromTouch();
										}
							
									}
								}else{
									currentFlashLinearLayout.bringToFront();
									currentFlashLinearLayout.setBackgroundResource(R.drawable.bg_flash_focus);

								}

								break;
							}
						}
						return false;
					}
				});

				// 延迟调用获取焦点
				galleryFlow.post(new Runnable() {
					@Override
					public void run() {
						// Posted so it runs after the adapter and listeners above are in place;
						// the panel starts highlighted and the gallery takes focus.
						parent.findContentViewById(R.id.currentFlash).setBackgroundResource(R.drawable.bg_flash_focus);

						galleryFlow.requestFocusFromTouch();
						galleryFlow.requestFocus();
					}
				});
				
				
				

			} else if (msg.what == 0x1235) {
				// Renders the item at msg.arg2 into a standalone layout for its tab type, draws
				// that to an image and refreshes myAdapter; arg1 is kept as preIndex. The returned
				// image is not stored here.
				RelativeLayout flashPageProduct = null;
				String flashType = showCentainMemberFlashParamMap.get("flashType");
				if(flashType.equals("0")){
					flashPageProduct = fillOneFlashPromotionInfoToOneLinearLayout(
							showCentainMemberFlashParamMap.get("userLevel"),
							flashPromotionInfoMapList.get(msg.arg2));
				}else if(flashType.equals("1")){
					flashPageProduct = 	 fillOneFlashPromotionInfoToOneFutureFlashLinearLayout(flashPromotionInfoMapList
					.get(msg.arg2));
				}else if(flashType.equals("2")){
					flashPageProduct = 	 fillOneFlashPromotionInfoToOnePastFlashLinearLayout(flashPromotionInfoMapList
					.get(msg.arg2));
				}
				
				convertLinearLayoutToImageView(flashPageProduct);
				
				myAdapter.notifyDataSetChanged();				
				preIndex = msg.arg1;
			}
			// Reached for every message, including the 0x1233 ticks, so the dialog opened by
			// showCentainMemberFlash is closed once the list has been handled.
			parent.closeProgressDialog();
		};
	};
	
	/**
	 * Minimal adapter over flashPromotionInfoMapList: the count follows the list, getItem and
	 * getItemId return the position itself, and getView hands back convertView unchanged, so it
	 * creates no views of its own.
	 */
	private BaseAdapter myAdapter = new BaseAdapter(){
		
		@Override
		public int getCount() {
			// The list is null until the first successful response, so the count can only be read
			// after that.
			return flashPromotionInfoMapList.size();
		}
		
		@Override
		public Object getItem(int arg0) {
			Log.d("xiao-qi-positon: ", "public Object getItem(int position): "+arg0);
  			return arg0;
		}
		@Override
		public long getItemId(int arg0) {
			Log.d("xiao-qi-positon: ", "public Object getItemId(int position): "+arg0);
					  return arg0;
		}
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			   Log.d("xiao-qi-positon: ", "-=-----------------------");
			  return arg1;
		}
		
	};
	private LinearLayout flashPageProduct = null;
	/**
	 * Latest remaining-time text from DateTimeUtil, written by the timer thread and read in the
	 * 0x1233 branch.
	 */
	private String activityTimeInfo = null;
	boolean isContinue = true;
	private MainActivity parent;
	private Map<String, Object> paramMap;
	/**
	 * The large panel for the selected item; every current-item fill writes into whatever layout
	 * was last inflated into it.
	 */
	private LinearLayout currentFlashLinearLayout;
	private TextView tvHour;
	private TextView tvMinute;
	private TextView tvSecond;
	private TextView tvStartAndEndTag;
	private Timer myFlashTimer;// 秒杀 定时器
	DisplayImageOptions options;
	ExecutorService fixedThreadPool;
	/**
	 * Current tab's promotions, replaced by each accepted response; each map is read for keys such
	 * as productId, price, finalPrice, startAt, endAt, remainingQuantity and MEDIA_LIST.
	 */
	List<Map<String, Object>> flashPromotionInfoMapList;
	List<RelativeLayout> flashLinearLayoutList = new ArrayList<RelativeLayout>(); // 闪购存放页面

	
	/**
	 * Only stores the activity and parameters; views are looked up in init, which must run before
	 * any tab is shown.
	 */
	public FlashPage(MainActivity parent, final Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
		
	}

	@Override
	public void init() {
		// The content layout must be set before any findContentViewById lookup below.
		parent.changeContentLayout(R.layout.flash_page, paramMap);
		// 切换到其他页面时停止闪购定时器
		parent.setOnViewChangedListener(new MainActivity.OnViewChangedListener() {
			@Override
			public void onViewChanged(int layoutResId) {
				// Any view change stops the countdown so the timer thread no longer posts to this
				// page.
				stop();
			}
		});
		
		fixedThreadPool = Executors.newFixedThreadPool(3);
		
		
		// config display options
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(
						R.drawable.ic_product_default)
				.showImageOnFail(R.drawable.ic_product_default)
				.showImageForEmptyUri(R.drawable.ic_product_default).build();

		// Cached panel, reused by the today branch of the 0x1234 handler.
		currentFlashLinearLayout = (LinearLayout) parent
				.findContentViewById(R.id.currentFlash);

		

		//初始化按钮，按钮的tag里存放要显示的按钮图片 res/图片名称
		ImageButton btnCommonMemberFlash = (ImageButton) parent.findContentViewById(R.id.commonMemberFlash);
		btnCommonMemberFlash.setOnClickListener(this);

		ImageButton btnVipMemberFlash = (ImageButton) parent.findContentViewById(R.id.vipMemberFlash);
		btnVipMemberFlash.setOnClickListener(this);
		
		ImageButton  btnPastMemberFlash = (ImageButton) parent.findContentViewById(R.id.past);
		btnPastMemberFlash.setOnClickListener(this);		
		
		ImageButton btnfutureMemberFlash = (ImageButton) parent.findContentViewById(R.id.future);
		btnfutureMemberFlash.setOnClickListener(this);
		

		// Insertion order defines tab indices 0 to 3, used by currentIndex and the response
		// callback.
		flashTypeButtonList.add(btnPastMemberFlash);

		flashTypeButtonList.add(btnVipMemberFlash);
		
		flashTypeButtonList.add(btnCommonMemberFlash);

		flashTypeButtonList.add(btnfutureMemberFlash);

		// Tags hold the raw resource names that highlightClickedButton passes to getRes for the
		// selected and normal icons.
		Map<String, Object> commonMemberMap = new HashMap<String, Object>();
		commonMemberMap.put("SELECT_ICON", "btn_common_member_flash_select_icon");
		commonMemberMap.put("COMMON_ICON", "btn_common_member_flash_common_icon");
		btnCommonMemberFlash.setTag(commonMemberMap);

		Map<String, Object> vipMemberMap = new HashMap<String, Object>();
		vipMemberMap.put("SELECT_ICON", "btn_vip_member_flash_select_icon");
		vipMemberMap.put("COMMON_ICON", "btn_vip_member_flash_common_icon");
		btnVipMemberFlash.setTag(vipMemberMap);
		
		

		Map<String, Object> pastMemberMap = new HashMap<String, Object>();
		pastMemberMap.put("SELECT_ICON", "btn_past_member_flash_select_icon");
		pastMemberMap.put("COMMON_ICON", "btn_past_member_flash_common_icon");
		btnPastMemberFlash.setTag(pastMemberMap);		

		Map<String, Object> futureMemberMap = new HashMap<String, Object>();
		futureMemberMap.put("SELECT_ICON", "btn_future_member_flash_select_icon");
		futureMemberMap.put("COMMON_ICON", "btn_future_member_flash_common_icon");
		btnfutureMemberFlash.setTag(futureMemberMap);

		
		// Each focus change resets the button's background, using the _check variant only for the
		// button whose tab equals currentIndex, so the active tab stays marked while focus moves
		// between buttons.
		View.OnFocusChangeListener myFlashTypeButtonOnFocusListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v.getId() == R.id.past) {
					if(currentIndex ==0){
						v.setBackgroundResource(R.drawable.selector_bg_btn_wangqi_check);
					}else{
						v.setBackgroundResource(R.drawable.selector_bg_btn_wangqi);
					}
				}else if(v.getId() == R.id.future){
					if(currentIndex ==3){
						v.setBackgroundResource(R.drawable.selector_bg_btn_tommorrow_check);
					}else{
						v.setBackgroundResource(R.drawable.selector_bg_btn_tommorrow);

					}
				}else {
					if (v.getId() == R.id.commonMemberFlash) {
						if(currentIndex ==2){
							v.setBackgroundResource(R.drawable.selector_bg_btn_common_check);
						}else{
							v.setBackgroundResource(R.drawable.selector_bg_btn_common);

						}
					} else  if (v.getId() == R.id.vipMemberFlash) {
						if(currentIndex ==1){
							v.setBackgroundResource(R.drawable.selector_bg_btn_vip_check);
						}else{
								v.setBackgroundResource(R.drawable.selector_bg_btn_vip);
							}
					} 
				}
			}
		};

		btnCommonMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
		btnVipMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
		btnPastMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);
		btnfutureMemberFlash.setOnFocusChangeListener(myFlashTypeButtonOnFocusListener);

		//点击"普通会员闪购"按钮
		btnCommonMemberFlash.callOnClick();

		
		
	}

	/**
	 * Builds the query from the map plus the stored COOKIE_LINKDATA cookie, appends it to the list
	 * URL and requests it asynchronously; the tab index travels in FlashRqEntity so the callback
	 * can recognise a stale reply.
	 */
	public void showCentainMemberFlash(final Map<String, String> paramMap) {
		// Stored before the request so the handler later reads this tab's flashType and userLevel;
		// a later click overwrites it even while this reply is pending.
		showCentainMemberFlashParamMap = paramMap;
		ParamVo paramVo = new ParamVo();
		for(String key : paramMap.keySet()){
			paramVo.put(key, paramMap.get(key));
		}

		paramVo.append(SharedFileUtil.getInstance(parent).getCookie(
				"COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_flash_promotion_list)
				+ param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		FlashRqEntity entity = new FlashRqEntity();
		// Snapshot of the tab at request time, compared with currentIndex when the reply arrives.
		// Example: clicking VIP (1) then common (2) quickly makes the VIP reply carry 1 while
		// currentIndex is 2, so it is dropped.
		entity.setTab(currentIndex);

		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo,
				new MainActivity.DataCallbackNew<ResultVo>() {
					@Override
					public void processData(final ResultVo result,
							boolean isSuccess, Object rqEntity) {
						//页面已切换或请求的标签不是当前标签时，丢弃结果
						if(parent.currentPageId != R.layout.flash_page){
							parent.closeProgressDialog();
							return;
						}
						if(currentIndex != ((FlashRqEntity)rqEntity).getTab()){
							parent.closeProgressDialog();
							return;
						}
						
						// Marks the button whose position equals currentIndex with its _check
						// background and resets the other three.
						for(int i=0;i<flashTypeButtonList.size();i++){

							if(i==currentIndex){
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
							}else{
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
						
	
						flashLinearLayoutList
								.removeAll(flashLinearLayoutList);

						// Status "1" means success; a non-empty list goes to the handler as
						// 0x1234, while an empty one hides the gallery and panel and shows the
						// empty notice.
						if (result.getStatus().equals("1")) {
							flashPromotionInfoMapList = result
									.getList();
							if (flashPromotionInfoMapList.size() > 0) {

								handler.sendEmptyMessage(0x1234);

							} else {
								parent.findContentViewById(R.id.emptyDataAlert)
										.setVisibility(View.VISIBLE);
								View galleryFlow = (ShanGouGalleryFlow) parent
										.findContentViewById(R.id.Gallery01);
								galleryFlow.setVisibility(View.INVISIBLE);
								View currentFlash = parent
										.findContentViewById(R.id.currentFlash);
								currentFlash.setVisibility(View.INVISIBLE);
							}

							parent.closeProgressDialog();

						} else {
							parent.closeProgressDialog();
							parent.showMessage(result.getMessage());
						}
					}
				}
				, entity
				);
	}

	
	/**
	 * 把布局绘制成缓存位图，并加载到新的ImageView中
	 * 
	 * @param rLayout
	 * @return 显示该布局位图的ImageView
	 */
	public ImageView convertLinearLayoutToImageView(RelativeLayout rLayout) {
		// Wraps the layout in a new LinearLayout that is never attached to a window, measures it
		// unconstrained and lays it out at 220 by 220 pixels so the drawing cache has bounds; the
		// passed layout must not already have a parent, or addView throws.
		LinearLayout linear = new LinearLayout(parent);
		linear.addView(rLayout);
		ImageView	 bmImage = new ImageView(parent);

		linear.setDrawingCacheEnabled(true);
				linear.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
		        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		linear.layout(0, 0, 220, 220);
		linear.buildDrawingCache(true);
		ImageUtil.loadImage(parent,bmImage,linear.getDrawingCache());
		return bmImage;
	}

	


	// 填充选中的Item,focus
	private LinearLayout fillOneFlashPromotionInfoToCurrentFlashLinearLayout(
			String userLevel,
			Map<String, Object> oneFlashPromotionInfo) {
		

		// Fills the today panel for one item: prices, product image and a countdown state taken
		// from startAt, endAt and remainingQuantity. It also sets flagTip, which decides whether
		// later timer ticks redraw the digits.
		String promotionId = String.valueOf(oneFlashPromotionInfo
				.get("promotionId"));
		String productName = (String) oneFlashPromotionInfo.get("productName");
		String englishName = (String) oneFlashPromotionInfo.get("englishName");

		String price = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("price"));
		String finalPrice = DataUtils.editPriceStr((String) oneFlashPromotionInfo
				.get("finalPrice"));
		// The discount is computed from the already formatted prices, so editPriceStr output must
		// parse as a double; e.g. 199.00 and 99.00 give 100.0, which is formatted again.
		String reduce = DataUtils.editPriceStr(String.valueOf(Double.parseDouble(price)
				- Double.parseDouble(finalPrice)));
		Log.d("xiao-qi", "reduce: " + reduce);
		String proImage = (String) oneFlashPromotionInfo.get("proImage");
		proImage = CommonUtil.getImageServer() + proImage + "_S";
		final String maxLimitNum = (String) oneFlashPromotionInfo
				.get("maxLimitNum");

		// Image URL is the image server prefix plus the master media URL; with no master entry
		// only the prefix remains.
		String mediaUrl = CommonUtil.getImageServer()
				+ getMediaUrl(oneFlashPromotionInfo);

		TextView tvHour = (TextView) currentFlashLinearLayout
				.findViewById(R.id.hour);
		TextView tvMinute = (TextView) currentFlashLinearLayout
				.findViewById(R.id.minute);
		TextView tvSecond = (TextView) currentFlashLinearLayout
				.findViewById(R.id.seconds);
		TextView tvFlashTip = (TextView) currentFlashLinearLayout
				.findViewById(R.id.flashTip);

		// 划线的降价金额
		TextView txReduce = (TextView) currentFlashLinearLayout
				.findViewById(R.id.reduce);
		txReduce.setText(reduce);

		// 划线去的原价
		TextView txMarketPrice = (TextView) currentFlashLinearLayout
				.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// 价格：闪购价格
		TextView txFlashPrice = (TextView) currentFlashLinearLayout
				.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);

		// 图片
		ImageView ivProduce = (ImageView) currentFlashLinearLayout
				.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);

		
		ImageView iv = (ImageView) currentFlashLinearLayout
				.findViewById(R.id.iv_subscript);
		
		
		String endAt = (String) oneFlashPromotionInfo.get("endAt");
		String startAt = (String) oneFlashPromotionInfo
				.get("startAt");
		String beginAndEndTimeInfo = DateTimeUtil
				.getActivityTimeInfo(endAt, startAt);
		
		String remainingQuantity = (String)oneFlashPromotionInfo.get("remainingQuantity");
		String startTime = (String)oneFlashPromotionInfo.get("startAt");
		String endTime = (String)oneFlashPromotionInfo.get("endAt");
		//添加判断当前时间在活动时间内
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		Date dateNow = new Date();//当前日期    
		Date dateStart = null;
		Date dateEnd = null;
		int flagTime = 0;
		try {
			dateStart = sdf.parse(startTime);
			dateEnd = sdf.parse(endTime);
			
			if(dateNow.before(dateStart)){
				flagTime = 0;
				flagTip = 0;
			}else if(dateNow.after(dateStart)&&dateNow.before(dateEnd)){
				flagTime = 1;
				flagTip = 1;
			}else if(dateNow.after(dateEnd)){
				flagTime = 2;
				flagTip = 2;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		//库存为0且活动已开始，则设置状态为已结束
		
		if("0".equals(remainingQuantity)&&flagTime!=0){
			flagTime = 2;
			flagTip = 2;
		}
		
		
		switch (flagTime) {
		case 0://即将开始
			tvHour.setText("--");
			tvMinute.setText("--");
			tvSecond.setText("--");
			tvFlashTip.setText("即将开始！");
			iv.setImageResource(R.drawable.flash_page_view_detail);
			break;

		// Running items show the remaining time padded to two digits, e.g. 1:5:30 becomes 01 05
		// 30, with the flashing subscript; an empty or negative time text blanks the digits and
		// leaves the subscript as it was.
		case 1://进行中
			tvFlashTip.setText("立即抢购！");
			if (beginAndEndTimeInfo.equals("")) {
				String h = "";
				String m = "";
				String second = "";
				tvHour.setText(h);
				tvMinute.setText(m);
				tvSecond.setText(second);
			} else if (beginAndEndTimeInfo.startsWith("-")) {
				String h = "";
				String m = "";
				String second = "";
				tvHour.setText(h);
				tvMinute.setText(m);
				tvSecond.setText(second);
			} else {
				String[] timeArr = beginAndEndTimeInfo.split(":");
				String h = timeArr[0];
				String m = timeArr[1];
				String second = timeArr[2];
				if (timeArr.length == 3) {
					h = timeArr[0];
					if (h.length() == 1) {
						h = "0" + h;
					}
					m = timeArr[1];
					if (m.length() == 1) {
						m = "0" + m;
					}
					second = timeArr[2];
					if (second.length() == 1) {
						second = "0" + second;
					}
				} else if (timeArr.length == 2) {
					m = timeArr[0];
					if (m.length() == 1) {
						m = "0" + m;
					}
					second = timeArr[1];
					if (second.length() == 1) {
						second = "0" + second;
					}
				}
				tvHour.setText(h);
				tvMinute.setText(m);
				tvSecond.setText(second);
				iv.setImageResource(R.drawable.flash_page_is_flashing);
			}
			break;

		case 2://抢光了
			// Ended or sold-out items show zeros and the sold-out subscript.
			tvHour.setText("00");
			tvMinute.setText("00");
			tvSecond.setText("00");
			tvFlashTip.setText("抢光了！");
			iv.setImageResource(R.drawable.flash_page_sell_out);
			break;

		default:
			break;
		}
		
		// Returns the shared panel; callers in this file ignore the result.
		return currentFlashLinearLayout;
	}
	
	
	/**
	 * Fills the panel for a past item: the same price and image handling as the today fill, then
	 * it always marks the item sold out; no timing fields are read.
	 */
	private void fillOneFlashPromotionInfoToCurrentPastFlashLinearLayout(
			 Map<String, Object> oneFlashPromotionInfo) {
		

		String promotionId = String.valueOf(oneFlashPromotionInfo
				.get("promotionId"));
		String productName = (String) oneFlashPromotionInfo.get("productName");
		String englishName = (String) oneFlashPromotionInfo.get("englishName");

		String price = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("price"));
		String finalPrice = DataUtils.editPriceStr((String) oneFlashPromotionInfo
				.get("finalPrice"));
		String reduce = DataUtils.editPriceStr(String.valueOf(Double.parseDouble(price)
				- Double.parseDouble(finalPrice)));
		Log.d("xiao-qi", "reduce: " + reduce);
		String proImage = (String) oneFlashPromotionInfo.get("proImage");
		proImage = CommonUtil.getImageServer() + proImage + "_S";
		final String maxLimitNum = (String) oneFlashPromotionInfo
				.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer()
				+ getMediaUrl(oneFlashPromotionInfo);

		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);

		// 划线的降价金额
		TextView txReduce = (TextView) currentFlashLinearLayout
				.findViewById(R.id.reduce);
		txReduce.setText(reduce);

		// 划线去的原价
		TextView txMarketPrice = (TextView) currentFlashLinearLayout
				.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// 价格：闪购价格
		TextView txFlashPrice = (TextView) currentFlashLinearLayout
				.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);

		// 图片
		ImageView ivProduce = (ImageView) currentFlashLinearLayout
				.findViewById(R.id.iv_produce);
		// The default picture is set first so the previous item's image does not stay visible
		// while the new one loads.
		ivProduce.setImageResource(R.drawable.ic_product_default);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);

		
		ImageView iv = (ImageView) currentFlashLinearLayout
		.findViewById(R.id.iv_subscript);

		TextView tvFlashTip = (TextView) currentFlashLinearLayout
				.findViewById(R.id.flashTip);
		
		tvFlashTip.setText("抢光了！");
		iv.setImageResource(R.drawable.flash_page_sell_out);
	}
	
	
	
	/**
	 * Fills the panel for an upcoming item: prices and image, then the view-detail subscript and
	 * the about-to-start tip, with no countdown.
	 */
	private void fillOneFlashPromotionInfoToCurrentFutureFlashLinearLayout(
			 Map<String, Object> oneFlashPromotionInfo) {
		

		

		String price = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("price"));
		String finalPrice = DataUtils.editPriceStr((String) oneFlashPromotionInfo.get("finalPrice"));
		String reduce = DataUtils.editPriceStr(String.valueOf(Double.parseDouble(price)
				- Double.parseDouble(finalPrice)));
		Log.d("xiao-qi", "reduce: " + reduce);
		TextView txReduce = (TextView) currentFlashLinearLayout
				.findViewById(R.id.reduce);
		txReduce.setText(reduce);

		String proImage = (String) oneFlashPromotionInfo.get("proImage");
		proImage = CommonUtil.getImageServer() + proImage + "_S";
		final String maxLimitNum = (String) oneFlashPromotionInfo
				.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer()
				+ getMediaUrl(oneFlashPromotionInfo);

		// 划线去的原价
		TextView txMarketPrice = (TextView) currentFlashLinearLayout
				.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// 价格：闪购价格
		TextView txFlashPrice = (TextView) currentFlashLinearLayout
				.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);

		// 图片
		ImageView ivProduce = (ImageView) currentFlashLinearLayout
				.findViewById(R.id.iv_produce);

		ImageUtil.loadImage(parent, ivProduce, mediaUrl);
		

		
		ImageView iv = (ImageView) currentFlashLinearLayout
		.findViewById(R.id.iv_subscript);

		iv.setImageResource(R.drawable.flash_page_view_detail);
		
		TextView tvFlashTip = (TextView) currentFlashLinearLayout
		.findViewById(R.id.flashTip);
		
		tvFlashTip.setText("即将开始！");
	}

	
	//根据一条闪购数据，生成一个用于显示的View
	private RelativeLayout fillOneFlashPromotionInfoToOneLinearLayout(
			String userLevel, Map<String, Object> ele) {
		
		
		// Builds a detached today layout for one item. Unlike the panel fill it uses the raw price
		// strings, so the discount is String.valueOf of a double: 199 minus 99 shows as 100.0.
		String promotionId = String.valueOf(ele
				.get("promotionId"));
		String productName = (String) ele.get("productName");
		String englishName = (String) ele.get("englishName");
		String price = (String) ele.get("price");
		String finalPrice = (String) ele.get("finalPrice");
		String reduce = String.valueOf(Double.parseDouble(price)
				- Double.parseDouble(finalPrice));
		Log.d("xiao-qi", "reduce: " + reduce);
		String proImage = (String) ele.get("proImage");
		proImage = CommonUtil.getImageServer() + proImage + "_S";
		final String maxLimitNum = (String) ele
				.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer()
				+ getMediaUrl(ele);

		RelativeLayout flashPageProduct = (RelativeLayout) parent
		.getLayoutInflater().inflate(R.layout.flash_page_product_today,
				null);
		
		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);
		
		
		
		TextView tvHour = (TextView) flashPageProduct
				.findViewById(R.id.hour);
		TextView tvMinute = (TextView) flashPageProduct
				.findViewById(R.id.minute);
		TextView tvSecond = (TextView) flashPageProduct
				.findViewById(R.id.seconds);

		// 划线的降价金额
		TextView txReduce = (TextView) flashPageProduct
				.findViewById(R.id.reduce);
		txReduce.setText(reduce);

		// 划线去的原价
		TextView txMarketPrice = (TextView) flashPageProduct
				.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// 价格：闪购价格
		TextView txFlashPrice = (TextView) flashPageProduct
				.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);

		// 图片
		ImageView ivProduce = (ImageView) flashPageProduct
				.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);
		String endAt = (String) ele.get("endAt");
		String startAt = (String) ele
				.get("startAt");
		String beginAndEndTimeInfo = DateTimeUtil
				.getActivityTimeInfo(endAt, startAt);
		// Digits are shown as split, without padding: "1:5:30" shows 1, 5, 30. The flashing
		// subscript is set only when time remains.
		if (beginAndEndTimeInfo.equals("")) {
			String h = "";
			String m = "";
			String second = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
		} else if (beginAndEndTimeInfo.startsWith("-")) {
			String h = "";
			String m = "";
			String second = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
		} else {
			String[] timeArr = beginAndEndTimeInfo.split(":");
			String h = timeArr[0];
			String m = timeArr[1];
			String second = timeArr[2];
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
			ImageView iv = (ImageView) flashPageProduct
					.findViewById(R.id.iv_subscript);
			iv.setImageResource(R.drawable.flash_page_is_flashing);
		}

		
		return flashPageProduct;
	}

	/**
	 * Scans MEDIA_LIST and returns MEDIA_URL of the last entry whose IS_MASTER reads "1"; with no
	 * match or an empty list it returns "". MEDIA_LIST must be present, since size() is called on
	 * it.
	 */
	private String getMediaUrl(Map<String, Object> ele) {
		String url = "";
		List<Map<String, Object>> mediaList = (List<Map<String, Object>>) ele
				.get("MEDIA_LIST");
		if (mediaList.size() > 0)
			for (Map<String, Object> e : mediaList) {
				// String.valueOf turns a missing IS_MASTER into the text "null", which never
				// matches "1".
				String isMaster = String.valueOf(e.get("IS_MASTER"));
				if (isMaster != null && isMaster.equals("1")) {
					url = (String) e.get("MEDIA_URL");
				}
			}
		return url;
	}
	
	//根据一条往期闪购数据，生成一个用于显示的View
	private RelativeLayout fillOneFlashPromotionInfoToOnePastFlashLinearLayout(
			 Map<String, Object> ele) {
		
		
		// Builds a detached past layout for one item, with raw prices as in the today builder; an
		// empty time text marks it sold out, and any remaining time is shown unpadded.
		String promotionId = String.valueOf(ele
				.get("promotionId"));
		String productName = (String) ele.get("productName");
		String englishName = (String) ele.get("englishName");
		String price = (String) ele.get("price");
		String finalPrice = (String) ele.get("finalPrice");
		String reduce = String.valueOf(Double.parseDouble(price)
				- Double.parseDouble(finalPrice));
		Log.d("xiao-qi", "reduce: " + reduce);
		String proImage = (String) ele.get("proImage");
		proImage = CommonUtil.getImageServer() + proImage + "_S";
		final String maxLimitNum = (String) ele
				.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer()
				+ getMediaUrl(ele);

		RelativeLayout flashPageProduct = (RelativeLayout) parent
		.getLayoutInflater().inflate(R.layout.flash_page_product_past,
				null);
		
		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);
		
		TextView tvHour = (TextView) flashPageProduct
				.findViewById(R.id.hour);
		TextView tvMinute = (TextView) flashPageProduct
				.findViewById(R.id.minute);
		TextView tvSecond = (TextView) flashPageProduct
				.findViewById(R.id.seconds);

		// 划线的降价金额
		TextView txReduce = (TextView) flashPageProduct
				.findViewById(R.id.reduce);
		txReduce.setText(reduce);

		// 划线去的原价
		TextView txMarketPrice = (TextView) flashPageProduct
				.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// 价格：闪购价格
		TextView txFlashPrice = (TextView) flashPageProduct
				.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);

		// 图片
		ImageView ivProduce = (ImageView) flashPageProduct
				.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);

		String endAt = (String) ele.get("endAt");
		String startAt = (String) ele
				.get("startAt");
		String beginAndEndTimeInfo = DateTimeUtil
				.getActivityTimeInfo(endAt, startAt);
		if (beginAndEndTimeInfo.equals("")) {
			String h = "";
			String m = "";
			String second = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
			ImageView iv = (ImageView) flashPageProduct
					.findViewById(R.id.iv_subscript);
			iv.setImageResource(R.drawable.flash_page_sell_out);
		} else if (beginAndEndTimeInfo.startsWith("-")) {
			String h = "";
			String m = "";
			String second = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
		} else {
			String[] timeArr = beginAndEndTimeInfo.split(":");
			String h = timeArr[0];
			String m = timeArr[1];
			String second = timeArr[2];
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
		}

		return flashPageProduct;
	}
	
	
	
	
	//根据一条预热闪购数据，生成一个用于显示的View
	private RelativeLayout fillOneFlashPromotionInfoToOneFutureFlashLinearLayout(
			Map<String, Object> ele) {
		
		
		// Builds a detached upcoming layout for one item, with raw prices; a negative time text,
		// meaning not yet started, sets the view-detail subscript and blanks the digits.
		String promotionId = String.valueOf(ele
				.get("promotionId"));
		String productName = (String) ele.get("productName");
		String englishName = (String) ele.get("englishName");
		String price = (String) ele.get("price");
		String finalPrice = (String) ele.get("finalPrice");
		Log.e("wj", "finalPrice===========:"+finalPrice);
		String reduce = String.valueOf(Double.parseDouble(price)
				- Double.parseDouble(finalPrice));
		Log.d("xiao-qi", "reduce: " + reduce);
		String proImage = (String) ele.get("proImage");
		proImage = CommonUtil.getImageServer() + proImage + "_S";
		final String maxLimitNum = (String) ele
				.get("maxLimitNum");

		String mediaUrl = CommonUtil.getImageServer()
				+ getMediaUrl(ele);

		RelativeLayout flashPageProduct = (RelativeLayout) parent
		.getLayoutInflater().inflate(R.layout.flash_page_product_future,
				null);
		
		Log.d("xxqq", "flashPageProduct: " + flashPageProduct);
		
		TextView tvHour = (TextView) flashPageProduct
				.findViewById(R.id.hour);
		TextView tvMinute = (TextView) flashPageProduct
				.findViewById(R.id.minute);
		TextView tvSecond = (TextView) flashPageProduct
				.findViewById(R.id.seconds);

		// 划线的降价金额
		TextView txReduce = (TextView) flashPageProduct
				.findViewById(R.id.reduce);
		txReduce.setText(reduce);

		// 划线去的原价
		TextView txMarketPrice = (TextView) flashPageProduct
				.findViewById(R.id.marketPrice);
		txMarketPrice.setText(price);

		// 价格：闪购价格
		TextView txFlashPrice = (TextView) flashPageProduct
				.findViewById(R.id.flashPrice);
		txFlashPrice.setText("￥" + finalPrice);

		// 图片
		ImageView ivProduce = (ImageView) flashPageProduct
				.findViewById(R.id.iv_produce);
		ImageUtil.loadImage(parent, ivProduce, mediaUrl);
		String endAt = (String) ele.get("endAt");
		String startAt = (String) ele
				.get("startAt");
		String beginAndEndTimeInfo = DateTimeUtil
				.getActivityTimeInfo(endAt, startAt);
		if (beginAndEndTimeInfo.equals("")) {
			String h = "";
			String m = "";
			String second = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
		} else if (beginAndEndTimeInfo.startsWith("-")) {
			ImageView iv = (ImageView) flashPageProduct
					.findViewById(R.id.iv_subscript);
			iv.setImageResource(R.drawable.flash_page_view_detail);

			String h = "";
			String m = "";
			String second = "";
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
		} else {
			String[] timeArr = beginAndEndTimeInfo.split(":");
			String h = timeArr[0];
			String m = timeArr[1];
			String second = timeArr[2];
			tvHour.setText(h);
			tvMinute.setText(m);
			tvSecond.setText(second);
		}

		return flashPageProduct;
	}
	
	
	
	
	
	/**
	 * Looks up the name among the raw resources of this app's package and decodes it;
	 * getIdentifier returns 0 for an unknown name.
	 */
	public Bitmap getRes(String name) {

		ApplicationInfo appInfo = parent.getApplicationInfo();

		int resID = parent.getResources().getIdentifier(name, "raw",

		appInfo.packageName);

		return BitmapFactory.decodeResource(parent.getResources(), resID);

	}

	@Override
	public void onClick(View v) {

		// Each tab sets currentIndex before requesting, since the request captures it. Past and
		// future cancel the countdown because their panels have no timer; VIP and common leave it
		// running until the 0x1234 branch replaces it. VIP asks for user levels 3,4,5, common for
		// 1,2, and the other two for all five.
		switch (v.getId()) {
		case R.id.past:
			currentIndex = 0;
			if (myFlashTimer != null) {
				myFlashTimer.cancel();
			}
			Map<String, String> paramMap = new HashMap<String,String>();
			paramMap.put("flashType", "2");
			paramMap.put("userLevel", "1,2,3,4,5");
			paramMap.put("TYPE", "0");
			showCentainMemberFlash(paramMap);
			break;

		case R.id.vipMemberFlash:
			currentIndex = 1;
			paramMap = new HashMap<String,String>();
			paramMap.put("flashType", "0");
			paramMap.put("userLevel", "3,4,5");
			paramMap.put("TYPE", "0");
			showCentainMemberFlash(paramMap);

			break;
		case R.id.commonMemberFlash:
			currentIndex = 2;
			paramMap = new HashMap<String,String>();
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

			paramMap = new HashMap<String,String>();
			paramMap.put("flashType", "1");
			paramMap.put("userLevel", "1,2,3,4,5");
			paramMap.put("TYPE", "0");
			showCentainMemberFlash(paramMap);


			break;
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			boolean flag = false;
			if(flag){


			parent.flashpicSelected = true;
			}

			
		} else {
			boolean flag = false;
			if(flag){

			parent.flashpicSelected = false;
			}
		}
	}

	/**
	 * Sets the select icon on the given button and the common icon on every other tab button,
	 * using the resource names stored in each button's tag.
	 */
	private void highlightClickedButton(ImageButton clickedBtn) {
		for (ImageButton b : flashTypeButtonList) {
			if (clickedBtn == b) {
				String selectIcon = (String) ((Map) b.getTag()).get("SELECT_ICON");
				clickedBtn.setImageBitmap(getRes(selectIcon));
			} else {
				String commonIcon = (String) ((Map) b.getTag()).get("COMMON_ICON");
				b.setImageBitmap(getRes(commonIcon));
			}
		}
	}
	
	
	/**
	 * Opens the product detail page for a fixed product id, or shows the empty-product message
	 * when the id is null or empty; unlike the gallery click it leaves the timer running.
	 */
	private class EnteringProductDetailPageOnClickListener implements View.OnClickListener {
        private String pid;

		public EnteringProductDetailPageOnClickListener(String pid) {
            this.pid = pid;
        }

        @Override
        public void onClick(View paramView) {
            if(pid != null && !"".equals(pid)) {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("productId", pid);
                Log.d("xiao-qi", "首页调用：pid: "+pid);
                PageController.getInstance().open("ProductDetail", parent, param);
            } else {
                parent.showMessage(parent.getString(R.string.product_msg_empty));
            }

        }

    }
	

	
	/**
	 * 停止闪购定时器。
	 */
	public void stop(){
		// Cancelling ends the timer thread and its pending ticks; the field is cleared because a
		// cancelled Timer cannot schedule again, and the next today tab creates a new one.
		if(myFlashTimer != null){
			myFlashTimer.cancel();
			myFlashTimer = null;
		}
	}
	
	/**
	 * Filled by MyRunnable at each item's index; 20 is only the initial capacity, not a limit.
	 */
	private ArrayList<Bitmap> bitmap = new ArrayList<Bitmap>(20);
	
	/**
	 * Loads one item's master image through the activity's image loader and stores the bitmap at
	 * its index. ArrayList.add(index, …) inserts and shifts later entries, and it throws when the
	 * index exceeds the current size, so an index is only valid once all lower positions are
	 * filled.
	 */
	private class MyRunnable implements Runnable{
		private int index;
		Map<String, Object> currentFlashInfo;
			
		public MyRunnable(Map<String, Object> currentFlashInfo,int index){
			this.index = index;
			this.currentFlashInfo = currentFlashInfo;
		}
		
		@Override
		public void run() {
			String mediaUrl = CommonUtil.getImageServer()
					+ getMediaUrl(currentFlashInfo);
			parent.imageLoader.loadImage(mediaUrl, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
				    bitmap.add(index, loadedImage);		
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
			
			
		}
		
	}

	
	
}
