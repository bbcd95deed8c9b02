/*
 * Runs a TV shopping client screen made of a fixed top bar, a left channel menu built from a
 * server response, and a content frame whose layout changeContentLayout swaps. Each layout shown
 * is pushed with its parameters onto a stack. The back key pops that stack in showPreView and
 * rebuilds the previous page from its layout id. Server calls go through getDataFromServer: a
 * BaseTask runs on the thread pool, sends its ResultVo to a Handler, and that Handler calls the
 * DataCallback. Tasks stay in record until they finish, so a login result can resubmit them.
 * ApiRequest is a separate AsyncTask path that shows the shared loading dialog.
 */
package com.cyvovo.tvclient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvovo.tvclient.base.BaseActivity;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.FunctionListener;
import com.cyvovo.tvclient.listener.LinkListener;
import com.cyvovo.tvclient.listener.MenuListener;
import com.cyvovo.tvclient.page.AccountPage;
import com.cyvovo.tvclient.page.AddressPage;
import com.cyvovo.tvclient.page.BannerFragPage;
import com.cyvovo.tvclient.page.BannerPage;
import com.cyvovo.tvclient.page.CarouselActivityPage;
import com.cyvovo.tvclient.page.CarouselMallPage;
import com.cyvovo.tvclient.page.CarouselRecommendationPage;
import com.cyvovo.tvclient.page.CartPage;
import com.cyvovo.tvclient.page.FlashFragPage;
import com.cyvovo.tvclient.page.FlashPage;
import com.cyvovo.tvclient.page.HomePage;
import com.cyvovo.tvclient.page.LoginPage;
import com.cyvovo.tvclient.page.MallPage;
import com.cyvovo.tvclient.page.OrderDetailPage;
import com.cyvovo.tvclient.page.OrderFinishPage;
import com.cyvovo.tvclient.page.OrderListPage;
import com.cyvovo.tvclient.page.PersonalPage;
import com.cyvovo.tvclient.page.ProductDetail;
import com.cyvovo.tvclient.page.ProductPage;
import com.cyvovo.tvclient.page.SettlementPage;
import com.cyvovo.tvclient.page.ShanGouPage;
import com.cyvovo.tvclient.page.UserCenterPage;
import com.cyvovo.tvclient.page.VideoFirstPage;
import com.cyvovo.tvclient.page.VideoPageList;
import com.cyvovo.tvclient.page.WineAroundPage;
import com.cyvovo.tvclient.requestEntity.MallRqEntity;
import com.cyvovo.tvclient.requestEntity.ViewStack;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.MyApplication;
import com.cyvovo.tvclient.util.NetUtil;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.util.ThreadPoolManager;
import com.cyvovo.tvclient.util.UIUtils;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

 @SuppressLint("HandlerLeak") 
public class MainActivity extends BaseActivity implements View.OnFocusChangeListener{
	/**
	 * Result code that onActivityResult expects for request NOT_LOGIN; any other result code for
	 * that request finishes the activity.
	 */
	public static final int LOGIN_SUCCESS = 10000000;
	private LinearLayout inflateLayout; // 内容布局
	protected LinkListener linkListener; // 内容的控件监听
	private Button exit;
	private ImageButton shoppingCart, userCenter;
	protected MenuListener menuListener; // 左侧菜单的监听
	protected FunctionListener functionListener;
	private LinearLayout menuLayout;
	/**
	 * Read by onKeyDown: when flashpicSelected is true, DPAD_CENTER opens ProductDetail with this
	 * id as "productId".
	 */
	public String currentKeyedFlashpicPid;	// 快闪界面当前获得焦点的商品id
	public boolean flashpicSelected; // 快闪界面是否有商品被选中，初始状态未选中为false
	private View inflate;
	public int shoppingCardNum; // 购物车中商品的条目总数
	protected ProgressDialog progressDialog;
	private Dialog loadDialog;
	private static final String TAG = "MainActivity";
	/**
	 * Layout id of the page now shown; changeContentLayout reads it before overwriting it, to stop
	 * or destroy the fragment of the page being left.
	 */
	public int currentPageId;
	public Fragment fragment;
	private RadioGroup rgTop, rg;
	private RadioButton rbUser, rbShoppingCard,rbVideo,rbHome,rbShopCenter,rbWine,rbFlash;
	public Map<String,Object> cacheMap = new HashMap<String,Object>();
	/**
	 * LruCache counts each entry as size 1 unless sizeOf is overridden, so this holds at most 10
	 * bitmaps and evicts the least recently used one.
	 */
	public LruCache<Integer, Bitmap> lruCacheBanner = new LruCache<Integer, Bitmap>(10);
	/**
	 * Playback position returned under the "seek" extra for request code 100, kept so a page can
	 * resume from it.
	 */
	public int seekOfVideo;
	private List<View> menuList = new ArrayList<View>();
	private Map<String, Object> currentViewParams;
	/**
	 * Channel configs from the menu response, in the order their buttons are added to rg; each
	 * click handler looks up its entry by that index.
	 */
	private List<Map<String, Object>> btnCfgList = new ArrayList<Map<String, Object>>();
	/**
	 * A Vector because pool threads remove finished tasks while the main thread adds new ones;
	 * whatever is still here has not been answered yet.
	 */
	private List<BaseTask> record = new Vector<BaseTask>();
	/**
	 * Back stack of layout id plus parameters; the top entry is the page on screen.
	 */
	private Stack<ViewStack> stack = new Stack<ViewStack>();
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * When the top of the stack is the login page and this is true, the back key shows the exit
	 * dialog instead of going back.
	 */
	public boolean isLogin=true;
	public boolean isHasDefaultAddress=true;
	private ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
	private OnFullScreenBackListener onFullScreenBackListener;
	private OnViewChangedListener onViewChangedListener;
	/**
	 * Set by top-level navigation clicks; the next changeContentLayout then empties the stack and
	 * keeps only the new page, and clears the flag.
	 */
	private boolean isChangeTag;
	private boolean isOtherEvent;
	public Integer getCurrentSelectedButtonId() {
		return currentSelectedButtonId;
	}

	public void setCurrentSelectedButtonId(Integer currentSelectedButtonId) {
		this.currentSelectedButtonId = currentSelectedButtonId;
	}

	/**
	 * Id of the button isClickNewPage last drew as selected; null until its first call.
	 */
	private Integer currentSelectedButtonId;
	
 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 设置aquery的内存使用上限，防止图片加载OOM问题
		 */
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
		/**
		 * 设置aquery的图片缓存目录
		 */
		AQUtility.setCacheDir(getCacheDir());

		setContentView(R.layout.activity_main);

		// The metrics are only logged; nothing below depends on them.
		DisplayMetrics metric = new DisplayMetrics();
		// 保持屏幕常亮
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 宽度（PX）
		int height = metric.heightPixels; // 高度（PX）
		float density = metric.density; // 密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi; // 密度（120 / 160 / 240）
		Log.e("wj", "width:" + width);
		Log.e("wj", "height:" + height);
		Log.e("wj", "density:" + density);
		Log.e("wj", "densityDpi:" + densityDpi);
		// main_frame is the container whose only child changeContentLayout replaces on every page
		// switch.
		inflateLayout = (LinearLayout) this.findViewById(R.id.main_frame); // 初始化视图布局

		rg = (RadioGroup) findViewById(R.id.body_menu);

		linkListener = new LinkListener(this);
		menuListener = new MenuListener(this);
		// FunctionListener gets the left radio group as well as the activity.
		functionListener = new FunctionListener(this, rg);
		rbUser = (RadioButton) findViewById(R.id.fun_button05);
		rbShoppingCard = (RadioButton) findViewById(R.id.fun_button06);

		// Must run after the listeners above exist, because initTop and initBottom attach
		// functionListener to buttons.
		initView();
		// Registers the activity with the application object, whose exit() the exit dialog calls.
		MyApplication.getInstance().addActivity(this);
	}

	 /**
	  * Replaces the content frame with layoutResID and records it on the back stack. A reset flag
	  * leaves just this page on the stack. An equal top entry means nothing is pushed: the view is
	  * replaced, but the stored params stay those of the earlier entry. Opening order_finish on a
	  * non-empty stack rebuilds it as cart then order_finish. For example [view_gallery1, tabhost,
	  * settlement] becomes [cart, order_finish], so back from the finished order lands on the
	  * cart.
	  */
	 public void changeContentLayout(int layoutResID, Map<String, Object> params) {
		 // The fragment of the page being left is stopped for the banner page and destroyed for
		 // the flash page, by direct calls before the new view replaces it.
		 if(currentPageId==R.layout.page_banner_frag&&fragment!=null){
			 fragment.onStop();
		 }
		 if(currentPageId==R.layout.flash_page_new&&fragment!=null){
			 fragment.onDestroy();
		 }
		currentPageId = layoutResID;
		// Both image libraries drop their memory caches on every switch, so bitmaps of the
		// previous page are not kept.
		clearMemoryCache();
		if(onViewChangedListener!=null){
			// The listener hears the new layout id before that layout is inflated, so it cannot
			// look up views of the new page.
			onViewChangedListener.onViewChanged(layoutResID);
		}
		// Inflated with no parent, then added to main_frame as its only child.
		inflate = getLayoutInflater().inflate(layoutResID, null);
		inflateLayout.removeAllViews();
		inflateLayout.addView(inflate);
		if (stack != null) {
			// Top-level navigation: the stack is emptied and this page becomes its only entry.
			if(isChangeTag){
				ViewStack stackElement=new ViewStack();
				stack.clear();
				stack.removeAllElements();
				stackElement.setParams(params);
				stackElement.setResId(layoutResID);
				isChangeTag=false;
				stack.push(stackElement);
			}else{
				if (! stack.isEmpty()) {
					ViewStack peek = stack.peek();
					// Reopening the page already on top pushes nothing, so a page that re-enters
					// its own layout does not add a back step.
					if (peek != null && peek.getResId() == layoutResID) {
						return;
					}
				}
				ViewStack stackElement = new ViewStack();
				// After an order finishes, the steps that led to it are dropped and the cart
				// becomes the only page behind it.
				if (layoutResID == R.layout.order_finish) {
					if (! stack.isEmpty()) {
						stack.clear();
						stack.removeAllElements();
						ViewStack stackElementCart = new ViewStack();
						stackElementCart.setResId(R.layout.cart);
						stackElementCart.setParams(null);
						stack.push(stackElementCart);
					}
				}
				stackElement.setResId(layoutResID);
				stackElement.setParams(params);
				stack.push(stackElement);
			}
		}

	}
	 /**
	  * Clears the memory cache of the universal image loader and of aquery; disk caches are left
	  * alone.
	  */
	 private void clearMemoryCache() {
		 if(imageLoader!=null){
			 imageLoader.clearMemoryCache();
		 }
		 BitmapAjaxCallback.clearCache();
	}
	public void setCurrentViewParams(Map<String, Object> params){
		 this.currentViewParams = params;
	 }
	/**
	 * Goes back one page: pops the current entry and builds a new page object for the entry
	 * beneath it, passing that entry's stored map. The stack needs at least two entries, since it
	 * pops and then peeks; onKeyDown only calls it when size() > 1.
	 */
	public void showPreView() {
		if (! stack.empty()) {
			ViewStack peek = stack.peek();
        	// Backing out of the login page while isLogin is true asks whether to exit instead of
        	// popping.
        	if (peek.getResId()==R.layout.login && isLogin==true) {
        		dialog();
        	}else{
        		// Leaving the product detail page destroys its WebView (looked up by R.id.web in
        		// the whole activity) after clearing its cache, history and form data.
        		if (peek!=null&&peek.getResId() == R.layout.fragment_product_detail_main) {
        			WebView wv = (WebView)findViewById(R.id.web);
        			if (wv != null) {
        				wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        				wv.destroyDrawingCache();
        				wv.clearCache(true);
        				wv.clearHistory();
        				wv.clearFormData();
        				wv.destroy();
        				LogCat.e("清空webview的缓存");
        			}
        			LogCat.e("webview == null");
        			
				}
        		// Pops the page being left; the entry now on top is the one to rebuild.
        		stack.pop();
				ViewStack showstackElement = stack.peek();
				int resId = showstackElement.getResId();
				
				// Layouts with no case here do nothing after the pop, so the old view stays on
				// screen while the stack already points one page back. If a page's init reaches
				// changeContentLayout with its own layout, the equal-top check there keeps it from
				// being pushed again.
				switch (resId) {
				case R.layout.account:
					new AccountPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.tabhost:
					new ProductPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.order_detail:
					new OrderDetailPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.login:
					new LoginPage(this,showstackElement.getMap()).init();
					break;
				case R.layout.cart:
					new CartPage(this,showstackElement.getMap()).init();
					break;
				case R.layout.wine_around:
					new WineAroundPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.carousel_activity:
					new CarouselActivityPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.carousel_recommandation:
					new CarouselRecommendationPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.carousel_mall:
					new CarouselMallPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.page_banner_frag://	BannerPage
					new BannerFragPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.view_gallery1:
					new BannerPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.video_first_page:
					new VideoFirstPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.page_shangou:
					new ShanGouPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.activity_mall:
					new MallPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.usercenter:
					new UserCenterPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.user_trade:
					new OrderListPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.address:
					new AddressPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.flash_page_new://	FlashPage
					new FlashFragPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.flash_page://	FlashPage, NewFlashPage
					new FlashPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.fragment_video_page:
					new VideoPageList(this, showstackElement.getMap()).init();
					break;
				case R.layout.order_finish:
					new OrderFinishPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.personal_set:
					new PersonalPage(this, showstackElement.getMap()).init();
					break;
				case R.layout.homepage:
					new HomePage(this, showstackElement.getMap()).init();
					break;
				case R.layout.fragment_product_detail_main:
					new ProductDetail(this, showstackElement.getMap()).init();
					break;
				case R.layout.settlement:
					new SettlementPage(this, showstackElement.getMap()).init();
					break;
				}
				
			}
        }
    }
	//-----------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Called by changeContentLayout with the layout id about to be shown.
	 */
	public interface OnViewChangedListener{
		void onViewChanged(int layoutResId);
	}
	public void setOnViewChangedListener(OnViewChangedListener onViewChangedListener) {
		this.onViewChangedListener = onViewChangedListener;
	}
	/**
	 * Searches only the page currently inflated into the content frame, not the top bar or menu;
	 * it needs a page to have been shown first.
	 */
	public View findContentViewById(int id) {
		return inflate.findViewById(id);
	}

	/**
	 * The view is made focusable and focused before the input method is asked to show, since the
	 * soft keyboard attaches to the focused view.
	 */
	public void showKeyboard(View target) {
		target.setFocusable(true);
		target.setFocusableInTouchMode(true);
		target.requestFocus();
		((InputMethodManager) target.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE)).showSoftInput(target, 0);
	}


	@SuppressLint("NewApi")
	private void initView() {
		initTop(); // 初始化顶部导航栏
		initCenterLeft(); // 初始化左侧菜单栏
		initBottom(); // 初始化底部导航栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 默认打开首页栏目
		PageController.getInstance().open("BannerFragPage", this, null);
	}

	/**
	 * The bottom exit button is handled by functionListener.
	 */
	private void initBottom() {
		exit = (Button) findViewById(R.id.fun_button03);

		exit.setOnClickListener(functionListener);
	}

	/**
	 * Checks the left menu button at position index among rg's children; the cast requires that
	 * child to be a RadioButton.
	 */
	public void setLeftCheckByIndex(int index) {
		isOtherEvent = true;
		((RadioButton) rg.getChildAt(index)).setChecked(true);
	}

	/**
	 * Shows the loading dialog and requests the menu URL. On status "1" it adds one RadioButton to
	 * rg per entry of result.CHANNEL_LIST; any other status shows the server message as a toast.
	 * CHANNEL_ID becomes the button id, so it must parse as an int, or Integer.parseInt throws.
	 */
	private void initCenterLeft() {
		/** 加载菜单时显示加载框 */
		showProgressDialog(null);
		RequestVo vo = new RequestVo(getString(R.string.menu), this, null,false,false);
		getDataFromServer(vo, new DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				if ("1".equals(result.getStatus())) {
					Map<String, Object> resultMap = result.getResultMap();
					Map<String, Object> resultBtnCfgMap = (Map<String, Object>) resultMap
							.get("result");
					btnCfgList = (List<Map<String, Object>>) resultBtnCfgMap
							.get("CHANNEL_LIST");
					for (int i = 0; i < btnCfgList.size(); i++) {
						final int index = i;
						Map<String, Object> btnCfg = btnCfgList.get(i);
						RadioButton item = (RadioButton) getLayoutInflater()
								.inflate(R.layout.item_main_left_rb, null);
						int btnid = Integer.parseInt(String.valueOf(btnCfg
								.get("CHANNEL_ID")));
						// Only the first five channels get a fixed background, by position; later
						// entries keep the layout's default.
						switch (i) {
						case 0:
							item.setBackgroundResource(R.drawable.selector_bg_main_left_home);
							break;
						case 1:
							item.setBackgroundResource(R.drawable.selector_bg_main_left_shangcheng);
							break;
						case 2:
							item.setBackgroundResource(R.drawable.selector_bg_main_left_shangou);
							break;
						case 3:
							item.setBackgroundResource(R.drawable.selector_bg_main_left_jiuju);
							break;
						case 4:
							item.setBackgroundResource(R.drawable.selector_bg_main_left_shipin);
							break;
						default:
							break;
						}
						item.setId(btnid);
						
						// A channel click clears the top group, marks top-level navigation, and
						// opens CHANNEL_CLASS with empty params. BannerPage and FlashPage are
						// mapped to their fragment versions first. An empty class shows
						// CHANNEL_NAME as a toast instead.
						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								rgTop.clearCheck();
								isChangeTag=true;
								Map<String, Object> mapData = btnCfgList.get(index);
								String bindPage = String.valueOf(mapData.get("CHANNEL_CLASS"));
								Map<String, Object> params = new HashMap<String, Object>();
								
								if (!(bindPage==null || "".equals(bindPage))) {
									if(bindPage.equals("BannerPage")){
										bindPage="BannerFragPage";
									}else if(bindPage.equals("FlashPage")){
										bindPage="FlashFragPage";
									}
									PageController.getInstance().open(bindPage, MainActivity.this, params);
								}else {
									showMessage(String.valueOf(mapData.get("CHANNEL_NAME")));
								}
							}
						});
						// The first channel starts checked.
						if (i == 0) {
							item.setChecked(true);
						}
						// The config map stays on the button as its tag; isClickNewPage reads
						// COMMON_ICON and SELECT_ICON from it.
						item.setTag(btnCfg);
						menuList.add(item);
						rg.addView(item);
					}
				} else {
					showMessage(result.getMessage());
				}
			}
		});

	}

    /**
     * Fetches the cart with cartType=0 plus the stored link cookie, and stores the item count
     * through DataUtils. Each seller entry adds its itemCount, then loses one if its
     * ORDER_PROMOTION.SELECT map is not empty. For example, sellers with 3 and 2 items, where only
     * the first has a selected promotion, give 3 - 1 + 2 = 4.
     */
    public void getShoppingCardNum() {
		ParamVo paramVo = new ParamVo()
							.put("cartType", "0")
							.append(SharedFileUtil.getInstance(this).getCookie(Constants.COOKIE_LINKDATA));
		
		String url = getString(R.string.url_view_cart) + paramVo.toString();
		RequestVo reqvo=new RequestVo(url,this,null,false,false);
		getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				Logger.d(TAG, resultVo.toString());
				if ("1".equals(resultVo.getStatus())) {
					List<Map<String,Object>>list = resultVo.getList();
					// An empty cart returns without storing anything, so the last stored count
					// remains.
					if (list.size() == 0) {
						return;
					}else
					{
						// This local total shadows the field of the same name; the field is not
						// written here.
						int shoppingCardNum = 0;
						for (int i = 0; i < list.size(); i++) {
							Map<String, Object> perSeller = list.get(i);
							Object itemCount = perSeller.get("itemCount");
							shoppingCardNum += Integer.parseInt(itemCount.toString());
							Map<String, Object> specialOrder = (Map<String, Object>)perSeller.get("ORDER_PROMOTION");
							Map<String,Object> select = (Map<String, Object>)specialOrder.get("SELECT");
							if (select.entrySet().size() != 0) {
								shoppingCardNum--;
							}
						}
						DataUtils.setShoppingCardCount(MainActivity.this, shoppingCardNum);
					}
				}
			}
		});
	}
	
	/**
	 * The user and cart radio buttons clear the left menu and mark top-level navigation. The user
	 * button opens UserCenterPage through PageController, while the cart button builds CartPage
	 * directly with null params. The two image buttons go to functionListener and to this
	 * activity's focus handler.
	 */
	private void initTop() {
		rgTop = (RadioGroup) findViewById(R.id.top_menu);
		rbUser = (RadioButton) findViewById(R.id.fun_button05);
		rbShoppingCard = (RadioButton) findViewById(R.id.fun_button06);
		rbUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rg.clearCheck();
				isChangeTag=true;
				Map<String,Object> params = new HashMap<String, Object>();
				PageController.getInstance().open("UserCenterPage", MainActivity.this, params);
			}
		});
		rbShoppingCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rg.clearCheck();
				isChangeTag=true;
				new CartPage(MainActivity.this,null).init();
			}
		});
		userCenter = (ImageButton) findViewById(R.id.fun_button01);
		userCenter.setPadding(0, 0, 0, 0);
		shoppingCart = (ImageButton) findViewById(R.id.fun_button02);
		shoppingCart.setPadding(0, 0, 0, 0);
		userCenter.setOnClickListener(functionListener);
		shoppingCart.setOnClickListener(functionListener);
		userCenter.setOnFocusChangeListener(this);
		shoppingCart.setOnFocusChangeListener(this);
		// No background at rest; onFocusChange adds the focus picture when one of these gains
		// focus.
		userCenter.setBackgroundResource(0);
		shoppingCart.setBackgroundResource(0);
	}
	/**
	 * Shows the cart badge with count, or hides it when count is 0 or below: 0 hides it, 3 shows
	 * "3". Nothing happens if the badge view is not in the window.
	 */
	public void setShopingCardNumber(int count) {
		TextView tv = (TextView)findViewById(R.id.tv_count_shoppingcard);
		if (tv != null) {
			if (count <= 0) {
				tv.setVisibility(View.GONE);
			}else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(String.valueOf(count));
			}
			
		}
	}

	
	/**
	 * Same dispatch as BaseHandler, except the callback also receives the object that was passed
	 * to getDataFromServer.
	 */
	class BaseHandlerNew extends Handler {
		private  Context context;
		private DataCallbackNew callBack;
		private RequestVo reqVo;
		private Object object;

		public BaseHandlerNew(Context context, DataCallbackNew callBack,
				RequestVo reqVo,Object object) {
			this.context = context;
			this.callBack = callBack;
			this.reqVo = reqVo;
			this.object = object;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// An answer that arrives after onDestroy has no page left to show it.
			if (isDestroyed()) {
				return;
			}
			if (msg.what == Constants.SUCCESS) {
				if (msg.obj == null) {
					closeProgressDialog();
					CommonUtil.showInfoDialog(context,
							getString(R.string.net_error));
				} else {
					callBack.processData(msg.obj, true, object);
				}
			} else if (msg.what == Constants.NET_FAILED) {
            	// NET_FAILED is sent only when no network is found; confirming the dialog finishes
            	// the activity.
            	CommonUtil.showInfoDialog(context, getString(R.string.net_error), "提示", "确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				});
			}
			// Any other message code only reaches this log line.
			Logger.d(TAG, "recordSize:" + record.size());
		}
	}
	
	
	class BaseHandler extends Handler {
		private  Context context;
		private DataCallback callBack;
		private RequestVo reqVo;

		public BaseHandler(Context context, DataCallback callBack,
				RequestVo reqVo) {
			this.context = context;
			this.callBack = callBack;
			this.reqVo = reqVo;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			// The callback runs only with a non-null result, and isSuccess is always true. A null
			// result closes the loading dialog and shows the network-error dialog, nothing else. An answer that arrives after
			// onDestroy has no page left to show it.
			if (isDestroyed()) {
				return;
			}
			if (msg.what == Constants.SUCCESS) {
				if (msg.obj == null) {
					closeProgressDialog();
					CommonUtil.showInfoDialog(context,
							getString(R.string.net_error));
				} else {
					callBack.processData(msg.obj, true);
				}
			} else if (msg.what == Constants.NET_FAILED) {
            	// Confirming this network-error dialog finishes the whole activity, not just the
            	// page.
            	CommonUtil.showInfoDialog(context, getString(R.string.net_error), "提示", "确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				});
			}
			Logger.d(TAG, "recordSize:" + record.size());
		}
	}	

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapAjaxCallback.clearCache(); // 内存不足让应用自我调节的时候，尽快将cache内的图片数据清空
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login request answered: on LOGIN_SUCCESS every task not yet answered is queued on
		// the pool again; any other result finishes the activity.
		if (requestCode == NOT_LOGIN) {
			if (resultCode == LOGIN_SUCCESS) {
				BaseTask noOauthTask;
				// A copy, as tasks remove themselves from record while they run.
				List<BaseTask> pending = new ArrayList<BaseTask>(record);
				int size = pending.size();
				if (size>0) {
					for (int i = 0; i < size; i++) {
						 noOauthTask = pending.get(i);
						threadPoolManager.addTask(noOauthTask);
					}
				}
			}else {
				finish();
			}
		}
		// Request 100 returns from full-screen video with a "seek" position; it is stored, then
		// passed to the listener if one is set.
		if (requestCode==100) {
			if (data != null) {
				seekOfVideo = data.getIntExtra("seek", 0);
				if (onFullScreenBackListener != null) {
					onFullScreenBackListener.onFullScreenBack(seekOfVideo);
				}
			}
		}
	}
	/**
	 * Receives the playback position returned from full-screen video.
	 */
	public interface OnFullScreenBackListener{
		void onFullScreenBack(int seek);
	}
	public void setOnFullScreenBackListener(OnFullScreenBackListener onFullScreenBackListener) {
		this.onFullScreenBackListener=onFullScreenBackListener;
	}
	/**
	 * Request code checked by onActivityResult for the login round trip.
	 */
	public static final int NOT_LOGIN = 403;
	public interface DataCallback<T> {
		void processData(T t, boolean isSuccess);
	}
	/**
	 * The Handler binds to the looper of the calling thread, so callbacks run there; call it from
	 * the main thread for UI work. The task is listed in record before it is queued, so a login
	 * result can resubmit it.
	 */
	public void getDataFromServer(RequestVo reqVo, DataCallback<ResultVo> callBack) {
		BaseHandler handler = new BaseHandler(this, callBack, reqVo);
		BaseTask taskThread = new BaseTask(this, reqVo, handler);
		record.add(taskThread);
		threadPoolManager.addTask(taskThread);
	}
	public interface DataCallbackNew<T> {
		void processData(T t, boolean isSuccess,Object object);
	}
	/**
	 * Like the two-argument form, but object is handed back unchanged as the callback's third
	 * argument.
	 */
	public void getDataFromServer(RequestVo reqVo, DataCallbackNew<ResultVo> callBack,Object object) {
		BaseHandlerNew handler = new BaseHandlerNew(this, callBack, reqVo,object);
		BaseTask taskThread = new BaseTask(this, reqVo, handler);
		record.add(taskThread);
		threadPoolManager.addTask(taskThread);
	}
	/**
	 * Reuses one loading dialog for the activity, creating it on the first call. Each call
	 * replaces its cancel listener. With task null, cancelling the dialog aborts nothing.
	 */
	public void showProgressDialog(ApiAsnyTask task) {
		if (loadDialog == null) {
			loadDialog = UIUtils.showLoading(this);
		}else {
			loadDialog.show();
		}
		loadDialog.setOnCancelListener(new OnDialogCanclledListener(task));
	}
	/**
	 * Does nothing if the dialog was never created or is already hidden.
	 */
	public void closeProgressDialog() {
		if (loadDialog != null) {
			if (loadDialog.isShowing()) {
				loadDialog.dismiss();
			}
		}
	}
	/**
	 * Runs one request on a pool thread: POST or GET by reqVo.usePost, then one message to the
	 * handler. An exception removes the task from record and is rethrown on the pool thread with
	 * no message sent, so the callback never runs.
	 */
	class BaseTask implements Runnable {
		private Context context;
		private RequestVo reqVo;
		private Handler handler;
		// The activity's list, kept here because onDestroy drops the activity's reference while
		// a task may still be running.
		private List<BaseTask> record = MainActivity.this.record;
		public BaseTask(Context context, RequestVo reqVo,
				Handler handler) {
			super();
			this.context = context;
			this.reqVo = reqVo;
			this.handler = handler;
		}
		@Override
		public void run() {
			Message msg = Message.obtain();
			ResultVo vo = null;
			try {
				if (NetUtil.hasNetwork(context)) {
					if (reqVo.usePost) {
						vo = NetUtil.post(reqVo);
					}else {
						vo = NetUtil.get(reqVo);
					}
					// SUCCESS is sent even when the result is null; the handler turns that into
					// the network-error dialog.
					msg.what = Constants.SUCCESS;
					msg.obj = vo;
					
					handler.sendMessage(msg);
					// Removal comes after sendMessage, so the handler may run while this task is
					// still listed.
					record.remove(this);
				}else {
					msg.what = Constants.NET_FAILED;
					msg.obj = vo;
					handler.sendMessage(msg);
					record.remove(this);
				}
			} catch (Exception e) {
				record.remove(this);
				throw new RuntimeException(e);
			} 
		}
	}
	/**
	 * Drops views, listeners, the thread pool and the task list; handlers check isDestroyed so
	 * late answers are ignored. Only progressDialog is dismissed here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		exit = null;
		functionListener = null;
		imageLoader.clearMemoryCache();
		inflate = null;
		inflateLayout = null;
		linkListener = null;
		menuListener = null;
		record.clear();
		record = null;
		shoppingCart = null;
		threadPoolManager = null;
		userCenter = null;
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * onFail may get null from ApiRequest when there is no network, or an empty ResultVo carrying
	 * the request entity when the call returned nothing.
	 */
	public interface OnApiTaskResponse {
		public void 
		onSuccess(ResultVo result);
		public void onFail(ResultVo result);
		public void onCancle();
	}
	/**
	 * With no network the listener fails at once with null and no task or dialog is started.
	 */
	public void ApiRequest(RequestVo reqVo, OnApiTaskResponse listener) {
		if (! NetUtil.hasNetwork(this)) {
			listener.onFail(null);
		} else {
			ApiAsnyTask task = new ApiAsnyTask(listener);
			task.execute(reqVo);
		}
	}

	/**
	 * One-shot AsyncTask for ApiRequest. onPreExecute opens the loading dialog with null, so
	 * cancelling that dialog does not reach this task. onPostExecute does not close the dialog.
	 */
	class ApiAsnyTask extends AsyncTask<RequestVo, Void, ResultVo> {
		private OnApiTaskResponse onApiTaskResponse;
		private MallRqEntity entity;
		public  boolean isCancelled;
		
		public ApiAsnyTask(OnApiTaskResponse onApiTaskResponse) {
			super();
			this.onApiTaskResponse = onApiTaskResponse;
		}

		@Override
		protected ResultVo doInBackground(RequestVo... params) {
			// The request entity is saved so onPostExecute can attach it to either outcome.
			entity = params[0].entity;
			return params[0].usePost ? NetUtil.post(params[0]) : NetUtil.get(params[0]);
		}
		
		@Override
		protected void onPostExecute(ResultVo result) {
			super.onPostExecute(result); 
			Log.e("wj", "Api_onPostExecute");
			if (result == null) {
				// A null network result becomes an empty ResultVo so onFail still receives the
				// entity.
				result = new ResultVo(null);
				result.setMallRqEntity(entity);
				onApiTaskResponse.onFail(result);
			}else {
				result.setMallRqEntity(entity);
				onApiTaskResponse.onSuccess(result);
			}
				
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(null);
		}
		
		@Override
		protected void onCancelled() {
			Log.e("wj", "Api_onCancelled");
			super.onCancelled();
			onApiTaskResponse.onCancle();
		}
	}
	/**
	 * Cancels the bound task, interrupting it if running, when the loading dialog is cancelled.
	 */
	private class OnDialogCanclledListener implements DialogInterface.OnCancelListener{
		
		private  ApiAsnyTask task;
		
		
		public OnDialogCanclledListener(ApiAsnyTask task) {
			super();
			this.task = task;
		}


		@Override
		public void onCancel(DialogInterface dialog) {
			if (task != null) {
				task.cancel(true);
			}
		}
		
	}
	
    /**************************焦点监听****************************/
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("MainAct.onFocusChange()方法中：tan-yu-getCurrentFocus(): ",getCurrentFocus()==null?" is null":getCurrentFocus().toString());
        if(v.getId()==R.id.fun_button01 || v.getId()==R.id.fun_button02){
            if(hasFocus){
                v.setBackgroundResource(R.drawable.main_top_button_focus_pic);
            }else{
                v.setBackgroundResource(0);
            }
        }else if(v.getId()==R.id.fun_button03){
            if(!hasFocus){
                v.setBackgroundResource(0);
            }
        }else if(v.getParent()!=null && ((View) v.getParent()).getId()==R.id.body_menu ){
			if (hasFocus) {
				v.setPadding(0, 0, 0, 0);
				v.setBackgroundResource(R.drawable.main_left_button_focus_pic);
				// setBackgroundResource can apply the drawable's own padding, so padding is zeroed
				// again after it.
				v.setPadding(0, 0, 0, 0);
			} else {
				v.setBackgroundResource(0);
			}
        }else{
            if(hasFocus){
                Log.d("tan-yu", "MainActivity.onFocusChange(): hasFocus" );
                v.setBackgroundResource(R.drawable.focus_border);
            }else{
                Log.d("tan-yu", "MainActivity.onFocusChange(): focus gone..." );
                v.setBackgroundResource(0);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
	/**
     * 切换按钮的选中样式
     * @param v
     */
	public boolean isClickNewPage(View v){
		boolean isNewPage=true;
		if(getCurrentSelectedButtonId()!=null&&v.getId()!=getCurrentSelectedButtonId()){  //两次点击的不是同一个按钮
			//将之前的按钮样式改变(change back)
			View outOfFocus = findViewById(getCurrentSelectedButtonId());
			ImageButton buttonOutofFocus=(ImageButton)outOfFocus;
			if (buttonOutofFocus.getId() == R.id.fun_button01) {
				buttonOutofFocus.setImageResource(R.drawable.main_top_personal);
			} else if (buttonOutofFocus.getId() == R.id.fun_button02) {
				buttonOutofFocus.setImageResource(R.drawable.main_top_cart);
			}else{
				String nofoucsImgUrl=String.valueOf(((Map<String, Object>) buttonOutofFocus.getTag()).get("COMMON_ICON"));
				ImageUtil.loadImage(this, outOfFocus, nofoucsImgUrl);
			}
			//将选中的按钮的呈现样式改为呈现有焦点的样式
			ImageButton buttonFocus=(ImageButton)v;
			if (buttonFocus.getId() == R.id.fun_button01) {
				buttonFocus.setImageResource(R.drawable.main_top_personal_selected);
			} else if (buttonFocus.getId() == R.id.fun_button02) {
				buttonFocus.setImageResource(R.drawable.main_top_cart_selected);
			}else{
				String focusImgUrl=String.valueOf(((Map<String, Object>) buttonFocus.getTag()).get("SELECT_ICON"));
				ImageUtil.loadImage(this, v, focusImgUrl);
			}
			//之前选中的按钮的标识
			setCurrentSelectedButtonId(v.getId());
		}else{  //第一次点击或重复点击同一个按钮
			//将选中的按钮的呈现样式改为呈现有焦点的样式
			ImageButton buttonFocus=(ImageButton)v;
			if (buttonFocus.getId() == R.id.fun_button01) {
				buttonFocus.setImageResource(R.drawable.main_top_personal_selected);
			} else if (buttonFocus.getId() == R.id.fun_button02) {
				buttonFocus.setImageResource(R.drawable.main_top_cart_selected);
			}else{
				String focusImgUrl=String.valueOf(((Map<String, Object>) buttonFocus.getTag()).get("SELECT_ICON"));
				ImageUtil.loadImage(this, v, focusImgUrl);
			}
			//之前选中的按钮的标识
			setCurrentSelectedButtonId(v.getId());
		}
		return isNewPage;
	}
    
	/**
	 * 消息提示框
	 * @param msg
	 */
	public void showMessage(String msg) {
		// Shown as a long toast.
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHappen = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        		// BACK goes one page back while the stack has more than one entry; at the first
        		// page it asks whether to exit.
        		if (stack.size() > 1) {
        			showPreView();
        		}else {
        			dialog();
				}
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {  //遥控器按了okay的监听
        	// OK on the remote opens the product under focus on the flash page, and only this case
        	// reports the key as handled.
        	if (flashpicSelected) {  //如果有被选中的商品
        		//跳商品详情
        		Map<String,Object> data = new HashMap<String, Object>();
        		data.put("productId", currentKeyedFlashpicPid);
        		Log.d("tan-yu", "mainAct中的key事件中，调用：pid: "+currentKeyedFlashpicPid+"");
        		PageController.getInstance().open("ProductDetail", MainActivity.this,data);
        		isHappen = true;
        	}
        }
        // BACK and all other keys return false, and super.onKeyDown is never called.
        return isHappen;  // true：事件已处理
    }

    /**
     * Exit confirmation. The positive button, labelled cancel, only dismisses the dialog; the
     * negative one, labelled confirm, calls the application's exit.
     */
    protected void dialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("确定要退出吗?");
    	builder.setTitle("提示");
    	builder.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss(); 
    		}
    	});
    	builder.setNegativeButton("确认", new android.content.DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			MyApplication.getInstance().exit();
    		}
    	});
    	builder.create().show();
    }
    @Override
    protected void onStop() {
    	super.onStop();
    }
    @Override
    protected void onResume() {
    	super.onResume();
    }
}
