/*
 * Builds the suite-purchase tab from productInfo and promotionInfo. The recommendation section
 * takes the first "recommendation" entry's productlist. Its checkbox-marked items drive a live
 * total and savings. The binding section adds one block per "BINDING" promotion. Both builders
 * need the MainActivity for inflating, dimensions and its image loader, so they run from
 * onActivityCreated. Each empty section adds to emptyCount. onClick turns either the add button
 * (checked recommendation pids) or a block's buy button (its promotionId) into an add-to-cart
 * request. It then stores the sum of the reply's itemCount values as the cart count.
 */
package com.cyvovo.tvclient.page.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.List;
import java.util.Map;

/**
 * 套装购买
 * 
 */
public class SuiteBuyFragment extends Fragment implements View.OnClickListener {
	private static SuiteBuyFragment suiteBuyFragment;
	private Map<String, Object> productInfo;
	private Map<String, Object> promotionInfo;
	private LinearLayout recommendLayout, linearBingding;
	private LinearLayout recommendProduct;
	private TextView tvSuitePrice, tvReduce, tvNoData;
	private Button btnAddCard;
	
	private MainActivity parent;
	//recommendation， binding 为空时各加一
	private int emptyCount;
	/**
	 * Purchase type sent for a binding buy. The recommendation buy sends "1".
	 */
	private static final String PUR_TYPE_BINDING = "2";
	//图片加载选项
	private DisplayImageOptions options;
	//绑定促销
	private Map<String,Object> binding;

	/**
	 * Only the first call stores the two maps. Later calls return the existing instance unchanged.
	 */
	public static SuiteBuyFragment getInstance(
			Map<String, Object> productInfo,
			Map<String, Object> promotionInfo) {
		if (suiteBuyFragment == null) {
			suiteBuyFragment = new SuiteBuyFragment();
			suiteBuyFragment.productInfo = productInfo;
			suiteBuyFragment.promotionInfo = promotionInfo;
		}
		return suiteBuyFragment;
	}

	/**
	 * Replaces both maps. They are turned into views only in init, which runs from
	 * onActivityCreated.
	 */
	public void setData(Map<String, Object> productInfo,
			Map<String, Object> promotionInfo) {
		this.productInfo = productInfo;
		this.promotionInfo = promotionInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tabpage_2, container, false);
		initView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		bingdingEvent();
	}

	private void initView(View view) {
		recommendLayout = (LinearLayout) view.findViewById(R.id.recommendation);
		recommendProduct = (LinearLayout) view.findViewById(R.id.products);
		tvSuitePrice = (TextView) view.findViewById(R.id.suitePrice);
		tvReduce = (TextView) view.findViewById(R.id.reduce);
		btnAddCard = (Button)view.findViewById(R.id.buy);
		tvNoData = (TextView)view.findViewById(R.id.notExistsRecommendationOrBundle);
		linearBingding = (LinearLayout) view.findViewById(R.id.linear_bingding);
	}

	private void init() {
		// Uses the default product drawable while loading, on failure and for an empty URI. Images
		// are cached in memory and on disc and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).showImageOnLoading(R.drawable.ic_product_default)
			.showImageOnFail(R.drawable.ic_product_default).showImageForEmptyUri(R.drawable.ic_product_default)
			.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		parent = (MainActivity) getActivity();
		// Reset so each rebuild counts empty sections from zero.
		emptyCount = 0;
		initRecommend();
		initBindings();
		// initRecommend and initBindings each add at most one to emptyCount when their section is empty.
		// A value of 2 means both are empty, so the no-data text is shown.
		if (emptyCount >= 2) {
			tvNoData.setVisibility(View.VISIBLE);
		}
	}


	private void initRecommend() {
		List<Map<String, Object>> recommendList = (List<Map<String, Object>>) productInfo
				.get("recommendation");
		if (recommendList == null || recommendList.size() == 0) {
			recommendLayout.setVisibility(View.GONE);
			emptyCount++;
		} else {
			// Only the first recommendation entry is used. Any further entries are ignored.
			final Map<String, Object> recommendationMap = recommendList.get(0);
			List<Map<String, Object>> productList = (List<Map<String, Object>>) recommendationMap
					.get("productlist");
			if (productList == null || productList.size() == 0) {
				recommendLayout.setVisibility(View.GONE);
				emptyCount++;
				return;
			}
			// The initial totals add up every listed product whatever its checkbox state. After
			// any checkbox change, only checked items are summed.
			Double totalCyvovoPrice = 0.0d;
			Double totalReducePrice = 0.0d;// 总消减的价格
			int size = productList.size();
			// One params object is shared by every plus-sign separator in this section.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
			params.rightMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
			params.topMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_50);
			for (int i = 0; i < size; i++) {
				Map<String, Object> ele = productList.get(i);
				LinearLayout tabpage2RecommendationItem = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.tabpage2_recommendation_item,
						null);
				//添加分隔条
				if (i > 0) {
					ImageView ivRecommend = new ImageView(parent);
					ivRecommend.setLayoutParams(params);
					ivRecommend.setImageResource(R.drawable.product_detail_page_plus);
					recommendProduct.addView(ivRecommend);
				}
				ImageView iv = (ImageView) tabpage2RecommendationItem
						.findViewById(R.id.photo);
				// Recommendation images use the image server plus imageSrc with "_M" appended.
				parent.imageLoader.displayImage(CommonUtil.getImageServer() + (String) ele.get("imageSrc") + "_M", iv, options);
				TextView tvTitle = (TextView) tabpage2RecommendationItem
						.findViewById(R.id.title);
				tvTitle.setText((String) (ele.get("productName")));
				TextView tvCyvovoPrice = (TextView) tabpage2RecommendationItem
						.findViewById(R.id.CyvovoPrice);
				String salePriceStr = DataUtils.editPriceStr((String) ele
						.get("salePrice"));
				tvCyvovoPrice.setText(salePriceStr);
				recommendProduct.addView(tabpage2RecommendationItem);
				// Both prices are parsed through String.valueOf. A missing or non-numeric value
				// becomes unparseable text, and parseDouble throws NumberFormatException.
				Double salePrice = Double.parseDouble(String.valueOf(ele
						.get("salePrice")));
				Double marketPrice = Double.parseDouble(String.valueOf(ele
						.get("price")));
				totalCyvovoPrice += salePrice;
				// Saving per item is market price minus sale price. For example, price 120 and
				// salePrice 99 give 21.
				double reduce = marketPrice - salePrice;
				String reduceStr = DataUtils.editPriceStr(reduce);
				TextView tvHiddenReduce = (TextView) tabpage2RecommendationItem
						.findViewById(R.id.hiddenReduce);
				// A hidden TextView keeps each item's saving, and another keeps its pid. The
				// checkbox listener and reGenProductIds read these values back from the views.
				tvHiddenReduce.setText(reduceStr);
				totalReducePrice += reduce;
				TextView tvHiddenPid = (TextView) tabpage2RecommendationItem
						.findViewById(R.id.hiddenPid);
				tvHiddenPid.setText((String) ele.get("pid"));
				CheckBox checkBoxRecommendationProduct = (CheckBox) tabpage2RecommendationItem
						.findViewById(R.id.checkBoxItem);
				checkBoxRecommendationProduct
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								// 重新计算总价，减免
								reCalcTotalAndReducePrice(buttonView);
							}

							// Walks recommendProduct and skips the ImageView separators. It sums
							// the shown price and the hidden saving of each checked item. This
							// parses the editPriceStr output with Double.parseDouble, so that
							// format must stay numeric.
							private void reCalcTotalAndReducePrice(
									CompoundButton buttonView) {
								Double totalCyvovoPrice = 0.0;
								Double totalReducePrice = 0.0;// 总消减的价格
								for (int i = 0; i < recommendProduct
										.getChildCount(); i++) {
									View view = recommendProduct.getChildAt(i);
									if (view instanceof LinearLayout) {
										LinearLayout oneProduct = (LinearLayout) view;
										CheckBox cb = (CheckBox) oneProduct
												.findViewById(R.id.checkBoxItem);
										if (cb.isChecked()) {
											//获取总金额
											TextView tvCyvovoPrice= (TextView) oneProduct.findViewById(R.id.CyvovoPrice);
											TextView tvHiddenReduce = (TextView) oneProduct
												.findViewById(R.id.hiddenReduce);
											totalCyvovoPrice += Double.parseDouble(tvCyvovoPrice.getText().toString());
											totalReducePrice += Double.parseDouble(tvHiddenReduce.getText().toString());
										}
									}
								}

								// The summary TextViews are found through the activity's view
								// tree, under recommendation and then bindingInfo, not through the
								// fields.
								LinearLayout pageView = (LinearLayout) parent
										.findViewById(R.id.recommendation);
								LinearLayout bindingInfoLinearLayout = (LinearLayout) pageView
										.findViewById(R.id.bindingInfo);
								TextView tvSuitePrice = (TextView) bindingInfoLinearLayout
										.findViewById(R.id.suitePrice);
								TextView tvReduce = (TextView) bindingInfoLinearLayout
										.findViewById(R.id.reduce);
								tvSuitePrice.setText(DataUtils
										.editPriceStr(totalCyvovoPrice
												.toString()));
								tvReduce.setText(DataUtils
										.editPriceStr(totalReducePrice
												.toString()));
							}
						});
			}
			tvSuitePrice.setText(DataUtils.editPriceStr(totalCyvovoPrice
					.toString()));
			tvReduce.setText(DataUtils.editPriceStr(totalReducePrice
					.toString()));
			// The add button only gets its listener when the recommendation section has products.
			btnAddCard.setOnClickListener(this);
		}
	}

	/**
	 * 绑定促销
	 */
	private void initBindings() {		
		List<Map<String, Object>> bindingList = (List<Map<String, Object>>) promotionInfo.get("BINDING");
		if (bindingList ==null || bindingList.size() == 0) {
			emptyCount++;
			linearBingding.setVisibility(View.GONE);
		} else {
			Log.d("xiao-qi", "fafen binding List: " + bindingList);
			//绑定促销可能不止一个
			if (bindingList.size() > 0) {
				//套装促销和绑定促销布局一样
				for (int j = 0; j < bindingList.size(); j++) {
					// Each binding promotion gets its own inflated block, which is appended to
					// linearBingding.
					LinearLayout bindingPromotionView = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.item_product_bingding_suite, null);
					binding = bindingList.get(j);
					LinearLayout productsLinearLayout = (LinearLayout) bindingPromotionView.findViewById(R.id.products);
					List<Map<String, Object>> productInfoList = (List<Map<String, Object>>) binding.get("productInfo");
					// If any promotion has no products, the whole binding container is hidden and
					// the method returns. Blocks already added for earlier promotions stay inside
					// the hidden container.
					if (productInfoList == null || productInfoList.size() == 0) {
						//某个促销没有产品时隐藏绑定促销(容错处理)
						emptyCount++;
						linearBingding.setVisibility(View.GONE);
						return;
					}
					Log.d("xxxqqq: ", "productInfoList: " + productInfoList);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
					params.rightMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_20);
					params.topMargin = parent.getResources().getDimensionPixelSize(R.dimen.s_50);
					for (int i = 0; i < productInfoList.size(); i++) {
						Map<String, Object> ele = productInfoList.get(i);
						View tabpage2BindingReduceOneProductView = parent.getLayoutInflater().inflate(R.layout.tabpage_2__bindingreduce_oneproduct, null);
						String imageSrc = (String)ele.get("imageSrc");
						ImageView photo = (ImageView) tabpage2BindingReduceOneProductView.findViewById(R.id.photo);
						// Binding images use imageSrc without the "_M" suffix.
						parent.imageLoader.displayImage(CommonUtil.getImageServer() + imageSrc,
								photo, options);
						String productName = (String) ele.get("productName");
						TextView title = (TextView) tabpage2BindingReduceOneProductView.findViewById(R.id.title);
						title.setText(productName);
						String salePrice = (String)ele.get("salePrice");
						TextView cyvovoPriceVal = (TextView) tabpage2BindingReduceOneProductView.findViewById(R.id.cyvovoPriceVal);
						// The sale price is shown as the raw string, without editPriceStr.
						cyvovoPriceVal.setText(salePrice);
						if (i>0) {
							ImageView tabpage2BindingPromotionSeparator = new ImageView(parent);
							tabpage2BindingPromotionSeparator.setLayoutParams(params);
							tabpage2BindingPromotionSeparator.setImageResource(R.drawable.product_detail_page_plus);
							productsLinearLayout.addView(tabpage2BindingPromotionSeparator);
						}
						productsLinearLayout.addView(tabpage2BindingReduceOneProductView);
					}
					View bindingInfoView = bindingPromotionView.findViewById(R.id.bindingInfo);
					TextView tvSuiteTitle = (TextView) bindingInfoView.findViewById(R.id.suit_title);
					//set 标题
					tvSuiteTitle.setText(binding.get("PROMOTION_NAME").toString());
					TextView tvSuitePrice = (TextView) bindingInfoView.findViewById(R.id.suitePrice);
					TextView tvSuiteCankao = (TextView) bindingInfoView.findViewById(R.id.suitecankaojia);
					TextView tvReduce = (TextView) bindingInfoView.findViewById(R.id.reduce);
					//参考价格
					tvSuiteCankao.setText(DataUtils.editPriceStr(binding.get("totalPrice").toString()));
					//套装价格
					tvSuitePrice.setText(DataUtils.editPriceStr(binding.get("bindingPrice").toString()));
					// Saving equals totalPrice minus bindingPrice. For example, 300 and 259 give
					// "41.0", which then goes through editPriceStr.
					tvReduce.setText(DataUtils.editPriceStr(String.valueOf(Double.parseDouble(String.valueOf(binding.get("totalPrice"))) - Double.parseDouble(String.valueOf(binding.get("bindingPrice"))))));
					Button buy = (Button) bindingInfoView.findViewById(R.id.bingbuy);
					// The tag carries this promotion's own map, so onClick reads the right
					// promotionId for whichever button was pressed.
					buy.setTag(binding);
					buy.setOnClickListener(this);
					//将促销加入linearLayout
					linearBingding.addView(bindingPromotionView);
				}
				
			} else {
				emptyCount++;
				linearBingding.setVisibility(View.GONE);
			}
		}
		
	}

	private void bingdingEvent() {
		
	}

	/**
	 * Joins the pids of checked recommendation items with commas, for example "101,205". It
	 * returns an empty string when none are checked.
	 */
	private String reGenProductIds(View recommendationLinearLayout) {
		String pids = "";
		for (int i = 0; i < recommendProduct.getChildCount(); i++) {
			View child = recommendProduct.getChildAt(i);
			// 跳过产品之间的分隔图片
			if (!(child instanceof LinearLayout)) {
				continue;
			}
			LinearLayout oneProduct = (LinearLayout) child;
			CheckBox cb = (CheckBox) oneProduct.findViewById(R.id.checkBoxItem);
			if (cb.isChecked()) {
				TextView tvHiddenProductId = (TextView) oneProduct
						.findViewById(R.id.hiddenPid);

				pids += tvHiddenProductId.getText().toString() + ",";
			}
		}
		// Drops the trailing comma, so "101,205," becomes "101,205".
		if (!pids.equals(""))
			pids = pids.substring(0, pids.length() - 1);
		return pids;
	}

	@Override
	public void onClick(View v) {
		String param = null;
		// The add button is matched by identity. Binding buttons are matched by their shared id,
		// because each block has its own button.
		if (v == btnAddCard) {
			if (TextUtils.isEmpty(reGenProductIds(recommendProduct))) {
                AlertUtils.alert(parent, "您还未选中的任何套装产品！");
				return;
			}
			// Recommendation purchase: purType "1" with the comma-joined pids. The stored link
			// cookie is appended after the parameters.
			param = new ParamVo()
					.put("cartType", "0")
					.put("purType", "1")
					.put("pids", reGenProductIds(recommendProduct))
					.put("purQuantity","1")
					.put("needCartDetail", "true")
					.append(SharedFileUtil.getInstance(parent).getCookie(
							"COOKIE_LINKDATA")).toString();
		} else if (v.getId() == R.id.bingbuy){
			// Binding purchase: the promotionId is sent in pids instead of product ids.
			param = new ParamVo()
				.put("cartType", "0")
				.put("purType", PUR_TYPE_BINDING)
				.put("pids", ((Map<String, Object>) v.getTag()).get("promotionId").toString())
				.put("purQuantity","1")
				.put("needCartDetail", "true")
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
		}
		
		String url = parent.getString(R.string.url_add_cart) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		// The progress dialog opens before the request. Every callback path closes it exactly
		// once.
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				// Only status "1" counts as success. Any other status shows the server's message,
				// and a null result shows a generic failure.
				if (result != null && "1".equals(result.getStatus()) ) {
					parent.showMessage("加入购物车成功！");
					List<Map<String, Object>> list = result.getList();
					// An empty list closes the dialog and returns, leaving the stored cart count
					// unchanged.
					if (list.size() == 0) {
						parent.closeProgressDialog();
						return;
					}
					int shoppingCardNum = 0;
					// Adds up itemCount over all returned rows. For example, rows of 2 and 3 store
					// a cart count of 5.
					for (int i = 0; i < list.size(); i++) {
						shoppingCardNum += Integer.parseInt(list.get(i).get(
								"itemCount").toString());
					}
					DataUtils.setShoppingCardCount(parent, shoppingCardNum);
				}  else if (result != null) {
					parent.showMessage(result.getMessage());
				} else {
					parent.showMessage("加入购物车失败，请重试！");
				}
				parent.closeProgressDialog();
			}
		});
	}
}
