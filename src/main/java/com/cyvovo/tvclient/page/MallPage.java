/*
 * Shows a paged, sortable product list on a tabbed page and opens product details or adds items to
 * the cart from it. The init method wires the tabs, the sort buttons, search and the paging
 * buttons, and then checks the first tab, which triggers the first load. Every trigger updates the
 * shared state (tab, sort, currentPage, the two condition maps and the paging flags) and then
 * calls search, which posts a request that carries a copy of that state. The response callback
 * drops any reply whose copy no longer matches, fills the product cards and the paging labels, and
 * returns focus to the control that started the search.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.requestEntity.MallRqEntity;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance acts as the click listener for the search button, the paging buttons, the four sort
 * buttons and every product card, and onClick routes each click by view id.
 */
@SuppressLint("NewApi")
public class MallPage extends CommonPage implements View.OnClickListener, View.OnFocusChangeListener{
	
	private static final String TAG = "MallPage";
	
	/**
	 * Supplies the content layout, view lookup, API requests, the image loader and user messages,
	 * so init must run before any other method that looks up views.
	 */
	private MainActivity parent;

	private Map<String, Object> param;
	
	/**
	 * Built in init and reused for every product image in the success callback.
	 */
	DisplayImageOptions options;

	/**
	 * 排序 
	 * 
			0=>销量低->高, 1=>销量高->低 
			2=>价格低->高, 3=>价格高->低 
			4=>更新时间低->高, 5=>更新时间高->低 
			6=>评论数低->高, 7=>评论数高->低
	 */
	private int sort;

	/**
	 * 页卡
	 */
	private int tab;
	
	/**
	 * 搜索完成后需要重新获得焦点的控件
	 */
	private int hasFocusedViewId;
	
	/**
	 * 是否是翻页操作
	 */
	private boolean isChangedPage;
	
	/**
	 * 是否是下一页 下一页操作为true， 上一页操作为false
	 */
	private boolean isNextPage;
	
	public MallPage(MainActivity parent, Map<String, Object> param){
		this.parent = parent;
		this.param = param;
	}
	
	private RadioGroup rgMall;

	/**
	 * 是否由翻页按钮触发的搜索
	 */
	private boolean searchOperationSourceByPagingToolbarButton = false;
	
	/**
	 * Sent as the request's start value and echoed back in MallRqEntity, so a response is only
	 * accepted while this field still holds the value it had when the request was sent.
	 */
	private int currentPage = 1;
	
	/**
	 * Holds the view id of the last sort button clicked, or null until one is clicked;
	 * currentSortWay is only read after this is set.
	 */
	private Integer currentSortField = null;
	
	private Boolean currentSortWay = null;
	
	@Override
	public void init() {
		// Views exist only after this layout swap, so every findContentViewById call below depends
		// on it.
		parent.changeContentLayout(R.layout.activity_mall, param);
		
		// 图片加载策略配置
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).showImageForEmptyUri(R.drawable.ic_product_default).
				showImageOnFail(R.drawable.ic_product_default)
				.showImageOnLoading(R.drawable.ic_product_default)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		rgMall = (RadioGroup) parent.findContentViewById(R.id.top_menu_mall);

		Button search = (Button) parent.findContentViewById(R.id.search);
		search.setOnClickListener(this);
		searchText = (EditText) parent.findContentViewById(R.id.editTextSearch);
		
		rgMall.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int length = group.getChildCount();
				int index = 0;
				// A tab switch restarts paging: search sends start "1" because "0" is neither "1"
				// nor a paging-button search, while the echoed page stays 0 and still matches this
				// field.
				currentPage = 0;
				for (int i = 0; i < length; i++) {
					if (group.getChildAt(i).getId() == checkedId) {
						index = i;
						break;
					}
				}
				hasFocusedViewId = checkedId;
				tab = index;
				// The tab's label text goes only into conditions, so a keyword search, which uses
				// conditionsSearch, is not limited to the tab.
				conditions.put("purpose", ((RadioButton)(group.getChildAt(index))).getText().toString());
				// Clearing the keyword makes search use the tab conditions rather than the keyword
				// branch.
				searchText.setText("");
				search();
			}
		});
		
		for(Integer ele: sortButtons){
			ImageButton btn = (ImageButton) parent.findContentViewById(ele);
			btn.setOnClickListener(this);
		}
		
		Button btnPrev = (Button) parent.findContentViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		Button btnNext = (Button) parent.findContentViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		
		// 默认选中第一个
		((RadioButton)(rgMall.getChildAt(0))).setChecked(true);
	}

	EditText searchText;

	@Override
	public void onClick(View v) {
		Map<String, Object> param;
		switch (v.getId()) {
		case R.id.btnPrev:
			hasFocusedViewId = R.id.btnPrev;
			isChangedPage = true;
			isNextPage = false;
			TextView tvCurPageNum0= (TextView) parent.findContentViewById(R.id.curPageNum);
			// The page number is read from the label that the last response filled in, e.g. "3"
			// gives currentPage 2; isChangedPage and isNextPage let controllerPage undo this step
			// if the request fails.
			Integer curPageNum0 = Integer.parseInt(tvCurPageNum0.getText().toString());
			currentPage = curPageNum0-1;
			// Keeps search from overriding start with "1", so the computed page is actually
			// requested.
			searchOperationSourceByPagingToolbarButton = true;
			search();
			break;

		case R.id.btnNext:
			hasFocusedViewId = R.id.btnNext;			
			isChangedPage = true;
			isNextPage = true;
			TextView tvCurPageNum1= (TextView) parent.findContentViewById(R.id.curPageNum);
			Integer curPageNum1 = Integer.parseInt(tvCurPageNum1.getText().toString());
			currentPage = curPageNum1+1;
			searchOperationSourceByPagingToolbarButton = true;
			search();
			break;

		case R.id.search:
			// An empty keyword only shows an alert; no request is sent.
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
			// First click on any sort button sorts ascending, a repeat click on the same button
			// flips the direction, and a click on another button starts that field ascending, e.g.
			// price, price, sales gives asc, desc, then sales asc.
			if(currentSortField == null){
				currentSortField = v.getId();
				currentSortWay = true;	// true 上升，false下降
			}else{ // 如果第二次点击同一个按钮，则变换大小箭头
				if(v.getId() == currentSortField){
					currentSortWay = !currentSortWay;
				}else{
					currentSortField = v.getId();
					currentSortWay = true;
				}
			}
			
			String finalSort;
			if(currentSortWay)
				finalSort = "asc";	// 升序
			else
				finalSort = "desc"; // 降序
			
			if(currentSortField == R.id.button11){
				hasFocusedViewId = R.id.button11;
				// The sort string is written to both maps so it applies to tab browsing and to
				// keyword searches alike.
				conditions.put("sort", "sale_count " + finalSort);
				conditionsSearch.put("sort", "sale_count " + finalSort);
			}else if(currentSortField == R.id.button12){
				hasFocusedViewId = R.id.button12;
				conditions.put("sort", "sale_price " + finalSort);
				conditionsSearch.put("sort", "sale_price " + finalSort);
			}else if(currentSortField == R.id.button13){ // 最新
				hasFocusedViewId = R.id.button13;
				conditions.put("sort", "ctime " + finalSort);
				conditionsSearch.put("sort", "ctime " + finalSort);
			}else if(currentSortField == R.id.button14){ // 评论
				hasFocusedViewId = R.id.button14;
				conditions.put("sort", "comment_count " + finalSort);
				conditionsSearch.put("sort", "comment_count " + finalSort);
			}
			
			// All four buttons are reset first so that only the active one shows an arrow
			// drawable.
			restoreAllSortButtonsSelector();
			
			// 改变指定的selector选择器的背景图片
			if(currentSortField == R.id.button11){
				ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button11);
				if(finalSort.equals("asc")){
					// This code travels in MallRqEntity and is compared with the echoed value when
					// the response arrives.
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
		default: // 查看商品详情
			// Product cards carry their pid as the view tag; a missing tag becomes the string
			// "null" through String.valueOf, so both that and "" show the empty-product message
			// instead of opening details.
			String pid = String.valueOf(v.getTag());
			Logger.d(TAG, "商城页面查看商品详情:" + pid);
			if("".equals(pid) || "null".equals(pid)){
				parent.showMessage(parent.getString(R.string.product_msg_empty));
			}else{
				param = new HashMap<String, Object>();
				param.put("productId", pid);
				PageController.getInstance().open("ProductDetail", parent, param);
			}
			break;
		}
	}

	/**
	 * 把包含的全部要素的控件的选择器恢复原状
	 */
	private void restoreAllSortButtonsSelector(){
		// Maps each sort button to its plain selector drawable.
		int[] arr = {R.id.button11, R.id.button12, R.id.button13, R.id.button14};
		for(int ele: arr){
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
	
	Integer[] sortButtons = { R.id.button11, R.id.button12, R.id.button13, R.id.button14 };
	
	/**
	 * Builds the POST parameters from the current fields, sends them, and handles the reply in the
	 * callback below.
	 */
	private void search() {
		String keyword = searchText.getText().toString();

		String url = parent.getString(R.string.url_search);

		Map<String, String> postMap = new HashMap<String, String>();
		
		postMap.put("pagecount", Constants.PER_PAGE_COUNT);
		postMap.put("type", "1");
		String sCurrentPageNumber = String.valueOf(currentPage);
		postMap.put("start",sCurrentPageNumber);
		
		// 如果经过翻页工作条按钮到达此处，则不用修改控制页码的参数
		if(!sCurrentPageNumber.equals("1") && !searchOperationSourceByPagingToolbarButton){
			postMap.put("start", "1");
		}
		
		// 每次请求都重新读取本地保存的cookie参数
		postMap.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
		
		// A non-empty keyword sends the keyword with conditionsSearch (sort only); otherwise
		// conditions is sent (tab purpose and sort).
		if(!TextUtils.isEmpty(keyword)){ // 按关键字搜索
			postMap.put("keyword", keyword);
			postMap.putAll(conditionsSearch);
		}else{ // 按页卡点击搜索
			if(conditions.size() > 0){
				postMap.putAll(conditions);
			}
		}

		RequestVo reqvo = new RequestVo(url, parent, postMap, true, false);
		// Copies tab, sort and page into the request; the server result returns them so that stale
		// replies can be spotted.
		MallRqEntity entity = new MallRqEntity();
		entity.setPage(currentPage);
		entity.setSort(sort);
		entity.setTab(tab);
		reqvo.entity = entity;

		parent.ApiRequest(reqvo, new MainActivity.OnApiTaskResponse() {
			public void onSuccess(ResultVo result) {
				MallRqEntity vo = result.getMallRqEntity();
				// If the user changed tab, sort or page while this request was in flight, the
				// reply belongs to an older state and is ignored.
				if (tab != vo.getTab() || sort != vo.getSort() || currentPage != vo.getPage()) {// 只处理与当前状态对应的响应
					return;
				}

				// The loader's memory cache is cleared before the old cards are removed and the
				// new images are loaded.
				parent.imageLoader.clearMemoryCache();

				LinearLayout ll_container = (LinearLayout) parent
						.findContentViewById(R.id.productContainer);

				if (ll_container != null) {
					ll_container.removeAllViews();
						List<Map<String, Object>> list = result.getList();
						// Cards and paging labels are built only when status is "1" and the list
						// has items; any other reply is shown as an empty result.
						if (result.getStatus().equals("1") && list.size() != 0) {

							for (int i = 0; i < list.size(); i++) {

								Map<String, Object> product = list.get(i);

								LinearLayout ll_product = (LinearLayout) parent.getLayoutInflater().inflate(
												R.layout.one_product_of_mall_and_winearound, null);

								// 类型
								String type = (String)product.get("type");
								
								// 名字
								String name = (String) product.get("product_name");

								// id
								String pid = (String) product.get("pid");

								// 价格
								String price = (String) product.get("price");
								
								// 展示价格
								String salePrice = (String) product.get("sale_price");

								salePrice = DataUtils.editPriceStr(salePrice);
								price = DataUtils.editPriceStr(price);
								
								// 图像
								String imgSrc = (String) product.get("image_src");
								imgSrc = CommonUtil.getImageServer() + imgSrc+ "_M";

								ImageView imageView = (ImageView) ll_product.findViewById(R.id.photo);
								
								parent.imageLoader.displayImage(imgSrc,
										imageView, options);
								// Both the image and its wrapper carry the pid; clicks on the
								// wrapper reach the default branch of onClick, which opens the
								// detail page.
								imageView.setTag(pid);
								
								imageView.setFocusable(true);
								imageView.setFocusableInTouchMode(true);

								LinearLayout linearImage = (LinearLayout) ll_product.findViewById(R.id.linear_image);
								linearImage.setTag(pid);
								linearImage.setOnClickListener(MallPage.this);
								
								// Pressing down from the search box moves focus to the first card.
								if(i == 0){
									searchText.setNextFocusDownId(linearImage.getId());
								}
								
								//图片描述
								TextView title = (TextView) ll_product.findViewById(R.id.title);
								String is_promotion = (String)product.get("is_promotion");
								TextView cyvovoPriceTitle = (TextView)ll_product.findViewById(R.id.cyvovoPriceTitle);
								// Any value other than "0", including a missing one, shows the
								// promotion price label.
								if(!"0".equals(is_promotion)){
									cyvovoPriceTitle.setText("促销价：￥");
								}

								// Names longer than 15 characters are cut, e.g. a 20-character
								// name becomes its first 15 characters plus "...", 18 in all.
								if (name.length() > 15) {
									name = name.substring(0, 15) + "...";
								}
								title.setText(name);
								
								//售价
								TextView cyvovoPriceVal = (TextView)ll_product.findViewById(R.id.cyvovoPriceVal);
								cyvovoPriceVal.setText(salePrice);
								
								//市场价
								TextView marketPriceVal = (TextView)ll_product.findViewById(R.id.marketPriceVal);
								marketPriceVal.setText(price);
								
								View buy = ll_product.findViewById(R.id.buy);
								
								// The cart type is derived from the product's type field, and the
								// whole product map is handed to the listener.
								buy.setOnClickListener(new CartButtonOnClickListener(
										parent,
										CommonUtil.getAddingCartTypeByProductType(type), 
										product,
										Constants.ONE));

								// Fixed card width from a dimension resource, full container
								// height and equal margins on all sides.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										parent.getResources().getDimensionPixelSize(R.dimen.s_340),
										LinearLayout.LayoutParams.MATCH_PARENT);
								params.topMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_10);
								params.bottomMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_10);
								params.leftMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_10);
								params.rightMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_10);

								ll_product.setLayoutParams(params);
								ll_container.addView(ll_product);
							}
							
							Integer totalCount = result.getMaxnum(); // 数据表总记录数
							Integer perPageCount = Integer.parseInt(Constants.PER_PAGE_COUNT); // 每页显示的数据条数
							// Ceiling division, e.g. 25 items at 10 per page gives (24 / 10) + 1 =
							// 3 pages, and 20 items gives 2; this branch has at least one item, so
							// totalCount is at least 1.
							Integer pageCount = ((totalCount - 1) / perPageCount) + 1;//总页数
							Integer curPageNum = result.getNowpage(); // 当前页码
							Log.e("wj", "curPageNum:"+curPageNum);

							TextView tvTotalCount = (TextView) parent.findContentViewById(R.id.totalCount);
							tvTotalCount.setText(totalCount.toString());
							TextView tvPerPageCount = (TextView) parent.findContentViewById(R.id.perPageCount);
							tvPerPageCount.setText(perPageCount.toString());
							TextView tvPageCount = (TextView) parent.findContentViewById(R.id.pageCount);
							tvPageCount.setText(pageCount.toString());
							TextView tvCurPageNum = (TextView) parent.findContentViewById(R.id.curPageNum);
							tvCurPageNum.setText(curPageNum.toString());							
							
							Button btnPrev = (Button) parent.findContentViewById(R.id.btnPrev);
							// Previous is disabled on page 1 and Next on the last page, so the
							// paging buttons cannot request a page outside 1 to pageCount.
							if(curPageNum == 1){
								btnPrev.setEnabled(false);
							}else{
								btnPrev.setEnabled(true);	
							}
							
							Button btnNext = (Button) parent.findContentViewById(R.id.btnNext);
							if(curPageNum.intValue() == pageCount.intValue()){
								btnNext.setEnabled(false);
							}else{
								btnNext.setEnabled(true);	
							}
							
							parent.closeProgressDialog();
						} else {
							
							TextView tvTotalCount = (TextView) parent.findContentViewById(R.id.totalCount);
							tvTotalCount.setText("0");
							TextView tvPerPageCount = (TextView) parent.findContentViewById(R.id.perPageCount);
							tvPerPageCount.setText("0");
							TextView tvPageCount = (TextView) parent.findContentViewById(R.id.pageCount);
							tvPageCount.setText("0");
							TextView tvCurPageNum = (TextView) parent.findContentViewById(R.id.curPageNum);
							tvCurPageNum.setText("0");
							
							// With no results, a paging step is undone so currentPage goes back to
							// the page that was last shown.
							controllerPage();
							parent.closeProgressDialog();
							Log.e("wj", "ApiRequest_onFail_1");
							parent.showMessage("未搜索到任何信息！");
						}
						
					// 恢复之前记录的控件焦点
					rgMall.post(new Runnable() {
						@Override
						public void run() {
							parent.findContentViewById(hasFocusedViewId).requestFocus();		
						}
					});
				}
			}

			public void onFail(ResultVo result) {
				MallRqEntity vo = result == null ? null : result.getMallRqEntity();
				// When there is no echoed entity the failure is always handled; a stale failure is
				// ignored just like a stale success.
				if (vo != null && (tab != vo.getTab() || sort != vo.getSort() || currentPage != vo.getPage())) {// 只处理与当前状态对应的响应
					return;
				}
				controllerPage();
				String msg;
				// The server's message is used when the result has a result map, otherwise a
				// generic retry message.
				if(result != null && result.getResultMap()!=null){
					msg = result.getMessage();
				}else{
					msg = "数据加载失败，请重试！";
				}
				parent.showMessage(msg);
				parent.closeProgressDialog();
			}

			// A cancelled request also undoes the paging step, so currentPage matches the page
			// still on screen.
			public void onCancle() {
				controllerPage();
			}
		});
		// 复位
		searchOperationSourceByPagingToolbarButton = false;
	}
	
	/**
	 * conditions holds the tab purpose and the sort; conditionsSearch holds only the sort.
	 */
	Map<String, String> conditions = new HashMap<String, String>();
	Map<String, String> conditionsSearch = new HashMap<String, String>();
	
	/**
	 * Reverses the last paging step: after Next it decrements currentPage, after Previous it
	 * increments it, and it does nothing until a paging button has set isChangedPage.
	 */
	private void controllerPage(){
		if(isChangedPage == true){
			if(isNextPage)
				--currentPage;
			else 
				++currentPage;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A focused view gets the focus border drawable.
		if(hasFocus){
			v.setBackgroundResource(R.drawable.focus_border);
		}else{
			Arrays.asList(sortButtons).contains(v.getId());
		}
	}
}
