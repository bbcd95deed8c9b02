/*
 * Builds the home screen. It swaps in the home layout, requests a session cookie, and then fetches
 * the carousel images for ad space "4". Each image is wrapped in an ImageView tagged with its data
 * map, and a 1.5 s timer posts to a Handler that walks the carousel back and forth between its two
 * ends. A hidden focusable ImageView over the carousel takes D-pad keys: left and right step the
 * carousel, and center opens a page chosen by the current image's "type". The server callback, the
 * handler and the key listener all share allChildren, myCarouselUtil and myTimer.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.util.CarouselUtil;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.JsonUtil;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class HomePage extends CommonPage {
	private MainActivity parent;
	private Map<String, Object> paramMap;
	private static final String TAG = "HomePage";
	private ViewGroup carouselContainer;
	private CarouselUtil myCarouselUtil;
	private Timer myTimer;
	/**
	 * The handler flips this flag when it reaches an end, so auto-rotation ping-pongs. For
	 * example, with 5 images the index climbs to 4, one tick only flips the flag, then it falls
	 * back to 0 and flips again.
	 */
	private boolean carouselDirection = true; //true表示向后轮播 , false表示向前轮播
	/**
	 * Holds one ImageView per image, in the key order of the server map, so a carousel index is
	 * also an index into this list.
	 */
	private List<ImageView> allChildren = new ArrayList<ImageView>();



	public HomePage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
		parent.changeContentLayout(R.layout.homepage, this.paramMap);
		// 离开首页时停止轮播
		parent.setOnViewChangedListener(new MainActivity.OnViewChangedListener() {
			@Override
			public void onViewChanged(int layoutResId) {
				// Cancelling and then nulling lets the center-key handler tell that no timer is
				// running. A cancelled Timer cannot be rescheduled, so the carousel stays still
				// until init runs again.
				if (myTimer != null) {
					myTimer.cancel();
					myTimer = null;
				}
			}
		});
		// 初始化COOKIE
		initCookie();

		carouselContainer = (ViewGroup) parent.findContentViewById(R.id.carouselLayout);
		myCarouselUtil = new CarouselUtil(carouselContainer);

		// 获取轮播图数据

		ParamVo paramvo = new ParamVo();
		// The query is spaceId=4 followed by the stored COOKIE_LINKDATA string.
		paramvo.put("spaceId", "4").append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String url = parent.getString(R.string.url_get_carousel_chart_by_id) + paramvo.toString();
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);

		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				Logger.d(TAG, "获取到的轮播图数据");
				// Only status "1" counts as success. On any other reply no timer is started and
				// allChildren stays empty, so key handling keeps seeing a null current index.
				if (resultVo == null || !"1".equals(resultVo.getStatus())) {
					parent.closeProgressDialog();
					if (resultVo != null) {
						parent.showMessage(resultVo.getMessage());
					}
					return;
				}
				// 广告位"4"下的图片数据
				Map<String, Object> oneTerminalMap = (Map<String, Object>) resultVo.getList().get(0).get("4");
				for (String key : oneTerminalMap.keySet()) {
					// 一张图的数据Map
					Map<String, Object> onePicDataMap = (Map<String, Object>) oneTerminalMap.get(key);
					// 截取图片地址
					String picUrl = (String) onePicDataMap.get("ad_source_resource");
					// 实例化
					ImageView iv = new ImageView(parent);
					// 加载图片：图片服务器地址+图片路径
					ImageUtil.loadImage(parent, iv, CommonUtil.getImageServer() + picUrl); 
					//将一张图的数据放入ImageView的tag中
					iv.setTag(onePicDataMap);
					allChildren.add(iv);
				}
				// 初始化轮播图：从第3张开始，后面还有图时先向后轮播一张
				myCarouselUtil.operateCarousel(allChildren, 2, carouselContainer, allChildren.size() > 3 ? CarouselUtil.DOWN : 0);
				// 轮播
				myTimer = new Timer();
				// TimerTask runs on the Timer's own thread, so it only posts message 0x1233. The
				// carousel is then moved by the handler on the thread that created it. The first
				// tick comes after 1500 ms and later ones every 1500 ms.
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(0x1233);
					}
				}, 1500, 1500);

				parent.closeProgressDialog();
			}
		});
		ImageView hiddenCarouselIV = (ImageView) parent.findContentViewById(R.id.hiddenCarouselImageView);
		// 为含有轮播图的 隐藏按钮 设置监听 ，使用户感觉在按轮播图
		hiddenCarouselIV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean flag) {
				ImageView iv = (ImageView) view;
				if (flag) {
					iv.setImageResource(R.drawable.focus_border_for_homepage);
				} else {
					// Resource id 0 clears the drawable, so the focus border shows only while
					// focused.
					iv.setImageResource(0);
				}
			}
		});
		// 为 隐藏按钮  设置key监听
		hiddenCarouselIV.setOnKeyListener(new View.OnKeyListener() {
			// 处理按键切换轮播图片的效果
			@SuppressWarnings("unchecked")
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean isUse = false;
				// 轮播图未加载时不处理按键
				if (event.getAction() == KeyEvent.ACTION_DOWN && myCarouselUtil.getmCurrentIndex() != null) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						// 到最后一张图时，返回false不消费该key
						if (myCarouselUtil.getmCurrentIndex() == (allChildren.size() - 1)) {
							isUse = false;
						} else {
							// While an animation is running the press is still consumed but
							// ignored, so focus does not leave and moves don't overlap.
							if (!myCarouselUtil.isMoving) {
								myCarouselUtil.operateCarousel(allChildren, 2, carouselContainer, CarouselUtil.DOWN);
							}
							isUse = true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (myCarouselUtil.getmCurrentIndex() == 0) {
							isUse = false;
						} else {
							if (!myCarouselUtil.isMoving) {
								myCarouselUtil.operateCarousel(allChildren, 2, carouselContainer, CarouselUtil.UP);
							}
							isUse = true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						// 点击后停止轮播（未知类型时已停止）
						if (myTimer != null) {
							myTimer.cancel();
							myTimer = null;
						}
						// 初始化点击跳转到的页面
						// 当前焦点的View
						ImageView iv = allChildren.get(myCarouselUtil.getmCurrentIndex());
						// 跳转的数据map
						Map<String, Object> onePicDataMap = (Map<String, Object>) iv.getTag();

						// 得到跳转的参数
						String jsonStr = (String) onePicDataMap.get("ad_source_url");
						// ad_source_url holds a JSON string whose "type" picks the target. Types
						// 1/4 open the mall carousel page, 6 opens recommendations, 2 opens
						// product detail, 5 opens a channel and 3 opens an activity page.
						Map<String, Object> adSourceUrlMap = JsonUtil.parseJSON2Map(jsonStr);
						String type = (String) adSourceUrlMap.get("type");

						Map<String, Object> param = new HashMap<String, Object>();
						param.put("ONE_PIC_DATA_MAP", onePicDataMap);
						// 图片跳转的代码在这里
						if (type.equals("1") || type.equals("4")) {// 搜索
							Log.d("dev-log", "if(type.equals(\"1\") || type.equals(\"4\")) {// 搜索");
							new CarouselMallPage(parent, param).init();
							return true;
						} else if (type.equals("6")) {// 搜索
							Log.d("dev-log", "if(type.equals(\"6\")) {// 搜索");
							new CarouselRecommendationPage(parent, param).init();
							return true;
						} else if (type.equals("2")) {// 单品明细
							// "param" is a list, and only its first map is passed to the product
							// detail page.
							Map<String, Object> map = ((List<Map<String, Object>>) adSourceUrlMap.get("param")).get(0);
							PageController.getInstance().open("ProductDetail", parent, map);
							return true;
						} else if (type.equals("5")) { // 频道
							Map<String, Object> channel = ((List<Map<String, Object>>) adSourceUrlMap.get("param")).get(0);
							// The value goes through String.valueOf before Integer.valueOf, so it
							// is parsed from its text form whatever object the JSON map holds.
							int channelType = Integer.valueOf(String.valueOf(channel.get("channelType")));
							switch (channelType) {
								case 1 // 商城
								:
									new MallPage(parent, null).init();
									break;
								case 2 // 限时抢购
								:
									new FlashPage(parent, null).init();
									break;
								case 6 // 星罗棋布
								:
									new VideoPage(parent, channel).init();
									break;
								// Other channel types open nothing, yet the key is still reported
								// as consumed.
								default:
									break;
							}
							return true;
						} else if (type.equals("3")) { // 活动
							new CarouselActivityPage(parent, param).init();
							return true;
						} else {
							isUse = true;
						}
					}
				}
				return isUse;
			}
		});
	}
	// 轮播处理
	final Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// Only the code posted by the timer task moves the carousel; other messages are
			// ignored.
			if (msg.what == 0x1233) {
				if (carouselDirection) {
					// 向后轮播
					if (myCarouselUtil.getmCurrentIndex() == allChildren.size() - 1) {
						// 到了最后一张，不再向后轮播
						carouselDirection = false;
					} else {
						myCarouselUtil.operateCarousel(allChildren, 2, carouselContainer, CarouselUtil.DOWN);
					}
				} else {
					// 向前轮播
					if (myCarouselUtil.getmCurrentIndex() == 0) {
						carouselDirection = true;
					} else {
						myCarouselUtil.operateCarousel(allChildren, 2, carouselContainer, CarouselUtil.UP);
					}
				}
			}
		}
	};

	/**
	 * Requests a session with IS_PHONE=1 plus the stored link data. On status "1" the first result
	 * map is saved as cookies through addCookies; otherwise the server message is shown.
	 */
	private void initCookie() {
		ParamVo paramvo = new ParamVo();
		paramvo.put("IS_PHONE", "1").append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String url = parent.getString(R.string.url_generate_session) + paramvo.toString();

		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				Logger.d(TAG, "处理首页返回数据");
				if (resultVo != null && "1".equals(resultVo.getStatus())) {
					Map<String, Object> cookieMap = resultVo.getList().get(0);
					SharedFileUtil.getInstance(parent).addCookies(cookieMap);
				} else if (resultVo != null) {
					parent.showMessage(resultVo.getMessage());
				}
			}
		});
	}

}
