/*
 * Shows one product's detail screen as a TabHost with five panes, switched by a row of
 * radio-button titles (rgProduct) instead of the TabHost's own indicators. init inflates the
 * panes, wires the title listener and fills the purchase pane. The other panes are filled from the
 * server only when their title is first checked: each request goes through
 * parent.getDataFromServer, and its DataCallback fills views and closes the progress dialog that
 * was opened before the request. The flag tabPageTitleClicked switches the title row between
 * product mode and comment mode. The quantity chosen in the number picker is kept in
 * purchageQuantityMap, which is handed to the cart button listeners.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.Html;
import android.text.Html.TagHandler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.MainActivity.DataCallback;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.util.video.NumberPickerView;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;
import com.cyvovo.tvclient.widget.ChangeLineRgView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.xml.sax.XMLReader;

/**
 * The page reads the product id from paramMap under "productId" for every request it sends, so
 * that key must be present before init is called. Views are looked up through
 * parent.findContentViewById, which only works after init has swapped in the tabhost layout.
 */
@SuppressLint("NewApi")
public class NewProductPage extends CommonPage implements OnClickListener, OnFocusChangeListener {
	/**
	 * The hosting activity: it supplies content views, server requests, the progress dialog,
	 * messages and the shared image loader.
	 */
	private MainActivity parent;
	/**
	 * The five panes are added in this order: purchase, bundles, details, delivery, reviews. In
	 * comment mode panes 2 to 5 are reused for all, good, medium and bad comments.
	 */
	private TabHost mTabHost;
	/**
	 * 商品标题列表。
	 */
	private RadioGroup rgProduct;
	/**
	 * Root of the purchase pane as returned by showTab1. showTab3 and the title listener look up
	 * the sell-point title and the bundle item container through it.
	 */
	private RelativeLayout tabPage1;
	/**
	 * Arguments given when the page was opened; "productId" is the only key this class reads.
	 */
	private Map<String, Object> paramMap;
	private DisplayImageOptions options;
	/**
	 * Compared with a view's id in onFocusChange when that view loses focus.
	 */
	private Integer currentClickedTitleId;
	/**
	 * The "type" value from the first detail request, stored with String.valueOf so a missing type
	 * becomes the text "null". Types "1", "2" and "99" lead to the promotion request; "7" and "8"
	 * are shown as a bundle.
	 */
	private String currentProductType;
	/**
	 * 商品购买类型。1：普通；2：套装。
	 */
	private static final String PUR_TYPE_BINDING = "2";
	
	/**
	 * Only stores its arguments; views are built later by init.
	 */
	public NewProductPage(MainActivity parent, Map<String, Object> param) {
		super();
		// QUANTITY starts at 1 so a cart listener always finds a quantity, even before the
		// server's minimum buy number arrives and replaces it.
		purchageQuantityMap.put("QUANTITY", 1);
		this.parent = parent;
		this.paramMap = param;
	}

	/**
	 * Call this once, after construction. It replaces the content layout, builds the five tabs and
	 * fills the purchase pane.
	 */
	@SuppressLint("NewApi")
	public void init() {
		// Must run first, because every later findContentViewById call looks inside the layout
		// that is swapped in here.
		parent.changeContentLayout(R.layout.tabhost, paramMap);
		// Display options for the large gallery image: the default product drawable is shown while
		// loading, on failure and for an empty URI, and images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.ic_product_default)
				.showImageOnFail(R.drawable.ic_product_default)
				.showImageForEmptyUri(R.drawable.ic_product_default)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// rgProduct is the tab bar the user sees and navigates with the remote; the TabHost is
		// only switched from its listener.
		rgProduct = (RadioGroup) parent.findContentViewById(R.id.top_menu_product);
		mTabHost = (TabHost) parent.findContentViewById(R.id.tabhost);
		// setup() must be called before addTab when the TabHost is not hosted by a TabActivity.
		mTabHost.setup();
		
		LayoutInflater inflater_tab1 = LayoutInflater.from(parent);
		// All five pane layouts are inflated into the tab content container here, so the ids
		// passed to setContent below can be found there.
		inflater_tab1.inflate(R.layout.tabpage_1, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_2, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_3, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_4, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_5, mTabHost.getTabContentView());

        // Each indicator is an empty TextView, because the titles the user sees live in rgProduct.
        mTabHost.addTab(mTabHost.newTabSpec("tab_test1")
                .setIndicator(new TextView(parent))
                .setContent(R.id.tabpage_1));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test2")
				.setIndicator(new TextView(parent))
				.setContent(R.id.tabpage_2_root_roll_container));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test3")
				.setIndicator(new TextView(parent))
				.setContent(R.id.tabpage_3_root_roll_container));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test4")
				.setIndicator(new TextView(parent))
				.setContent(R.id.tabpage_4_root_roll_container));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test5")
				.setIndicator(new TextView(parent))
				.setContent(R.id.tabpage_5_root_roll_container));
		// Runs each time the checked title changes, including when code calls setChecked. In
		// product mode titles 2 and 3 load their panes on every check, while title 5 switches to
		// comment mode. In comment mode title 1 leaves for the ProductDetail page and titles 2 to
		// 5 show the comment panes.
		rgProduct.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				// The first title: in product mode it shows the purchase pane, and in comment mode
				// it opens the product detail page.
				case R.id.rb_product_01:
					// In product mode the gallery buttons become the targets for moving down: the
					// three left titles go to button1 and the two right titles go to button2. Each
					// button points back up to the nearest title, so the remote can move up and
					// down between them.
					if (!tabPageTitleClicked) {
						mTabHost.setCurrentTab(0);
						rgProduct.getChildAt(0).setNextFocusDownId(R.id.button1);
						rgProduct.getChildAt(1).setNextFocusDownId(R.id.button1);
						rgProduct.getChildAt(2).setNextFocusDownId(R.id.button1);
						rgProduct.getChildAt(3).setNextFocusDownId(R.id.button2);
						rgProduct.getChildAt(4).setNextFocusDownId(R.id.button2);
						// Only button1 is checked for null before both buttons are wired, so the
						// two buttons are expected to come from the same inflated layout.
						if(parent.findContentViewById(R.id.button1)!=null){
							parent.findContentViewById(R.id.button1).setNextFocusUpId(R.id.rb_product_01);
							parent.findContentViewById(R.id.button2).setNextFocusUpId(R.id.rb_product_05);
						}
					}else{
						// Leaving comment mode resets the flag and opens a fresh ProductDetail
						// page for the same product id. The early return skips the focus requests
						// at the end of the listener.
						tabPageTitleClicked = false;
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("productId", (String) paramMap.get("productId"));
						PageController.getInstance().open("ProductDetail", parent, param);
						return;
					}
					break;
				// The bundle pane, or in comment mode the "all comments" pane.
				case R.id.rb_product_02:
					//控制如果没有推荐套装的上下移问题
					ViewGroup vg = (ViewGroup)parent.findContentViewById(R.id.recommendation);
					// When the recommendation block is missing or has no children, moving down
					// from every title goes to the discount scroller instead, which points back up
					// to this title.
					if(vg==null || vg.getChildCount()==0){
						controllerFocus(R.id.hor_scroll_youhui);
						if(parent.findContentViewById(R.id.hor_scroll_youhui)!=null){
							parent.findContentViewById(R.id.hor_scroll_youhui).setNextFocusUpId(R.id.rb_product_02);
						}
					}
					// Recommendations and bundles are requested only in product mode. In comment
					// mode this pane already holds the full comment list.
					if (!tabPageTitleClicked) {
						showTab2();
					}
					mTabHost.setCurrentTab(1);
					break;
				// The detail pane, or in comment mode the good-comments pane.
				case R.id.rb_product_03:
					// The bundle item container is looked up before showTab3 runs. Its visibility
					// then decides whether moving down from the titles lands on the bundle item
					// list or on the text view that holds the details.
					View view = parent.findContentViewById(R.id.bindingSingleProductContainer);
					if (!tabPageTitleClicked) {
						showTab3(tabPage1);
					}
					// The container is visible only when the layout or other code makes it so.
					// Otherwise focus moving down goes to tv_web, and each target points back up
					// to this title.
					if(view.getVisibility()==View.VISIBLE){
						controllerFocus(R.id.bindingSingleProductContainer);
						if(parent.findContentViewById(R.id.bindingSingleProductContainer)!=null){
							parent.findContentViewById(R.id.bindingSingleProductContainer).setNextFocusUpId(R.id.rb_product_03);
						}
					}else{
						controllerFocus(R.id.tv_web);
						if(parent.findContentViewById(R.id.tv_web)!=null){
							parent.findContentViewById(R.id.tv_web).setNextFocusUpId(R.id.rb_product_03);
						}
					}
					mTabHost.setCurrentTab(2);
					break;
				// The delivery pane, or in comment mode the medium-comments pane. It needs no
				// request, only focus wiring to linear_peisong.
				case R.id.rb_product_04:
					mTabHost.setCurrentTab(3);
					controllerFocus(R.id.linear_peisong);
					if(parent.findContentViewById(R.id.linear_peisong)!=null){
						parent.findContentViewById(R.id.linear_peisong).setNextFocusUpId(R.id.rb_product_04);
					}
					break;
				// The first check in product mode fills the four comment panes and enters comment
				// mode. Later checks only show the bad-comments pane.
				case R.id.rb_product_05:
					// showTab5 checks title 2 itself, which runs this listener again for
					// rb_product_02 before tabPageTitleClicked is set to true on the next line.
					if (!tabPageTitleClicked) {
						showTab5(null);
						tabPageTitleClicked = true;
					}else{
						mTabHost.setCurrentTab(4);
					}
					break;
				default:
					break;
				}
				// Whichever branch ran, except the early return for title 1, the checked title
				// takes focus in both normal and touch mode, so the remote keeps navigating from
				// it.
				parent.findContentViewById(checkedId).requestFocus();
				parent.findContentViewById(checkedId).requestFocusFromTouch();
			}

		});
		// The purchase pane is filled before title 1 is checked, because that branch of the
		// listener wires focus to the gallery buttons inside it.
		tabPage1 = showTab1();
		((RadioButton)rgProduct.getChildAt(0)).setChecked(true);// 默认选中"商品购买"
		((RadioButton)rgProduct.getChildAt(0)).requestFocus();//抓取焦点
		((RadioButton)rgProduct.getChildAt(0)).requestFocusFromTouch();//取鼠标触摸时的焦点
	

		// Rebuilds the same image options as at the start of init and replaces the stored
		// instance, which the gallery uses later for the first photo.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.ic_product_default)
		.showImageOnFail(R.drawable.ic_product_default)
		.showImageForEmptyUri(R.drawable.ic_product_default).build();
	}
	
	/**
	 * 给每个挡板按钮标识焦点移动到哪里
	 *@param id 下移焦点的目标控件
	 */
	private void controllerFocus(int id){
		// Sets the down-focus target of every title to the given id. It does nothing if called
		// before init has found rgProduct.
		if(rgProduct!=null){
			int size = rgProduct.getChildCount();
			for(int i=0;i<size;i++){
				rgProduct.getChildAt(i).setNextFocusDownId(id);
			}
		}
	}
	
	/**
	 * Fills the detail pane. It asks for the product's mainInfo and shows either its HTML "detail"
	 * in the WebView or, for a bundle, one radio button per item, whose HTML opens in the same
	 * WebView. The parameter is the purchase pane, where the sell-point title is also written.
	 */
	private void showTab3(RelativeLayout tabPage1) {
		ScrollView tabPage3 = (ScrollView) parent
				.findContentViewById(R.id.tabpage_3_root_roll_container);
		// The query carries pid, selectInfo=mainInfo and port=phone, followed by the stored link
		// cookie. It is appended directly to the product details URL resource.
		ParamVo paramVo = new ParamVo();
		paramVo.put("pid", (String) paramMap.get("productId"))
				.put("selectInfo", "mainInfo").put("port", "phone")
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_product_details)
				+ param;
		// wv is a field, so openUrlInWebView can load content into it later from the bundle
		// buttons' click handlers.
		wv = (WebView) parent.findContentViewById(R.id.web);
		wv.setBackgroundColor(Color.TRANSPARENT);
		// Makes the remote's up and down keys scroll the WebView in steps, and passes a key on
		// (returns false) only at the top or bottom, so focus can then leave the page.
		wv.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Release of up: it is consumed while the page is still scrolled down, so it
				// cannot move focus while the user is scrolling back up.
				if(keyCode == KeyEvent.KEYCODE_DPAD_UP &&event.getAction() == KeyEvent.ACTION_UP){
					if(wv.getScrollY() > 0){
						return true;
					}else{
						return false;
					}
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_UP &&event.getAction() == KeyEvent.ACTION_DOWN){
					// Press of up: if less than 100 px is above, the page scrolls exactly back to
					// the top. For example, scrollY 80 scrolls by -80 to reach 0. Otherwise it
					// moves 250 px, so scrollY 300 leaves 50.
					if(wv.getScrollY() > 0){
						float dy = wv.getScrollY();
						if(dy<100){
							wv.scrollBy(0, -(int)dy);
						}else{
							wv.scrollBy(0, -250);
						}
						return true;
					}else{
						return false;
					}
					
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&event.getAction() == KeyEvent.ACTION_DOWN){
					// Press of down: dy is the content still below the visible area, in scaled
					// pixels. For example, content 1000 at scale 1.5 is 1500, and with height 600
					// and scrollY 850, dy is 50, so the page scrolls exactly 50 to the bottom. A
					// larger dy scrolls 250, and dy <= 0 passes the key on.
					float dy = wv.getContentHeight()*wv.getScale() - 
							(wv.getHeight() + wv.getScrollY());
					if(dy<=0){
						LogCat.e("到了低端了");
						return false;
					}else if(dy<100){
						wv.scrollBy(0, (int)dy);
					}else {
						wv.scrollBy(0, 250);
					}
					return true;
			
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&event.getAction() == KeyEvent.ACTION_UP){
					// Release of down uses a 60 px threshold rather than 0. Near the bottom the
					// release is passed on, and elsewhere it is consumed.
					float dy =wv.getContentHeight()*wv.getScale() - 
							(wv.getHeight() + wv.getScrollY());
					if(dy<=60){
						LogCat.e("到了低端了");
						return false;
					}else{
						return true;
					}
				}
				return false;
			}
		});

		// 作用：如果是在本应用WebView内跳转 则不会跳转到自带有的浏览器
		wv.setWebViewClient(new WebViewClient() {
			// Every link loads inside this WebView, and returning true tells the WebView that the
			// load has been handled here, so no outside browser is opened.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// RequestVo takes the URL, the activity, no parameter map and two false flags. The same
		// form is used for every GET-style request on this page.
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		// The progress dialog opened just before is closed at the end of this callback in both the
		// success and the failure path.
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				// Status "1" means success; the data is the first element of the result list, and
				// its "mainInfo" entry is a map.
				if (result != null && "1".equals(result.getStatus())) {
					Map<String, Object> mainInfo = (Map<String, Object>) result
							.getList().get(0).get("mainInfo");
					
					String sellPointTitle = (String) mainInfo.get("sellPointTitle");
					if(sellPointTitle != null){
						Log.d("xxqq", "sellPointTitle: " + sellPointTitle);
						TextView tvSellPointTitle = (TextView) tabPage1.findViewById(R.id.productDetail).findViewById(R.id.sellPointTitle);
						
						tvSellPointTitle.setText(sellPointTitle);
					}
					
					Log.d("xqqq: ", "mainInfo: " + mainInfo);
					// Single products carry their description as HTML in "detail". Bundles have no
					// "detail" and list their items under "INFO".
					String detail = (String) mainInfo.get("detail");
					if (detail != null) {
						openUrlInWebView(detail);
					} else {
						// Each bundle item becomes a RadioButton in rg_product_detail, which is
						// emptied first so a repeated call does not stack the buttons.
						List<Map<String, Object>> singleProductListInBindingList = (List<Map<String, Object>>) mainInfo
								.get("INFO");
						if (singleProductListInBindingList != null
								&& singleProductListInBindingList.size() > 0) {
							ChangeLineRgView rgPro = (ChangeLineRgView) tabPage3
									.findViewById(R.id.rg_product_detail);
							rgPro.removeAllViews();
							for (int i = 0; i < singleProductListInBindingList
									.size(); i++) {
								Map<String, Object> ele = singleProductListInBindingList
										.get(i);
								RadioButton btn = (RadioButton) LayoutInflater
										.from(parent).inflate(
												R.layout.item_product_detail,
												null);
								// String.valueOf turns a missing value into the text "null", so
								// both the empty case and "null" become an empty label. A name "A"
								// with NUM 2 therefore reads "A  X 2".
								String proName = String.valueOf(ele
										.get("PRODUCT_NAME"));
								if(TextUtils.isEmpty(proName) || "null".equals(proName)){
									proName = "";
								}
								String proNum = String.valueOf(ele.get("NUM"));
								if(TextUtils.isEmpty(proNum) || "null".equals(proNum)){
									proNum = "";
								}
								btn.setText(proName + " "
										+ " X " + proNum);
								// The item's HTML "DETAIL" is stored in the button's tag, so the
								// click handler can find it without holding on to the server map.
								btn.setTag((String) ele.get("DETAIL"));
								// A click records the button as the selected item and shows its
								// HTML in the shared WebView.
								btn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										currentSelectedSingleProductInOneBinding = v;
										openUrlInWebView((String)v.getTag());
									}
								});
								
								// After the loop the first item is checked and clicked, so the
								// WebView opens on the first item's details without user input.
								rgPro.addView(btn);
							}
							((RadioButton) rgPro.getChildAt(0)).setChecked(true);
							((RadioButton) rgPro.getChildAt(0)).callOnClick();
						}
					}
				} else {
					parent.showMessage(result.getMessage());
				}
				parent.closeProgressDialog();
			}
		});
	}

	/**
	 * Focus styling for the items of one bundle: a focus border while focused, and on losing focus
	 * red for the item last clicked and green for the others, using
	 * currentSelectedSingleProductInOneBinding.
	 */
	private class SingleProductInOneBindingOnFocusListener implements OnFocusChangeListener{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				v.setBackgroundResource(R.drawable.focus_border);
			}else{
				if(currentSelectedSingleProductInOneBinding != null
						&& currentSelectedSingleProductInOneBinding == v){
					// Identity comparison: only the exact view stored by the click handler counts
					// as selected.
					v.setBackgroundColor(Color.RED);					
				}else{
					v.setBackgroundColor(Color.GREEN);
				}
			}
		}
		
	}
	
	/**
	 * Thumbnail strip of the product photos; its adapter is set only after the photo request
	 * returns.
	 */
	Gallery gallery;
	/**
	 * Large image that shows the photo selected in the gallery.
	 */
	ImageView imageView;
	/**
	 * WebView of the detail pane, assigned in showTab3 and used by openUrlInWebView.
	 */
	WebView wv;
	/**
	 * The bundle item button last clicked in the detail pane, or null before any click.
	 */
	private View currentSelectedSingleProductInOneBinding = null;
	/**
	 * Full image URLs in the order they were received. Each index matches the thumbnail at the
	 * same index in imageList.
	 */
	List<String> imageIds = new ArrayList<String>();
	List<ImageView> imageList = new ArrayList<ImageView>();
	/**
	 * Holds the purchase quantity under "QUANTITY". The same map instance is passed to the cart
	 * button listeners and is updated by the number picker.
	 */
	Map<String, Integer> purchageQuantityMap = new HashMap<String, Integer>();
	NumberPickerView numberPickerView;
	/**
	 * False in product mode and true in comment mode. It is changed only by the title listener.
	 */
	private boolean tabPageTitleClicked = false;
	/**
	 * The bundle pane, kept so the binding callback can hide its empty-state placeholder.
	 */
	ScrollView tabPage2;
	LinearLayout recommendationLinearLayout;
	
	/**
	 * Fills the purchase pane and returns its root. It wires the gallery step buttons and the
	 * quantity picker, then sends the detail request, which may lead to a promotion request, and
	 * the photo request. The responses can arrive in either order and each fills its own part of
	 * the pane.
	 */
	private RelativeLayout showTab1() {
		// 两张组合起来的图片
		View activityGalleryTestView = parent
				.findContentViewById(R.id.activity_gallery_test);
		// The gallery, large image and step buttons come from the activity_gallery_test block
		// inside the content layout.
		gallery = (Gallery) activityGalleryTestView
				.findViewById(R.id.gallery);
		imageView = (ImageView) activityGalleryTestView
				.findViewById(R.id.imageView);
		Button btn1 = (Button) activityGalleryTestView
				.findViewById(R.id.button1);
		// Steps the gallery selection one photo back; nothing happens at position 0.
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPosition > 0) {
					currentPosition--;
					gallery.setSelection(currentPosition, true);
				}
			}
		});
		Button btn2 = (Button) activityGalleryTestView
				.findViewById(R.id.button2);
		// Steps forward while a next photo exists. With 3 photos, currentPosition moves from 1 to
		// 2 and then stops at 2.
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageList != null && currentPosition < imageList.size() - 1) {
					currentPosition++;
					gallery.setSelection(currentPosition, true);
				}
			}
		});

		// Cast to RelativeLayout, so tabpage_1 must be a RelativeLayout in the pane layout.
		RelativeLayout tabPage1 = (RelativeLayout) parent
				.findContentViewById(R.id.tabpage_1);


		//调用业务接口：查看商品详情
		//获取所有商品的公共数据
		View productDetailView = tabPage1.findViewById(R.id.productDetail);
		
		// Quantity picker in the product detail block. Its two buttons send focus up to the last
		// title, because it sits under the right side of the title row.
		numberPickerView = (NumberPickerView) productDetailView.findViewById(R.id.purchaseQuantity);
		// Uses the id of whichever view is currently the last child of rgProduct.
		numberPickerView.findViewById(R.id.btn_down).setNextFocusUpId(rgProduct.getChildAt(rgProduct.getChildCount() - 1).getId());
		numberPickerView.findViewById(R.id.btn_up).setNextFocusUpId(rgProduct.getChildAt(rgProduct.getChildCount() - 1).getId());

		// 从1减到最大值时回到1，否则记录购买数量。
		numberPickerView.setOnValueChangeListener(new NumberPickerView.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
				// Stepping down from 1 wraps to the maximum (unless that is 2, one step up), so that
				// step is undone and QUANTITY keeps its old value. Every other change is recorded.
				if(oldVal == 1){
					Log.d("picker.getMaxValue(): ", String.valueOf(picker.getMaxValue()));
					if(newVal == picker.getMaxValue() && newVal != oldVal + 1){
						Log.d("OnValueChange: ", "newVal == picker.getMaxValue()");
						picker.setValue(1);
						
						return;
					}
				}
				
				purchageQuantityMap.put("QUANTITY", newVal);
			}
		});
		
		//查询商品种类，然后才能进行购买商品的处理。
		ParamVo paramVo = new ParamVo();
		// First request: selectInfo "mainInfo,type" returns the product's main data and its type,
		// which decides what else is loaded.
		paramVo.put("pid", (String) paramMap.get("productId"))
				.put("selectInfo", "mainInfo,type").put("port", "phone")
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_product_details)
				+ param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		// Fills the sell-point title, then branches on type. Types "1", "2" and "99" send a second
		// request for single and flash promotions. Types "7" and "8" fill the pane from mainInfo
		// as a bundle. Any other type leaves the rest of the pane unfilled.
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				if (result != null && "1".equals(result.getStatus())) {
					//解析返回数据
					Map<String, Object> info = result
							.getList().get(0);
					Map<String, Object> mainInfo = ((Map<String, Object>)info.get("mainInfo"));
					
					String sellPointTitle = (String) mainInfo.get("sellPointTitle");
					if(sellPointTitle != null){
						Log.d("xxqq", "sellPointTitle: " + sellPointTitle);
						TextView tvSellPointTitle = (TextView) tabPage1.findViewById(R.id.productDetail).findViewById(R.id.sellPointTitle);
						
						tvSellPointTitle.setText(sellPointTitle);
					}
					
					// String.valueOf keeps the equals checks below from failing on a missing type,
					// which becomes the text "null" and matches no branch.
					currentProductType = String.valueOf(info.get("type"));
					
					
					if(currentProductType.equals("1") || currentProductType.equals("2") || currentProductType.equals("99")){
						// Second request, to the promotion-info URL: selectInfo "single,flash"
						// returns PRODUCT_INFO plus the FLASH and SINGLE promotions. No port
						// parameter is added.
						ParamVo paramVo = new ParamVo();
						paramVo.put("pid", (String) paramMap.get("productId"))
								.put("selectInfo", "single,flash")
								.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
						String param = paramVo.toString();
						String url = parent.getString(R.string.url_get_promotion_info_new)
								+ param;
						RequestVo reqvo = new RequestVo(url, parent, null, false, false);
						parent.showProgressDialog(null);
						// Builds the price area from the promotion data. A non-empty FLASH wins
						// over a non-empty SINGLE, and with neither the plain sale price is used.
						// It then binds the buy button with the purchase type chosen here.
						parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
							// Purchase type passed to the cart listener: "3" for a flash sale and
							// "1" otherwise. Each branch below sets it before the buy button is
							// wired.
							private String currentProductPurType;
							@SuppressWarnings("unchecked")
							@Override
							public void processData(ResultVo result, boolean isSuccess) {
								if (result != null && "1".equals(result.getStatus())) {
									//解析返回数据
									Map<String, Object> info = result
											.getList().get(0);
									
									Map<String, Object> productInfo = ((Map<String, Object>)info.get("PRODUCT_INFO"));
									//产品名称填充
									TextView tvTitle = (TextView) productDetailView.findViewById(R.id.title);
									tvTitle.setText((String) productInfo.get("productName"));
									//Product English Name填充
									TextView tvEnglishName = (TextView) productDetailView.findViewById(R.id.englishName);
									tvEnglishName.setText((String) productInfo.get("englishName"));
									//--购买数量限制
									numberPickerView.setMinValue(Integer.parseInt(productInfo.get("minBuyNum").toString()));
									// The picker is limited to the server's minBuyNum..maxBuyNum
									// range and starts at the minimum. QUANTITY is set to the same
									// minimum, because setValue here is not relied on to update
									// the map.
									numberPickerView.setMaxValue(Integer.parseInt(productInfo.get("maxBuyNum").toString()));
									numberPickerView.setValue(Integer.parseInt(productInfo.get("minBuyNum").toString()));
									// For example, minBuyNum 2 and maxBuyNum 6 make the picker
									// start at 2 and QUANTITY 2.
									purchageQuantityMap.put("QUANTITY", Integer.parseInt(productInfo.get("minBuyNum").toString()));
									//--市场价
									TextView tvMarketPrice = (TextView) productDetailView.findViewById(R.id.marketPrice);
									String marketPriceStr = DataUtils.editPriceStr((String) productInfo.get("price"));
									// The market price stays a Double so each branch can subtract
									// its final price from it to get the saving.
									Double marketPrice = Double.parseDouble((String) productInfo.get("price"));
									tvMarketPrice.setText(marketPriceStr);
									
									//判断闪购或单品
									Map<String, Object> flash = ((Map<String, Object>)info.get("FLASH"));
									Map<String, Object> single = ((Map<String, Object>)info.get("SINGLE"));
									
									TextView tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel = (TextView) productDetailView.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label);
									TextView tvCyvovoPriceOrFlashPriceOrPromotionPrice = (TextView) productDetailView.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice);
									TextView txReduce = (TextView) productDetailView.findViewById(R.id.reduce);
									
									TextView tvShowStatusText = (TextView) productDetailView.findViewById(R.id.showStatusText);
									
									ImageButton ibBuy = (ImageButton) productDetailView.findViewById(R.id.buy);
									
									// A flash sale is chosen when FLASH has at least one key. Its
									// gifts, price label, final price, saving and status all come
									// from the FLASH map.
									if(flash != null && flash.keySet().size() > 0 ){
										//是闪购
										currentProductPurType = "3";
										
										List<Map<String, Object>> gifts = (List<Map<String, Object>>) flash.get("GIFTS");
										
										
										//闪购的赠品
										ViewGroup giftGroup = (ViewGroup) productDetailView.findViewById(R.id.giftGroup);
										
										// The gift container is shown only when there is at least
										// one gift; each gift becomes a tabpage_1_product_gift
										// view appended to giftGroup.
										if (gifts != null && gifts.size() > 0) {
											
											tabPage1.findViewById(R.id.giftContainer).setVisibility(View.VISIBLE);
											
											for (Map<String, Object> ele : gifts) {								
												View gift = parent.getLayoutInflater().inflate(R.layout.tabpage_1_product_gift, null);
												
												fillData2GiftView(ele, gift);
												
												giftGroup.addView(gift);
											
											}
										}
										
										tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("闪购价：");
										// Saving = market price - final price. For example, 199.0
										// - 159.0 shows the formatted value of 40.0.
										Double finalPrice = Double.parseDouble((String) flash.get("FINAL_PRICE"));
										tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(DataUtils.editPriceStr(finalPrice.toString()));
										//节省
										txReduce.setText(DataUtils.editPriceStr(String.valueOf(marketPrice - finalPrice)));
										
										//前台真实显示状态拼装
										Log.d("page-debug", "showStatus的开始（if(flash != null && flash.keySet().size() > 0) {）：");
										String showStatus = (String) flash.get("SHOWSTATUS");
										String showStatusText = getShowStatusText(showStatus);
										
										tvShowStatusText.setText(showStatusText);
										Log.d("page-debug", "showStatus的结束：" + "showStatus: " + showStatus + ", showStatusText: " + showStatusText);
										
										// Status "6" is the only value that keeps the buy button
										// enabled. For any other status, getShowStatusText
										// supplies the text shown in its place.
										if(!showStatus.equals("6")){//只有当展示状态为购买的时才显示购买
											ibBuy.setEnabled(false);
										}
										
									}else if(single != null && single.keySet().size() > 0){
										//单品的赠品
										currentProductPurType = "1";
										
										// Same layout as the flash branch, but the data comes from
										// the SINGLE promotion. Its purchase type stays "1".
										List<Map<String, Object>> gifts = (List<Map<String, Object>>) single.get("GIFTS");
										
										if (gifts != null && gifts.size() > 0) {									
											
											tabPage1.findViewById(R.id.giftContainer).setVisibility(View.VISIBLE);
											
											ViewGroup giftGroup = (ViewGroup) productDetailView.findViewById(R.id.giftGroup);
											
											for (Map<String, Object> ele : gifts) {								
												View gift = parent.getLayoutInflater().inflate(R.layout.tabpage_1_product_gift, null);
												
												fillData2GiftView(ele, gift);
												
												giftGroup.addView(gift);
											}
										}
										
										
										// Here the saving is formatted from the numeric difference
										// itself, using DataUtils.editPriceStr's Double form
										// rather than its String form.
										tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("促销价：");
										String finalPriceStr = DataUtils.editPriceStr((String) single.get("FINAL_PRICE"));
										Double finalPrice = Double.parseDouble((String) single.get("FINAL_PRICE"));
										tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(finalPriceStr);
										//节省
										String txReduceStr = DataUtils.editPriceStr((marketPrice - finalPrice));
										txReduce.setText(txReduceStr);								
										
										//前台真实显示状态拼装
										Log.d("page-debug", "showStatus的开始（} else if (single != null && single.keySet().size() > 0) {）：");
										String showStatus = (String) single.get("SHOWSTATUS");
										String showStatusText = getShowStatusText(showStatus);
										
										tvShowStatusText.setText(showStatusText);
										Log.d("page-debug", "showStatus的结束：" + "showStatus: " + showStatus + ", showStatusText: " + showStatusText);
										
										if(!showStatus.equals("6")){//只有当展示状态为购买的时才显示购买
											ibBuy.setEnabled(false);
										}
										
									}else{//普通								
										// No promotion: the price is PRODUCT_INFO's salePrice and
										// the status comes from its lower-case "showStatus" key,
										// not SHOWSTATUS.
										currentProductPurType = "1";
										
										tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("网酒价：");
										Double finalPrice = Double.parseDouble((String) productInfo.get("salePrice"));
										
										tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(DataUtils.editPriceStr(finalPrice.toString()));
										
										Log.d("page-debug", "marketprice: " + marketPrice + ", finalPrice: " + finalPrice);
										
										//节省
										txReduce.setText(DataUtils.editPriceStr(String.valueOf(marketPrice - finalPrice)));
										
										//前台真实显示状态拼装
										Log.d("page-debug", "showStatus的开始（} else {）：");
										// A status that is not "6" disables the buy button,
										// exactly as in the promotion branches.
										String showStatus = (String) productInfo.get("showStatus");
										String showStatusText = getShowStatusText(showStatus);
										
										tvShowStatusText.setText(showStatusText);
										Log.d("page-debug", "showStatus的结束：" + "showStatus: " + showStatus + ", showStatusText: " + showStatusText);
										
										if(!showStatus.equals("6")){//只有当展示状态为购买的时才显示购买
											ibBuy.setEnabled(false);
										}
	
									}
									
									// Binding runs after all three branches, so the listener
									// always receives the purchase type chosen above.
									View buy = productDetailView.findViewById(R.id.buy);
									// The same purchageQuantityMap instance is handed over, so
									// later picker changes are stored in the map this listener was
									// given.
									buy.setOnClickListener(new CartButtonOnClickListener(parent, currentProductPurType, productInfo, purchageQuantityMap));
								} else {
									parent.showMessage(result.getMessage());
								}
								parent.closeProgressDialog();
							}

						});
						
						
					}else if(currentProductType.equals("7") || currentProductType.equals("8")){
						//套装：展示套装内的单品列表
						View productDetailView1 = tabPage1.findViewById(R.id.productDetail);
						// Bundle types take their name, prices and status from mainInfo directly.
						// The English name is cleared because bundles do not use it.
						TextView tvTitle = (TextView) productDetailView1.findViewById(R.id.title);
						tvTitle.setText((String) mainInfo.get("PRODUCT_NAME"));
						TextView tvEnglishName = (TextView) productDetailView1.findViewById(R.id.englishName);
						tvEnglishName.setText("");
						
						// Each bundle item becomes a row showing its name and count, appended to
						// bindingSingleProductContainer inside the product detail block.
						List<Map<String, Object>> singleProductListInBindingList = (List<Map<String, Object>>) mainInfo.get("INFO");
						if(singleProductListInBindingList != null && singleProductListInBindingList.size() > 0){
							LinearLayout bindingSingleProductContainer = (LinearLayout) productDetailView1.findViewById(R.id.bindingSingleProductContainer);
							for(Map<String, Object> ele : singleProductListInBindingList){
								LinearLayout tabpage1BindingOneSingleProductLinearLayout = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.tabpage_1_binding_one_single_product, null);
								TextView productName = (TextView) tabpage1BindingOneSingleProductLinearLayout.findViewById(R.id.name);
								productName.setText(String.valueOf(ele.get("PRODUCT_NAME")));
								TextView num = (TextView) tabpage1BindingOneSingleProductLinearLayout.findViewById(R.id.num);
								num.setText(String.valueOf(ele.get("NUM")));
								bindingSingleProductContainer.addView(tabpage1BindingOneSingleProductLinearLayout);
							}
						}
						
						//--市场价
						TextView tvMarketPrice = (TextView) productDetailView1.findViewById(R.id.marketPrice);
						// Market price is mainInfo's PRICE and the shown price is SALE_PRICE, so
						// the saving is their difference. For example, 500 - 420 gives 80.
						Double dMarketPrice = Double.parseDouble(String.valueOf(mainInfo.get("PRICE")));
						tvMarketPrice.setText(DataUtils.editPriceStr(dMarketPrice.toString()));
						
						TextView tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel = (TextView) productDetailView1.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label);
						tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("网酒价");
						TextView tvCyvovoPriceOrFlashPriceOrPromotionPrice = (TextView) productDetailView1.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice);
						Double dSalePrice = Double.parseDouble(mainInfo.get("SALE_PRICE").toString());
						tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(DataUtils.editPriceStr(dSalePrice.toString()));
						
						//节省
						TextView txReduce = (TextView) productDetailView1.findViewById(R.id.reduce);
						txReduce.setText(DataUtils.editPriceStr(String.valueOf(dMarketPrice - dSalePrice)));
						
						//前台真实显示状态拼装
						TextView tvShowStatusText = (TextView) productDetailView1.findViewById(R.id.showStatusText);
						// String.valueOf turns a missing PRODUCT_STATUS into the text "null",
						// which matches no status: the status text is empty and the buy button is
						// disabled.
						String showStatus = String.valueOf(mainInfo.get("PRODUCT_STATUS"));
						String showStatusText = getShowStatusText(showStatus);
						tvShowStatusText.setText(showStatusText);
						
						ImageButton ibBuy = (ImageButton) productDetailView1.findViewById(R.id.buy);
						// This is the same status "6" rule as for single products.
						if(!showStatus.equals("6")){//只有当展示状态为购买的时才显示购买
							ibBuy.setEnabled(false);
						}
						// Bundles go to the cart with PUR_TYPE_BINDING and the whole mainInfo map,
						// together with the shared quantity map.
						ibBuy.setOnClickListener(new CartButtonOnClickListener(parent, PUR_TYPE_BINDING, mainInfo, purchageQuantityMap));
					}
					
				} else {
					parent.showMessage(result.getMessage());
				}
				parent.closeProgressDialog();
			}

			
		});
		
		//调用业务接口：商品图片接口
		ParamVo paramVo1 = new ParamVo();
		// Third request, sent right after the detail request without waiting for it: selectInfo
		// "photos" lists the product's images.
		paramVo1.put("pid", (String) paramMap.get("productId"))
				.put("selectInfo", "photos").put("port", "phone")
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		param = paramVo1.toString();
		url = parent.getString(R.string.url_get_product_details)
				+ param;
		RequestVo reqvo1 = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		// For each photo, builds a full URL (fixed host prefix + source + "_M"), stores it in
		// imageIds, and creates a thumbnail ImageView in imageList at the same index. The gallery
		// adapter is then built over those views.
		parent.getDataFromServer(reqvo1, new DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				if (result != null && "1".equals(result.getStatus())) {
					//解析返回数据
					Map<String, Object> info = result
							.getList().get(0);
					
					Log.d("page-debug", "fafen info: " + info);
					
					// Each photo's "source" value is placed between the fixed host prefix and "_M"
					// to form its URL.
					List<Map<String, Object>> photoList = (List<Map<String, Object>>)info.get("photos");
					for(Map<String, Object> ele : photoList){
						String imageUrl = "http://img0.images.example/" + ele.get("source") + "_M";
						imageIds.add(imageUrl);
						
						ImageView image = new ImageView(parent);
						ImageUtil.loadImage(parent, image, imageUrl);						
						imageList.add(image);
					}
					// The adapter serves the ImageViews already built in imageList instead of
					// inflating or reusing convertView, so each position always returns its own
					// view with its own loaded image.
					BaseAdapter adapter = new BaseAdapter() {

						@Override
						public int getCount() {
							return imageList.size();
						}

						@Override
						public Object getItem(int position) {
							return position;
						}

						@Override
						public long getItemId(int position) {
							return position;
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							Log.d("xxqq", "public View getView(int position, View convertView, ViewGroup parent) {" + ":position: " + position);
							
							// Inside getView, the parameter named parent is the gallery, which is
							// why the activity is reached through NewProductPage.this.parent.
							ImageView imageView = imageList.get(position);
							imageView.setLayoutParams(new Gallery.LayoutParams(
									parent.getResources().getDimensionPixelSize(R.dimen.s_100),
									parent.getResources().getDimensionPixelSize(R.dimen.s_100)));

							// The thumbnail background is the first attribute of the Gallery
							// styleable, read from the activity's theme.
							TypedArray typedArray = NewProductPage.this.parent.obtainStyledAttributes(R.styleable.Gallery);
							imageView.setBackgroundResource(typedArray.getResourceId(0, 0));
							// Thumbnails are not focusable, so the gallery itself keeps focus and
							// handles the remote's left and right keys.
							imageView.setFocusable(false);
							imageView.setFocusableInTouchMode(false);
							return imageView;
						}
					};
					gallery.setAdapter(adapter);
					// Each selection loads the matching URL from imageIds into the large image.
					// imageIds and imageList must therefore stay the same length and order.
					gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view,//第二参数View是实际选择的Item项
								int positon, long id) {
							
							Log.d("xxqq", "public void onItemSelected(AdapterView<?> parent, View view,"
									+ ":positon: " + positon);
							
							ImageUtil.loadImage(NewProductPage.this.parent,
									NewProductPage.this.imageView,
									imageIds.get(positon));
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}

					});
					// The large image starts with the first photo, if there is one.
					if(imageIds.size() > 0){
						// Shows the first photo in the large image straight away, using the
						// options built in init, without waiting for a selection event.
						parent.imageLoader.displayImage(imageIds.get(0), imageView, options);
					}
					
					// The gallery's key listener returns false for every key, so all keys keep the
					// gallery's normal handling.
					gallery.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							return false;
						}
					});
				} else {
					parent.showMessage(result.getMessage());
				}
				parent.closeProgressDialog();
			}
		});
	
		// Returned at once; the three server callbacks fill the pane later through the views
		// captured above.
		return tabPage1;
	}

	/**
	 * Fills the bundle pane with two independent requests. The first loads the first recommended
	 * set, with check boxes and a running total. The second loads every binding promotion, each
	 * with its own buy button. Nothing is requested when the pane no longer contains the
	 * recommendation layout.
	 */
	private void showTab2() {
		Map<String, String> flagMap = new HashMap<String, String>();
		flagMap.put("existsRecommendationOrBundle", "0");/*0代表 不存在推荐套装 或 捆绑优惠 信息*/
		// The bundle pane is kept in a field so the binding callback can reach its placeholder
		// view.
		tabPage2 = (ScrollView) parent
				.findContentViewById(R.id.tabpage_2_root_roll_container);
		recommendationLinearLayout = (LinearLayout) tabPage2.findViewById(R.id.recommendation);
		
		// In comment mode genCommentTab has emptied this pane, so the recommendation layout is not
		// found and both requests are skipped.
		if(recommendationLinearLayout != null){
			
			// selectInfo "recommendation" returns a list of recommended sets; only the first set
			// is shown.
			ParamVo paramVo = new ParamVo();
			paramVo.put("pid", (String) paramMap.get("productId"))
					.put("selectInfo", "recommendation").put("port", "phone")
					.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
			String param = paramVo.toString();
			String url = parent
					.getString(R.string.url_get_product_details)
					+ param;
			RequestVo reqvo = new RequestVo(url, parent, null, false, false);
			parent.showProgressDialog(null);
			// Builds one item view per product of the first set, with "+" separators between them.
			// It sums sale prices and savings into the suite total, then wires the suite's buy
			// button to add the checked products to the cart.
			parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
				@SuppressWarnings("unchecked")
				@Override
				public void processData(ResultVo result, boolean isSuccess) {
					if (result != null && "1".equals(result.getStatus())) {
						//解析返回数据
						Map<String, Object> info = result
								.getList().get(0);
						Log.d("xxxq: ", "info: " + info);
						List<Map<String, Object>> recommendationMapList = (List<Map<String, Object>>) info.get("recommendation");
						
						Log.d("xxxq: ", "recommendationMapList: " + recommendationMapList);
						
						//处理推荐线性布局中所有属性的显示
						if(recommendationMapList.size() > 0){
							
							// Every set after the first is ignored.
							Map<String, Object> recommendationMap = recommendationMapList.get(0);
							//这里只处理第一个推荐套装。
							List<Map<String, Object>> productList = (List<Map<String, Object>>) recommendationMap.get("productlist");
							
							// Initial totals add up every product in the set, whatever the state
							// of its check box. Toggling any check box recomputes the totals from
							// the checked items only.
							Double totalCyvovoPrice = 0D;
							Double totalReducePrice = 0D;//总共节省
							
							LinearLayout recommendationProductsLinearLayout = (LinearLayout) recommendationLinearLayout.findViewById(R.id.products);
							recommendationProductsLinearLayout.removeAllViews();
							
							Log.e("wj", "推荐套装");
							// An empty product list hides the whole recommendation block.
							int size = productList.size();
							if(size == 0){
								recommendationLinearLayout.setVisibility(View.GONE);
							}else{
								for(int i=0; i< size; i++){
									Map<String, Object> ele = productList.get(i);
									LinearLayout tabpage2RecommendationItem = (LinearLayout)(parent.getLayoutInflater()).inflate(R.layout.tabpage2_recommendation_item, null);
									
									//商品之间添加“+”号
									if (i > 0 && i < size) {									
										// The "+" image goes before every item except the first,
										// so n products get n-1 separators.
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
										params.leftMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.rightMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.topMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_50);
										
										ImageView tabpage2BindingPromotionSeparator = new ImageView(parent);
										tabpage2BindingPromotionSeparator.setLayoutParams(params);
										tabpage2BindingPromotionSeparator.setImageResource(R.drawable.product_detail_page_plus);
										
										recommendationProductsLinearLayout.addView(tabpage2BindingPromotionSeparator);
									}
									
									//处理 item 详情
									ImageView iv = (ImageView) tabpage2RecommendationItem.findViewById(R.id.photo);
									
									// The photo URL is the image server plus imageSrc plus "_M",
									// the medium image form.
									ImageUtil.loadImage(parent, iv, CommonUtil.getImageServer() + (String) ele.get("imageSrc") + "_M");
									
									TextView tvTitle = (TextView) tabpage2RecommendationItem.findViewById(R.id.title);								
									tvTitle.setText((String) ele.get("productName"));
									
									TextView tvCyvovoPrice = (TextView) tabpage2RecommendationItem.findViewById(R.id.CyvovoPrice);
									
									// The shown sale price is the formatted text, while salePrice
									// keeps the numeric value for the running total.
									String salePriceStr = DataUtils.editPriceStr((String) ele.get("salePrice"));
									
									Double salePrice = Double.parseDouble(String.valueOf(ele.get("salePrice")));
									
									tvCyvovoPrice.setText(salePriceStr);
									
									recommendationProductsLinearLayout.addView(tabpage2RecommendationItem);
									
									DataUtils.editPriceStr((String) ele.get("price"));
									
									Double marketPrice = Double.parseDouble(String.valueOf(ele.get("price")));
									
									totalCyvovoPrice += salePrice;
									
									// For example, market 120 and sale 100 give a saving of 20.
									// That value is formatted into the hidden hiddenReduce view,
									// which the recalculation reads back.
									double reduce = marketPrice - salePrice;//每个商品的节省 = 市场价 - 网酒价。
									String reduceStr = DataUtils.editPriceStr(reduce);
									
									// Hidden views carry each item's saving and pid, so the
									// check-box recalculation and reGenProductIds can work from
									// the views alone.
									TextView tvHiddenReduce = (TextView) tabpage2RecommendationItem.findViewById(R.id.hiddenReduce);
									tvHiddenReduce.setText(reduceStr);
									
									totalReducePrice += reduce;
									
									
									TextView tvHiddenPid = (TextView) tabpage2RecommendationItem.findViewById(R.id.hiddenPid);
									tvHiddenPid.setText((String) ele.get("pid"));
									
									
									CheckBox checkBoxRecommendationProduct = (CheckBox) tabpage2RecommendationItem.findViewById(R.id.checkBoxItem);
									
									// On every check change, walks all products, sums the shown
									// sale price and the hidden saving of each checked item, and
									// writes both totals to the suite's price and saving labels.
									checkBoxRecommendationProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											//当每个check状态改变的时候，需要重新累加 网酒典藏价：、节省： 两部分金额。
											reCalcTotalAndReducePrice(buttonView);
										}

										//重新计算 网酒典藏价：、节省： 两部分金额。
										private void reCalcTotalAndReducePrice(CompoundButton buttonView) {
											// Totals start from zero on each change, so unchecking
											// subtracts automatically. For example, items priced
											// 100 (saving 20) and 80 (saving 10) give 180 / 30
											// when both are checked and 100 / 20 when only the
											// first is checked.
											Double totalCyvovoPrice = 0D;
											Double totalReducePrice = 0D;//总共节省
											LinearLayout commendationProductsLinearLayout = (LinearLayout) parent.findContentViewById(R.id.products);
											
											// Only LinearLayout children are products; the "+"
											// separators are ImageViews and are skipped.
											for(int i = 0; i < commendationProductsLinearLayout.getChildCount(); i++){
												View view = commendationProductsLinearLayout.getChildAt(i);
												
												if(view instanceof LinearLayout){
													LinearLayout oneProduct = (LinearLayout)commendationProductsLinearLayout.getChildAt(i);
													
													CheckBox cb = (CheckBox) oneProduct.findViewById(R.id.checkBoxItem);
													
													if(cb.isChecked()){
														TextView tvCyvovoPrice = (TextView) oneProduct.findViewById(R.id.CyvovoPrice);
														TextView tvHiddenReduce = (TextView) oneProduct.findViewById(R.id.hiddenReduce);
														
														// Parses the displayed text back into numbers, so
														// DataUtils.editPriceStr must produce text that
														// Double.parseDouble accepts.
														totalCyvovoPrice += Double.parseDouble(tvCyvovoPrice.getText().toString());
														totalReducePrice += Double.parseDouble(tvHiddenReduce.getText().toString());
													}
												}
											}
											
											LinearLayout bindingInfoLinearLayout = (LinearLayout) 
														((LinearLayout) parent.findContentViewById(R.id.recommendation)).findViewById(R.id.bindingInfo);
											
											TextView tvSuitePrice = (TextView) bindingInfoLinearLayout.findViewById(R.id.suitePrice);
											TextView tvReduce = (TextView) bindingInfoLinearLayout.findViewById(R.id.reduce);
											
											tvSuitePrice.setText(DataUtils.editPriceStr(totalCyvovoPrice.toString()));
											
											tvReduce.setText(DataUtils.editPriceStr(totalReducePrice.toString()));
										}
									});
								}	
							
								//给suitePrice和reduce分别附上上面循环得到的总价与总节省。
								View bindingInfo = recommendationLinearLayout.findViewById(R.id.bindingInfo);
								// The suite labels start with the totals over all products
								// computed in the loop.
								TextView tvSuitePrice = (TextView) bindingInfo.findViewById(R.id.suitePrice);
								tvSuitePrice.setText(DataUtils.editPriceStr(totalCyvovoPrice.toString()));
								TextView tvReduce = (TextView) bindingInfo.findViewById(R.id.reduce);
								tvReduce.setText(DataUtils.editPriceStr(totalReducePrice.toString()));
								bindingInfo = recommendationLinearLayout.findViewById(R.id.bindingInfo);
								Button buy = (Button) bindingInfo.findViewById(R.id.buy);
								
								// Adds the checked products as one cart request. If none are
								// checked it alerts the user instead of sending anything.
								buy.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.d("xxqq: ", "reGenProductIds(  recommendationLinearLayout  ): " + reGenProductIds(recommendationLinearLayout));
										
										// reGenProductIds returns an empty string when no check
										// box is checked.
										if(TextUtils.isEmpty(reGenProductIds(recommendationLinearLayout))){
											AlertUtils.alert(parent, "您还未选中的任何套装产品！");
										}else{
											//着手生成组合产品信息。
											String param = new ParamVo()
													.put("cartType", "0")
													.put("purType", "1")
													.put("pids", reGenProductIds(recommendationLinearLayout))
													.put("purQuantity", "1")
													.put("needCartDetail", "true")
													.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
											//组放Url串
											String url = parent.getString(R.string.url_add_cart)
													+ param;
											// The cart request sends cartType 0, purType 1, the
											// comma-separated pids, quantity 1 and
											// needCartDetail=true, followed by the link cookie.
											RequestVo reqvo = new RequestVo(url, parent, null, false, false);
											/* 请求服务器 */
											parent.showProgressDialog(null);
											// On success, the badge count becomes the sum of
											// itemCount over every returned entry. For example,
											// entries with 2 and 3 give 5.
											parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
												@Override
												public void processData(ResultVo result, boolean isSuccess) {
													if (result != null
															&& "1".equals(result.getStatus())) {
														parent.showMessage("加入购物车成功！");
														// 新添加进购物车的商品总数。
														List<Map<String,Object>> list = result.getList();
														// An empty list closes the dialog and leaves the
														// cart count unchanged.
														if(list.size() == 0) { parent.closeProgressDialog(); return; }
														int shoppingCardNum = 0;
														for(int i = 0; i < list.size(); i++){
															shoppingCardNum +=  Integer.parseInt(list.get(i).get("itemCount").toString());
														}
														
														DataUtils.setShoppingCardCount(parent, shoppingCardNum);
													}else{
														parent.showMessage(result.getMessage());
													}
													parent.closeProgressDialog();
												}

											});
										}
										
										
									}
								});
								}
						}else{
							//移除标题+bindingInfo。
							if(recommendationLinearLayout != null){
								// With no recommended sets, the block is emptied and hidden.
								recommendationLinearLayout.removeAllViews();
								recommendationLinearLayout.setVisibility(View.GONE);
							}
						}
						
					} else {
						parent.showMessage(result.getMessage());
					}
					parent.closeProgressDialog();
				}

			});

			//组合捆绑打包
			final LinearLayout linearBingding = (LinearLayout) tabPage2.findViewById(R.id.linear_bingding);
			// Second request for this pane: selectInfo "single,binding,flash" on the
			// promotion-info URL. Only its BINDING list is used here.
			Log.e("wj", "捆绑优惠");
			
			//获取所有的捆绑优惠信息
			ParamVo paramVo1 = new ParamVo();
			// Built the same way as the purchase pane's promotion request, but with the binding
			// list included.
			paramVo1.put("pid", (String) paramMap.get("productId"))
					.put("selectInfo", "single,binding,flash")
					.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
			param = paramVo1.toString();
			url = parent.getString(R.string.url_get_promotion_info_new)
					+ param;
			RequestVo reqvo1 = new RequestVo(url, parent, null, false, false);
			parent.showProgressDialog(null);
			// For each binding promotion, inflates a suite view showing its products joined by
			// "+", its name, reference total, bundle price and saving, and a buy button that adds
			// the whole promotion to the cart.
			parent.getDataFromServer(reqvo1, new DataCallback<ResultVo>() {
				@SuppressWarnings("unchecked")
				@Override
				public void processData(ResultVo result, boolean isSuccess) {
					if (result != null && "1".equals(result.getStatus())) {
						//解析返回数据
						Map<String, Object> info = result
								.getList().get(0);
						
						// An empty BINDING list empties and hides linear_bingding.
						List<Map<String, Object>> bindingList = (List<Map<String, Object>>)info.get("BINDING");

						Log.d("page-debug", "fafen binding List: " + bindingList);
						//处理捆绑线性布局中所有属性的显示
						if(bindingList.size() > 0){
							
							// The "no recommendation or bundle" placeholder is hidden once any
							// binding exists. The container is cleared so a repeated call does not
							// duplicate the suites.
							tabPage2.findViewById(R.id.notExistsRecommendationOrBundle).setVisibility(View.GONE);
							linearBingding.removeAllViews();
							
							// Each suite view is built on its own and added to linear_bingding at
							// the end of its pass through the loop.
							for(int j=0; j< bindingList.size(); j++){
								
								LinearLayout bindingPromotionView = (LinearLayout)parent.getLayoutInflater().inflate(R.layout.item_product_bingding_suite, null);
								
								//---解析捆绑数据
								Map<String, Object> binding = bindingList.get(j);
								
								LinearLayout productsLinearLayout = (LinearLayout) bindingPromotionView.findViewById(R.id.products);
								
								// productInfo lists the products inside one binding, in display
								// order.
								List<Map<String, Object>> productInfoList = (List<Map<String, Object>>) binding.get("productInfo");
								
								Log.d("xxxqqq: ", "productInfoList: " + productInfoList);
								
								// Each product shows its photo (image server + imageSrc, with no
								// size suffix), its name and its raw salePrice text.
								for(int i = 0; i < productInfoList.size(); i++){
									Map<String, Object> ele = productInfoList.get(i);
									
									//创建一个产品信息模板
									View tabpage2BindingReduceOneProductView = parent.getLayoutInflater().inflate(R.layout.tabpage_2__bindingreduce_oneproduct, null);
									
									//图片
									String imageSrc = (String) ele.get("imageSrc");
									ImageView photo = (ImageView) tabpage2BindingReduceOneProductView.findViewById(R.id.photo);
									ImageUtil.loadImage(parent, photo, CommonUtil.getImageServer() + imageSrc);
									
									//产品名称
									String productName = (String) ele.get("productName");
									TextView title = (TextView) tabpage2BindingReduceOneProductView.findViewById(R.id.title);
									title.setText(productName);
									//网酒典藏价
									String salePrice = (String) ele.get("salePrice");
									TextView cyvovoPriceVal = (TextView) tabpage2BindingReduceOneProductView.findViewById(R.id.cyvovoPriceVal);
									cyvovoPriceVal.setText(salePrice);
									
									// The separator goes before every product except the first, as
									// in the recommendation block.
									if(i > 0){									
										//添加“+”号
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
										params.leftMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.rightMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.topMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_50);
										
										ImageView tabpage2BindingPromotionSeparator = new ImageView(parent);
										tabpage2BindingPromotionSeparator.setLayoutParams(params);
										tabpage2BindingPromotionSeparator.setImageResource(R.drawable.product_detail_page_plus);
										
										productsLinearLayout.addView(tabpage2BindingPromotionSeparator);
										
									}
									
									
									productsLinearLayout.addView(tabpage2BindingReduceOneProductView);
								}
								
								//处理 捆绑结构中的 BindingInfo 部分
								View bindingInfoView = bindingPromotionView.findViewById(R.id.bindingInfo);
								
								// Suite title comes from PROMOTION_NAME.
								TextView tvSuiteTitle = (TextView) bindingInfoView.findViewById(R.id.suit_title);
								tvSuiteTitle.setText(binding.get("PROMOTION_NAME").toString());
								
								//---价格
								TextView tvSuitePrice = (TextView) bindingInfoView.findViewById(R.id.suitePrice);
								
								TextView tvSuiteCankao = (TextView) bindingInfoView.findViewById(R.id.suitecankaojia);
								
								//---节省
								TextView tvReduce = (TextView) bindingInfoView.findViewById(R.id.reduce);
								
								// The reference price is totalPrice and the bundle price is
								// bindingPrice; the saving is their difference. For example, 300 -
								// 250 gives 50.
								tvSuiteCankao.setText(DataUtils.editPriceStr(binding.get("totalPrice").toString()));
								tvSuitePrice.setText(DataUtils.editPriceStr(binding.get("bindingPrice").toString()));
								tvReduce.setText(DataUtils.editPriceStr(String.valueOf(
										Double.parseDouble(String.valueOf(binding.get("totalPrice"))) - Double.parseDouble(String.valueOf(binding.get("bindingPrice"))))));//打包价比起参考价节省了多少
								Button buy = (Button) bindingInfoView.findViewById(R.id.bingbuy);
								//立即购买button注册OnClick事件。
								buy.setOnClickListener(new OnClickListener() {
									// The cart request uses PUR_TYPE_BINDING with the promotionId
									// as pids and quantity 1. It captures this loop pass's binding
									// map, so each button adds its own promotion.
									@Override
									public void onClick(View v) {
										//着手生成组合产品信息。
										String param = new ParamVo()
												.put("cartType", "0")
												.put("purType", PUR_TYPE_BINDING)
												.put("pids", binding.get("promotionId").toString())
												.put("purQuantity", "1")
												.put("needCartDetail", "true")//服务端接受到的是字符串的true
												.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
										
										//组放Url串
										String url = parent.getString(R.string.url_add_cart)
												+ param;
										RequestVo reqvo = new RequestVo(url, parent, null, false, false);
										/* 请求服务器 */
										parent.showProgressDialog(null);
										// On success, the cart badge count is the sum of itemCount
										// over the returned list, as for recommended sets.
										parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
											@Override
											public void processData(ResultVo result, boolean isSuccess) {
												if (result != null
														&& "1".equals(result.getStatus())) {
													parent.showMessage("加入购物车成功！");
													// 新添加进购物车的商品总数。
													List<Map<String,Object>> list = result.getList();
													if(list.size() == 0) { parent.closeProgressDialog(); return; }
													int shoppingCardNum = 0;
													for(int i = 0; i < list.size(); i++){
														shoppingCardNum +=  Integer.parseInt(list.get(i).get("itemCount").toString());
													}
													
													DataUtils.setShoppingCardCount(parent, shoppingCardNum);
												}else{
													parent.showMessage(result.getMessage());
												}
												parent.closeProgressDialog();
											}

										});

									}
								});
								
								// The finished suite view is appended after its buy button is
								// wired.
								linearBingding.addView(bindingPromotionView);
							}
						}else{
							// With no bindings, the container is emptied and hidden.
							linearBingding.removeAllViews();
							linearBingding.setVisibility(View.GONE);
						}
						
					} else {
						parent.showMessage(result.getMessage());
					}
					parent.closeProgressDialog();
				}

				
			});

		}		
		
	}
	
	/**
	 * Focus styling for views that register this page as their focus listener.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The focused view gets the focus border. On losing focus, the view whose id equals
		// currentClickedTitleId gets the filled border and any other view the plain border.
		if(hasFocus){
			Log.d("page-debug", "ProductPage.onFocusChange(): hasFocus");
			v.setBackgroundResource(R.drawable.focus_border);
		}else if(v.getId() == currentClickedTitleId.intValue()){
			
			v.setBackgroundResource(R.drawable.border_bgcolor);
		}else{
			Log.d("page-debug", "ProductPage.onFocusChange(): focus gone...");
			v.setBackgroundResource(R.drawable.border);
		}
	}
	
	
	/**
	 * Replaces the contents of one pane with the comment list of the given type ("all", "good",
	 * "medium" or "bad"). It also appends the comment count to the matching title. The productId
	 * and mTabHost parameters are not read; the pid always comes from paramMap.
	 */
	private void genCommentTab(String productId, final String commentType, final ViewGroup oneTabPage, final TabHost mTabHost){
		// The pane is emptied straight away, before the request returns, so old content, including
		// the pane's original layout, is gone even if the request fails.
		oneTabPage.removeAllViews();

		ParamVo paramVo = new ParamVo();
		// The comment query sends pid and type, followed by the link cookie.
		paramVo.put("pid", (String) paramMap.get("productId"))
				.put("type", commentType)
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_product_comments)
				+ param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		// Appends the count to the title and builds one vertical, focusable list of comment rows.
		// Status "2" is handled separately: the title shows a count of 0 and focus is redirected.
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				// good, medium and bad map to titles 3, 4 and 5. "all" matches none, so textview
				// stays null and no title is labelled for it.
				RadioButton textview = null;
				// The count is appended to the title's current text. A second call for the same
				// type therefore adds a second " ( n )".
				if(commentType.equals("good")){
					textview = (RadioButton) parent.findContentViewById(R.id.rb_product_03);
					
				}else if (commentType.equals("medium")){
					textview = (RadioButton) parent.findContentViewById(R.id.rb_product_04);
					
				}else if (commentType.equals("bad")){
					textview = (RadioButton) parent.findContentViewById(R.id.rb_product_05);
					
				}
				
				if (result != null && "1".equals(result.getStatus())) {
					List<Map<String, Object>> resultList = result.getList();
					// An empty result list labels the title with 0 and returns early, after
					// closing the dialog itself.
					if(textview != null && resultList.size() == 0){
						
						textview.setText(textview.getText() + String.format(" ( %s )", String.valueOf(0)));
						parent.closeProgressDialog();
						return;
					}else if (resultList.size() > 0) {
						// The first entry holds allCount for the title label and the commentInfo
						// list for the rows.
						Map<String, Object> info = resultList.get(0);
						if(textview != null) textview.setText(textview.getText() + String.format(" ( %s )", String.valueOf(info.get("allCount"))));
													
						Log.d("xxxq: ", "查看评论接口：info: " + info);
						
						List<Map<String, Object>> commentInfoMapList = (List<Map<String, Object>>) info.get("commentInfo");
						
						// All rows go into one new LinearLayout, which becomes the pane's only
						// child.
						if(commentInfoMapList.size() > 0){
							
							
							// The whole list is a single focus stop with a selector background, so
							// the remote focuses the list rather than each row.
							LinearLayout commentsLinearLayout = new LinearLayout(parent);
							commentsLinearLayout.setOrientation(LinearLayout.VERTICAL);
							commentsLinearLayout.setFocusable(true);
							commentsLinearLayout.setFocusableInTouchMode(true);
							commentsLinearLayout.setBackgroundResource(R.drawable.selector_common_list);
							
							// Each row shows the score, time, content, reply count, user name,
							// level and avatar. The comment and product ids go into hidden views
							// that customView reads.
							for(Map<String, Object> ele : commentInfoMapList){
								View productComment = parent.getLayoutInflater().inflate(R.layout.tabpage_5_product_comment, null);
								
								//处理 item 详情
								RatingBar rbScore = (RatingBar) productComment.findViewById(R.id.score);
								// The score is applied as raw RatingBar progress, so its scale
								// depends on the layout's max and step size.
								rbScore.setProgress(Integer.parseInt(String.valueOf(ele.get("score"))));
								
								//去掉末尾.0
								TextView tvCreateAt = ((TextView) productComment.findViewById(R.id.createAt));
								// Removes the ".0" of a fractional-seconds suffix. For example,
								// "12:30:45.0" becomes "12:30:45". replace acts on every ".0" in
								// the text, not only the last.
								String createAt = String.valueOf(ele.get("createAt"));
								if(createAt.contains(".0")) createAt = createAt.replace(".0", "");
								tvCreateAt.setText(createAt);
								
								TextView tvContent = ((TextView) productComment.findViewById(R.id.content));
								tvContent.setText(String.valueOf(ele.get("content")));
								
								TextView tvReplyNum = (TextView) productComment.findViewById(R.id.replyNum);
								tvReplyNum.setText(String.valueOf(ele.get("replyNum")));
								
								TextView tvHiddenCommentId = (TextView) productComment.findViewById(R.id.hiddenCommentId);
								tvHiddenCommentId.setText(String.valueOf(ele.get("commentId")));
								
								TextView tvHiddenProductId = (TextView) productComment.findViewById(R.id.hiddenProductId);
								tvHiddenProductId.setText(String.valueOf(ele.get("pid")));
								
								// The reply button opens the reply dialog. customView finds the
								// hidden ids through the button's parent, so the button must sit
								// in the same layout as those views.
								Button btnReply = (Button) productComment.findViewById(R.id.reply);
								btnReply.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										customView(v);
										
									}
								});
								
								
								
								ImageView ivUserImage = (ImageView) productComment.findViewById(R.id.userImage);
								// The avatar is loaded only when userImage is not empty, so rows
								// without one keep the layout's default image.
								String userHeadImageUrl = (ele.get("userImage")).toString();
								if(!userHeadImageUrl.equals("")){
									ImageUtil.loadImage(parent, ivUserImage, CommonUtil.getImageServer() + userHeadImageUrl);
								}
								
								TextView tvUserName = (TextView) productComment.findViewById(R.id.userName);
								tvUserName.setText(String.valueOf(ele.get("userName")));
								
								TextView tvUserLevelName = (TextView) productComment.findViewById(R.id.userLevelName);
								tvUserLevelName.setText(String.valueOf(ele.get("userLevelName")));
								
								commentsLinearLayout.addView(productComment);
								
								//评论之间的水平分隔线
								ImageView hLine = new ImageView(parent);
								// After every comment, including the last, comes a gold separator
								// line and then an empty spacer with 10 px top and bottom padding.
								hLine.setBackgroundResource(R.drawable.product_detail_page_gold_line);
								commentsLinearLayout.addView(hLine);
								
								ImageView hiddenView = new ImageView(parent);
								hiddenView.setPadding(0, 10, 0, 10);
								commentsLinearLayout.addView(hiddenView);
							}
							
							// The list is added only when there is at least one comment.
							oneTabPage.addView(commentsLinearLayout);
							
						}
						
						
					}
					
				}else if(result != null && "2".equals(result.getStatus())){
					
					// Status "2" also labels the title with a count of 0.
					try {
						textview.setText(textview.getText() + String.format(" ( %s )", String.valueOf(0)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The title's down focus points to itself, so pressing down on a comment title
					// with no comments leaves focus where it is.
					if(textview != null) textview.setNextFocusDownId(textview.getId());
					// Every child of body_menu sends right focus to the first title. body_menu is
					// searched in the whole activity, not only the content layout.
					RadioGroup rg = (RadioGroup) parent.findViewById(R.id.body_menu);
					for (int i = 0; i < rg.getChildCount(); i++) {
						// 处理全部挡板的右移
						rg.getChildAt(i).setNextFocusRightId(R.id.rb_product_01);
					}
					
		
				}else {
					// Any other status shows the server's message.
					parent.showMessage(result.getMessage());
				}
				parent.closeProgressDialog();
			}

		});

		
	}


	/**
	 * Click handling for views that register the page as their listener. The switch has only a
	 * default case, so every click is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Enters comment mode: relabels the titles, fills panes 2 to 5 with the all, good, medium and
	 * bad comments, then checks and focuses title 2. The argument is not used.
	 */
	private void showTab5(TextView clicked) {
		// Relabeling first means the counts that genCommentTab appends later attach to the comment
		// labels.
		controllerTabName(true);
		//管理所有评论部分
		final ScrollView tabPage2 = (ScrollView) parent
				.findContentViewById(R.id.tabpage_2_root_roll_container);
		// Pane 2 (the bundle pane) now holds all comments, so in comment mode the title indexes
		// map directly onto comment types.
		genCommentTab((String) paramMap.get("productId"), "all", tabPage2, mTabHost);
		
		
		//管理好评部分
		final ScrollView tabPage3 = (ScrollView) parent
				.findContentViewById(R.id.tabpage_3_root_roll_container);
		// The four requests go out together; each callback closes the progress dialog
		// independently.
		genCommentTab((String) paramMap.get("productId"), "good", tabPage3, mTabHost);
		
		//管理中评部分
		final ScrollView tabPage4 = (ScrollView) parent
				.findContentViewById(R.id.tabpage_4_root_roll_container);
		genCommentTab((String) paramMap.get("productId"), "medium", tabPage4, mTabHost);
		
		//管理差评部分
		final ScrollView tabPage5 = (ScrollView) parent
				.findContentViewById(R.id.tabpage_5_root_roll_container);
		genCommentTab((String) paramMap.get("productId"), "bad", tabPage5, mTabHost);
		
		((RadioButton)rgProduct.getChildAt(1)).post(new Runnable() {
			@Override
			public void run() {
				((RadioButton)rgProduct.getChildAt(1)).requestFocus();
				((RadioButton)rgProduct.getChildAt(1)).requestFocusFromTouch();
			}
		});
	
		((RadioButton)rgProduct.getChildAt(1)).setChecked(true);

	}
	
	/**
	 * Sets the five titles to comment-category labels when isComment is true and to the
	 * product-section labels otherwise. Children past the fifth keep their text.
	 */
	private void controllerTabName(boolean isComment){
		for (int i = 0; i < rgProduct.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rgProduct.getChildAt(i);
			if(isComment){
				switch (i) {
				case 0:
					rb.setText("返回");
					break;
				case 1:
					rb.setText("全部评论");
					break;
				case 2:
					rb.setText("好评");
					break;
				case 3:
					rb.setText("中评");
					break;	
				case 4:
					rb.setText("差评");
					break;
				default:
					break;
				}
			}else{
				switch (i) {
				case 0:
					rb.setText("商品购买");
					break;
				case 1:
					rb.setText("套装购买");
					break;
				case 2:
					rb.setText("商品详情");
					break;
				case 3:
					rb.setText("包装配送");
					break;	
				case 4:
					rb.setText("评论");
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * <h2>获取真实的商品显示状态。</h2>
	 * 根据服务器端反馈的SHOWSTATUS部分对应的值匹配统一的专用字符串。
	 *@param showStatus 服务器端返回的商品当前展示状态。
	 *@return 与服务器端返回的商品当前展示状态对应的字符串描述。
	 */
	private String getShowStatusText(String showStatus){
		// Maps codes "1" to "5" to fixed status texts. Code "6", the purchasable state, and any
		// unknown code give an empty string, so the status line is blank.
		return showStatus.equals("1") ? "下架" :
			showStatus.equals("2") ? "正在补货中……" :
				showStatus.equals("3") ? "待售" :
					showStatus.equals("4") ? "已过销售期" :
						showStatus.equals("5") ? "级别不足" : 
							showStatus.equals("6") ? "" : "";
	}

	/*
	 * productIds格式为："id1,id2,...,idn"
	 */
	private String reGenProductIds(View recommendationLinearLayout){
		// Builds the comma-separated pid list of the checked recommendation items, for example
		// "11,12" when the items with hidden pids 11 and 12 are checked. It returns an empty
		// string when none is checked.
		String pids = "";
		
		LinearLayout commendationProductsLinearLayout = (LinearLayout) recommendationLinearLayout.findViewById(R.id.products);
		// The "+" separator ImageViews are skipped by the LinearLayout check, so only product
		// items are read.
		for(int i = 0; i < commendationProductsLinearLayout.getChildCount(); i++){
			View view = commendationProductsLinearLayout.getChildAt(i);
			
			if(view instanceof LinearLayout){
				LinearLayout oneProduct = (LinearLayout)commendationProductsLinearLayout.getChildAt(i);
				
				CheckBox cb = (CheckBox) oneProduct.findViewById(R.id.checkBoxItem);
				
				if(cb.isChecked()){
					TextView tvHiddenProductId = (TextView) oneProduct.findViewById(R.id.hiddenPid);//商品Id存放在这个隐藏控件中。
					
					// Each pid is followed by a comma; the trailing comma is removed after the
					// loop.
					pids += tvHiddenProductId.getText().toString() + ",";
				}
			}
		}
		
		// substring drops only the final comma, and the empty string is left alone, so the length
		// - 1 step never meets an empty string.
		if(!pids.equals("")) pids = pids.substring(0, pids.length()-1);//去掉末尾的逗号
		
		return pids;
	}

	/*评论回复弹窗*/
	public void customView(View source) {
		// Opens a reply dialog for the comment whose reply button is source. Pressing the positive
		// button sends the typed text with that comment's hidden comment id and product id.
		final View tabpage5ProductCommentReply = parent.getLayoutInflater().inflate(R.layout.tabpage_5_product_comment_reply, null);
		new AlertDialog.Builder(parent).setIcon(null).setTitle("回复评论").setView(tabpage5ProductCommentReply)
				.setPositiveButton("发表", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The ids are read from the button's direct parent, so the reply button
						// and the hidden id views must share that parent in the comment row
						// layout.
						View parentView = (View) source.getParent();
						TextView hiddenCommentId = (TextView) parentView.findViewById(R.id.hiddenCommentId);
						String commentId = hiddenCommentId.getText().toString();
						
						Log.d("xqqq", "hiddenCommentId: " + commentId);
						
						
						TextView tvHiddenProductId = (TextView) parentView.findViewById(R.id.hiddenProductId);
						String productId = tvHiddenProductId.getText().toString();
						
						Log.d("xqqq", "hiddenProductId: " + productId);
						
						EditText etContent = (EditText) tabpage5ProductCommentReply.findViewById(R.id.content);
						String content = etContent.getText().toString();
						
						// Unlike the GET-style requests above, the parameters go in a map passed
						// to RequestVo with its first flag set to true, and the link cookie
						// entries are merged into the same map.
						Map<String, String> requestMap = new HashMap<String, String>();
						requestMap.put("pid", productId);
						requestMap.put("commentId", commentId);
						requestMap.put("content", content);
						requestMap.putAll(SharedFileUtil.getInstance(parent)
								.getSLinkdataCookie());
						String url = parent.getString(R.string.url_insert_comment_reply);
						// Success shows a confirmation; otherwise the server's message is shown.
						// The dialog closes as soon as the button is pressed, whatever the result.
						RequestVo reqvo = new RequestVo(url, parent, requestMap, true, false);
						parent.showProgressDialog(null);
						parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
							@Override
							public void processData(ResultVo result, boolean isSuccess) {
								if (result != null
										&& "1".equals(result.getStatus())) {
									parent.showMessage("回复成功！");
								}else{
									parent.showMessage(result.getMessage());
								}
								parent.closeProgressDialog();
							}

						});

					}
				}).create().show();
	}
	
	/**
	 * Called each time an image download in imgGetter finishes or fails, with the count reached so
	 * far.
	 */
	private OnImageDownLoadFinishListener onImageDownLoadFinishListener;
	
	/**
	 * Incremented for each img tag that the tag handler in openDataInWebView receives.
	 */
	int proImageCount;
	private int currentPosition;
	/**
	 * False during the first HTML parse, so imgGetter starts downloads. It is set to true when the
	 * closing html tag is handled, after which imgGetter reads finished bitmaps from lur.
	 */
	boolean isAccessLoadImage;
	/**
	 * Counts finished downloads, successful or not. The listener receives the value before it is
	 * incremented, so the first finish reports 0.
	 */
	private int downImageCount;
	/**
	 * Bitmap cache keyed by image URL, created in openDataInWebView with a limit of 20. With
	 * LruCache's default sizeOf this means at most 20 bitmaps.
	 */
	private LruCache<String, Bitmap> lur;
	private Executor proImageDetail;
	ImageView ivLru;
	/**
	 * Used as the Html.ImageGetter. Images come in two phases: in the download phase it asks the
	 * image loader for each source and returns null, so no picture is shown yet. In the cache
	 * phase it returns a drawable built from the cached bitmap, sized to its intrinsic bounds, or
	 * null when the bitmap is not cached.
	 */
	Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@SuppressWarnings("deprecation")
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			LogCat.e("url:" + source);
			// When this flag is true, the bitmap can come only from lur; nothing is downloaded in
			// this phase.
			if (isAccessLoadImage) {
				LogCat.e("开始正式加载图片 ");
				if (lur.get(source) != null) {
					drawable = new BitmapDrawable(parent.getResources(), lur.get(source));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
			} else {
				LogCat.e("下载图片 proImageCount:" + proImageCount);
				// A throwaway ImageView is the load target, because only the Bitmap passed to the
				// listener is used.
				parent.imageLoader.displayImage(source, new ImageView(parent), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						LogCat.e("onLoadingStarted" + proImageCount);
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						LogCat.e("下载完成失败 proImageCount:" + proImageCount);
						// A failure still notifies the listener, so the text is rebuilt and any
						// images already cached can appear.
						if(onImageDownLoadFinishListener != null){
							onImageDownLoadFinishListener.onImageDownLoadFinish(downImageCount);
						}
						downImageCount++;
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap imageData) {

						// The bitmap is cached under the URI the loader reports. The listener then
						// rebuilds the text, and since isAccessLoadImage is true by then, that
						// pass reads this bitmap from the cache.
						lur.put(imageUri, imageData);
						LogCat.e("下载完成 downImageCount:" + downImageCount);
						if(onImageDownLoadFinishListener != null){
							onImageDownLoadFinishListener.onImageDownLoadFinish(downImageCount);
						}
						downImageCount++;
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}

			return drawable;
		}
	};

	/**
	 * Wraps an HTML fragment in a page with white text in a fixed font and size, and loads it into
	 * the detail WebView. wv must already have been assigned by showTab3.
	 */
	private void openUrlInWebView(final String html) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<html><body><font face=黑体 size=3 color=white>");
		sb.append(html);
		sb.append("</font></body></html>");
		
		// The base URL is null, so the fragment's images and links need absolute URLs to load.
		wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8",null);
	}

	/**
	 * Renders HTML into the tv_web TextView with images. It creates a new cache and thread pool,
	 * parses once to start the image downloads, and re-parses the same HTML through imgGetter
	 * after every finished download.
	 */
	private void openDataInWebView(final String content) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body>");
		sb.append(content);
		sb.append("</body></html>");
		// Creates a fixed pool of 5 threads and stores it in proImageDetail; nothing on this page
		// submits work to it.
		proImageDetail = Executors.newFixedThreadPool(5);
		lur = null;
		// Each call starts from an empty cache of up to 20 bitmaps.
		lur = new LruCache<String, Bitmap>(20);
		ivLru = new ImageView(parent);

		final TextView tv = (TextView) parent.findContentViewById(R.id.tv_web);

		LogCat.e("content: " + sb.toString());
		// Each finished download re-parses the full HTML. This pass has no tag handler, so
		// proImageCount is not changed again.
		setOnImageDownLoadFinishListener(new OnImageDownLoadFinishListener() {
			public void onImageDownLoadFinish(int size) {
				LogCat.e("onImageDownLoadFinish: ");
				tv.setText(Html.fromHtml(sb.toString(), imgGetter, null));
			}
		});

		// First parse: imgGetter runs in the download phase. The tag handler counts img tags and
		// sets isAccessLoadImage when the closing html tag arrives, so later parses use the cache.
		tv.setText(Html.fromHtml(sb.toString(), imgGetter, new TagHandler() {
			@Override
			public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
				if ("img".equals(tag)) {
					proImageCount++;
				}
				// The html tag closes at the end of the parse, after the img tags in the document,
				// which are handled while isAccessLoadImage is still false.
				if ("html".equals(tag) && !opening) {

					isAccessLoadImage = true;
					LogCat.e("html 解析完成 proImageCount:" + proImageCount);
				}
			}
		}));

	}

	/**
	 * A Handler whose messages carry a count in arg1, passed on to the download listener as if a
	 * download had finished.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(onImageDownLoadFinishListener != null){
				onImageDownLoadFinishListener.onImageDownLoadFinish(msg.arg1);
			}
		}
	};

	/**
	 * Fills one gift view: the title, the small image (image server + imageSrc + "_S") and the
	 * minimum quantity. quantityMin is cast to String, so the server must send it as text.
	 */
	private void fillData2GiftView(Map<String, Object> ele, View giftViewGroup) {
		TextView tvGiftTitle = (TextView) giftViewGroup.findViewById(R.id.giftTitle);
		tvGiftTitle.setText((String) ele.get("title"));
		ImageView ivGiftImage = (ImageView) giftViewGroup.findViewById(R.id.giftImage);
		String imageUrl = CommonUtil.getImageServer() + ele.get("imageSrc");
		ImageUtil.loadImage(parent, ivGiftImage, imageUrl + "_S");
		TextView tvGiftQuantity = (TextView) giftViewGroup.findViewById(R.id.giftQuantity);
		tvGiftQuantity.setText((String) ele.get("quantityMin"));
	}
	
	
	/**
	 * Callback interface for imgGetter's downloads; count is the number of downloads finished
	 * before this one.
	 */
	private interface OnImageDownLoadFinishListener {
		void onImageDownLoadFinish(int count);
	}

	/**
	 * Replaces any earlier listener. openDataInWebView sets it on each call, so only the latest
	 * TextView is refreshed.
	 */
	public void setOnImageDownLoadFinishListener(OnImageDownLoadFinishListener onImageDownLoadFinishListener) {
		this.onImageDownLoadFinishListener = onImageDownLoadFinishListener;
	}

	
}
