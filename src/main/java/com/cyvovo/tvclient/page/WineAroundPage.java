/*
 * Shows a paged, sortable product list for five accessory categories on a TV screen, and opens
 * product details when an item is chosen. init builds the layout and wires the category tabs, sort
 * buttons, search and paging buttons, then simulates a click on the first tab to load data. Each
 * trigger records which view should regain focus and adjusts shared state (tab, sort, currentPage,
 * the condition maps) before calling search. search posts a request tagged with tab, sort and
 * page, and a reply is only rendered when those three still match the page's state. An empty,
 * failed or cancelled page move rolls currentPage back.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.requestEntity.MallRqEntity;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WineAroundPage extends CommonPage implements
		View.OnClickListener, View.OnFocusChangeListener {
	private static final String TAG = "WineAroundPage";
	private MainActivity parent;
	// EditText
	EditText searchText;
	/**
	 * ID of the view that triggered the latest search; after a matching reply it is focused again,
	 * so remote-control focus stays where the user was.
	 */
	private int hasFocusedViewId;
	/**
	 * Sort code sent with each request and compared against the reply: each sort button gives an
	 * even code for ascending and the next odd code for descending, e.g. button12 gives 2 or 3.
	 */
	private int sort;
	/**
	 * Index of the selected category radio button within rgWine; also sent with each request and
	 * compared against the reply.
	 */
	private int tab;
	/**
	 * isChangedPage and isNextPage record whether the last search came from Prev or Next, and in
	 * which direction, so an empty, failed or cancelled reply can undo the page step.
	 */
	private boolean isChangedPage;
	private boolean isNextPage;
	private RadioGroup rgWine;
	private RadioButton rb1,rb2,rb3,rb4,rb5;
	
	/**
	 * Keeps the activity and the parameters; views are looked up only in init, after the layout is
	 * set.
	 */
	public WineAroundPage(MainActivity parent, Map<String, Object> paramMap) {
		this.parent = parent;
		this.paramMap = paramMap;
	}

	private Map<String, Object> paramMap;
	/**
	 * One-shot flag: Prev/Next set it just before calling search, and search clears it at its end,
	 * so only paging requests may send a start page other than 1.
	 */
	private boolean searchOperationSourceByPagingToolbarButton = false;

	private Integer currentClickedRecommendationBtnId = null;

	/**
	 * Resource ID of the sort button last used; null until the first sort click, which then starts
	 * ascending.
	 */
	private Integer currentSortField = null;

	private Boolean currentSortWay = null;// true-升序排列，false-降序排列

	/**
	 * Tag of the selected category tab; when no keyword is typed, it is sent as a request key with
	 * an empty value.
	 */
	private String purpose = "";

	private View product;

	/**
	 * The four sort buttons; their order matches sort codes 0-1, 2-3, 4-5 and 6-7.
	 */
	Integer[] sortButtons = { R.id.button11, R.id.button12, R.id.button13, R.id.button14 };

	/**
	 * Sort condition merged into browse requests; conditionsSearch holds the same sort for keyword
	 * requests, so a chosen order applies in both modes.
	 */
	Map<String, String> conditions = new HashMap<>();
	Map<String, String> conditionsSearch = new HashMap<>();

	/**
	 * Page requested last; it is 0 after a tab click, and search turns that into start "1".
	 */
	private int currentPage = 1;
	private Map<String, Integer> buyCount = new HashMap<String, Integer>();

	@SuppressLint("NewApi")
	@Override
	public void init() {

		// The content layout must be swapped in first, because every findContentViewById call
		// below resolves against it.
		parent.changeContentLayout(R.layout.wine_around, paramMap);
		
		 rgWine = (RadioGroup)parent.findContentViewById(R.id.top_menu_wine_r);
		 rb1 = (RadioButton) parent.findContentViewById(R.id.rb_wine_r_01);
		 // Each tab's tag becomes the purpose key sent in browse requests.
		 rb1.setTag("wine_cabinet");
		 rb2 = (RadioButton) parent.findContentViewById(R.id.rb_wine_r_02);
		 rb2.setTag("bottle_opener");
		 rb3 = (RadioButton) parent.findContentViewById(R.id.rb_wine_r_03);
		 rb3.setTag("wine_glass");
		 rb4 = (RadioButton) parent.findContentViewById(R.id.rb_wine_r_04);
		 rb4.setTag("decanter");
		 rb5 = (RadioButton) parent.findContentViewById(R.id.rb_wine_r_05);
		 rb5.setTag("wine_nose");
		 
		 rb1.setOnClickListener(new OnTabClickListener());
		 rb2.setOnClickListener(new OnTabClickListener());
		 rb3.setOnClickListener(new OnTabClickListener());
		 rb4.setOnClickListener(new OnTabClickListener());
		 rb5.setOnClickListener(new OnTabClickListener());
		 
		 Button search = (Button) parent.findContentViewById(R.id.search);
		 search.setOnClickListener(this);
		 searchText = (EditText) parent.findContentViewById(R.id.editTextSearch);

		 for(Integer ele : sortButtons){
			 ImageButton btn = (ImageButton) parent.findContentViewById(ele);
			 btn.setOnClickListener(this);
		 }

		Button btnPrev = (Button) parent.findContentViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		Button btnNext = (Button) parent.findContentViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		
		// Checking the first tab and firing its click listener performs the initial load with tab
		// 0.
		rb1.setChecked(true);
		rb1.callOnClick();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Each branch sets hasFocusedViewId before searching, so focus can be restored once the
		// reply is shown.
		switch (v.getId()) {
		case R.id.btnPrev:
			hasFocusedViewId = R.id.btnPrev;
			isChangedPage = true;
			isNextPage = false;
			TextView tvCurPageNum = (TextView) parent
					.findContentViewById(R.id.curPageNum);
			// The new page is derived from the number shown in the toolbar, not from currentPage;
			// e.g. a display of 3 gives a request for page 2.
			Integer curPageNum = Integer.parseInt(tvCurPageNum.getText()
					.toString());
			currentPage = curPageNum - 1;
			searchOperationSourceByPagingToolbarButton = true;
			search();
			break;
		case R.id.btnNext:
			hasFocusedViewId = R.id.btnNext;
			isChangedPage = true;
			isNextPage = true;
			TextView tvCurPageNum1 = (TextView) parent
					.findContentViewById(R.id.curPageNum);
			Integer curPageNum1 = Integer.parseInt(tvCurPageNum1.getText()
					.toString());
			currentPage = curPageNum1 + 1;
			searchOperationSourceByPagingToolbarButton = true;
			search();
			break;
		case R.id.search:
			// With an empty field the user is only alerted and no request is sent; a keyword
			// search keeps currentPage, and search resets the start to 1 because the paging flag
			// is false.
			if (TextUtils.isEmpty(searchText.getText())) {
				AlertUtils.alert(parent, "请输入搜索内容！");
			} else {
				hasFocusedViewId = R.id.search;
				search();
			}
			break;
			case R.id.button11:
			case R.id.button12:
			case R.id.button13:
			case R.id.button14:
				// The first click on any sort button sorts ascending, a click on the same button
				// flips the direction, and a click on another button switches field and restarts
				// ascending. E.g. button12, button12, button13 gives sale_price asc, sale_price
				// desc, ctime asc.
				if(currentSortField==null){//起始状态：升序
					currentSortField = v.getId();
					currentSortWay = true;
				}else{
					if(v.getId() == currentSortField){
						currentSortWay = !currentSortWay;
					}else{
						currentSortField = v.getId();
						currentSortWay = true;
					}
				}
				
				String finalSort;
				if(currentSortWay){
					finalSort = "asc";
				}else{
					finalSort = "desc";
				}
				if(currentSortField == R.id.button11){
					hasFocusedViewId = R.id.button11;
					conditions.put("sort", "sale_count "+finalSort);
					conditionsSearch.put("sort", "sale_count "+finalSort);
				}else if(currentSortField == R.id.button12){
					hasFocusedViewId = R.id.button12;
					conditions.put("sort", "sale_price "+finalSort);
					conditionsSearch.put("sort", "sale_price "+finalSort);
				}else if(currentSortField == R.id.button13){
					hasFocusedViewId = R.id.button13;
					conditions.put("sort", "ctime "+finalSort);
					conditionsSearch.put("sort", "ctime "+finalSort);
				}else if(currentSortField == R.id.button14){
					hasFocusedViewId = R.id.button14;
					conditions.put("sort", "comment_count "+finalSort);
					conditionsSearch.put("sort", "comment_count "+finalSort);
				}
				
				// All four buttons are reset to their plain backgrounds before the active one gets
				// its up or down arrow, so only one shows a direction.
				restoreAllSortButtonsSelector();
				if(currentSortField == R.id.button11){
					ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button11);
					if(finalSort.equals("asc")){
						sort = 0;
						ib.setBackgroundResource(R.drawable.selector_b1_selected_up);
					}else{
						sort = 1;
						ib.setBackgroundResource(R.drawable.selector_b1_selected_down);
					}					
				}else if(currentSortField == R.id.button12){
					ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button12);
					if(finalSort.equals("asc")){
						sort = 2;
						ib.setBackgroundResource(R.drawable.selector_b2_selected_up);
					}else{
						sort = 3;
						ib.setBackgroundResource(R.drawable.selector_b2_selected_down);
					}					
				}else if(currentSortField == R.id.button13){
					ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button13);
					if(finalSort.equals("asc")){
						sort = 4;
						ib.setBackgroundResource(R.drawable.selector_b3_selected_up);
					}else{
						sort = 5;
						ib.setBackgroundResource(R.drawable.selector_b3_selected_down);
					}	
				}else if(currentSortField == R.id.button14){
					ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button14);
					if(finalSort.equals("asc")){
						sort = 6;
						ib.setBackgroundResource(R.drawable.selector_b4_selected_up);
					}else{
						sort = 7;
						ib.setBackgroundResource(R.drawable.selector_b4_selected_down);
					}	
				}
				search();
				break;
		default:
			// Product tiles carry their pid as tag; String.valueOf turns a missing tag into
			// "null", which is treated like an empty id and shows a message instead of opening
			// details.
			String pid = String.valueOf(v.getTag());
			Logger.d(TAG, "酒周边页面查看商品详情:"+pid);
			if (!"".equals(pid)&&!"null".equals(pid)) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("productId", pid);
				PageController.getInstance().open("ProductDetail", parent, param);
			} else {
				parent.showMessage(parent.getString(R.string.product_msg_empty));
			}

			break;
		}
	}

	// 搜索商品
	private void search() {
		
		String keyword = searchText.getText().toString();
		// Request parameters are the page size, a fixed type, the start page, the cookie values
		// from SharedFileUtil, then either the keyword plus conditionsSearch or purpose plus
		// conditions.
		final Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("pagecount", Constants.PER_PAGE_COUNT);
		postMap.put("type", "2");
		final String sCurrentPageNumber = String.valueOf(currentPage);
		postMap.put("start", sCurrentPageNumber);
		
		// Any start other than 1 is replaced by 1 unless Prev/Next asked for it, so a new tab
		// (currentPage 0), a sort or a keyword search begins at the first page.
		if(!sCurrentPageNumber.equals("1") && !searchOperationSourceByPagingToolbarButton){
			postMap.put("start", "1");
		}		
		
		postMap.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
		
		// A typed keyword overrides the category: purpose is not sent in that case.
		if (!TextUtils.isEmpty(keyword)) {
			postMap.put("keyword", keyword);
			postMap.putAll(conditionsSearch);
		} else {
			if(!"".equals(purpose)){
				postMap.put(purpose, "");
			}
			if(conditions.size()>0){
				postMap.putAll(conditions);
			}
		}

		// The entity travels with the request and comes back on the result, which lets the
		// callbacks tell which request a reply belongs to.
		MallRqEntity entity = new MallRqEntity();
		entity.setPage(currentPage);
		entity.setSort(sort);
		entity.setTab(tab);
		final RequestVo reqvo = new RequestVo(
				parent.getString(R.string.url_search), parent, postMap, true, false);
		reqvo.entity = entity ;

		parent.ApiRequest(reqvo, new MainActivity.OnApiTaskResponse() {
			@Override
			public void onSuccess(final ResultVo result) {	

				MallRqEntity resultEntity = result.getMallRqEntity();
				// Replies are dropped unless tab, sort and page all still match, so after a quick
				// series of clicks only replies matching the latest state are rendered.
				if (tab == resultEntity.getTab()
						&& sort == resultEntity.getSort()
						&& currentPage == resultEntity.getPage()) {
					
					LinearLayout productContainer = (LinearLayout) parent.findContentViewById(R.id.productContainer);
					// The container is missing if other content has replaced this layout; nothing
					// is drawn then.
					if(productContainer==null){
						return;
					}
					parent.imageLoader.clearMemoryCache();
					productContainer.removeAllViews();
					Log.e("wj", "ApiRequest_onSuccess");
					List<Map<String, Object>> list = result.getList();
					// A status other than "1" or an empty list sets the toolbar counts to 0 and
					// undoes the page step; e.g. Next from page 3 asks for 4, then currentPage is
					// set back to 3.
					if (!result.getStatus().equals("1") || list.size()==0) {
						if(isChangedPage){
							if(isNextPage){
								currentPage = currentPage-1;
							}else{
								currentPage = currentPage+1;
							}
						}
						TextView tvTotalCount = (TextView) parent
								.findContentViewById(R.id.totalCount);
						tvTotalCount.setText("0");
						TextView tvPerPageCount = (TextView) parent
								.findContentViewById(R.id.perPageCount);
						tvPerPageCount.setText("0");
						TextView tvPageCount = (TextView) parent
								.findContentViewById(R.id.pageCount);
						tvPageCount.setText("0");
						TextView tvCurPageNum = (TextView) parent
								.findContentViewById(R.id.curPageNum);
						tvCurPageNum.setText("0");
						parent.closeProgressDialog();
						Log.e("wj", "ApiRequest_onFail_1");
						parent.showMessage("未搜索到任何信息！");
					} else {
						Log.e("wj", "ApiRequest_onSuccess_1");
						for (int i = 0;i < list.size();i++) {
							Map<String, Object> ele = list.get(i);
							LinearLayout mallOneProduct = (LinearLayout) parent
									.getLayoutInflater().inflate(
											R.layout.one_product_of_mall_and_winearound,
											null);
							String type = (String) ele.get("type");
							String name = (String) ele.get("product_name");
							String pid = (String) ele.get("pid");
							String price = DataUtils.editPriceStr((String) ele
									.get("price"));
							String salePrice = DataUtils.editPriceStr((String) ele
									.get("sale_price"));
							String is_promotion = (String) ele.get("is_promotion");
							TextView cyvovoPriceTitle = (TextView) mallOneProduct
									.findViewById(R.id.cyvovoPriceTitle);
							// Any value other than "0", including a missing one, switches the
							// label to the promotion-price text.
							if(!"0".equals(is_promotion)){//促销价
								cyvovoPriceTitle.setText("促销价：￥");
							}
							String imageSrc = (String) ele.get("image_src");
	
							// The image address is the image server prefix plus image_src, with an
							// "_L" suffix.
							String imageUrl = CommonUtil.getImageServer() + imageSrc + "_L";// L
	
							ImageView photo = (ImageView) mallOneProduct
									.findViewById(R.id.photo);
	
							ImageUtil.loadImageWithDefault(parent, photo, imageUrl);
							photo.setTag(pid);
							
							LinearLayout linearImage = (LinearLayout) mallOneProduct
									.findViewById(R.id.linear_image);
							linearImage.setTag(pid);
							linearImage.setOnClickListener(WineAroundPage.this);
							// The first tile becomes the down-focus target of the search field, so
							// remote navigation reaches the list.
							if(i == 0){
								searchText.setNextFocusDownId(linearImage.getId());
							}
							
							TextView title = (TextView) mallOneProduct
									.findViewById(R.id.title);
							// Names longer than 15 characters are cut to 15 and "..." is appended;
							// e.g. a 20-character name shows its first 15.
							if(name.length()>15){
								name = name.substring(0, 15) + "...";
							}
							title.setText(name);
							TextView cyvovoPriceVal = (TextView) mallOneProduct
									.findViewById(R.id.cyvovoPriceVal);
							cyvovoPriceVal.setText(salePrice);
							TextView marketPriceVal = (TextView) mallOneProduct
									.findViewById(R.id.marketPriceVal);
							marketPriceVal.setText(price);						
							// buy
							View buy = mallOneProduct.findViewById(R.id.buy);
							// The cart button gets its own listener, built from the product's
							// type, its row map and Constants.ONE.
							buy.setOnClickListener(new CartButtonOnClickListener(parent,
									CommonUtil.getAddingCartTypeByProductType(type),
									ele,Constants.ONE));
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									parent.getResources()
											.getDimensionPixelSize(
													R.dimen.s_340),
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.topMargin = parent.getResources()
									.getDimensionPixelSize(R.dimen.s_10);
							params.bottomMargin = parent.getResources()
									.getDimensionPixelSize(R.dimen.s_10);
							params.leftMargin = parent.getResources()
									.getDimensionPixelSize(R.dimen.s_10);
							params.rightMargin = parent.getResources()
									.getDimensionPixelSize(R.dimen.s_10);
							mallOneProduct.setLayoutParams(params);
	
							productContainer.addView(mallOneProduct);
						}
						// crate pagetoolbar
						Integer totalCount = result.getMaxnum();
						Integer perPageCount = Integer.parseInt(Constants.PER_PAGE_COUNT);
						// Ceiling division: if PER_PAGE_COUNT were 10, 25 items give 24/10+1 = 3
						// pages, and 30 items give 29/10+1 = 3.
						Integer pageCount = (totalCount - 1) / perPageCount + 1;
						// The page shown comes from the server's nowpage, not from currentPage.
						Integer curPageNum = result.getNowpage();
						TextView tvTotalCount = (TextView) parent
								.findContentViewById(R.id.totalCount);
						tvTotalCount.setText(totalCount.toString());
						TextView tvPerPageCount = (TextView) parent
								.findContentViewById(R.id.perPageCount);
						tvPerPageCount.setText(perPageCount.toString());
						TextView tvPageCount = (TextView) parent
								.findContentViewById(R.id.pageCount);
						tvPageCount.setText(pageCount.toString());
						TextView tvCurPageNum = (TextView) parent
								.findContentViewById(R.id.curPageNum);
						tvCurPageNum.setText(curPageNum.toString());
						// generate button
						// btnPrev
						Button btnPrev = (Button) parent
								.findContentViewById(R.id.btnPrev);
						// Prev is disabled on page 1, and Next is disabled when the current page
						// equals pageCount.
						if (curPageNum == 1) {
							btnPrev.setEnabled(false);
						} else {
							btnPrev.setEnabled(true);
						}
						Button btnNext = (Button) parent
								.findContentViewById(R.id.btnNext);
						if (curPageNum.intValue() == pageCount.intValue()) {
							btnNext.setEnabled(false);
						} else {
							btnNext.setEnabled(true);
						}
						Log.e("wj",  "wine——closeProgressDialog");
						parent.closeProgressDialog();	
					}
					

					// Focus is requested in a posted runnable, which runs after this callback
					// returns and the rebuilt list is in place.
					rgWine.post(new Runnable() {
	
						@Override
						public void run() {
							parent.findContentViewById(hasFocusedViewId).requestFocus();					
						}
					});
				}
			}

			// A null result or a missing entity can't be matched to a request, so it is handled as
			// if it belonged to the current one.
			@Override
			public void onFail(ResultVo result) {
				Log.e("wj", "ApiRequest_onFail");
				MallRqEntity resultEntity = result == null ? null : result.getMallRqEntity();
				if (resultEntity == null || (tab == resultEntity.getTab()
						&& sort == resultEntity.getSort()
						&& currentPage == resultEntity.getPage())) {
				// Undoes a Prev/Next step before the message is shown.
				controllerPage();
				// The server's message is shown only when a result map came back; otherwise a
				// generic retry message is used.
				if(result != null && result.getResultMap() != null){	
					parent.showMessage(result.getMessage());					
					}else{
							parent.showMessage("数据加载失败，请重试！");
					}
				parent.closeProgressDialog();	
				}
			}

			// A cancelled request also undoes the page step, but it does not touch the list or the
			// progress dialog.
			@Override
			public void onCancle(){
				Log.e("wj", "ApiRequest_onCancle");
				if(isChangedPage){
					if(isNextPage){
						currentPage = currentPage-1;
					}else{
						currentPage = currentPage+1;
					}
				}	
			}			
		});
		// Cleared right after the request is issued; the flag was already read above, when start
		// was computed.
		searchOperationSourceByPagingToolbarButton = false;
	}
	
	/**
	 * Reverses the last Prev/Next page change: after Next it decrements, after Prev it increments,
	 * and it does nothing when the search did not come from paging.
	 */
	private void controllerPage(){
		if (isChangedPage) {
			if(isNextPage){
				currentPage--;
			}else{
				currentPage++;
			}
		}
	}

	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focused views get the focus border drawable.
		if (hasFocus) {
			v.setBackgroundResource(R.drawable.focus_border);
		} else {
			Arrays.asList(sortButtons).contains(v.getId());
		}
	}
	
	/**
	 * Puts each sort button back on its own unselected selector drawable.
	 */
	private void restoreAllSortButtonsSelector(){
		int arr[] = {R.id.button11, R.id.button12, R.id.button13, R.id.button14};
		for(int ele : arr){
			ImageButton ib = (ImageButton) parent.findContentViewById(ele);
			if(ele == R.id.button11){
				ib.setBackgroundResource(R.drawable.selector_b1);
			}else if(ele == R.id.button12){
				ib.setBackgroundResource(R.drawable.selector_b2);
			}else if(ele == R.id.button13){
				ib.setBackgroundResource(R.drawable.selector_b3);
			}else if(ele == R.id.button14){
				ib.setBackgroundResource(R.drawable.selector_b4);
			}
		}
		
	}
	
	/**
	 * Category tab handler; the tab index, the category tag and the reset page drive the next
	 * search.
	 */
	private class OnTabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			hasFocusedViewId = arg0.getId();
			// The tab goes into each request, so a reply for a tab since left is dropped.
			tab = rgWine.indexOfChild(arg0);
			// Page 0 is sent as start 1 because the paging flag is false, but the entity keeps
			// page 0 for reply matching.
			currentPage = 0;
			purpose = arg0.getTag().toString();
			// Clearing the keyword makes search use the tab's purpose and conditions rather than
			// keyword mode.
			searchText.setText("");
			search();
		}
		
	};
}
