/*
 * Builds a five-tab product detail screen for a D-pad driven client: a radio-button bar switches a
 * TabHost whose pages are filled from server responses through parent.getDataFromServer, with each
 * request opening a progress dialog that its callback closes. init inflates the pages, wires the
 * bar and loads tab 1 (photos, prices, quantity picker, buy button); choosing bar buttons 2 and 3
 * fetches suite offers and the detail HTML, and button 5 switches the bar into a comment mode that
 * relabels it and loads four comment lists into tab pages 2 to 5. The tabPageTitleClicked flag
 * decides which mode each bar click is handled in, and in comment mode button 1 reopens the page
 * through PageController. All requests take the product id from paramMap, and purchageQuantityMap
 * is the quantity store shared between the picker and the cart listeners.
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
import android.widget.RadioGroup.OnCheckedChangeListener;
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

@SuppressLint("NewApi")
public class ProductPage extends CommonPage implements OnClickListener, OnFocusChangeListener {
	/**
	 * The tab bar; its children are addressed by position 0 to 4 throughout (focus wiring,
	 * relabelling, programmatic checks), so the layout must keep exactly that order.
	 */
	private RadioGroup rgProduct;
	/**
	 * Set when a bundle member button in the detail tab is clicked;
	 * SingleProductInOneBindingOnFocusListener compares against it to colour the selected view.
	 */
	private View currentSelectedSingleProductInOneBinding = null;
	ScrollView tabPage2;
	protected static final int COL_COUNT = 2;
	/**
	 * Compared against view ids in onFocusChange to pick the background of a title that loses
	 * focus.
	 */
	private Integer currentClickedTitleId;
	LinearLayout recommendationLinearLayout;
	private TabHost mTabHost;
	WebView wv;
	private List<LinearLayout> tabpage1BindingOneSingleProductLinearLayoutList = new ArrayList<LinearLayout>();
	private MainActivity parent;
	/**
	 * Caller-supplied parameters; the "productId" entry is read as a String for every request and
	 * passed on when the page is reopened.
	 */
	private Map<String, Object> paramMap;
	Gallery gallery;
	/**
	 * Index of the gallery selection, moved only by the two arrow buttons and kept between 0 and
	 * imageList.size() - 1.
	 */
	private int currentPosition;
	ImageView imageView;
	NumberPickerView numberPickerView;
	/**
	 * Holds one key, "QUANTITY", starting at 1; the picker listener and the promotion callback
	 * write it, and the same map instance is handed to the cart listeners.
	 */
	Map<String, Integer> purchageQuantityMap = new HashMap<String, Integer>();
	/**
	 * The "type" value of the main info response as text; String.valueOf turns a missing value
	 * into "null", which matches none of the type branches.
	 */
	private String currentProductType;
	private String productId;
	RelativeLayout tabPage1;
	private static final String TAG = "ProductPage";
	/**
	 * Purchase type given to the cart listener for bundle products of type 7 or 8; the suite buy
	 * buttons send the same "2" as purType.
	 */
	private static final String PUR_TYPE_BINDING = "2";
	/**
	 * False while the bar shows product tabs, true while it shows comment tabs; it is set by the
	 * comment button and cleared only when button 1 reopens the page.
	 */
	private boolean tabPageTitleClicked;
	/**
	 * Display options for the image loader, used when the first photo is shown in the large image
	 * view.
	 */
	DisplayImageOptions options;
	/**
	 * Photo URLs and their preloaded thumbnails are kept in these two lists with matching indices,
	 * filled by the photo request in showTab1.
	 */
	List<String> imageIds;
	List<ImageView> imageList;
	/**
	 * Only stores inputs and seeds the quantity; no view exists until init runs.
	 */
	public ProductPage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
		this.purchageQuantityMap.put("QUANTITY", 1);
		this.tabPageTitleClicked = false;
		imageIds = new ArrayList<String>();
		imageList = new ArrayList<ImageView>();
	}

	@SuppressLint("NewApi")
	@Override
	public void init() {
		// Must come first: every later findContentViewById lookup resolves against the layout set
		// here.
		this.parent.changeContentLayout(R.layout.tabhost, this.paramMap);

		this.rgProduct = (RadioGroup) this.parent.findContentViewById(R.id.top_menu_product);
		mTabHost = (TabHost) this.parent.findContentViewById(R.id.tabhost);
		// A TabHost found through findViewById needs setup() before addTab, otherwise adding tabs
		// fails.
		mTabHost.setup();
		
		//android图片缓存处理
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.ic_product_default) 
		.showImageOnFail(R.drawable.ic_product_default)
		.showImageForEmptyUri(R.drawable.ic_product_default)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型 RGB_565 省内存
		.build();

		// All five page layouts go into the shared tab content container so the setContent ids
		// below resolve against them.
		LayoutInflater inflater_tab1 = LayoutInflater.from(parent);
		inflater_tab1.inflate(R.layout.tabpage_1, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_2, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_3, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_4, mTabHost.getTabContentView());
		inflater_tab1.inflate(R.layout.tabpage_5, mTabHost.getTabContentView());

		// Indicators are empty TextViews because tab switching is driven by the radio bar; in
		// product mode tab index 0 to 4 matches rb_product_01 to rb_product_05.
		mTabHost.addTab(mTabHost.newTabSpec("tab_test1").setIndicator(new TextView(parent)).setContent(R.id.tabpage_1));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator(new TextView(parent)).setContent(R.id.tabpage_2_root_roll_container));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test3").setIndicator(new TextView(parent)).setContent(R.id.tabpage_3_root_roll_container));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test4").setIndicator(new TextView(parent)).setContent(R.id.tabpage_4_root_roll_container));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test5").setIndicator(new TextView(parent)).setContent(R.id.tabpage_5_root_roll_container));

		// In product mode each bar button shows its tab, may load its data, and points the D-pad
		// down focus of every bar button at that tab's first target; in comment mode buttons 2 to
		// 5 show the comment pages and button 1 leaves comment mode.
		rgProduct.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_product_01:
					// Comment mode: the flag is cleared and a new ProductPage is opened with the
					// same productId, which rebuilds the product layout instead of restoring the
					// labels in place.
					if (tabPageTitleClicked) {
						tabPageTitleClicked = false;
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("productId", (String)paramMap.get("productId"));
						PageController.getInstance().open("ProductPage", parent, param);
						// Returning skips the focus requests at the end, since the current views
						// are being replaced.
						return;
					} else {
						mTabHost.setCurrentTab(0);
						// The first three bar buttons lead down to button1 (previous photo) and
						// the last two to button2 (next photo).
						rgProduct.getChildAt(0).setNextFocusDownId(R.id.button1);
						rgProduct.getChildAt(1).setNextFocusDownId(R.id.button1);
						rgProduct.getChildAt(2).setNextFocusDownId(R.id.button1);
						rgProduct.getChildAt(3).setNextFocusDownId(R.id.button2);
						rgProduct.getChildAt(4).setNextFocusDownId(R.id.button2);

						// Only button1 is checked; both buttons come from the same tab 1 layout.
						if (parent.findContentViewById(R.id.button1) != null) {
							parent.findContentViewById(R.id.button1).setNextFocusUpId(R.id.rb_product_01);
							parent.findContentViewById(R.id.button2).setNextFocusUpId(R.id.rb_product_05);
						}
					}
					break;
				case R.id.rb_product_02:
					// With no recommendation content, down focus from the bar goes to
					// hor_scroll_youhui instead.
					ViewGroup vg = (ViewGroup) parent.findContentViewById(R.id.recommendation);
					if (vg == null ||vg.getChildCount() == 0) {
						controllerFocus(R.id.hor_scroll_youhui);
						if ( parent.findContentViewById(R.id.hor_scroll_youhui) != null)
						parent.findContentViewById(R.id.hor_scroll_youhui).setNextFocusUpId(R.id.rb_product_02);
					}
					// In comment mode tab index 1 holds the "all" comments loaded by showTab5, so
					// no product data is fetched.
					if (!tabPageTitleClicked) {
						showTab2();
					}
					mTabHost.setCurrentTab(1);
					break;
				case R.id.rb_product_03:
					// Its visibility decides where down focus goes: into the bundle member
					// container when shown, otherwise to the tv_web view.
					View view = parent.findContentViewById(R.id.bindingSingleProductContainer);
					if (!tabPageTitleClicked) {
						// Runs on every selection of this button in product mode, so the detail
						// request and its member buttons are rebuilt each time.
						showTab3(tabPage1);
					}
					if (view.getVisibility() == View.VISIBLE) {
						controllerFocus(R.id.bindingSingleProductContainer);
						if (parent.findContentViewById(R.id.bindingSingleProductContainer) != null)
						parent.findContentViewById(R.id.bindingSingleProductContainer).setNextFocusUpId(R.id.rb_product_03); 
					} else {
						controllerFocus(R.id.tv_web);
						if (parent.findContentViewById(R.id.tv_web) != null)
						parent.findContentViewById(R.id.tv_web).setNextFocusUpId(R.id.rb_product_03); 
					}
					mTabHost.setCurrentTab(2);
					break;
				case R.id.rb_product_04:
					// The packaging tab has no request; only the focus target is rewired.
					mTabHost.setCurrentTab(3);
					controllerFocus(R.id.linear_peisong);
					if (parent.findContentViewById(R.id.linear_peisong) != null) {
						parent.findContentViewById(R.id.linear_peisong).setNextFocusUpId(R.id.rb_product_04);
					}
					break;
				case R.id.rb_product_05:
					// showTab5 checks bar index 1 before the flag is set here, so the nested call
					// takes the rb_product_02 branch with the flag still false; showTab2 then
					// finds no recommendation view because genCommentTab has already emptied tab
					// page 2, so it only switches to tab 1.
					if (!tabPageTitleClicked) {
						showTab5(null);
						tabPageTitleClicked = true;
					} else {
						// Already in comment mode: this button shows the "bad" comment page at tab
						// index 4.
						mTabHost.setCurrentTab(4);
					}
					break;
				}
				// Keeps focus on the button just checked so the D-pad down redirects set above
				// start from it.
				parent.findContentViewById(checkedId).requestFocus();
				parent.findContentViewById(checkedId).requestFocusFromTouch();
			}
		});

		// Stored before the bar is checked because the rb_product_03 branch passes this layout to
		// showTab3 to update the sell point title.
		tabPage1 = showTab1();
		 
		//java代码触发临时改变选中
		((RadioButton) rgProduct.getChildAt(0)).setChecked(true);
		((RadioButton) rgProduct.getChildAt(0)).requestFocus(); 
		((RadioButton) rgProduct.getChildAt(0)).requestFocusFromTouch();
		
		// Replaces options with an equal configuration listed in a different builder order.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型 RGB_565 省内存
		.showImageOnLoading(R.drawable.ic_product_default) 
		.showImageOnFail(R.drawable.ic_product_default) 
		.showImageForEmptyUri(R.drawable.ic_product_default) 
		.build(); 
	}

	/**
	 * Makes D-pad down from every bar button lead to the given id; does nothing before rgProduct
	 * is set.
	 */
	private void controllerFocus(int id) {
		if (rgProduct != null) {
			int size = rgProduct.getChildCount();
			for (int i = 0; i < size; i++) {
				rgProduct.getChildAt(i).setNextFocusDownId(id);
			}
		}
	}

	/**
	 * Fetches the main info again, updates the sell point title on tab 1, then shows either the
	 * detail HTML in the WebView or, for bundles, one button per member whose click loads that
	 * member's HTML.
	 */
	private void showTab3(RelativeLayout tabPage1) {
		ScrollView tabPage3 = (ScrollView) parent.findContentViewById(R.id.tabpage_3_root_roll_container);
		
		ParamVo paramVo = new ParamVo();
		// The query carries the product id, selectInfo=mainInfo and port=phone, followed by the
		// stored COOKIE_LINKDATA string appended as is.
		paramVo.put("pid",(String)paramMap.get("productId")).put("selectInfo","mainInfo")
				.put("port", "phone").append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_product_details) + param;
		wv = (WebView) parent.findContentViewById(R.id.web);
		wv.setBackgroundColor(Color.TRANSPARENT);

		// Scrolls the WebView by hand in steps and only releases a key when the page is already at
		// the top or bottom edge.
		wv.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Returning true consumes the key so it scrolls the page. Returning false lets
				// focus leave the WebView, upward to the tab bar once the page is at the top.
				if (keyCode==KeyEvent.KEYCODE_DPAD_UP && event.getAction()==KeyEvent.ACTION_UP){
					if(wv.getScrollY()>0){
						flag = true;
					}
				}else if (keyCode==KeyEvent.KEYCODE_DPAD_UP && event.getAction()==KeyEvent.ACTION_DOWN){  //上移
					if(wv.getScrollY()>0){
						// Steps are capped at 250 and shortened near the top: scrollY 80 scrolls
						// by -80 to land at 0, while scrollY 400 scrolls by -250 to 150.
						float dy = wv.getScrollY();
						if(dy < 100){
							wv.scrollBy(0, -(int) dy);
						}else{
							wv.scrollBy(0, -250);
						}
						
						flag = true;
					}
				}else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN && event.getAction()==KeyEvent.ACTION_DOWN){   //下移事件
					// Remaining distance below the viewport: content 1000 at scale 1.5 is 1500,
					// minus height 600 plus scrollY 850 gives 50, so the page scrolls 50 to the
					// bottom; at 0 or less the key is not consumed and focus may leave.
					float dy = wv.getContentHeight() * wv.getScale() - (wv.getHeight() + wv.getScrollY());
					if (dy <= 0) {
						LogCat.e("到了低端了");
					}else{
						if(dy<100){
							wv.scrollBy(0, (int) dy);
						}else{
							wv.scrollBy(0, 250);
						}
						
						flag = true;
					}
					
				}else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN && event.getAction()==KeyEvent.ACTION_UP){   //下移Up事件
					// On release, the key is consumed unless the page is within 60 pixels of the
					// bottom, so a release near the end lets focus move down.
					float marginY = wv.getContentHeight() * wv.getScale() - (wv.getHeight() + wv.getScrollY());//当前页面滚动到最低端剩余的距离
					if (marginY <= 60) {
						LogCat.e("到了低端了");
					}else{
						flag = true;
					}
				}
				return flag;
			}
		});
		// Followed links load inside this same WebView instead of being handed to another app.
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		RequestVo reqvo = new RequestVo(url, parent, null, false,false);
		// Each request pairs this dialog with the closeProgressDialog at the end of its callback,
		// reached on both success and failure paths.
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {

			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				// Status "1" takes the success path; the first list entry is expected to hold a
				// "mainInfo" map.
				if (result != null && "1".equals(result.getStatus())) {
					List<Map<String, Object>> list = result.getList();
					Map<String , Object> mainInfo = (Map<String, Object>) list.get(0).get("mainInfo");
					String sellPointTitle = (String) mainInfo.get("sellPointTitle");
					if (sellPointTitle != null) {
						Log.d("xxqq", "sellPointTitle: " + sellPointTitle );
				 		// tabPage1 here is the parameter, the tab 1 layout passed from the bar
				 		// listener.
				 		View productDetailView = tabPage1.findViewById(R.id.productDetail);
				 		TextView tvSellPointTitle = (TextView)productDetailView.findViewById(R.id.sellPointTitle);
				 		tvSellPointTitle.setText(sellPointTitle);
					}
					Log.d("xqqq: ", "mainInfo: " + mainInfo);
					String detail = (String) mainInfo.get("detail");
					// Detail HTML takes precedence; the "INFO" list of bundle members is used only
					// when no detail is present.
					if (detail != null) {
						openUrlInWebView(detail);
					} else {
						List<Map<String, Object>> singleProductListInBindingList = (List<Map<String, Object>>) mainInfo.get("INFO");
						if ( singleProductListInBindingList != null && singleProductListInBindingList.size() > 0) {
							ChangeLineRgView rgPro = (ChangeLineRgView) tabPage3.findViewById(R.id.rg_product_detail);
							// Cleared first so choosing the tab again does not duplicate member
							// buttons.
							rgPro.removeAllViews();
							for (int i = 0, size = singleProductListInBindingList.size(); i < size; i ++) {
								Map<String, Object> ele = singleProductListInBindingList.get(i);
								RadioButton btn = (RadioButton) LayoutInflater.from(parent).inflate(R.layout.item_product_detail, null);
								String proName = String.valueOf(ele.get("PRODUCT_NAME"));
								// String.valueOf gives "null" for a missing value, so both checks
								// map it to empty; a missing NUM yields text like "Name  X ".
								proName = TextUtils.isEmpty(proName) || "null".equals(proName) ? "" : proName;
								String proNum = String.valueOf(ele.get("NUM"));
								proNum = TextUtils.isEmpty(proNum) || "null".equals(proNum) ? "" : proNum;
								btn.setText(proName + " " + " X "+ proNum);
								// The member's DETAIL HTML travels in the tag and is read back by
								// the click handler.
								btn.setTag((String)ele.get("DETAIL"));
								btn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										currentSelectedSingleProductInOneBinding = v;
										openUrlInWebView((String) v.getTag());
									}
								});
								rgPro.addView(btn);
							}
							((RadioButton)rgPro.getChildAt(0)).setChecked(true);
							((RadioButton)rgPro.getChildAt(0)).callOnClick();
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
	 * Wires the photo arrows and quantity picker, then issues two requests: one for main info and
	 * type (which may start a promotion request) and one for photos; returns the tab 1 layout.
	 */
	private RelativeLayout showTab1() {
		View activityGalleryTestView = this.parent.findContentViewById(R.id.activity_gallery_test);
		gallery = (Gallery) activityGalleryTestView.findViewById(R.id.gallery);
		imageView = (ImageView) activityGalleryTestView.findViewById(R.id.imageView);
		
		Button btn1 = (Button) activityGalleryTestView.findViewById(R.id.button1);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first photo.
				if (currentPosition > 0) {
					gallery.setSelection(--currentPosition, true);
				}
			}
		});
		Button btn2 = (Button) activityGalleryTestView.findViewById(R.id.button2);
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the last photo; before the photo response arrives the list is empty, so
				// size - 1 is -1 and nothing moves.
				if (imageList != null && currentPosition < imageList.size() - 1 ) {
					gallery.setSelection(++ currentPosition,true);
				}
			}
		});

		RelativeLayout tabPage1 = (RelativeLayout) parent.findContentViewById(R.id.tabpage_1);
		
		View productDetailView = tabPage1.findViewById(R.id.productDetail);
		numberPickerView = (NumberPickerView) productDetailView.findViewById(R.id.purchaseQuantity);
		// Up focus from both picker buttons goes to the last bar button, index getChildCount() -
		// 1.
		numberPickerView.findViewById(R.id.btn_down).setNextFocusUpId(rgProduct.getChildAt(rgProduct.getChildCount() - 1).getId());
		numberPickerView.findViewById(R.id.btn_up).setNextFocusUpId(rgProduct.getChildAt(rgProduct.getChildCount() - 1).getId());

		numberPickerView.setOnValueChangeListener(new NumberPickerView.OnValueChangeListener() {			
			@Override
			public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
				// A change that lands on the maximum coming straight from 1, other than the step up
				// to 2, is undone by resetting the picker to 1. The quantity map keeps its previous value in that case. Every
				// other change is stored as the new QUANTITY.
				if (oldVal == 1) {
					Log.d("picker.getMaxValue(): ", String.valueOf(picker.getMaxValue()));
					// With maximum 6, a change from 1 to 6 is reset to 1; with maximum 2, a change
					// from 1 to 2 equals oldVal + 1 and is stored.
					if (newVal == picker.getMaxValue() && newVal != oldVal + 1) { 
						Log.d("OnValueChange: ", "newVal == picker.getMaxValue()");
						picker.setValue( 1 );
					} else {
						purchageQuantityMap.put("QUANTITY", newVal);
					}
				} else {
					purchageQuantityMap.put("QUANTITY", newVal);
				}
			}
			
		});
		
		ParamVo paramVo = new ParamVo();
		// Asks for both mainInfo and type so the response decides which branch renders the prices.
		paramVo.put("pid",(String)paramMap.get("productId")).put("selectInfo","mainInfo,type")
				.put("port", "phone").append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_product_details) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false,false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {

			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				if (result != null && "1".equals(result.getStatus())) {
					List<Map<String, Object>> list = result.getList();
					Map<String , Object> info = list.get(0);
					Map<String , Object> mainInfo = (Map<String, Object>) info.get("mainInfo");
					String sellPointTitle = (String) mainInfo.get("sellPointTitle");
					if (sellPointTitle != null) {
						Log.d("xxqq", "sellPointTitle: " + sellPointTitle );
				 		View productDetailView = tabPage1.findViewById(R.id.productDetail);
				 		TextView tvSellPointTitle = (TextView)productDetailView.findViewById(R.id.sellPointTitle);
				 		tvSellPointTitle.setText(sellPointTitle);
					}
					// Types 1, 2 and 99 fetch promotion data, types 7 and 8 render from mainInfo
					// as a bundle, and any other type shows only the sell point title.
					currentProductType = String.valueOf(info.get("type"));
			 		if (currentProductType.equals("1") || currentProductType.equals("2") || currentProductType.equals("99") ) {
			 			//这些类型的商品的信息在促销接口的单品信息
			 			ParamVo paramVo = new ParamVo();
			 			paramVo.put("pid",(String)paramMap.get("productId")).put("selectInfo","single,flash")
			 					.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
			 			String param = paramVo.toString();
			 			String url = parent.getString(R.string.url_get_promotion_info_new) + param;
			 			RequestVo reqvo = new RequestVo(url, parent, null, false,false);
			 			parent.showProgressDialog(null);
			 			parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			 				// Held in the callback object and passed to the cart listener: "3" for
			 				// a flash offer, "1" for a single promotion or a plain product.
			 				private String currentProductPurType;

							@Override
				 			public void processData(ResultVo result, boolean isSuccess) {
				 				if (result != null && "1".equals(result.getStatus())) {
				 					List<Map<String, Object>> list = result.getList();
				 					Map<String , Object> info = list.get(0);
				 					Map<String , Object> productInfo = (Map<String, Object>) info.get("PRODUCT_INFO");
				 					View productDetailView = tabPage1.findViewById(R.id.productDetail);
				 					TextView tvTitle = (TextView)productDetailView.findViewById(R.id.title);
				 					tvTitle.setText((String)productInfo.get("productName"));
				 					TextView tvEnglishName = (TextView)productDetailView.findViewById(R.id.englishName);
				 					tvEnglishName.setText((String)productInfo.get("englishName"));
				 					// Example: minBuyNum 2 and maxBuyNum 12 give a picker from 2
				 					// to 12 that starts at 2, and QUANTITY is set to 2 as well.
				 					numberPickerView.setMinValue(Integer.parseInt(productInfo.get("minBuyNum").toString()));
				 					numberPickerView.setMaxValue(Integer.parseInt(productInfo.get("maxBuyNum").toString()));
				 					numberPickerView.setValue(Integer.parseInt(productInfo.get("minBuyNum").toString()));
				 					purchageQuantityMap.put("QUANTITY",Integer.parseInt(productInfo.get("minBuyNum").toString()));
				 					TextView tvMarketPrice = (TextView)productDetailView.findViewById(R.id.marketPrice);
				 					// The price is shown formatted and also parsed so each branch
				 					// can compute the saving against its final price.
				 					String marketPriceStr = DataUtils.editPriceStr((String)productInfo.get("price"));
				 					Double marketPrice = Double.parseDouble((String)productInfo.get("price"));
				 					tvMarketPrice.setText(marketPriceStr);
				 					Map<String, Object> flash = (Map<String, Object>) info.get("FLASH");
				 					Map<String, Object> single = (Map<String, Object>) info.get("SINGLE");
				 					TextView tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel = (TextView)productDetailView.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label);
				 					TextView tvCyvovoPriceOrFlashPriceOrPromotionPrice = (TextView)productDetailView.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice);
				 					TextView txReduce = (TextView)productDetailView.findViewById(R.id.reduce);
				 					TextView tvShowStatusText = (TextView)productDetailView.findViewById(R.id.showStatusText);
				 					ImageButton ibBuy = (ImageButton)productDetailView.findViewById(R.id.buy);
				 					// A non-empty FLASH map wins over a non-empty SINGLE map, and
				 					// with neither the productInfo salePrice is used; each branch
				 					// sets the label, the final price, the saving, the status text
				 					// and the buy button state.
				 					if(flash != null && flash.keySet().size() > 0) {
				 						currentProductPurType = "3";
				 						List<Map<String, Object>> gifts = (List<Map<String, Object>>) flash.get("GIFTS");
				 	 					ViewGroup giftGroup = (ViewGroup)productDetailView.findViewById(R.id.giftGroup);
				 	 					// Gift views are appended to giftGroup and the container
				 	 					// is made visible only when at least one gift exists.
				 	 					if ( gifts != null && gifts.size() > 0) {
				 	 						tabPage1.findViewById(R.id.giftContainer).setVisibility(View.VISIBLE);
				 	 						for (Map<String, Object> ele : gifts) {
				 	 							View gift = ProductPage.this.parent.getLayoutInflater().inflate(R.layout.tabpage_1_product_gift, null);
				 	 							fillData2GiftView(ele, gift);
				 	 							giftGroup.addView(gift);
				 	 						}
				 	 					}

				 	 					tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("闪购价：");
				 	 					Double finalPrice = Double.parseDouble((String)flash.get("FINAL_PRICE"));
				 	 					tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(DataUtils.editPriceStr(finalPrice.toString()));
				 	 					// Saving is price minus final price: "299" and "199" pass
				 	 					// 100.0 to editPriceStr.
				 	 					txReduce.setText(DataUtils.editPriceStr(String.valueOf(marketPrice - finalPrice)));

				 	 					Log.d("detail-log", "showStatus的开始（if(flash != null && flash.keySet().size() > 0) {）：");
				 	 					String showStatus = (String)flash.get("SHOWSTATUS");
				 	 					String showStatusText = getShowStatusText(showStatus);
				 	 					tvShowStatusText.setText(showStatusText);
				 	 					Log.d("detail-log", "showStatus的结束：" + "showStatus: " + showStatus + ", showStatusText: " + showStatusText);
				 	 					// Only status "6" leaves buying possible; every other
				 	 					// status disables the buy button.
				 	 					if(!showStatus.equals("6")) {
				 	 						ibBuy.setEnabled(false);
				 	 					}

				 					}else if(single != null && single.keySet().size() > 0) {
				 						currentProductPurType = "1";
				 						List<Map<String, Object>> gifts = (List<Map<String, Object>>) single.get("GIFTS");
				 						if ( gifts != null && gifts.size() > 0) {
				 	 						tabPage1.findViewById(R.id.giftContainer).setVisibility(View.VISIBLE);
				 	 						ViewGroup giftGroup = (ViewGroup)productDetailView.findViewById(R.id.giftGroup);
				 	 						for (Map<String, Object> ele : gifts) {
				 	 							View gift = ProductPage.this.parent.getLayoutInflater().inflate(R.layout.tabpage_1_product_gift, null);
				 	 							fillData2GiftView(ele, gift);
				 	 							giftGroup.addView(gift);
				 	 						}
				 	 					}
				 	 					tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("促销价：");
				 	 					String finalPriceStr = DataUtils.editPriceStr((String)single.get("FINAL_PRICE"));
				 	 					Double finalPrice = Double.parseDouble((String)single.get("FINAL_PRICE")); 
				 	 					tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(finalPriceStr);
				 	 					
				 	 					String txReduceStr = DataUtils.editPriceStr(marketPrice - finalPrice);
				 	 					txReduce.setText(txReduceStr);

				 	 					Log.d("detail-log", "showStatus的开始（} else if (single != null && single.keySet().size() > 0) {）：");
				 	 					String showStatus = (String)single.get("SHOWSTATUS");
				 	 					String showStatusText = getShowStatusText(showStatus);
				 	 					tvShowStatusText.setText(showStatusText);
				 	 					Log.d("detail-log", "showStatus的结束：" + "showStatus: " + showStatus + ", showStatusText: " + showStatusText);
				 	 					if(!showStatus.equals("6")) {
				 	 						ibBuy.setEnabled(false);
				 	 					}
				 					}else {
				 						currentProductPurType = "1";
				 	 					tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("网酒价：");
				 	 					Double finalPrice = Double.parseDouble((String)productInfo.get("salePrice"));
				 	 					tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(DataUtils.editPriceStr(finalPrice.toString()));
				 	 					Log.d("detail-log", "marketprice: " + marketPrice + ", finalPrice: " + finalPrice);
				 	 					txReduce.setText(DataUtils.editPriceStr(String.valueOf(marketPrice - finalPrice)));

				 	 					Log.d("detail-log", "showStatus的开始（} else {）：");
				 	 					String showStatus = (String)productInfo.get("showStatus");
				 	 					String showStatusText = getShowStatusText(showStatus);
				 	 					tvShowStatusText.setText(showStatusText);
				 	 					Log.d("detail-log", "showStatus的结束：" + "showStatus: " + showStatus + ", showStatusText: " + showStatusText);
				 	 					if(!showStatus.equals("6")) {
				 	 						ibBuy.setEnabled(false);
				 	 					}
				 					}
				 					// Same view as ibBuy; the cart listener is attached even when
				 					// the button was disabled above.
				 					View buy = productDetailView.findViewById(R.id.buy);
				 					buy.setOnClickListener(new CartButtonOnClickListener(ProductPage.this.parent, currentProductPurType, productInfo, purchageQuantityMap));
				 				} else {
				 					parent.showMessage(result.getMessage());
				 				}
				 			   parent.closeProgressDialog();
				 		   }
				 	  });
			 		} else if (currentProductType.equals("7") || currentProductType.equals("8")) {
				 		View productDetailView1 = tabPage1.findViewById(R.id.productDetail);
				 		
				 		TextView tvTitle = (TextView)productDetailView1.findViewById(R.id.title);
				 		tvTitle.setText((String)mainInfo.get("PRODUCT_NAME"));
				 		TextView tvEnglishName = (TextView)productDetailView1.findViewById(R.id.englishName);
				 		tvEnglishName.setText("");
     					List<Map<String, Object>> singleProductListInBindingList = (List<Map<String, Object>>) mainInfo.get("INFO");
     					if ( singleProductListInBindingList != null && singleProductListInBindingList.size() > 0) {
     						LinearLayout bindingSingleProductContainer = (LinearLayout)productDetailView1.findViewById(R.id.bindingSingleProductContainer);
     						// One row per bundle member with its name and count; missing values
     						// appear as "null" through String.valueOf.
     						for (Map<String, Object> ele : singleProductListInBindingList) {
     							LinearLayout tabpage1BindingOneSingleProductLinearLayout = (LinearLayout) ProductPage.this.parent.getLayoutInflater().inflate(R.layout.tabpage_1_binding_one_single_product, null);
     							TextView productName = (TextView)tabpage1BindingOneSingleProductLinearLayout.findViewById(R.id.name);
     							productName.setText(String.valueOf(ele.get("PRODUCT_NAME")));
     							TextView num = (TextView)tabpage1BindingOneSingleProductLinearLayout.findViewById(R.id.num);
     							num.setText(String.valueOf(ele.get("NUM")));
     							
     							bindingSingleProductContainer.addView(tabpage1BindingOneSingleProductLinearLayout);
     						}
       					}
				 		TextView tvMarketPrice = (TextView)productDetailView1.findViewById(R.id.marketPrice);
				 		// Example: PRICE 500 and SALE_PRICE 420 give a saving of 80.0.
				 		Double dMarketPrice = Double.parseDouble(String.valueOf(mainInfo.get("PRICE")));
				 		tvMarketPrice.setText(DataUtils.editPriceStr(dMarketPrice.toString()));
				 		TextView tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel = (TextView)productDetailView1.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label);
				 		tvCyvovoPriceOrFlashPriceOrPromotionPriceLabel.setText("网酒价");
				 		TextView tvCyvovoPriceOrFlashPriceOrPromotionPrice = (TextView)productDetailView1.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice);
				 		Double dSalePrice = Double.parseDouble(mainInfo.get("SALE_PRICE").toString());
				 		tvCyvovoPriceOrFlashPriceOrPromotionPrice.setText(DataUtils.editPriceStr(dSalePrice.toString()));
						TextView txReduce = (TextView)productDetailView1.findViewById(R.id.reduce);
						txReduce.setText(DataUtils.editPriceStr(String.valueOf(dMarketPrice - dSalePrice)));
						TextView tvShowStatusText = (TextView)productDetailView1.findViewById(R.id.showStatusText);
						// A missing PRODUCT_STATUS becomes "null", which shows empty status text
						// and disables the buy button.
						String showStatus = String.valueOf(mainInfo.get("PRODUCT_STATUS"));
						String showStatusText = getShowStatusText(showStatus);
	 					tvShowStatusText.setText(showStatusText);
	 					ImageButton ibBuy = (ImageButton)productDetailView1.findViewById(R.id.buy);
	 					if(!showStatus.equals("6")) {
	 						ibBuy.setEnabled(false);
	 					}
	 					// The whole mainInfo map and purchase type "2" go to the cart listener
	 					// together with the shared quantity map.
	 					ibBuy.setOnClickListener(new CartButtonOnClickListener(ProductPage.this.parent, PUR_TYPE_BINDING, mainInfo, purchageQuantityMap));
			 		}
			 		
				} 
				// Runs on any status; this callback shows no failure message.
				parent.closeProgressDialog();
			}
		});
		
		// Third request of this method, asking only for the photo list.
		ParamVo paramVo1 = new ParamVo();
		paramVo1.put("pid",(String)paramMap.get("productId")).put("selectInfo","photos")
				.put("port", "phone").append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		
		
		// Reuses the param and url locals from the first request.
		param = paramVo1.toString();
		url = parent.getString(R.string.url_get_product_details) + param;
		RequestVo reqvo1= new RequestVo(url, parent, null, false,false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo1, new DataCallback<ResultVo>() {
			
			@Override
			public void processData(ResultVo result,
					boolean isSuccess) {
				if (result != null && "1".equals(result.getStatus())) {
					List<Map<String, Object>> list = result.getList();
					Map<String , Object> info = list.get(0);
					Log.d("detail-log", "fafen info: " + info);
					List<Map<String, Object>> photoList = (List<Map<String, Object>>) info.get("photos");
					// Each photo source becomes a URL on a fixed image host with an "_M" suffix,
					// added to both parallel lists and preloaded into its own ImageView.
					for (Map<String, Object> ele : photoList) {
						String imageUrl =  "http://img0.shop.example/" + ele.get("source") + "_M";
						imageIds.add(imageUrl);
						ImageView image = new ImageView(ProductPage.this.parent);
						ImageUtil.loadImage(ProductPage.this.parent, image ,imageUrl);
						imageList.add(image);
					}
					// Returns the stored ImageView for each position instead of recycling
					// convertView, resetting its square size and styled gallery background on
					// every call.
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
							Log.d("xxqq", "public View getView(int position, View convertView, ViewGroup parent) {:position: " + position  );
							ImageView imageView = imageList.get(position);
							
							imageView.setLayoutParams(new Gallery.LayoutParams(parent.getResources().getDimensionPixelSize(R.dimen.s_100), parent.getResources().getDimensionPixelSize(R.dimen.s_100))); 

						    TypedArray typedArray = ProductPage.this.parent.obtainStyledAttributes(R.styleable.Gallery);
						    imageView.setBackgroundResource(typedArray.getResourceId(0, 0));

							// Thumbnails are not focusable so D-pad focus stays on the arrow
							// buttons, which move the gallery through setSelection.
							imageView.setFocusable(false);
							imageView.setFocusableInTouchMode(false);
							return imageView;
						}
					};
					gallery.setAdapter(adapter);
					// Every selection change loads that photo's URL into the large image view.
					gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							Log.d("xxqq", "public void onItemSelected(AdapterView<?> parent, View view,:positon: " + position  );
							ImageUtil.loadImage(ProductPage.this.parent, imageView, imageIds.get(position));
						}
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					
					// Shows the first photo at once instead of waiting for a selection event.
					if (imageIds.size() > 0) {
						parent.imageLoader.displayImage(imageIds.get(0), imageView, options);
					}
					
					// Returns false so no key is consumed here and the gallery keeps its default
					// handling.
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
		// The returned layout is what init stores and what showTab3 writes the sell point title
		// into.
		return tabPage1;
	}

	/**
	 * Issues two requests for tab 2: a recommendation group shown as checkable items with running
	 * totals, and the bundle suites from the promotion API, each with its own buy button.
	 */
	private void showTab2() {
		
		Map<String, String> flagMap = new HashMap<String, String>();
		flagMap.put("existsRecommendationOrBundle", "0");

		tabPage2 = (ScrollView) parent.findContentViewById(R.id.tabpage_2_root_roll_container);

		recommendationLinearLayout = (LinearLayout) tabPage2.findViewById(R.id.recommendation);
		
		// After comment mode has emptied tab page 2 this view is gone, and nothing is requested.
		if (recommendationLinearLayout != null) {
			// 获取接口数据 = 》获取数据生成组合，总价
			ParamVo paramVo = new ParamVo();
			paramVo.put("pid",(String)paramMap.get("productId")).put("selectInfo", "recommendation").put("port", "phone").append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
			String param = paramVo.toString();
			String url = parent.getString(R.string.url_get_product_details) + param;
	
			RequestVo reqvo = new RequestVo(url, parent, null, false,false);
			parent.showProgressDialog(null);
			parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
	
				@Override
				public void processData(ResultVo result, boolean isSuccess) {
					if (result != null && "1".equals(result.getStatus())) {
						
						List<Map<String, Object>> list = result.getList();
						Map<String , Object> info = list.get(0);
						Log.d("xxxq: ", "info: " + info);
						List<Map<String, Object>> recommendationMapList = (List<Map<String, Object>>) info.get("recommendation");
						Log.d("xxxq: ", "recommendationMapList: " + recommendationMapList);
	
						// Only the first recommendation group is shown.
						if ( recommendationMapList.size() > 0) {
							Map<String, Object> recommendationMap = recommendationMapList.get(0);
							List<Map<String, Object>> productList = (List<Map<String, Object>>) recommendationMap.get("productlist");
							Double totalCyvovoPrice = 0.0;
							Double totalReducePrice = 0.0;
							LinearLayout recommendationProductsLinearLayout= (LinearLayout)recommendationLinearLayout.findViewById(R.id.products);
							recommendationProductsLinearLayout.removeAllViews();
							Log.e("wj", "推荐套装");
							int size = productList.size();
							if (size != 0) {
								for (int i = 0; i < size; i++) {
									Map<String, Object> ele = productList.get(i);
									LinearLayout  tabpage2RecommendationItem = (LinearLayout) ProductPage.this.parent.getLayoutInflater().inflate(R.layout.tabpage2_recommendation_item, null);
			
									// Every item except the first gets a plus separator before it;
									// i < size always holds inside the loop.
									if (i > 0 && i < size) {
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
				
										params.leftMargin = ProductPage.this.parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.rightMargin = ProductPage.this.parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.topMargin = ProductPage.this.parent.getResources().getDimensionPixelSize(R.dimen.s_50);
										ImageView tabpage2BindingPromotionSeparator = new ImageView(ProductPage.this.parent);
										tabpage2BindingPromotionSeparator.setLayoutParams(params);
										tabpage2BindingPromotionSeparator.setImageResource(R.drawable.product_detail_page_plus);
										recommendationProductsLinearLayout.addView(tabpage2BindingPromotionSeparator);
									}
									ImageView iv = (ImageView)tabpage2RecommendationItem.findViewById(R.id.photo);
									ImageUtil.loadImage(ProductPage.this.parent, iv, CommonUtil.getImageServer() + (String)ele.get("imageSrc") + "_M");
									TextView tvTitle = (TextView)tabpage2RecommendationItem.findViewById(R.id.title);
				 					tvTitle.setText((String)ele.get("productName"));
				 					TextView tvCyvovoPrice = (TextView)tabpage2RecommendationItem.findViewById(R.id.CyvovoPrice);
				 					// The formatted sale price is what reCalcTotalAndReducePrice
				 					// later parses with Double.parseDouble, so editPriceStr output
				 					// must stay parseable.
				 					String salePriceStr = DataUtils.editPriceStr((String)ele.get("salePrice"));
				 					Double salePrice = Double.parseDouble(String.valueOf(ele.get("salePrice")));
									tvCyvovoPrice.setText(salePriceStr);
									recommendationProductsLinearLayout.addView(tabpage2RecommendationItem);
									DataUtils.editPriceStr((String)ele.get("price"));
									Double marketPrice = Double.parseDouble(String.valueOf(ele.get("price")));
									// Initial totals sum every item, written to the suite price
									// and saving fields after the loop.
									totalCyvovoPrice += salePrice;
									String reduceStr = DataUtils.editPriceStr(marketPrice - salePrice);
									double reduce = marketPrice - salePrice;
									// The saving is kept in a TextView so the recalculation can
									// read it back per row.
									TextView tvHiddenReduce = (TextView)tabpage2RecommendationItem.findViewById(R.id.hiddenReduce);
									tvHiddenReduce.setText(reduceStr);
									totalReducePrice += reduce;
									
									TextView tvHiddenPid = (TextView)tabpage2RecommendationItem.findViewById(R.id.hiddenPid);
									tvHiddenPid.setText((String)ele.get("pid"));
			
									CheckBox checkBoxRecommendationProduct = (CheckBox)tabpage2RecommendationItem.findViewById(R.id.checkBoxItem);
			
									checkBoxRecommendationProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											this.reCalcTotalAndReducePrice(buttonView);
										}
			
										// Walks the products container, where item rows are
										// LinearLayouts and separators are ImageViews, and sums
										// price and saving of checked rows; checked rows at 199
										// and 99 with savings 100 and 20 give 298 and 120.
										private void reCalcTotalAndReducePrice(CompoundButton buttonView) {
											Double totalCyvovoPrice = 0.0;
											Double totalReducePrice = 0.0;
											LinearLayout commendationProductsLinearLayout = (LinearLayout)parent
													.findContentViewById(R.id.products);
											for (int i = 0; i < commendationProductsLinearLayout
													.getChildCount(); i++) {
												View view = commendationProductsLinearLayout
														.getChildAt(i);
												if (view instanceof LinearLayout) {
													LinearLayout oneProduct = (LinearLayout)commendationProductsLinearLayout.getChildAt(i);
													CheckBox cb = (CheckBox)oneProduct.findViewById(R.id.checkBoxItem);
													if (cb.isChecked()) {
														TextView tvCyvovoPrice = (TextView)oneProduct.findViewById(R.id.CyvovoPrice);
														TextView tvHiddenReduce = (TextView)oneProduct.findViewById(R.id.hiddenReduce);
														totalCyvovoPrice = totalCyvovoPrice + Double.parseDouble(tvCyvovoPrice.getText().toString());
														totalReducePrice = totalReducePrice + Double.parseDouble(tvHiddenReduce.getText().toString());									}
												}
											}
			
											LinearLayout bindingInfoLinearLayout = (LinearLayout)((LinearLayout)parent.findContentViewById(R.id.recommendation)).findViewById(R.id.bindingInfo);
											TextView tvSuitePrice = (TextView)bindingInfoLinearLayout.findViewById(R.id.suitePrice);
											TextView tvReduce = (TextView)bindingInfoLinearLayout.findViewById(R.id.reduce);
											tvSuitePrice.setText(DataUtils.editPriceStr(totalCyvovoPrice.toString()));
											tvReduce.setText(DataUtils.editPriceStr(totalReducePrice.toString()));
			
										}
									});
								}
	
								View bindingInfo = recommendationLinearLayout.findViewById(R.id.bindingInfo);
								TextView tvSuitePrice = (TextView)bindingInfo.findViewById(R.id.suitePrice);
								tvSuitePrice.setText(DataUtils.editPriceStr(totalCyvovoPrice.toString()));
								TextView tvReduce = (TextView)bindingInfo.findViewById(R.id.reduce);
								tvReduce.setText(DataUtils.editPriceStr(totalReducePrice.toString()));
	
								bindingInfo = recommendationLinearLayout.findViewById(R.id.bindingInfo);
								Button buy = (Button)bindingInfo.findViewById(R.id.buy);
								// Adds the checked items to the cart with purType "1" and quantity
								// 1; with nothing checked an alert is shown instead.
								buy.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Log.d("xxqq: ", "reGenProductIds(  recommendationLinearLayout  ): " + reGenProductIds(recommendationLinearLayout));
										// reGenProductIds walks the checkboxes on each call, so
										// the id list reflects the state at click time.
										if (TextUtils.isEmpty(reGenProductIds(recommendationLinearLayout))){
											AlertUtils.alert(parent, "您还未选中的任何套装产品！");
										} else {
											String param = new ParamVo().put("cartType", "0")
																		.put("purType", "1")
																		.put("pids", reGenProductIds(recommendationLinearLayout))
																		.put("purQuantity", "1")
																		.put("needCartDetail", "true")
																		.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
																		.toString();
									    	String url = parent.getString(R.string.url_add_cart) + param ;
									    	RequestVo reqvo = new RequestVo(url, parent, null, false,false);
									    	parent.showProgressDialog(null);
									    	parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {	   
												@Override
												public void processData(ResultVo result,boolean isSuccess) {
													if (result != null && "1".equals(result.getStatus())) {
														//将购物车数量设置到界面
														parent.showMessage("加入购物车成功！");
														List<Map<String, Object>> list = result.getList();
														// An empty cart list closes the dialog and returns
														// before the count update.
														if (list.size() == 0) { parent.closeProgressDialog(); return; }
														int shoppingCardNum = 0;
														// The cart badge is the sum of itemCount over the
														// returned entries: 2 and 3 give 5.
														for (int i = 0; i < list.size(); i++) {
															shoppingCardNum += Integer.parseInt(list.get(i).get("itemCount").toString());
														}
														DataUtils.setShoppingCardCount(parent, shoppingCardNum);
													} else {
														parent.showMessage(result.getMessage());
													}
													
													parent.closeProgressDialog();
											   }
											});
										}
									}
								});
							} else {
								// An empty product list hides the section; an empty recommendation
								// list also removes its children.
								recommendationLinearLayout.setVisibility(View.GONE);
							}
						} else {
							// 移除layout根下所有的视图并隐藏
							if (recommendationLinearLayout != null) {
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
			
			// Captured by the suite callback, which clears and refills it.
			LinearLayout linearBingding = (LinearLayout) tabPage2.findViewById(R.id.linear_bingding);
			
			Log.e("wj", "捆绑优惠");
			ParamVo paramVo1 = new ParamVo();
			// Asks for single, binding and flash data without the port parameter.
			paramVo1.put("pid",(String)paramMap.get("productId")).put("selectInfo","single,binding,flash")
					.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
			param = paramVo1.toString();
			url = parent.getString(R.string.url_get_promotion_info_new) + param;
			RequestVo reqvo1 = new RequestVo(url, parent, null, false,false);
			parent.showProgressDialog(null);
			parent.getDataFromServer(reqvo1, new DataCallback<ResultVo>() {
	
				@Override
				public void processData(ResultVo result, boolean isSuccess) {
					if (result != null && "1".equals(result.getStatus())) {
						List<Map<String, Object>> list = result.getList();
						Map<String , Object> info = list.get(0);
						List<Map<String, Object>> bindingList = (List<Map<String, Object>>) info.get("BINDING");
						Log.d("detail-log", "fafen binding List: " + bindingList);
	
						// A non-empty list hides the placeholder for having no recommendation or
						// bundle; an empty one hides the suite container instead.
						if ( bindingList.size() > 0) {
							tabPage2.findViewById(R.id.notExistsRecommendationOrBundle).setVisibility(View.GONE);
							linearBingding.removeAllViews();
							for (int j = 0; j < bindingList.size(); j++) {
								LinearLayout  bindingPromotionView = (LinearLayout) ProductPage.this.parent.getLayoutInflater().inflate(R.layout.item_product_bingding_suite, null);
								Map<String, Object> binding = bindingList.get(j);
								LinearLayout productsLinearLayout = (LinearLayout)bindingPromotionView.findViewById(R.id.products);
								List<Map<String, Object>> productInfoList = (List<Map<String, Object>>)binding.get("productInfo");
								Log.d("xxxqqq: ", "productInfoList: " + productInfoList);
								for (int i = 0; i < productInfoList.size(); i++) {
									Map<String, Object> ele = productInfoList.get(i);
									View tabpage2BindingReduceOneProductView = ProductPage.this.parent.getLayoutInflater().inflate(R.layout.tabpage_2__bindingreduce_oneproduct, null);
									String imageSrc = (String)ele.get("imageSrc");
									ImageView photo = (ImageView)tabpage2BindingReduceOneProductView.findViewById(R.id.photo);
									ImageUtil.loadImage(ProductPage.this.parent, photo, CommonUtil.getImageServer() + imageSrc);
									String productName = (String)ele.get("productName");
									TextView title = (TextView)tabpage2BindingReduceOneProductView.findViewById(R.id.title);
									title.setText(productName);
									String salePrice = (String)ele.get("salePrice");
									TextView cyvovoPriceVal = (TextView)tabpage2BindingReduceOneProductView.findViewById(R.id.cyvovoPriceVal);
									cyvovoPriceVal.setText(salePrice);
									// Separators go before every member except the first, as in
									// the recommendation rows.
									if (i > 0) {
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
				
										params.leftMargin = ProductPage.this.parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.rightMargin = ProductPage.this.parent.getResources().getDimensionPixelSize(R.dimen.s_20);
										params.topMargin = ProductPage.this.parent.getResources().getDimensionPixelSize(R.dimen.s_50);
										ImageView tabpage2BindingPromotionSeparator = new ImageView(ProductPage.this.parent);
										tabpage2BindingPromotionSeparator.setLayoutParams(params);
										tabpage2BindingPromotionSeparator.setImageResource(R.drawable.product_detail_page_plus);
										productsLinearLayout.addView(tabpage2BindingPromotionSeparator);
									}
									productsLinearLayout.addView(tabpage2BindingReduceOneProductView);
								} 
								
								View bindingInfoView = bindingPromotionView.findViewById(R.id.bindingInfo);
								TextView tvSuiteTitle = (TextView)bindingInfoView.findViewById(R.id.suit_title);
								tvSuiteTitle.setText(binding.get("PROMOTION_NAME").toString());
								
								TextView tvSuitePrice = (TextView)bindingInfoView.findViewById(R.id.suitePrice);
								TextView tvSuiteCankao = (TextView)bindingInfoView.findViewById(R.id.suitecankaojia);
								TextView tvReduce = (TextView)bindingInfoView.findViewById(R.id.reduce);
	
								// Reference price is totalPrice, suite price is bindingPrice and
								// the saving their difference: 600 and 450 give 150.0.
								tvSuiteCankao.setText(DataUtils.editPriceStr(binding.get("totalPrice").toString()));
								tvSuitePrice.setText(DataUtils.editPriceStr(binding.get("bindingPrice").toString()));
								tvReduce.setText(DataUtils.editPriceStr(String.valueOf(Double.parseDouble(String.valueOf(binding.get("totalPrice"))) - Double.parseDouble(String.valueOf(binding.get("bindingPrice"))))));
	
								Button buy = (Button)bindingInfoView.findViewById(R.id.bingbuy);
								
								buy.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Captures the binding of this loop pass, so each suite
										// button adds its own promotionId with purType "2".
										String param = new ParamVo().put("cartType", "0")
																	.put("purType", "2")
																	.put("pids", binding.get("promotionId").toString())
																	.put("purQuantity", "1")
																	.put("needCartDetail", "true")
																	.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
																	.toString();
								    	String url = ProductPage.this.parent.getString(R.string.url_add_cart) + param ;
								    	RequestVo reqvo = new RequestVo(url, parent, null, false,false);
								    	parent.showProgressDialog(null);
								    	parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {	   
											@Override
											public void processData(ResultVo result,boolean isSuccess) {
												if (result != null && "1".equals(result.getStatus())) {
													//将购物车数量设置到界面
													parent.showMessage("加入购物车成功！");
													List<Map<String, Object>> list = result.getList();
													if (list.size() == 0) { parent.closeProgressDialog(); return; }
													int shoppingCardNum = 0;
													for (int i = 0; i < list.size(); i++) {
														shoppingCardNum += Integer.parseInt(list.get(i).get("itemCount").toString());
													}
													DataUtils.setShoppingCardCount(parent, shoppingCardNum);
												} else {
													parent.showMessage(result.getMessage());
												}
												
												parent.closeProgressDialog();
										   }
										});
										
									}
								});
								linearBingding.addView(bindingPromotionView);
							}
						} else {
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
	 * Clears the page, fetches comments of the given type, appends the count to the matching bar
	 * label and fills the page with one focusable vertical list; the pid comes from paramMap, not
	 * the productId argument.
	 */
	private void genCommentTab(String productId, final String commentType, ViewGroup oneTabPage, TabHost mTabHost) {
		oneTabPage.removeAllViews();
		
		ParamVo paramVo = new ParamVo();
		paramVo.put("pid",(String)paramMap.get("productId")).put("type",commentType).append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_product_comments) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false,false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				// Only good, medium and bad map to a bar button; for "all" the label is null and
				// gets no count.
				RadioButton textview = null;
					if (commentType.equals("good")) {
						textview = (RadioButton)parent.findContentViewById(R.id.rb_product_03);
					} else if (commentType.equals("medium")) {
						textview = (RadioButton)parent.findContentViewById(R.id.rb_product_04);
					} else if (commentType.equals("bad")) {
						textview = (RadioButton)parent.findContentViewById(R.id.rb_product_05);
					}
					if (result != null && "1".equals(result.getStatus())) {
						List<Map<String, Object>> resultList = result.getList();
					
						// 高中低评论内容
						if (textview != null && resultList.size() == 0) {
							textview.setText(textview.getText() + String.format(" ( %s )", String.valueOf(0)));
							parent.closeProgressDialog();
							return;
						}
						if (resultList.size() > 0) {
							Map<String, Object> info = resultList.get(0);
							// 标签名字后面设置个数
							if(textview != null) {
								// Counts are appended to the current text, so each load adds
								// another suffix.
								textview.setText(textview.getText() + String.format(" ( %s )", String.valueOf(info.get("allCount"))));
							}
							Log.d("xxxq: ", "查看评论接口：info: " + info);
							List<Map<String, Object>> commentInfoMapList = (List<Map<String, Object>>) info.get("commentInfo");
							if ( commentInfoMapList.size() > 0) {
								// A single focusable container lets the D-pad select the whole
								// list as one item.
								LinearLayout commentsLinearLayout = new LinearLayout(ProductPage.this.parent);
								commentsLinearLayout.setOrientation(LinearLayout.VERTICAL);
								commentsLinearLayout.setFocusable(true);
								commentsLinearLayout.setFocusableInTouchMode(true);
								commentsLinearLayout.setBackgroundResource(R.drawable.selector_common_list);
								for (Map<String, Object> ele : commentInfoMapList) {
									View productComment = ProductPage.this.parent.getLayoutInflater().inflate(R.layout.tabpage_5_product_comment, null);
									RatingBar rbScore = (RatingBar) productComment.findViewById(R.id.score);
									rbScore.setProgress(Integer.parseInt(String.valueOf(ele.get("score"))));
									TextView tvCreateAt = (TextView) productComment.findViewById(R.id.createAt);
									String createAt = String.valueOf(ele.get("createAt"));
									// Strips every ".0" occurrence, so "18:30:00.0" becomes
									// "18:30:00".
									if (createAt.contains(".0")) createAt = createAt.replace(".0", "");
									tvCreateAt.setText(createAt);
									TextView tvContent = (TextView) productComment.findViewById(R.id.content);
									tvContent.setText(String.valueOf(ele.get("content")));
	
									TextView tvReplyNum = (TextView) productComment.findViewById(R.id.replyNum);
									tvReplyNum.setText(String.valueOf(ele.get("replyNum")));
									TextView tvHiddenCommentId = (TextView) productComment.findViewById(R.id.hiddenCommentId);
									tvHiddenCommentId.setText(String.valueOf(ele.get("commentId")));
									TextView tvHiddenProductId = (TextView) productComment.findViewById(R.id.hiddenProductId);
									tvHiddenProductId.setText(String.valueOf(ele.get("pid")));
	
									Button btnReply = (Button) productComment.findViewById(R.id.reply);
									// customView reads the hidden ids from the reply button's
									// parent, so the button must sit directly in the view that
									// holds hiddenCommentId and hiddenProductId.
									btnReply.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											customView(v);
										}
									});

									ImageView ivUserImage = (ImageView) productComment.findViewById(R.id.userImage);
									// The userImage key must be present; an empty value skips
									// loading the avatar.
									String userHeadImageUrl = ele.get("userImage").toString();
									// 加载评论头像
									if (!userHeadImageUrl.equals("")) {
										ImageUtil.loadImage(ProductPage.this.parent, ivUserImage, CommonUtil.getImageServer() + userHeadImageUrl);
									}
									TextView tvUserName = (TextView) productComment.findViewById(R.id.userName);
									tvUserName.setText(String.valueOf(ele.get("userName")));
									TextView tvUserLevelName = (TextView) productComment.findViewById(R.id.userLevelName);
									tvUserLevelName.setText(String.valueOf(ele.get("userLevelName")));
									commentsLinearLayout.addView(productComment);
									
									// 为每一条评论添加分割线
									ImageView hLine = new ImageView(ProductPage.this.parent);
									hLine.setBackgroundResource(R.drawable.product_detail_page_gold_line);
									commentsLinearLayout.addView(hLine);
									
									// An empty padded ImageView adds spacing below each divider.
									ImageView hiddenView = new ImageView(ProductPage.this.parent);
									hiddenView.setPadding(0, 10, 0, 10);
									commentsLinearLayout.addView(hiddenView);
								}
								oneTabPage.addView(commentsLinearLayout);
							}
						}
					} else if (result != null && "2".equals(result.getStatus())) {
						// 无评论数据时在标签上显示 0 并调整焦点
						try {
							// The try block covers the "all" type, whose label is null.
							textview.setText(textview.getText() + String.format(" ( %s )", String.valueOf(0)));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(textview != null) {
							// Down focus from this label stays on itself, and every body_menu
							// child points right to rb_product_01.
							textview.setNextFocusDownId(textview.getId());
						}
						RadioGroup rg = ((RadioGroup)parent.findViewById(R.id.body_menu));
						for (int i = 0; i < rg.getChildCount(); i++) {
							rg.getChildAt(i).setNextFocusRightId(R.id.rb_product_01);
						}
					} else {
						parent.showMessage(result.getMessage());
					}
					parent.closeProgressDialog();
			   }
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	

	/**
	 * Switches the bar to comment labels and loads all, good, medium and bad comments into tab
	 * pages 2 to 5, which tab indices 1 to 4 show; it then checks bar index 1.
	 */
	private void showTab5(TextView clicked) {
		this.controllerTabName(true);
		ScrollView tabPage2 = (ScrollView) parent.findContentViewById(R.id.tabpage_2_root_roll_container);
		this.genCommentTab((String)paramMap.get("productId"), "all", tabPage2, mTabHost);
		ScrollView tabPage3 = (ScrollView) parent.findContentViewById(R.id.tabpage_3_root_roll_container);
		this.genCommentTab((String)paramMap.get("productId"), "good", tabPage3, mTabHost);
		ScrollView tabPage4 = (ScrollView) parent.findContentViewById(R.id.tabpage_4_root_roll_container);
		this.genCommentTab((String)paramMap.get("productId"), "medium", tabPage4, mTabHost);
		ScrollView tabPage5 = (ScrollView) parent.findContentViewById(R.id.tabpage_5_root_roll_container);
		this.genCommentTab((String)paramMap.get("productId"), "bad", tabPage5, mTabHost);

		((RadioButton) rgProduct.getChildAt(1)).post(new Runnable() { 
			// Posted so it runs after the bar listener has requested focus on rb_product_05,
			// leaving focus on the all-comments button.
			@Override
			public void run() {
				((RadioButton) rgProduct.getChildAt(1)).requestFocus();
				((RadioButton) rgProduct.getChildAt(1)).requestFocusFromTouch();
			}
		});
		 ((RadioButton) rgProduct.getChildAt(1)).setChecked(true); //将此页面的默认聚焦点选为全部评论,这样能和其他页面的默认显示行为一致
	}

	/**
	 * True sets the five comment-mode labels and false the five product labels, matched by child
	 * position; children past index 4 keep their text.
	 */
	private void controllerTabName(boolean flag) {
		for (int i = 0; i < rgProduct.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rgProduct.getChildAt(i);
			if(flag){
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
				}
			}
		}
	}

	/**
	 * Maps status "1" to "5" to display texts; "6" and any other value give empty text, and the
	 * argument must not be null.
	 */
	private String getShowStatusText(String showStatus) {
		return showStatus.equals("1") ? "下架" 
				: showStatus.equals("2") ? "正在补货中……" 
				: showStatus.equals("3") ? "待售" 
				: showStatus.equals("4") ? "已过销售期" 
				: showStatus.equals("5") ? "级别不足" 
				: showStatus.equals("6") ? "" : "";
	}
	
	/**
	 * Fills one gift row with its title, a small "_S" image from the image server and quantityMin,
	 * which must be a String.
	 */
	private void fillData2GiftView(Map<String, Object> ele, View giftViewGroup) {
		TextView tvGiftTitle = (TextView)giftViewGroup.findViewById(R.id.giftTitle);
		tvGiftTitle.setText((String)ele.get("title"));
		
		ImageView ivGiftImage = (ImageView)giftViewGroup.findViewById(R.id.giftImage);
		String imageUrl = CommonUtil.getImageServer() + ele.get("imageSrc");
		ImageUtil.loadImage(parent, ivGiftImage, imageUrl + "_S");

		TextView tvGiftQuantity = (TextView)giftViewGroup.findViewById(R.id.giftQuantity);
		tvGiftQuantity.setText((String)ele.get("quantityMin"));
	}
	
	/**
	 * Wraps the fragment in white text markup and loads it into wv, which showTab3 must have
	 * assigned first.
	 */
	private void openUrlInWebView(String html){
		StringBuffer sb = new StringBuffer();  
		sb.append("<html><body><font face=黑体 size=3 color=white>");
		sb.append(html);
		sb.append("</font></body></html>");
		
		wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null); 
	}
	
	/**
	 * Renders HTML into the tv_web TextView in two phases: the first parse starts downloads
	 * through imgGetter, and each finished download re-parses the text so images come from the
	 * cache.
	 */
	private void openDataInWebView(String content){
		StringBuffer sb = new StringBuffer();  
		sb.append("<html><body>");
		sb.append(content);
		sb.append("</body></html>");
		proImageDetail = Executors.newFixedThreadPool(5);
		lur = null;
		// Without a sizeOf override the cache counts entries, so it keeps up to 20 bitmaps.
		lur = new LruCache<String, Bitmap>(20);
		ivLru = new ImageView(parent);
		final TextView tv = (TextView) parent.findContentViewById(R.id.tv_web);
		LogCat.e("content: " + sb.toString());
		// Each finished or failed download re-renders the whole text, so images appear one by one.
		setOnImageDownLoadFinishListener(new OnImageDownLoadFinishListener() {
			@Override
			public void onImageDownLoadFinish(int size) {
				LogCat.e("onImageDownLoadFinish: ");
				tv.setText(Html.fromHtml(sb.toString(), imgGetter, null));
			}
		});
		
		tv.setText(Html.fromHtml(sb.toString(), imgGetter, new Html.TagHandler() {

			@Override
			public void handleTag(boolean opening, String tag, Editable output,
					XMLReader xmlReader) {
				if ("img".equals(tag)) {
					proImageCount++;
				}
				
				// Reaching the closing html tag switches imgGetter from downloading to serving
				// cached bitmaps.
				if ("html".equals(tag) && !opening) {
					isAccessLoadImage = true;
					LogCat.e("html 解析完成 proImageCount:" + proImageCount);
				}
			}
		}));
	}
	
	/**
	 * Thread pool created in openDataInWebView.
	 */
	private Executor proImageDetail;
	/**
	 * Counts finished downloads; the listener receives the value before it is incremented.
	 */
	private int downImageCount;
	private OnImageDownLoadFinishListener onImageDownLoadFinishListener;
	private LruCache<String, Bitmap> lur;
	int proImageCount;
	boolean isAccessLoadImage;
	ImageView ivLru;
	@SuppressLint("HandlerLeak")
	Html.ImageGetter imgGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			LogCat.e("url:" + source);
			if (isAccessLoadImage) {
				LogCat.e("开始正式加载图片 ");
				
				if (lur.get(source) != null) {
					drawable = new BitmapDrawable(parent.getResources(), lur.get(source));
					drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
			} else {
				LogCat.e("下载图片 proImageCount:" + proImageCount);
				parent.imageLoader.displayImage(source, new ImageView(parent), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						LogCat.e("onLoadingStarted" + proImageCount);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						LogCat.e("下载完成失败 proImageCount:" + proImageCount);
						// Failures also notify so the text is re-rendered after every attempt.
						if (onImageDownLoadFinishListener != null) {
							onImageDownLoadFinishListener.onImageDownLoadFinish(downImageCount);
						}
						
						downImageCount++;
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Cached under the URI reported by the loader, which getDrawable later
						// looks up by source.
						lur.put(imageUri, loadedImage);
						LogCat.e("下载完成 downImageCount:" + downImageCount);
						if (onImageDownLoadFinishListener != null) {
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
	 * Callback fired after each image download attempt with the count so far.
	 */
	private interface OnImageDownLoadFinishListener {
		public void onImageDownLoadFinish (int size);
	}
	
	/**
	 * Forwards msg.arg1 to the download listener on the thread whose Looper created this handler.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (onImageDownLoadFinishListener != null) {
				onImageDownLoadFinishListener.onImageDownLoadFinish(msg.arg1);
			}
		}
	};
	
	/**
	 * Replaces the single listener; only the latest one is notified.
	 */
	public void setOnImageDownLoadFinishListener(OnImageDownLoadFinishListener onImageDownLoadFinishListener) {
		this.onImageDownLoadFinishListener = onImageDownLoadFinishListener;
	}
	
	/**
	 * Shows a reply dialog for a comment; on the positive button it reads the ids hidden next to
	 * the clicked reply button, sends them with the typed content and the cookie map, and reports
	 * the result.
	 */
	public void customView(final View source){     
	        LayoutInflater inflater = this.parent.getLayoutInflater();  
	         final LinearLayout tabpage5ProductCommentReply = (LinearLayout)inflater.inflate(R.layout.tabpage_5_product_comment_reply, null); 

	        new AlertDialog.Builder(parent)  
	        .setIcon(null)//设置标题的图片     
	        .setTitle("回复评论")//设置对话框的标题     
	        .setView(tabpage5ProductCommentReply)     
	        .setPositiveButton("发表", new DialogInterface.OnClickListener() {     
	            @Override     
	            public void onClick(DialogInterface dialog, int which) {     
            		View parentView = (View)source.getParent();
            		TextView hiddenCommentId = (TextView)parentView.findViewById(R.id.hiddenCommentId);
            		String commentId = hiddenCommentId.getText().toString();
            		Log.d("xqqq", "hiddenCommentId: " + commentId);

            		TextView tvHiddenProductId = (TextView)parentView.findViewById(R.id.hiddenProductId);
            		String productId = tvHiddenProductId.getText().toString();
            		Log.d("xqqq", "hiddenProductId: " + productId);

            		EditText etContent = (EditText)tabpage5ProductCommentReply.findViewById(R.id.content);
            		String content = etContent.getText().toString();

            		Map<String, String> requestMap = new HashMap<String, String>();
            		requestMap.put("pid", productId);
            		requestMap.put("commentId",commentId);
            		requestMap.put("content",content);
            		// Cookie entries are merged last, so a cookie key equal to pid, commentId or
            		// content would replace that value.
            		requestMap.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
            		String url = parent.getString(R.string.url_insert_comment_reply);
            		RequestVo reqvo = new RequestVo(url, parent, requestMap, true,false);
            		parent.showProgressDialog(null);
            		
            		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
            			@Override
            			public void processData(ResultVo result, boolean isSuccess) {
                            	if (result != null && "1".equals(result.getStatus())) {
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
		 * Joins the hidden pids of checked rows with commas and drops the trailing comma: checked
		 * 11 and 42 give "11,42", and no checked row gives an empty string.
		 */
		private String reGenProductIds(View recommendationLinearLayout) {
			String pids = "";
			LinearLayout commendationProductsLinearLayout = (LinearLayout)recommendationLinearLayout
					.findViewById(R.id.products);
			for (int i = 0; i < commendationProductsLinearLayout
					.getChildCount(); i++) {
				View view = commendationProductsLinearLayout
						.getChildAt(i);
				// Separators are ImageViews, so only LinearLayout rows are inspected.
				if (view instanceof LinearLayout) {
					LinearLayout oneProduct = (LinearLayout)commendationProductsLinearLayout.getChildAt(i);
					
					CheckBox cb = (CheckBox)oneProduct.findViewById(R.id.checkBoxItem);
					if (cb.isChecked()) {
						TextView tvHiddenProductId = (TextView)oneProduct.findViewById(R.id.hiddenPid);
						pids += tvHiddenProductId.getText().toString() + ",";
					}
				}
			}
			
			if(!pids.equals("")) pids = pids.substring(0, pids.length() -1);
			return pids;
		}
		
		
	/**
	 * Gaining focus shows the focus border; on loss, the view whose id equals
	 * currentClickedTitleId gets the filled border and any other view the plain border.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if ( hasFocus ) {
			Log.d("detail-log", "ProductPage.onFocusChange(): hasFocus");
			v.setBackgroundResource(R.drawable.focus_border);
		} else {
			if ( v.getId() == currentClickedTitleId ) {
				v.setBackgroundResource(R.drawable.border_bgcolor);
			} else {
				Log.d("detail-log", "ProductPage.onFocusChange(): focus gone...");
				v.setBackgroundResource(R.drawable.border);
			}
		}
	}
	
	/**
	 * Gaining focus shows the focus border; on loss the currently selected bundle member turns red
	 * and every other view green.
	 */
	private class SingleProductInOneBindingOnFocusListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				v.setBackgroundResource(R.drawable.focus_border);
			} else {
				if ( currentSelectedSingleProductInOneBinding != null 
						&& currentSelectedSingleProductInOneBinding == v) {
					v.setBackgroundColor(Color.RED);
				} else {
					v.setBackgroundColor(Color.GREEN);
				}
			}
		}
	}

}
