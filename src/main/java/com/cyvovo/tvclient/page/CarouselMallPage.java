/*
 * Shows a paged, sortable product list for one carousel entry. init builds the layout, sets the
 * window title, copies the key/value pairs from the entry's ad_source_url param array into the
 * query conditions, binds the sort and paging buttons, then runs the first search. Each button
 * click updates the page or sort state and calls search. search posts the conditions plus cookie
 * data and, when the response arrives, rebuilds the product row. The current page number lives in
 * the curPageNum text view: the paging handlers and search both read it, and each accepted
 * response overwrites it with the server's page.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.requestEntity.MallRqEntity;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.JsonUtil;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CarouselMallPage extends CommonPage implements View.OnClickListener, View.OnFocusChangeListener {

	private static final String TAG = "CarouselMallPage";

	private MainActivity parent;
	private Map<String, Object> paramMap;

	private View product;

	/**
	 * Page and sort code (0 to 7, see onClick) of the latest request. search stamps them on the
	 * request entity, and the callback drops any response whose stamped values no longer match.
	 */
	private int currentPage;
	private int sort;

	/**
	 * 该变量作用是：标记当前查询请求是否是由分页工具栏上的翻页按钮事件触发产生的。
	 */
	private boolean searchOperationSourceByPagingToolbarButton = false;

	/**
	 * Id of the sort button pressed last, or null before any sort. Together with currentSortWay it
	 * decides whether the next press flips direction or starts ascending.
	 */
	private Integer currentSortField = null;
	private Boolean currentSortWay = null; // true:asc, false:desc

	/**
	 * Resource ids of the four sort buttons. onFocusChange checks membership in this array.
	 */
	Integer[] sortButtons = { R.id.button11, R.id.button12, R.id.button13, R.id.button14 };

	/**
	 * Query parameters merged into every search request: the entry's param keys from init plus the
	 * sort key written by onClick. A later put with the same key replaces the earlier value.
	 */
	Map<String, String> conditions = new HashMap<String, String>();

	public CarouselMallPage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
		Log.e("wj", "param:" + param);
	}

	@Override
	public void init() {
		parent.changeContentLayout(R.layout.carousel_mall, paramMap);

		// The caller must supply ONE_PIC_DATA_MAP, whose ad_source_url is a JSON string holding a
		// param array. init reads it twice: once for the title and once for the conditions.
		Map<String, Object> onePicDataMap = (Map<String, Object>) this.paramMap.get("ONE_PIC_DATA_MAP");

		String title = null;
		try {
			JSONObject json = new JSONObject(onePicDataMap);
			String adSourceUrl = json.getString("ad_source_url");
			JSONObject adSourceUrlJson = new JSONObject(adSourceUrl);
			JSONArray jsonArray = adSourceUrlJson.getJSONArray("param");
			// The title is the value of the first param entry. If parsing fails, the exception is
			// only printed and the title stays null.
			JSONObject firstParam = jsonArray.optJSONObject(0);
			title = firstParam.getString("value");
			Log.e("wj", "title:" + title);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TextView tabTitle = (TextView) parent.findContentViewById(R.id.windowTitle);
		tabTitle.setText(title);

		// 标题对应映射
		String adSourceUrlJSONStr = (String) onePicDataMap.get("ad_source_url");
		Map<String, Object> adSourceUrlPropsMap = JsonUtil.parseJSON2Map(adSourceUrlJSONStr);
		List<Map<String, Object>> adSourceUrlParamPropsList = (List<Map<String, Object>>) adSourceUrlPropsMap.get("param");
		// Each param entry becomes one condition, so a duplicated key keeps its last value.
		for (Map<String, Object> ele : adSourceUrlParamPropsList) {
			String key = (String) ele.get("key");
			String value = (String) ele.get("value");
			this.conditions.put(key, value);
		}

		// 绑定排序按钮
		for (Integer ele : sortButtons) {
			ImageButton btn = (ImageButton) parent.findContentViewById(ele);
			btn.setOnClickListener(this);
		}
		//绑定翻页按钮事件
		Button btnPrev = (Button)parent.findContentViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		Button btnNext = (Button)parent.findContentViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);

		// 搜索
		search();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPrev: { //上一页
			// The page is read back from the label rather than from currentPage, so it is the page
			// the server last returned; Prev goes one below it.
			Integer curPageNum = Integer.parseInt(((TextView) parent.findContentViewById(R.id.curPageNum)).getText().toString());
			curPageNum = curPageNum - 1;
			this.currentPage = curPageNum;
			TextView tvCurPageNum = (TextView) parent.findContentViewById(R.id.curPageNum);
			tvCurPageNum.setText(curPageNum.toString());
			// Marks the search as paging-driven, so search keeps this page number instead of
			// resetting to page 1.
			this.searchOperationSourceByPagingToolbarButton = true;
			search();
			break;
		}
		case R.id.btnNext: { //下一页
			// Same steps as Prev, one page up.
			Integer curPageNum = Integer.parseInt(((TextView) parent.findContentViewById(R.id.curPageNum)).getText().toString());
			curPageNum = curPageNum + 1;
			this.currentPage = curPageNum;
			TextView tvCurPageNum = (TextView) parent.findContentViewById(R.id.curPageNum);
			tvCurPageNum.setText(curPageNum.toString());
			this.searchOperationSourceByPagingToolbarButton = true;
			search();
			break;
		}
		case R.id.button11: // 销量
		case R.id.button12: // 价格
		case R.id.button13: // 上架时间
		case R.id.button14: {// 评论数
			/**
			 * <pre>
			 * 0:	按销量从低到高排序
			 * 1:	按销量从高到低排序
			 * 2:	按售价从低到高排序
			 * 3:	按售价从高到低排序
			 * 4:	按上架时间从低到高排序
			 * 5:	按上架时间从高到低排序
			 * 6:	按评论数从低到高排序
			 * 7:	按评论数从高到低排序
			 * </pre>
			 */
			if (this.currentSortField == null) {
				this.currentSortField = v.getId();
				this.currentSortWay = true;
			} else {
				// Pressing the active button flips direction; pressing another button switches to
				// it, ascending. For example, sales pressed twice gives asc then desc, and a later
				// press on price gives asc again.
				if (v.getId() == this.currentSortField) {
					this.currentSortWay = !this.currentSortWay;
				} else {
					this.currentSortField = v.getId();
					this.currentSortWay = true;
				}
			}
			// The sort condition is a column name plus direction, for example "sale_price desc".
			String finalSort = this.currentSortWay ? "asc" : "desc";
			if (this.currentSortField == R.id.button11) {
				this.conditions.put("sort", "sale_count " + finalSort);
			} else if (this.currentSortField == R.id.button12) {
				this.conditions.put("sort", "sale_price " + finalSort);
			} else if (this.currentSortField == R.id.button13) {
				this.conditions.put("sort", "ctime " + finalSort);
			} else if (this.currentSortField == R.id.button14) {
				this.conditions.put("sort", "comment_count " + finalSort);
			}

			// 修改图标上的背景
			this.restoreAllSortButtonsSelector();
			// All four backgrounds were reset just above, so only the active button shows an up or
			// down arrow. sort gets the even code for ascending and the odd one for descending.
			if (this.currentSortField == R.id.button11) {
				ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button11);
				if (finalSort.equals("asc")) {
					this.sort = 0;
					ib.setBackgroundResource(R.drawable.selector_b1_selected_up);
				} else {
					this.sort = 1;
					ib.setBackgroundResource(R.drawable.selector_b1_selected_down);
				}
			} else if (this.currentSortField == R.id.button12) {
				ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button12);
				if (finalSort.equals("asc")) {
					this.sort = 2;
					ib.setBackgroundResource(R.drawable.selector_b2_selected_up);
				} else {
					this.sort = 3;
					ib.setBackgroundResource(R.drawable.selector_b2_selected_down);
				}
			} else if (this.currentSortField == R.id.button13) {
				ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button13);
				if (finalSort.equals("asc")) {
					this.sort = 4;
					ib.setBackgroundResource(R.drawable.selector_b3_selected_up);
				} else {
					this.sort = 5;
					ib.setBackgroundResource(R.drawable.selector_b3_selected_down);
				}
			} else if (this.currentSortField == R.id.button14) {
				ImageButton ib = (ImageButton) parent.findContentViewById(R.id.button14);
				if (finalSort.equals("asc")) {
					this.sort = 6;
					ib.setBackgroundResource(R.drawable.selector_b4_selected_up);
				} else {
					this.sort = 7;
					ib.setBackgroundResource(R.drawable.selector_b4_selected_down);
				}
			}

			search();

			break;
		}
		default:
			// String.valueOf turns a missing tag into the text "null", which is why that string is
			// rejected along with the empty one.
			String pid = String.valueOf(v.getTag());
			Logger.d(TAG, "商城页面查看商品详情:" + pid);
			if(!"".equals(pid) && !"null".equals(pid)) {
				Map<String, Object> param = new HashMap<String,Object>();
				param.put("productId", pid);
				PageController.getInstance().open("ProductDetail", parent, param);
			}else {
				this.parent.showMessage(parent.getString(R.string.product_msg_empty));
			}
			break;
		}
	}

	/**
	 * 恢复所有排序按钮（标题栏）的初始状态的图标。
	 */
	private void restoreAllSortButtonsSelector() {
		// Puts back each button's plain selector, undoing the up/down variants that onClick sets.
		int[] arr = { R.id.button11, R.id.button12, R.id.button13, R.id.button14 };
		for (int ele : arr) {
			ImageButton ib = (ImageButton) parent.findContentViewById(ele);

			if (ele == R.id.button11) {
				ib.setBackgroundResource(R.drawable.selector_b1);
			} else if (ele == R.id.button12) {
				ib.setBackgroundResource(R.drawable.selector_b2);
			} else if (ele == R.id.button13) {
				ib.setBackgroundResource(R.drawable.selector_b3);
			} else if (ele == R.id.button14) {
				ib.setBackgroundResource(R.drawable.selector_b4);
			}
		}
	}

	private void search() {
		Map<String, String> postMap = new HashMap<String, String>();
		// pagecount is the shared page size and type is fixed to 1 for every request.
		postMap.put("pagecount", Constants.PER_PAGE_COUNT);
		postMap.put("type", "1");
		// 页码
		String sCurrentPageNumber = ((TextView) parent.findContentViewById(R.id.curPageNum)).getText().toString();
		postMap.put("start", sCurrentPageNumber);
		// 当新点击排序等按钮而产生的查询时，应该把页码固定为1。
		if(sCurrentPageNumber.equals("1") || this.searchOperationSourceByPagingToolbarButton) {
			
		}else {
			// A search not started by paging, made while the label shows a page other than 1, asks
			// for page 1. For example, sorting while the label shows 3 sends start 1.
			postMap.put("start", "1");
		}
		// Cookie values are added before the conditions, so a condition with the same key
		// overrides the cookie entry.
		postMap.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
		if (this.conditions.size() > 0) {
			postMap.putAll(conditions);
		}
		
		Log.d("xiao-qi-paging", "postMap: " + postMap);
		
		RequestVo reqvo = new RequestVo(this.parent.getString(R.string.url_search), parent, postMap, true, false);
		
		// The entity records the page and sort at send time; the callback compares them with the
		// fields to skip outdated responses.
		MallRqEntity entity = new MallRqEntity();
		entity.setPage(currentPage);
		entity.setSort(sort);

		// Each return path of the callback closes this dialog.
		this.parent.showProgressDialog(null);

		parent.getDataFromServer(reqvo, new MainActivity.DataCallbackNew<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isDone, Object data) {
				Log.e("wj", "processData_loading");
				LinearLayout productContainer = (LinearLayout) parent.findContentViewById(R.id.productContainer);
				// The content layout may have been replaced by another page before the response
				// arrived; in that case nothing is drawn.
				if (productContainer == null) {
					parent.closeProgressDialog();
					return;
				}
				if (result.getStatus().equals("1")) {
					if (!(data instanceof MallRqEntity)) {
						parent.closeProgressDialog();
						return;
					}
					MallRqEntity entity = (MallRqEntity) data;
					// 只处理与当前页码和排序一致的响应
					if (currentPage == entity.getPage() && sort == entity.getSort()) {

					// Only a matching response clears and refills the row; a stale one leaves the
					// current products and paging labels unchanged.
					productContainer.removeAllViews();
					List<Map<String, Object>> list = result.getList();

					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> ele = list.get(i);
						
						final LinearLayout mallOneProduct = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.one_product_of_mall_and_winearound, null);
						
						if(i == 0) {
							// After the first card is laid out, it requests focus so that
							// remote-control navigation starts on it.
							mallOneProduct.post(new Runnable() {  
					            @Override  
					            public void run() {
					            	mallOneProduct.requestFocus();
					            	mallOneProduct.requestFocusFromTouch();
					            }  
					        });
						}

						// {"product_name":"\u5e03\u5170\u767b r15 \u8f6f\u52a8\u7248\u201c\u84b2\u516c\u82f1\u85cf Y\u201d\u5e72\u7ea2 2011\u5e9750ml","type":"1","stock":"1","ctime":"1326299793","pid":"101","rand":"7ASUY8PTZC4GV","price":"318.0000","quantity":"0","product_sn":"42","image_src":"/2010080810080806080f8102630c0d0b0a0b0f0503050207090407010813090f00001f.jpeg","valuation":"0","marketing_desc":"","valuation_count":"0","sale_price":"221.0000","is_promotion":"0"}
						String type = (String) ele.get("type");
						String name = (String) ele.get("product_name");
						String pid = (String) ele.get("pid");
						String price = (String) ele.get("price");
						String salePrice = (String) ele.get("sale_price");
						String is_promotion = (String) ele.get("is_promotion");
						
						TextView cyvovoPriceTitle = (TextView) mallOneProduct.findViewById(R.id.cyvovoPriceTitle);
						// Any is_promotion other than "0", including a missing one, relabels the
						// price as a promotional price.
						if (!"0".equals(is_promotion)) {
							cyvovoPriceTitle.setText("促销价：￥");
						}

						// 商品图片
						String imageSrc = (String) ele.get("image_src");
						// The image URL is the image server, then the image path, then "_M".
						String imageUrl = CommonUtil.getImageServer() + imageSrc + "_M";
						ImageView photo = (ImageView) mallOneProduct.findViewById(R.id.photo);
						ImageUtil.loadImageWithDefault(parent, photo, imageUrl);
						// The image and its container both carry the product id as a tag. A click
						// on the container reaches the default branch of onClick, which opens the
						// detail page.
						photo.setTag(pid);
						photo.setFocusable(true);
						photo.setFocusableInTouchMode(true);
						LinearLayout linearImage = (LinearLayout) mallOneProduct.findViewById(R.id.linear_image);
						linearImage.setTag(pid);
						linearImage.setOnClickListener(CarouselMallPage.this);

						// 商品名
						TextView title = (TextView) mallOneProduct.findViewById(R.id.title);
						// Names longer than 15 characters are cut to 15 plus "...", so a
						// 20-character name shows as 18 characters.
						if (name.length() > 15) {
							name = name.substring(0, 15) + "...";
						}
						title.setText(name);

						// 商城价
						TextView cyvovoPriceVal = (TextView) mallOneProduct.findViewById(R.id.cyvovoPriceVal);
						cyvovoPriceVal.setText(DataUtils.editPriceStr(salePrice));
						// 市场价
						TextView marketPriceVal = (TextView) mallOneProduct.findViewById(R.id.marketPriceVal);
						marketPriceVal.setText(DataUtils.editPriceStr(price));

						// 购买按钮
						View buy = mallOneProduct.findViewById(R.id.buy);
						// The cart action type is derived from the product type, and the listener
						// receives the whole product map.
						buy.setOnClickListener(new CartButtonOnClickListener(parent, CommonUtil.getAddingCartTypeByProductType(type), ele,Constants.ONE));
						
						// Each card has a fixed width, fills the row height, and gets equal
						// margins on all four sides.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					              parent.getResources().getDimensionPixelSize(R.dimen.s_340),
					              LinearLayout.LayoutParams.MATCH_PARENT);
					      params.topMargin =  parent.getResources().getDimensionPixelSize(R.dimen.s_10);
					      params.bottomMargin =  parent.getResources().getDimensionPixelSize(R.dimen.s_10);
					      params.leftMargin =  parent.getResources().getDimensionPixelSize(R.dimen.s_10);
					      params.rightMargin =  parent.getResources().getDimensionPixelSize(R.dimen.s_10);
					      mallOneProduct.setLayoutParams(params);

						productContainer.addView(mallOneProduct);

					}
					Integer totalCount = result.getMaxnum();
					Integer perPageCount = Integer.parseInt(Constants.PER_PAGE_COUNT);
					// Ceiling division. For example, 25 items at 10 per page give 24/10+1 = 3
					// pages, and 0 items give 1 page because -1/10 truncates to 0.
					Integer pageCount = (totalCount - 1) / perPageCount + 1;
					Integer curPageNum = result.getNowpage();
					TextView tvTotalCount = (TextView) parent.findContentViewById(R.id.totalCount);
					tvTotalCount.setText(totalCount.toString());
					TextView tvPerPageCount = (TextView) parent.findContentViewById(R.id.perPageCount);
					tvPerPageCount.setText(perPageCount.toString());
					TextView tvPageCount = (TextView) parent.findContentViewById(R.id.pageCount);
					tvPageCount.setText(pageCount.toString());
					TextView tvCurPageNum = (TextView) parent.findContentViewById(R.id.curPageNum);
					// The server's page number replaces the label, which the paging buttons read
					// on their next click.
					tvCurPageNum.setText(curPageNum.toString());
					
					Button btnPrev = (Button) parent.findContentViewById(R.id.btnPrev);
					// Prev is disabled on page 1 and Next on the last page, so paging clicks are
					// not delivered past either end.
					if(curPageNum == 1) {
						btnPrev.setEnabled(false);
					}else {
						btnPrev.setEnabled(true);
					}
					
					Button btnNext = (Button) parent.findContentViewById(R.id.btnNext);
					if(curPageNum.intValue() == pageCount.intValue()) {
						btnNext.setEnabled(false);
					}else {
						btnNext.setEnabled(true);
					}

					}
				} else {
					// Any status other than "1" shows the server message and leaves the list as it
					// was.
					parent.showMessage(result.getMessage());
				}
				parent.closeProgressDialog();
			}

		}, entity);
		// 请求发出后恢复为默认的false。
		this.searchOperationSourceByPagingToolbarButton = false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A focused view gets the focus border. A sort button that loses focus turns green, unless
		// it is the active sort field, which keeps its arrow background.
		if (hasFocus) {
			v.setBackgroundResource(R.drawable.focus_border);
		} else {
			if (Arrays.asList(this.sortButtons).contains(v.getId())) {
				if (this.currentSortField == null || v.getId() != this.currentSortField.intValue()) {
					v.setBackgroundColor(Color.GREEN);
				}
			}
		}
	}

	public void setHomeDate(){}
}
