/*
 * Shows a rotating ad banner in a GalleryFlow and opens the page each ad points to when it is
 * clicked. onActivityCreated requests a session cookie, configures the gallery, asks the server
 * for the carousel list and binds the listeners. The server callback sorts the ads into dataList
 * and sends message 1 to mHandler, which builds the tip dots, sets the adapter, focuses the
 * gallery, starts the autoplay timer and places the highlight frame. A Timer then sends message 0
 * every DURATION milliseconds to advance the gallery. Key and click handlers share isSelected,
 * isMoving and currentPosition to show or hide the frame, pause autoplay and leave the banner, and
 * onStop cancels both timers.
 */
package com.cyvovo.tvclient.page.fragment;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.MainActivity.DataCallback;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.GalleryAdapter;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.page.CarouselActivityPage;
import com.cyvovo.tvclient.page.CarouselMallPage;
import com.cyvovo.tvclient.page.CarouselRecommendationPage;
import com.cyvovo.tvclient.page.FlashPage;
import com.cyvovo.tvclient.page.MallPage;
import com.cyvovo.tvclient.page.VideoPage;
import com.cyvovo.tvclient.page.VideoPageList;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.JsonUtil;
import com.cyvovo.tvclient.util.LogCat;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class BannerFragment extends Fragment {


	private static final String TAG = "HomePage";

	/**
	 * Tip dot images: index 0 marks an unselected picture and index 1 the selected one.
	 */
	private Drawable[] drawables;
	private Timer timer;
	/**
	 * Only written by startGalleryAnimation and stopGalleryAnimation.
	 */
	boolean isStop = true;
	/**
	 * Last position reported by onItemSelected; the autoplay wrap and the left-key exit both read
	 * it.
	 */
	private int currentPosition;
	private ImageView[] mImages;
	/**
	 * Placeholder count until initImageCount replaces it with the number of ads received.
	 */
	private int mtipCount = 6;
	private GalleryFlow gallery;
	private LinearLayout mBannerTipLinearlayout;

	/**
	 * 图片滚动时间间隔
	 */
	private final int DURATION = 5000;

	/**
	 * Ads in slot order, indexed by gallery position; onStop sets it to null, and the request
	 * callback treats null as a left page.
	 */
	private ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	/**
	 * Runs on the main thread, so timer tasks and the server callback touch the gallery only
	 * through messages.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Autoplay step: at the last picture it jumps back to 0, so with 6 ads position 5 goes
			// to 0 and positions 0 to 4 move one step right.
			case 0:
				if (currentPosition >= mtipCount - 1) {
					gallery.setSelection(0, true);
				} else {
					gallery.moveNext();
				}

				break;
			// Data is ready: the dots must exist before the adapter is set, because setting it
			// fires onItemSelected, which fills mImages.
			case 1:
				activity.closeProgressDialog();
				initImageCount();
				adapter = new GalleryAdapter(activity, dataList, activity.imageLoader);
				gallery.setAdapter(adapter);
				// Posted so the frame is measured after the gallery has laid out the new adapter's
				// views and the selected view has a size.
				gallery.post(new Runnable() {
					@Override
					public void run() {
						gallery.requestFocus();
						timerController();

						int Sd1 = activity.getResources().getDimensionPixelSize(R.dimen.s_1);
						int Sd3 = activity.getResources().getDimensionPixelSize(R.dimen.s_3);
						int Sd47 = activity.getResources().getDimensionPixelSize(R.dimen.s_47);
						int Sd25 = activity.getResources().getDimensionPixelSize(R.dimen.s_25);
						if (gallery.getSelectedView() != null) {
							// The frame is 1.5 times the selected item, shifted left and up by a
							// quarter of its size so it stays centred. For a 200x100 item at left
							// 40: width 300 - Sd3, height 150 - Sd47, leftMargin 40 - 50 + Sd1.
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									(int) (gallery.getSelectedView().getWidth() * 1.5f) - Sd3, (int) (gallery
											.getSelectedView().getHeight() * 1.5f) - Sd47);
							params.leftMargin = (gallery.getSelectedView().getLeft() - (int) (gallery.getSelectedView()
									.getWidth() * 0.25f))
									+ Sd1;
							// The top margin is also raised by a quarter of the height, then
							// lowered by Sd25; a 100-high item at top 20 gives -5 + Sd25.
							params.topMargin = gallery.getSelectedView().getTop()
									- (int) (gallery.getSelectedView().getHeight() * 0.25f - Sd25);
							imageview.setLayoutParams(params);
						}
					}
				});
				break;
			}
		}
	};
	private GalleryAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_gallery1, container, false);
		initView(view);
		return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();

		// Both requests start here; each one handles its own response independently.
		initCookie();
        init();
        bindEvent();
	}

    private void initView(View view) {
        mBannerTipLinearlayout = (LinearLayout) view.findViewById(R.id.banner_tip_linearlayout);
        imageview = (ImageView) view.findViewById(R.id.imageview);
        gallery = (GalleryFlow) view.findViewById(R.id.gallery_flow);
    }

	private void init() {
		gallery.setSpacing(20);
		// Blocking descendants keeps focus on the gallery itself, so its own focus and key
		// listeners receive the events rather than the item views.
		gallery.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 设置Gallery组件可获得焦点
		gallery.setFadingEdgeLength(0);
		gallery.setGravity(Gravity.CENTER_VERTICAL);
		gallery.setAnimationDuration(1000);

		// The two tip images are loaded once and shared by every dot.
		drawables = new Drawable[2];

		drawables[0] = activity.getResources().getDrawable(R.drawable.tip01);
		drawables[1] = activity.getResources().getDrawable(R.drawable.tip02);


		requestHttp();

	}

	private void bindEvent() {
		gallery.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus loss does not clear isSelected; the left, up and down key handlers do
				// that.
				if (hasFocus) {
					isSelected = true;
				}
			}
		});
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The frame only appears once focus or a key has set isSelected, so autoplay alone
				// does not show it.
				if (imageview.getVisibility() != View.VISIBLE && isSelected) {
					imageview.setVisibility(View.VISIBLE);
				}

				currentPosition = position;

				// Exactly one dot, at position mod the ad count, gets the selected image; with 4
				// ads, position 6 lights dot 2.
				for (int i = 0; i < mtipCount; i++) {
					if (i == position % mtipCount) {
						mImages[i].setImageDrawable(drawables[1]);
					} else {
						mImages[i].setImageDrawable(drawables[0]);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Autoplay stops on click and is not restarted here; onStart restarts it if the
				// pictures are still held.
				closeTimer();
				imageview.setVisibility(View.GONE);
				if (dataList != null && dataList.size() != 0) {
					Map<String, Object> onePicDataMap = dataList.get(position);
					// 解析广告json数据
					Map<String, Object> adSourceUrlMap = JsonUtil.parseJSON2Map((String) onePicDataMap
							.get("ad_source_url"));
					// ad_source_url holds a JSON string; its type chooses the target, and a type
					// not listed below opens nothing.
					String type = (String) adSourceUrlMap.get("type");
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("ONE_PIC_DATA_MAP", onePicDataMap);
					// Types 1, 4, 6 and 3 hand the whole ad entry to the page as ONE_PIC_DATA_MAP.
					if (type.equals("1") || type.equals("4")) {// 商城
                        Log.d("banner-debug", "if(type.equals(\"1\") || type.equals(\"4\")) {// 搜索");
						CarouselMallPage carouselMallPage = new CarouselMallPage(activity, param);
                        carouselMallPage.init();
					} else if (type.equals("6")) {// 搜索

                        Log.d("banner-debug", "if(type.equals(\"6\")) {// 搜索");
                        CarouselRecommendationPage carouselRecommendationPage = new CarouselRecommendationPage(activity, param);
                        carouselRecommendationPage.init();
					} else if (type.equals("2")) {// 商品
                        // Product ads open the detail page with only the first entry of the param
                        // list.
                        List<Map<String, Object>> paramlist = (List<Map<String, Object>>) adSourceUrlMap.get("param");
                        Map<String, Object> map = paramlist.get(0);
						PageController.getInstance().open("ProductDetail", activity, map);
					} else if (type.equals("5")) {// 跳转到某个频道
                        List<Map<String, Object>> paramlistchannel = (List<Map<String, Object>>) adSourceUrlMap.get("param");
                        Map<String, Object> mapchannel = paramlistchannel.get(0);
						// Converting through String accepts channelType whether the JSON parser
						// produced a String or a number object that prints as a whole number.
						int channelType = Integer.valueOf(String.valueOf(mapchannel.get("channelType")));
						switch (channelType) {
						case 1:// 商城
                            // The left menu is checked to match the channel; channel types 4 and 6
                            // both check index 4.
                            activity.setLeftCheckByIndex(1);
							MallPage mallPage = new MallPage(activity, null);
                            mallPage.init();
							break;
						case 2:// 超级闪购
                            activity.setLeftCheckByIndex(2);
							FlashPage flashPage = new FlashPage(activity, null);
                            flashPage.init();
							break;
						case 4:// 视界
                            activity.setLeftCheckByIndex(4);
                            VideoPageList lifePage = new VideoPageList(activity, mapchannel);
                            lifePage.init();
							break;
						case 6:// 视界
                            activity.setLeftCheckByIndex(4);
							VideoPage videoPage = new VideoPage(activity, mapchannel);
                            videoPage.init();
							break;
						}
					} else if (type.equals("3")) {// 活动主题页

                        CarouselActivityPage carouselActivityPage = new CarouselActivityPage(activity, param);
                        carouselActivityPage.init();
					}
				} else {
					Logger.e("gallery_onitemclicklistener", "数据为空");

				}

			}
		});

		gallery.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
				// 按键响应
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					// On release, right, up and down mark the banner selected and bring the frame
					// back, so up and down hide it on press and show it again on release.
					if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_DPAD_UP)
							|| (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
						isSelected = true;
						if (imageview.getVisibility() != View.VISIBLE) {
							imageview.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Every key action other than release, key presses included, is handled here.
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						isSelected = true;
						dealWithSelected();
						// The timestamp is taken after dealWithSelected, so that method compares
						// against the previous press.
						selectedTime = System.currentTimeMillis();
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						// Left at the first picture leaves the banner: the frame is hidden and
						// focus moves to the first child of body_menu.
						if (currentPosition == 0) {
							isSelected = false;
							if (imageview.getVisibility() != View.GONE) {
								imageview.setVisibility(View.GONE);
							}
							gallery.clearFocus();
							ViewGroup bodyLeft = (ViewGroup) activity.findViewById(R.id.body_menu);
							if (bodyLeft != null) {

								View selectedLeftView = bodyLeft.getChildAt(0);
								if (selectedLeftView != null) {
                                    selectedLeftView.requestFocus();
                                    selectedLeftView.requestFocusFromTouch();
								}
							}
						} else {
							isSelected = true;
							dealWithSelected();
							selectedTime = System.currentTimeMillis();
						}
						break;
					// Up and down leave the gallery, so the frame is hidden and isSelected is
					// cleared.
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
						isSelected = false;
						if (imageview.getVisibility() != View.GONE) {
							imageview.setVisibility(View.GONE);
						}
						break;
					}
				}
				// Returning false lets the gallery still handle the key and move its own
				// selection.
				return false;
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Autoplay, stopped by onStop, runs again when the banner comes back with its pictures.
		if (mImages != null) {
			timerController();
		}
	}

	@Override
	public void onStop() {
		LogCat.e("BannerFragment onStop");
		super.onStop();
		closeTimer();
		// MainActivity calls this by hand when it leaves the page, while the fragment is resumed.
		// The lifecycle's own stop (the app sent to the background) keeps the pictures, which the
		// banner still shows when the app comes back.
		if (!isResumed()) {
			return;
		}
		// With mImages null, onStart will not restart the timer until new data is loaded.
		mImages = null;
		if (dataList != null) {
			dataList.clear();
			dataList = null;

		}
	}

	public void startGalleryAnimation() {
		isStop = false;
		mHandler.sendEmptyMessageDelayed(2, DURATION);
	}

	public void stopGalleryAnimation() {
		isStop = true;
	}

	private void initCookie() {
		String param = new ParamVo()
				.put("IS_PHONE", "1")
				.append(SharedFileUtil.getInstance(activity).getCookie("COOKIE_LINKDATA"))
				.toString();
		// The session request sends IS_PHONE=1 plus the stored COOKIE_LINKDATA.
		String url = activity.getString(R.string.url_generate_session) + param;
		RequestVo reqvo = new RequestVo(url, activity, null, false, false);
		activity.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				Logger.e(TAG, "处理首页返回数据");
				if (null != result) {
					if ("1".equals(result.getStatus())) {
						// Only the first list entry holds the cookies; COOKIE_CPS_ID is added to
						// it before it is saved.
						Map<String, Object> cookieMap = result.getList().get(0);

						String device_model = Build.MODEL;
						String version_release = Build.VERSION.RELEASE;
						// If the version lookup fails, version stays 0 and prints as 0.0 in the
						// id.
						double version = 0;
						try {
							version = DataUtils.getAppVersion(getActivity());
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						// For example, model X1, app version 1.2 and release 4.4 give
						// C_TV_X1_1.2_other_4.4.
						String COOKIE_CPS_ID = "C_TV_" + device_model + "_" + version + "_other_" + version_release;
                        LogCat.e("COOKIE_CPS_ID: " + COOKIE_CPS_ID);
                        cookieMap.put("COOKIE_CPS_ID", COOKIE_CPS_ID);

						// After the cookies are stored, the cart count is refreshed.
						SharedFileUtil.getInstance(activity).addCookies(cookieMap);

						activity.getShoppingCardNum();
					} else {
						activity.showMessage(result.getMessage());
					}
				}

			}
		});

	}

	private void requestHttp() {
		String param = new ParamVo()
				.put("spaceId", TV_SPACE_ID)
				.append(SharedFileUtil.getInstance(activity).getCookie("COOKIE_LINKDATA"))
				.toString();
		String url = activity.getString(R.string.url_get_carousel_chart_by_id)+ param;
		RequestVo reqvo = new RequestVo(url, activity, null, false, false);
		// The dialog is closed on every path of the callback, and message 1 closes it again.
		activity.showProgressDialog(null);
		activity.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
                Logger.d(TAG, "获取到的轮播图数据");
				// The page was left before the answer came: onStop has dropped dataList.
				if (dataList == null) {
					activity.closeProgressDialog();
					return;
				}

				if (result != null && "1".equals(result.getStatus())) {
					Map<String, Object> lastTerminalMap = result.getList().get(0);
					Map<String, Object> oneTerminalMap = (Map<String, Object>) lastTerminalMap.get(TV_SPACE_ID);

					// 获取所有key值（广告位的位置）
					Set<String> oneTerminalNameSet = oneTerminalMap.keySet();

					// 将广告位的位置存进list中，方便之后排序
					ArrayList<Integer> terminalNameArr = new ArrayList<Integer>();
					// Slot keys are parsed as numbers so they sort numerically; keys 10 and 2 give
					// order 2, 10, where string order would put 10 first. A key that is not a
					// number makes parseInt throw.
					for (String oneTerminalName : oneTerminalNameSet) {
						int onePicName = Integer.parseInt(oneTerminalName);
						terminalNameArr.add(onePicName);
					}
					// 对位置进行排序
					Collections.sort(terminalNameArr);

					// 按照排序好的位置依次得到广告数据，并添加入dataList中
					for (Integer onePicName : terminalNameArr) {
						// Values are looked up again with the key rebuilt from the number, so keys
						// with leading zeros would not match.
						Map<String, Object> onePicDataMap = (Map<String, Object>) oneTerminalMap.get(String.valueOf(onePicName));
						dataList.add(onePicDataMap);
					}

					// The gallery is built on the main thread through mHandler rather than in this
					// callback.
					mHandler.sendEmptyMessage(1);
					activity.closeProgressDialog();

				} else {
					activity.closeProgressDialog();
					if (result != null) {
						activity.showMessage(result.getMessage());
					}
				}

			}
		});

	}

	private void initImageCount() {
		// The dot count replaces the placeholder 6 and becomes the wrap point for autoplay; each
		// call adds its dots to the layout's existing children.
		mtipCount = dataList.size();

		mImages = new ImageView[mtipCount];
		for (int i = 0; i < mtipCount; i++) {
			ImageView imageview = new ImageView(activity);
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mImages[i] = imageview;
			// Weight 1 on every dot spreads the row's spare width evenly.
			p.weight = 1;
			mBannerTipLinearlayout.addView(imageview, p);
		}
	}

	private MainActivity activity;
	private boolean isSelected;
	private long selectedTime;
	private ImageView imageview;
	/**
	 * Read by each autoplay tick; dealWithSelected clears it and its keyTimer sets it back after 2
	 * seconds.
	 */
	private boolean isMoving;
	private Timer keyTimer;
	private static final String TV_SPACE_ID = "113";
	private static final String TV_SPACE_ID_TEST = "71";

	private void timerController() {
		// Only a fresh Timer resets isMoving; when a timer already exists, the task is added to
		// it.
		if (timer == null) {
			timer = new Timer();
			isMoving = true;
		}
		// The task runs on the Timer thread, so it only sends message 0 and leaves the move to
		// mHandler; the first step comes after 5 seconds, then every 5 seconds.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isMoving) {
					mHandler.sendEmptyMessage(0);
				}
			}
		}, DURATION, DURATION);
	}

	private void dealWithSelected() {
		// Only a press within 2 seconds of the previous one pauses autoplay: presses at 0 and 1500
		// ms pause it until 3500 ms, and each quick press cancels the old keyTimer and restarts
		// the 2-second window.
		if (System.currentTimeMillis() - selectedTime < 2000) {

			if (keyTimer != null) {
				keyTimer.cancel();
			}
			isMoving = false;
			keyTimer = new Timer();
			keyTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					isMoving = true;
				}
			}, 2000);
		}
	}

	/**
	 * 关闭定时器
	 */
	public void closeTimer() {
		// Both timers are set to null because a cancelled java.util.Timer rejects new tasks, so
		// timerController must create a new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (keyTimer != null) {
			keyTimer.cancel();
			keyTimer = null;
		}
	}

}
