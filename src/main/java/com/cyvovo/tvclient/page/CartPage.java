/*
 * Shows the shopping cart as one block per seller, built from a server response and rebuilt from
 * scratch on every refresh. init sets the cart layout and calls viewCart. The viewCart callback
 * inflates the seller blocks and their product, bundle and full-gift rows, writes hidden seller
 * and cart-item ids into each row, and attaches the delete, clear, checkbox, quantity and pay
 * listeners. Successful delete, clear and quantity requests end by calling viewCart again.
 * Checkbox changes refresh only each seller's sum price and its sellerIdMap entry, which the pay
 * button reads. The listeners set the focus fields (hasFoucsedViewId, hasFocusedNumPicked, isAdd,
 * isSuite) before a refresh, and viewCart reads them to put focus back.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.MainActivity.DataCallback;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.util.video.NumberPickerView;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the clear-cart and delete-selected buttons of every seller block through onClick. The
 * block's identity is recovered by walking up the view tree from the clicked button, so no
 * per-seller state is kept in the listener.
 */
@SuppressLint("NewApi") public class CartPage extends CommonPage implements OnClickListener {
	private MainActivity parent;
	/**
	 * Id of the view to focus after the next refresh. A value of 0 means the focus goes to the
	 * quantity picker chosen by hasFocusedNumPicked instead. Delete and clear set it to the second
	 * child of top_menu, a checkbox change sets it to that checkbox, and a quantity change sets it
	 * to 0.
	 */
	private int hasFoucsedViewId;
	private Map<String, Object> paramMap;
	private LinearLayout sellers; // contains a list of sellers
	private View cartItemTable; // contains a list of products
	private View cartOneSeller; // view of a seller
	private View cartTableRow; // view of product/gift in a row
	/**
	 * Maps each seller id to its pay parameters (SELLER_ID, SUM_PRICE, ITEM_COUNT). viewCart fills
	 * it, the checkbox callback replaces existing entries with fresh server values, and
	 * CartPageGoToPay reads it at click time rather than using its own copy.
	 */
	private Map<String, Map<String, Object>> sellerIdMap = new HashMap<String, Map<String, Object>>();
	private static final String TAG = "CartPage";
	/**
	 * Value a picker had before the pending quantity request; it is put back if the server rejects
	 * the change. One field serves every picker because modifyingCount allows only one request at
	 * a time.
	 */
	private int numberPickerOldVal = -1;
	/**
	 * True from sending a quantity update until its callback runs. Picker changes made in between
	 * are not sent to the server.
	 */
	private boolean modifyingCount = false;
	/**
	 * Index of the picker to refocus after a refresh, or -1 for none. For products it is the
	 * cart-wide product index; for bundles it is the bundle's index within its own seller.
	 */
	private int hasFocusedNumPicked = -1;
	/**
	 * Direction of the last quantity change. After the refresh it decides whether picker child 2
	 * (increase) or child 0 (decrease) takes focus.
	 */
	private boolean isAdd;
	/**
	 * Whether the last changed picker was in a bundle row, so that viewCart compares
	 * hasFocusedNumPicked against the bundle counter and not the product counter.
	 */
	private boolean isSuite;
	private ArrayList<String> promationIdList;
	TextView tvSumPrice;
	/**
	 * Only stores the arguments; nothing is drawn or fetched until init runs. param is handed on
	 * unchanged to changeContentLayout.
	 */
	public CartPage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
	}

	@Override
	public void init() {
		// The layout must be in place before viewCart, because its callback looks up R.id.sellers
		// in the content view and returns without drawing if it is missing.
		parent.changeContentLayout(R.layout.cart, paramMap);
		viewCart();
	}
	
	

	/**
	 * Requests the cart of cartType 0 with the stored link cookie appended, and shows a progress
	 * dialog that the callback closes. Every other action on this page ends by calling this method
	 * again to redraw.
	 */
	public void viewCart() {
		String param = new ParamVo()
			.put("cartType", "0")
			.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
			.toString();
		String url = parent.getString(R.string.url_view_cart) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@SuppressLint("NewApi") @Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				Logger.d(TAG, resultVo.toString());
				// Status "1" means success. Any other status shows the server message and skips
				// the rebuild, but still closes the dialog and restores focus at the end.
				if("1".equals(resultVo.getStatus())) {

					sellers = (LinearLayout) parent.findContentViewById(R.id.sellers);
					if(sellers == null) {
						return;
					}
					// Clearing first means repeated refreshes replace the seller blocks instead of
					// stacking them.
					sellers.removeAllViews();
					List<Map<String, Object>> list = resultVo.getList();
					int shoppingCardNum = 0; // the count of shoppingcard
					// An empty cart shows the empty layout, sets the badge count to 0 and returns
					// early. Focus must be restored here as well, because the shared tail after
					// the else is skipped.
					if(list.size() == 0) {
						View emptyCart = parent.getLayoutInflater().inflate(R.layout.empty_cart, null);
						sellers.addView(emptyCart);
						if(hasFoucsedViewId != 0){
							LogCat.e("hasFoucsedViewId:"+hasFoucsedViewId);
							parent.findViewById(hasFoucsedViewId).requestFocus();
						}
						DataUtils.setShoppingCardCount(parent, 0);
						parent.closeProgressDialog();
						return;
					}
					int productIndex = 0;
					promationIdList = new ArrayList<String>(list.size());
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> perSeller = list.get(i);
						// Snapshot of the running count before this seller, used at the end to
						// show this seller's share. Example: seller A adds itemCount 3, seller B
						// adds 2 and has a non-empty SELECT. B starts at 3 and ends at 3+2-1=4, so
						// B's block shows 1.
						int sellerCountFrom = shoppingCardNum; // the count of the sellers before this one
						cartOneSeller = parent.getLayoutInflater().inflate(R.layout.cart_one_seller, null);

						
						
						//add the seller's item count to the shoppingcard count
						if(perSeller.get("itemCount") != null) {
							// A missing itemCount adds nothing to the count; the value is parsed
							// from its string form.
							shoppingCardNum += Integer.parseInt(perSeller.get("itemCount").toString());
						}
						
						//product list
						TableLayout cartItemTable = (TableLayout) cartOneSeller.findViewById(R.id.cartItemTable);
						// Keeps child 0 of the template table, the header row, and drops the rest.
						// Product rows therefore start at index 1, which delSelectedProducts
						// relies on when it scans the table.
						if(cartItemTable.getChildCount() > 1) {
							cartItemTable.removeViews(1, cartItemTable.getChildCount()-1);
						}
						
						//Sum reduce and item count
						Double curSellerReduceSum = 0.00;
						int curSellerItemCountSum = 0;
						
						List<Map<String, Object>> productList = (List<Map<String, Object>>) perSeller.get("products");
						//Sum Points
						Integer pointsSum = calcProductListPointSum(productList);
						TextView tvPointSum = (TextView) cartOneSeller.findViewById(R.id.pointsSum);
						tvPointSum.setText(pointsSum.toString());
						//reduce sum
						Double products_reduceSum = calcProductListReduceSum(productList);
						curSellerReduceSum += products_reduceSum;
						
						
						//sum price
						tvSumPrice = (TextView) cartOneSeller.findViewById(R.id.tvSumPrice);
						// Shows the server's sumPrice, formatted by editPriceStr. The same value
						// is kept raw in sumPrice for the pay parameters.
						tvSumPrice.setText(DataUtils.editPriceStr(perSeller.get("sumPrice").toString()));
						String sellerId = (String) perSeller.get("sellerId");
						String sumPrice = (String) perSeller.get("sumPrice");
						
						//btn clear cart in each cart_one_seller.xml
						Button btnClearCart = (Button) cartOneSeller.findViewById(R.id.btnClearCart);
						// Both buttons route to this page's onClick, which finds the seller block
						// by walking up from the button.
						btnClearCart.setOnClickListener(CartPage.this);
						//btn delete selected products
						Button btnDelSelectedItem = (Button) cartOneSeller.findViewById(R.id.btnDelSelectedItem);
						btnDelSelectedItem.setOnClickListener(CartPage.this);
						//hidden seller id of this seller
						TextView tvOneSellerHiddenSellerId = (TextView) cartOneSeller.findViewById(R.id.oneSellerHiddenSellerId);
						// Clear cart reads the seller id back from this hidden view.
						tvOneSellerHiddenSellerId.setText(sellerId);
						
						//products at the table
						for (int m = 0; m < productList.size(); m++) {
							Map<String, Object> product = productList.get(m);
							// Each product gets its own TableRow wrapping the inflated row layout.
							// The delete handler finds the hidden ids through the delete button's
							// grandparent, so the layout must keep those views under it.
							TableRow row = new TableRow(parent);
							row.setPadding(0, 10, 0, 0);
							cartTableRow = parent.getLayoutInflater().inflate(R.layout.cart_table_product_content_row, null);
							
							String cartItemId = (String) product.get("cartItemId");
							TextView hiddenSellerId = (TextView) cartTableRow.findViewById(R.id.hiddenSellerId);
							hiddenSellerId.setText(sellerId);
							TextView hiddenCartItemId = (TextView) cartTableRow.findViewById(R.id.hiddenCartItemId);
							hiddenCartItemId.setText(cartItemId);
							
							String productName = (String) product.get("productName");
							String salePrice = (String) product.get("salePrice");
							String points = (String) product.get("points");
							String purchaseQuantity = (String) product.get("purchaseQuantity");
							// The per-unit reduce times the quantity, kept as a string. Example:
							// reduce "2.5" and quantity "3" give "7.5".
							String reduce = String.valueOf(Double.parseDouble((String) product.get("reduce")) * Double.parseDouble(purchaseQuantity));
							int productPurchaseQuantity = Integer.parseInt(purchaseQuantity);
							// Sale price times quantity, minus the total reduce. Example: 10 × 3 −
							// 7.5 = 22.5.
							Double subtotal = Double.parseDouble(salePrice) * productPurchaseQuantity - Double.parseDouble(reduce);
							
							curSellerItemCountSum += productPurchaseQuantity;
							
							String imageSrc = (String) product.get("imageSrc");
							String imageUrl = CommonUtil.getImageServer() + imageSrc + "_S";
							
							//checkbox
							setCheckboxCheckingState((CheckBox) cartTableRow.findViewById(R.id.checkBoxCartItem), (String) product.get("ITEM_STATUS"));
							updateDataAndInterfaceOnCheckboxCheckingStateChanges((CheckBox) cartTableRow.findViewById(R.id.checkBoxCartItem), product, 1);
							
							ImageView photo = (ImageView) cartTableRow.findViewById(R.id.photo);
							ImageUtil.loadImage(parent, photo, imageUrl);
							
							TextView title = (TextView) cartTableRow.findViewById(R.id.title);
							// Names longer than 23 characters are cut to the first 22 plus "...".
							// Example: a 30-character name shows as 22 characters followed by the
							// dots.
							if(productName.length() > 23){
								productName = productName.substring(0, 22) + "...";
							}
							title.setText(productName);
							TextView tvCyvovoPriceVal = (TextView) cartTableRow.findViewById(R.id.cyvovoPriceVal);
							tvCyvovoPriceVal.setText("￥" + DataUtils.editPriceStr(salePrice));
							TextView tvPoints = (TextView) cartTableRow.findViewById(R.id.points);
							tvPoints.setText(points);
							
							NumberPickerView numberPickerView = (NumberPickerView) cartTableRow.findViewById(R.id.view_number_picker);
							
							// The value is set before the change listener is attached below, so
							// the initial quantity never reaches that listener.
							numberPickerView.setValue(productPurchaseQuantity);
							Log.d(TAG, "npPurchaseQuantity.setValue: " + productPurchaseQuantity);
							numberPickerView.setOnValueChangeListener(new MyPickerOnValueChangeListener(sellerId
									, (String) product.get("cartItemId"), (String) product.get("productId"), cartTableRow, productIndex, false));
							// Focus returns to this picker only if the last quantity change came
							// from a product picker at this cart-wide index and no other view was
							// chosen (hasFoucsedViewId is 0).
							if(productIndex==hasFocusedNumPicked && hasFoucsedViewId ==0
									&& isSuite == false){
								if(isAdd){
									numberPickerView.getChildAt(2).requestFocus();
								}else{
									numberPickerView.getChildAt(0).requestFocus();
								}
							}
							// productIndex is not reset per seller, so it is the product's index
							// across the whole cart. The same index is passed to the listener
							// above and compared with hasFocusedNumPicked on the next refresh.
							productIndex ++;
							
							TextView tvReduce = (TextView)cartTableRow.findViewById(R.id.reduce);
							tvReduce.setText("￥" +DataUtils.editPriceStr(reduce));
							
							TextView tvSubtotal = (TextView) cartTableRow.findViewById(R.id.subtotal);
							tvSubtotal.setText("￥" +DataUtils.editPriceStr(subtotal.toString()));
							
							row.addView(cartTableRow);
							cartItemTable.addView(row);
							LinearLayout linearBtn = (LinearLayout) cartTableRow.findViewById(R.id.linear_btn_product);
							//delete
							Button btnDelete = (Button) linearBtn.findViewById(R.id.btnDelete);
							
							// Asks for confirmation, then deletes this row's cart item. It uses
							// the same request as the btnDelete case of onClick.
							btnDelete.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View view) {
									AlertDialog.Builder builder = new AlertDialog.Builder(parent)
										.setTitle("确认对话框")
										.setMessage("您真的要删除吗？");
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The button's grandparent holds the hidden seller and
											// cart-item id views written above. The ids are read
											// from the views at click time, not captured from the
											// loop.
											View tableRow = (View) view.getParent().getParent();
											String sellerId = ((TextView) tableRow.findViewById(R.id.hiddenSellerId)).getText().toString();
											String cartItemId = ((TextView) tableRow.findViewById(R.id.hiddenCartItemId)).getText().toString();
											String param = new ParamVo()
												.put("cartType", "0")
												.put("cartItemIds", cartItemId)
												.put("needCartDetail", "true")
												.put("sellerId", sellerId)
												.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
												.toString();
											String url = parent.getString(R.string.url_del_cart_item) + param;
											RequestVo reqvo = new RequestVo(url, parent, null, false, false);
											parent.showProgressDialog(null);
											parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
												@Override
												public void processData(ResultVo result, boolean flag) {
													if("1".equals(result.getStatus())) {
														parent.showMessage("删除商品成功！");
														hasFocusedNumPicked = -1;
														// The deleted row's views are gone after the
														// refresh, so focus moves to the second child of
														// top_menu and picker focus is cleared.
														hasFoucsedViewId = ((RadioGroup)parent.findViewById(R.id.top_menu)).getChildAt(1).getId();
														viewCart(); //refresh the whole list
													} else {
														parent.showMessage(result.getMessage());
													}
													parent.closeProgressDialog();
												}
											});
										}
									});
									builder.setNegativeButton("取消", null);
									builder.create().show();
								}
							});
							
							//presents
							List<Map<String, Object>> gifts = (List<Map<String, Object>>) product.get("gift");
							// Each gift is listed as a white text line under its product, with its
							// name and quantity. Gift cart-item ids are also sent with checkbox
							// changes through generateCartItemId.
							LinearLayout productGiftsLinearLayout = (LinearLayout) cartTableRow.findViewById(R.id.productGifts);
							for (Map<String, Object> ele : gifts) {
								TextView tv= new TextView(parent);
								tv.setTextColor(parent.getResources().getColor(R.color.white));
								tv.setText("\t\t\t\t[赠品] " + (String) ele.get("productName") + " X " + ele.get("purchaseQuantity"));
								productGiftsLinearLayout.addView(tv);
							}
						
						}
						
						TableLayout bundleTable = (TableLayout) cartOneSeller.findViewById(R.id.bundleTable);
						List<Map<String, Object>> suiteList = (List<Map<String, Object>>) perSeller.get("suite");
						Log.d("dev-one", "suiteList: " + suiteList);
						for (int j = 0; j < suiteList.size(); j++) {
							// The bundle title row is added only when at least one bundle exists,
							// just before the first one, so bundle rows start at index 1 like
							// product rows.
							if(j == 0) {	//add the title row to bundle list table
								View bundleTitleTableRow = parent.getLayoutInflater().inflate(R.layout.cart_table_bundle_title_row, null);
								TableRow row = new TableRow(parent);
								row.addView(bundleTitleTableRow);
								bundleTable.addView(row);
							}
							Map<String, Object> oneSuite = suiteList.get(j);
							LinearLayout bundleTableRow = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.cart_table_bundle_content_row, null);
							//the check box
							setCheckboxCheckingState((CheckBox)bundleTableRow.findViewById(R.id.checkBoxCartItem), (String) oneSuite.get("ITEM_STATUS"));
							// As for products, the state is set before the listener is attached.
							// Flag 2 makes generateCartItemId join the ids of every product in the
							// bundle.
							updateDataAndInterfaceOnCheckboxCheckingStateChanges((CheckBox)bundleTableRow.findViewById(R.id.checkBoxCartItem), oneSuite, 2);

							
							String productName = (String) oneSuite.get("PROMOTION_NAME");
							String bindingPrice = (String) oneSuite.get("bindingPrice");
							String totalSalePrice = (String) oneSuite.get("totalSalePrice");
							String suitePoints = (String) oneSuite.get("points");
							String suitePurchaseQuantity = (String) oneSuite.get("purchaseQuantity");
							double suiteReduce = Double.parseDouble((String) oneSuite.get("reduce"));
							// The quantity times the per-bundle reduce. Example: quantity "2" and
							// reduce 5 give "10.0".
							String reduce =  String.valueOf(Double.parseDouble((String) oneSuite.get("purchaseQuantity"))*suiteReduce);
							// Unlike the product subtotal, this is the binding price times the
							// quantity with no reduce subtracted; the reduce only appears in the
							// seller's reduce sum.
							Double subtotal = Double.parseDouble(bindingPrice) * Integer.parseInt(suitePurchaseQuantity);
							// Total sale price times quantity, shown as the bundle's price.
							Double totalSalePriceTotal = Double.parseDouble(totalSalePrice) * Integer.parseInt(suitePurchaseQuantity);
							String imageSrc = (String) oneSuite.get("IMAGE");
							String imageUrl = CommonUtil.getImageServer() + imageSrc + "_S";
							
							//Sum Suite Reduce
							curSellerReduceSum += Double.parseDouble(reduce);
							
							TextView title = (TextView) bundleTableRow.findViewById(R.id.title);
							title.setText(productName);
							
							TextView hiddenSellerId = (TextView) bundleTableRow.findViewById(R.id.hiddenSellerId);
							hiddenSellerId.setText(sellerId);
							// Comma-joined cart-item ids of all products in the bundle, for
							// example "11,12". Delete and delete-selected therefore remove the
							// whole bundle in one request.
							String cartItemId = getCartItemIdsCSVOfTheSuite(oneSuite);
							TextView hiddenCartItemId = (TextView) bundleTableRow.findViewById(R.id.hiddenCartItemId);
							hiddenCartItemId.setText(cartItemId);
							
							ImageView photo = (ImageView) bundleTableRow.findViewById(R.id.photo);
							// The photo is made non-focusable, so it cannot take focus within the
							// bundle row.
							photo.setFocusable(false);
							ImageUtil.loadImage(parent, photo, imageUrl);
							
							TextView bundleReduce = (TextView) bundleTableRow.findViewById(R.id.reduce);
							bundleReduce.setText("￥" + DataUtils.editPriceStr(reduce));
							TextView tvCyvovoPriceVal = (TextView) bundleTableRow.findViewById(R.id.cyvovoPriceVal);
							tvCyvovoPriceVal.setText("￥"+ DataUtils.editPriceStr(String.valueOf(totalSalePriceTotal)));
							
							
							//suite number picker
							NumberPickerView numberPickerView = (NumberPickerView) bundleTableRow.findViewById(R.id.view_number_picker_bundle);
							numberPickerView.setValue(Integer.parseInt(suitePurchaseQuantity));
							LogCat.e("id_==:"+numberPickerView.getId());
							// The listener gets comma-joined cart-item and product ids and the
							// bundle's index j within this seller, not a cart-wide index.
							numberPickerView.setOnValueChangeListener(new MyPickerOnValueChangeListener(sellerId
									, cartItemId, getProductIdsCSVOfTheSuite(oneSuite), bundleTableRow, j,true));
							// Matches on the per-seller bundle index, and only when the last
							// change came from a bundle picker.
							if(j==hasFocusedNumPicked && hasFoucsedViewId ==0
									&& isSuite == true){
								if(isAdd){
									numberPickerView.getChildAt(2).requestFocus();
								}else{
									numberPickerView.getChildAt(0).requestFocus();
								}
							}

							TextView tvSubtotal = (TextView) bundleTableRow.findViewById(R.id.subtotal);
							tvSubtotal.setText("￥" + DataUtils.editPriceStr(subtotal.toString()));
							
							LinearLayout linearBtn = (LinearLayout) bundleTableRow.findViewById(R.id.linear_btn_bundle);
							Button btnDelete = (Button) linearBtn.findViewById(R.id.btnDelete);
							btnDelete.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(final View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(parent)
										.setTitle("确认对话框")
										.setMessage("您真的要删除吗？");
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Same lookup as the product delete: the hidden ids
											// sit under the button's grandparent.
											View tableRow = (View) v.getParent().getParent();
											String sellerId = ((TextView) tableRow.findViewById(R.id.hiddenSellerId)).getText().toString();
											String cartItemId = ((TextView) tableRow.findViewById(R.id.hiddenCartItemId)).getText().toString();
											String param = new ParamVo()
												.put("cartType", "0")
												.put("cartItemIds", cartItemId)
												.put("needCartDetail", "true")
												.put("sellerId", sellerId)
												.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
												.toString();
											String url = parent.getString(R.string.url_del_cart_item) + param;
											RequestVo reqvo = new RequestVo(url, parent, null, false, false);
											parent.showProgressDialog(null);
											parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {

												@Override
												public void processData(ResultVo result, boolean flag) {
													if("1".equals(result.getStatus())) {
														parent.showMessage("删除商品成功！");
														hasFocusedNumPicked = -1;
														hasFoucsedViewId = ((RadioGroup)parent.findViewById(R.id.top_menu)).getChildAt(1).getId();
														viewCart(); //refresh the whole list
													} else {
														parent.showMessage(result.getMessage());
													}
													parent.closeProgressDialog();
												}
												
											});
										}
										
									});
									builder.setNegativeButton("取消", null);
									builder.create().show();
								}
							});
							
							TableRow row = new TableRow(parent);
							row.addView(bundleTableRow);
							bundleTable.addView(row);
							
							//curSellerItemCountSum
							for (Map<String, Object> ele : (List<Map<String, Object>>) oneSuite.get("productInfo")) {
								curSellerItemCountSum += Integer.parseInt((String)ele.get("minBuyNum")) * Integer.parseInt(suitePurchaseQuantity);
							}							
						}
						
						//full gift list table
						
						TableLayout fullGiftTable = (TableLayout) cartOneSeller.findViewById(R.id.fullGiftTable);
						// ORDER_PROMOTION supplies both the GIFT list below and the SELECT map
						// read near the pay button.
						Map<String,Object> orderPromotion = (Map<String, Object>) perSeller.get("ORDER_PROMOTION");
						LogCat.e("orderPromotion:"+orderPromotion);
						List<Map<String, Object>> giftList = (List<Map<String, Object>>) orderPromotion.get("GIFT");
						Log.d("dev-one", "giftList: " + giftList);
						// Unlike bundles, each full gift gets its own title row carrying its NAME,
						// followed by its content row.
						for(int k = 0; k < giftList.size(); k ++){
							
							//add titile row to FullGift Table
							
							
							View fullgiftTitleTableRow = parent.getLayoutInflater().inflate(R.layout.cart_table_full_gift_title_row, null);
							TableRow row = new TableRow(parent);
							row.addView(fullgiftTitleTableRow);
							fullGiftTable.addView(row);
							TextView tvtitle = (TextView)fullgiftTitleTableRow.findViewById(R.id.tv_title);
							Map<String, Object>oneGift = giftList.get(k);
							tvtitle.setText(oneGift.get("NAME").toString());
							
							
							//add concrete contents rows
							
							cartTableRow = parent.getLayoutInflater().inflate(R.layout.cart_table_full_gift_content_row, null);
							
							
							TextView hiddenSellerId = (TextView) cartTableRow.findViewById(R.id.hiddenSellerId);
							hiddenSellerId.setText(sellerId);
							String cartItemId = (String) oneGift.get("cartItemId");
							TextView hiddenCartItemId = (TextView) cartTableRow.
									findViewById(R.id.hiddenCartItemId);
							hiddenCartItemId.setText(cartItemId);
							String productName = (String) oneGift.get("productName");
							String salePrice = (String)oneGift.get("salePrice");
							String imageSrc = (String)oneGift.get("imageSrc");
							String imageUrl = CommonUtil.getImageServer() + imageSrc + "_S";
							ImageView photo =  (ImageView)cartTableRow.findViewById(R.id.photo);
							ImageUtil.loadImage(parent, photo, imageUrl);
							TextView title = (TextView)cartTableRow.findViewById(R.id.title);
							// Full-gift names are cut at 15 characters plus "...", a shorter limit
							// than product names.
							if(productName.length() > 15){
								productName = productName.substring(0, 15) + "...";
							}
							title.setText(productName);
							
							TextView tvCyvovoPriceVal = (TextView) cartTableRow.findViewById(R.id.cyvovoPriceVal);
							tvCyvovoPriceVal.setText("￥" + DataUtils.editPriceStr(salePrice));
							
							
							
							TableRow row1 = new TableRow(parent);
							row1.addView(cartTableRow);
							fullGiftTable.addView(row1);
							
							//curSellerItemCountSum
							curSellerItemCountSum += Integer.parseInt(String.valueOf(oneGift.get("QUANTITY_MIN")));
							
						}
						
						// Shows the product reduces plus the bundle reduces gathered above.
						TextView tvReduceSum = (TextView) cartOneSeller.findViewById(R.id.reduceSum);
						tvReduceSum.setText(DataUtils.editPriceStr(curSellerReduceSum.toString()));
						
						// The block is added only after its tables are filled, so it is displayed
						// complete.
						sellers.addView(cartOneSeller);
						
						//goto pay
						Button btnGoToPay = (Button) cartOneSeller.findViewById(R.id.btnGoToPay);
						// Pay parameters for this seller. The same map object goes into
						// sellerIdMap and into the pay listener.
						Map<String, Object> params = new HashMap<String, Object>();
						//SellerId,SumPrice
						params.put("SELLER_ID", sellerId);
						params.put("SUM_PRICE", sumPrice);
						
							//whether select some gift.
						Map<String,Object> select = (Map<String,Object>) orderPromotion.get("SELECT");
						// A non-empty SELECT map takes one off the running count. shoppingCardNum
						// accumulates across sellers, so each seller block shows what its own
						// seller added to it.
						if(select.entrySet().size()!=0){
							shoppingCardNum --;
							Logger.d("devone-tag","select.entrySet().size() != 0");
						}else{
							Logger.d("devone-tag", "select.entrySet().size() = 0");
						}						
							
						
						
						
						// The map is stored before ITEM_COUNT is added, but because it is the same
						// object, sellerIdMap still sees ITEM_COUNT.
						sellerIdMap.put(sellerId, params);
						params.put("ITEM_COUNT", curSellerItemCountSum);
						TextView productCountSum = (TextView) cartOneSeller.findViewById(R.id.productCountSum);
						productCountSum.setText(String.valueOf(shoppingCardNum - sellerCountFrom));
						// The pay listener keeps these params for the seller id, but takes the
						// price from sellerIdMap at click time, since a checkbox change may have
						// replaced that entry.
						btnGoToPay.setOnClickListener(new CartPageGoToPay(parent, params));
					}
					
					// The cart-wide count is stored once, after all sellers have been drawn.
					DataUtils.setShoppingCardCount(parent, shoppingCardNum);
					
				} else {
					parent.showMessage(resultVo.getMessage());
				}
				// Runs after success or failure. A non-zero hasFoucsedViewId moves focus to that
				// view; otherwise the picker logic above has already placed it.
				parent.closeProgressDialog();
				if(hasFoucsedViewId != 0){
					LogCat.e("hasFoucsedViewId:"+hasFoucsedViewId);
					parent.findViewById(hasFoucsedViewId).requestFocus();
				}
			}

			  // Joins the productId of each productInfo entry with commas and trims the trailing
			  // comma. Example: ids 5 and 7 give "5,7"; an empty list gives "".
			  private String getProductIdsCSVOfTheSuite(Map<String, Object> suite) {
				  String ret = "";
				  List<Map<String, Object>> list = (List<Map<String, Object>>) suite.get("productInfo");
				  for (Map<String, Object> ele : list) {
					  ret += ((String) ele.get("productId")) + ",";
				  }
				  if(ret.length() > 0) {
					  ret = ret.substring(0, ret.length() - 1);
				  }
				  return ret;
			  }
			  
			// Same join over cartItemId. Example: 11 and 12 give "11,12".
			private String getCartItemIdsCSVOfTheSuite(Map<String, Object> suite) {
				String ret = "";
				List<Map<String, Object>> list = (List<Map<String, Object>>) suite.get("productInfo");
				for (Map<String, Object> ele : list) {
					ret += ((String) ele.get("cartItemId")) + ",";
				  }
				if(ret.length() > 0) {
				  ret = ret.substring(0, ret.length() - 1);
				}
				return ret;
			}
			  
		});
	}
	
	/****
	 * for a seller's product list, sum up the points and the reduce of all products
	 * ***/
	private Integer calcProductListPointSum(List<Map<String, Object>> productList) {
		// Sums points × purchaseQuantity over the products. Example: 10 points × 2 plus 5 × 1
		// gives 25; an empty list gives 0.
		int pointSum = 0;
		
		for (Map<String, Object> ele : productList) {
			Integer point = Integer.parseInt(ele.get("points").toString()) * Integer.parseInt(ele.get("purchaseQuantity").toString());
			
			pointSum += point;
		}	
		return pointSum;
	}
	
	/**
	 * Sums reduce × purchaseQuantity, which equals the sum of the per-row reduce values shown in
	 * the product rows.
	 */
	private double calcProductListReduceSum(List<Map<String, Object>> productList) {
		double reduceSum = 0.00;
		for(Map<String, Object> ele : productList) {
			double reduce = Double.parseDouble(ele.get("reduce").toString()) * Integer.parseInt(ele.get("purchaseQuantity").toString());
			reduceSum += reduce;
		}
		
		return reduceSum;
	}
	
	
	

	@Override
	public void onClick(final View v) {
		// Dispatches on the clicked view's id; ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.btnDelSelectedItem:  //delete selected products
			delSelectedProducts(v);
			break;

		case R.id.btnClearCart: //clear cart
			AlertDialog.Builder builder1 = new AlertDialog.Builder(parent)
				.setTitle("清空购物车")
				.setMessage("您真的要清空购物车吗？");
			builder1.setPositiveButton("确定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The clear button's third ancestor is the seller block that holds
					// oneSellerHiddenSellerId, so only that seller's cart is cleared.
					String sellerId = ((TextView)((LinearLayout)v.getParent().getParent().getParent()).findViewById(R.id.oneSellerHiddenSellerId)).getText().toString();
					String param = new ParamVo()
					.put("cartType", "0")
					.put("SELLER_ID", sellerId)
					.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
					.toString();
					String url = parent.getString(R.string.url_clear_cart) + param;
					RequestVo reqvo = new RequestVo(url, parent, null, false, false);
					parent.showProgressDialog(null);
					parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {

						@Override
						public void processData(ResultVo result, boolean flag) {
							if("1".equals(result.getStatus())) {
								parent.showMessage("清空购物车成功！");
								// The badge is set to 0 at once; the viewCart that follows
								// recounts the remaining sellers and overwrites it.
								DataUtils.setShoppingCardCount(parent, 0);
								hasFoucsedViewId = ((RadioGroup)parent.findViewById(R.id.top_menu)).getChildAt(1).getId();
								hasFocusedNumPicked = -1;
								viewCart();
							} else {
								parent.showMessage(result.getMessage());
							}
							parent.closeProgressDialog();
						}
						
					});
				}
				
			});
			builder1.setNegativeButton("取消", null);
			builder1.create().show();
			break;
		// Same confirm-and-delete flow as the per-row handlers in viewCart, reading the ids from
		// the button's grandparent.
		case R.id.btnDelete:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(parent)
			.setTitle("删除商品")
			.setMessage("您真的要删除吗？");
			builder2.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					View tableRow = (View) v.getParent().getParent();
					String sellerId = ((TextView) tableRow.findViewById(R.id.hiddenSellerId)).getText().toString();
					String cartItemId = ((TextView) tableRow.findViewById(R.id.hiddenCartItemId)).getText().toString();
					String param = new ParamVo()
						.put("cartType", "0")
						.put("cartItemIds", cartItemId)
						.put("needCartDetail", "true")
						.put("sellerId", sellerId)
						.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
						.toString();
					String url = parent.getString(R.string.url_del_cart_item) + param;
					RequestVo reqvo = new RequestVo(url, parent, null, false, false);
					parent.showProgressDialog(null);
					parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
						@Override
						public void processData(ResultVo result, boolean flag) {
							if("1".equals(result.getStatus())) {
								parent.showMessage("删除商品成功！");
								hasFocusedNumPicked = -1;
								hasFoucsedViewId = ((RadioGroup)parent.findViewById(R.id.top_menu)).getChildAt(1).getId();
								viewCart(); //refresh the whole list
							} else {
								parent.showMessage(result.getMessage());
							}
							parent.closeProgressDialog();
						}
					});
					
				}
			});
			builder2.setNegativeButton("取消", null);
			builder2.create().show();	
			break;
		default:
			break;
		}
		
	}

	/**
	 * delete selected products of this seller
	 */
	public void delSelectedProducts(View v) {
		// The button's third ancestor is the seller block, so only that seller's checked rows are
		// collected.
		LinearLayout cartOneSellerUpper = (LinearLayout)v.getParent().getParent().getParent();
		TableLayout cartItemTable = (TableLayout) cartOneSellerUpper.findViewById(R.id.cartItemTable);
			
		// Groups comma-joined cart-item ids by the hidden seller id, so that one delete request is
		// sent per seller.
		Map<String, String> sellerMap = new HashMap<String, String>();
		
		Logger.d(TAG, "cartTable.getChildCount(): " + cartItemTable.getChildCount());
		// Starts at 1 to skip the header row. Example: checked rows with ids 11 and 14 give the
		// value "11,14".
		for(int i = 1; i < cartItemTable.getChildCount(); i ++) {
			TableRow row = (TableRow) cartItemTable.getChildAt(i);
			CheckBox checkBoxCartItem = (CheckBox) row.findViewById(R.id.checkBoxCartItem);
			if(checkBoxCartItem.isChecked()) {
				TextView hiddenSellerId = (TextView) row.findViewById(R.id.hiddenSellerId);
				String sellerId = hiddenSellerId.getText().toString();
				TextView hiddenCartItemId = (TextView) row.findViewById(R.id.hiddenCartItemId);
				String cartItemId = hiddenCartItemId.getText().toString();
				if(!sellerMap.containsKey(sellerId)) {
					sellerMap.put(sellerId, cartItemId);
				} else {
					sellerMap.put(sellerId, sellerMap.get(sellerId) + "," + cartItemId);
				}
			}
		}
		
		TableLayout bundleTable = (TableLayout)cartOneSellerUpper.findViewById(R.id.bundleTable);
		// Index 0 is the bundle title row. Bundle ids are already comma-joined, so product 11 and
		// bundle "12,13" together give "11,12,13".
		for(int i = 1; i < bundleTable.getChildCount(); i ++) {
			TableRow row = (TableRow) bundleTable.getChildAt(i);
			CheckBox checkBoxCartItem = (CheckBox) row.findViewById(R.id.checkBoxCartItem);
			if(checkBoxCartItem.isChecked()) {
				TextView hiddenSellerId = (TextView) row.findViewById(R.id.hiddenSellerId);
				String sellerId = hiddenSellerId.getText().toString();
				TextView hiddenCartItemId = (TextView) row.findViewById(R.id.hiddenCartItemId);
				String cartItemId = hiddenCartItemId.getText().toString();
				if(!sellerMap.containsKey(sellerId)) {
					sellerMap.put(sellerId, cartItemId);
				} else {
					sellerMap.put(sellerId, sellerMap.get(sellerId) + "," + cartItemId);
				}
			}
		}
		// With nothing checked the map is empty, so no request is sent and no dialog appears.
		for(String key : sellerMap.keySet()){
			String param = new ParamVo()
				.put("cartType", "0")
				.put("cartItemIds", sellerMap.get(key))
				.put("needCartDetail", "true")
				.put("sellerId", key)
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
				.toString();
			String url = parent.getString(R.string.url_del_cart_item) + param;
			RequestVo reqvo = new RequestVo(url, parent, null, false, false);
			// Each request opens the progress dialog, and its own callback closes it.
			parent.showProgressDialog(null);
			parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
				@Override
				public void processData(ResultVo result, boolean flag) {
					if("1".equals(result.getStatus())) {
						parent.showMessage("删除商品成功！");
						hasFoucsedViewId = ((RadioGroup)parent.findViewById(R.id.top_menu)).getChildAt(1).getId();
						hasFocusedNumPicked = -1;
						viewCart();  //refresh the whole list
					} else {
						parent.showMessage(result.getMessage());
					}
					parent.closeProgressDialog();
				}
				
			});
		}
		
	}
	
	/**
	 * Returns true at the first checked row from index 1 onward, and false when the table holds
	 * only its header.
	 */
	private boolean existsSelectedItems(TableLayout cartTable) {
		for(int i = 1; i < cartTable.getChildCount(); i ++) {
			TableRow row = (TableRow) cartTable.getChildAt(i);
			CheckBox checkBoxCartItem = (CheckBox) row.findViewById(R.id.checkBoxCartItem);
			if(checkBoxCartItem.isChecked()) {
				return true;
			}
		}
		
		return false;
	}
	
	
	private void setCheckboxCheckingState(CheckBox checkBox, String str){
		// Only the value "1" checks the box; any other value leaves it unchecked.
		checkBox.setChecked(str.equals("1"));
	}
	
	/**** Invokes when the checking state change of the checkbox triggers
	 * :int singleProductOrSuiteFlag : 1 -- single Product / 2 -- suite list of multiple Products
	 * 
	 *           Map<String, Object> singleProductOrSuiteMap <== singleProductMap  / suiteMap
	 *           
	 */
	private void updateDataAndInterfaceOnCheckboxCheckingStateChanges(CheckBox checkbox
			, final Map<String, Object> singleProductOrSuiteMap, final int singleProductOrSuiteFlag){
		// Each check change sends the new status of the product (with its gifts) or the whole
		// bundle. It then updates sum prices in place instead of redrawing the cart.
		checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Clears picker focus and marks this checkbox as the view to focus on the next
				// refresh.
				hasFocusedNumPicked = -1;
				hasFoucsedViewId = buttonView.getId();
				parent.showProgressDialog(null);
				// CART_ITEM_ID joins the ids with "^" through generateCartItemId; PROMOTION_ID
				// comes from the map's promotionId entry.
				String param = new ParamVo()
					.put("CART_ITEM_ID", generateCartItemId(singleProductOrSuiteMap, singleProductOrSuiteFlag))
					.put("PROMOTION_ID", (String) singleProductOrSuiteMap.get("promotionId"))
					.put("STATUS", isChecked ? "1" : "0")
					.put("NEED_CART_DETAIL", "1")
					.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
					.toString();
				String url = parent.getString(R.string.url_update_cart_item_status) + param;
				RequestVo reqvo = new RequestVo(url, parent, null, true, false);
				parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
					@SuppressLint("NewApi") @Override
					public void processData(ResultVo resultVo, boolean isSuccess) {
						List<Map<String, Object>> list = resultVo.getList();
						// The i-th seller in the response is matched to the i-th child of sellers
						// by position, so both must list sellers in the same order. The sum price
						// is shown here without editPriceStr formatting.
						for (int i = 0; i < list.size(); i++) {
							Map<String, Object> perSeller = list.get(i);
							View cartOneSeller = sellers.getChildAt(i);
							tvSumPrice = (TextView) cartOneSeller.findViewById(R.id.tvSumPrice);
							tvSumPrice.setText(perSeller.get("sumPrice").toString());
							String sellerId = (String) perSeller.get("sellerId");
							String sumPrice = (String) perSeller.get("sumPrice");
							String itemCount = (String) perSeller.get("itemCount");
							
							String promotion_id=(String) perSeller.get("PROMOTION_ID");
							Map<String, Object> tempParam = new HashMap<String, Object>();
							tempParam.put("SELLER_ID", sellerId);
							tempParam.put("SUM_PRICE", sumPrice);
							tempParam.put("ITEM_COUNT", itemCount);
							tempParam.put("PROMOTION_ID", promotion_id);
								// Only sellers already in sellerIdMap are replaced, and the new
								// entry also carries ITEM_COUNT as a response string and
								// PROMOTION_ID.
								for (String key : sellerIdMap.keySet()) {
									if(sellerId.equals(key)){
										sellerIdMap.put(key, tempParam);
									}
								}
						}
						// The dialog is closed without a status check, and the page is not
						// redrawn.
						parent.closeProgressDialog();
					}
				});
			}
		});
	}
	
	/**
	 * Flag 1 gives the product id followed by "^" and each gift id, for example "11^21". Flag 2
	 * gives "^" plus each bundle product id with the leading "^" dropped, for example "11^12". The
	 * result is URL-encoded, so "^" is sent as "%5E".
	 */
	private String generateCartItemId(Map<String, Object> singleProductOrSuiteMap, int singleProductOrSuiteFlag) {
		String cartItemIds = "";
		if(singleProductOrSuiteFlag == 1) {
			cartItemIds += String.valueOf(singleProductOrSuiteMap.get("cartItemId"));
			for (Map<String, Object> ele : (List<Map<String, Object>>) singleProductOrSuiteMap.get("gift")) {
				cartItemIds += "^" + ele.get("cartItemId");
			}
		} else if (singleProductOrSuiteFlag == 2) {
			for (Map<String, Object> ele : (List<Map<String, Object>>) singleProductOrSuiteMap.get("productInfo")) {
				cartItemIds += "^" + ele.get("cartItemId");
			}
			cartItemIds = cartItemIds.substring(1);
		}
		return URLEncoder.encode(cartItemIds);
	}
		
	/**
	 * Pay button listener for one seller. It checks the seller's current total, then the login
	 * session, then opens settlement.
	 */
	private class CartPageGoToPay implements OnClickListener {
		Map<String, Object> params = new HashMap<String, Object>();
		private MainActivity parent;
		
		CartPageGoToPay(MainActivity parent, Map<String, Object> params) {
			this.parent = parent;
			this.params = params;
		}

		@Override
		public void onClick(View v) {
			
			//Judge whether the bill is zero
			Map<String, Object> curSellerMap = sellerIdMap.get(String.valueOf(params.get("SELLER_ID")));
			String sumPrice = String.valueOf(curSellerMap.get("SUM_PRICE"));
			if(sumPrice != null) {
				Log.d("dev-one", "sumPrice: " + sumPrice);
				// A zero total means nothing is selected; a toast is shown and no request is sent.
				if(Double.parseDouble(sumPrice) == 0.0) {
					Toast.makeText(parent, "您还未选中任何商品！", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			
			Logger.e("devone-tag","SELLER_ID, SUM_P, PID: " + params.get("SELLER_ID") + ", " + params.get("SUM_PRICE")
				+ ", " + params.get("PROMOTION_ID"));
			// Session check request with IS_PHONE and CHECK_LEVEL parameters plus the stored link
			// cookie.
			String param = new ParamVo()
				.put("IS_PHONE", "1")
				.put("CHECK_LEVEL", "3")
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
				.toString();
			String url = parent.getString(R.string.session_auth) + param;
			RequestVo reqvo = new RequestVo(url, parent, null, false, false);
			parent.showProgressDialog(null);
			parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
				@SuppressLint("NewApi") @Override
				public void processData(ResultVo resultVo, boolean isSuccess) {
					Logger.d(TAG, resultVo.toString());
					boolean loginSuccess = false;
					parent.closeProgressDialog();
					if("1".equals(resultVo.getStatus())) {
						List<Map<String,Object>> list = resultVo.getList();
						// The session counts as valid only when status is "1" and the first list
						// entry has RESULT_CODE "1".
						if(String.valueOf(list.get(0).get("RESULT_CODE")).equals("1")) {
							loginSuccess = true;
						} 
					} 
					
					if(!loginSuccess) {
						// An invalid session opens the login page; a valid one opens
						// SettlementPage with the seller's current sellerIdMap entry.
						new LoginPage(parent, null).init();
					} else {
						PageController.getInstance().open("SettlementPage", parent, curSellerMap);
					}
				}
				
			});
		}
	}
	/**
	 * Quantity listener for the platform NumberPicker. It sends the new quantity for one cart item
	 * and redraws on success.
	 */
	private class MyOnValueChangeListener implements  OnValueChangeListener{
		private String sellerId;
		private String cartItemId;
		private String productId;
		
		
		public MyOnValueChangeListener(String sellerId, String cartItemId, String productId ) {
			this.sellerId = sellerId;
			this.cartItemId = cartItemId;
			this.productId = productId;
		}

		@Override
		public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
			Log.d(TAG, "oldVal: " + String.valueOf(oldVal) + "\n" + "newVal: " + String.valueOf(newVal));
			// A jump from 1 to the maximum, other than the step up to 2, is the picker wrapping
			// below its lowest value. It is reset to 1 and nothing is sent.
			if(oldVal == 1) {
				Log.d("picker.getMaxValue(): ", String.valueOf(picker.getMaxValue()));
				if(newVal == picker.getMaxValue() && newVal != oldVal + 1) {
					Log.d("OnValueChange: ", "newVal == picker.getMaxValue()");
					picker.setValue(1);
					return;
				}
			}
			
			// Only one quantity request runs at a time; the flag is cleared in the callback
			// whether the request succeeds or fails.
			if(!modifyingCount) {
			 modifyingCount = true;
			 numberPickerOldVal = oldVal;
			 String param = new ParamVo()
				.put("cartType", "0") //cart type
				.put("cartItemIds", cartItemId)
				.put("pids", productId)
				.put("purQuantity", String.valueOf(newVal))
				.put("needCartDetail", "true")
				.put("sellerId", sellerId)
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
				.toString();
			 String url = parent.getString(R.string.url_upd_cart_item) + param;
			 RequestVo reqvo = new RequestVo(url, parent, null, false, false);
			 parent.showProgressDialog(null);
			 parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
				@Override
				public void processData(ResultVo result, boolean flag) {
					if("1".equals(result.getStatus())) {
						parent.showMessage("数量修改成功！");
						viewCart();
					} else {
						// A rejected change puts the picker back to the value it had before the
						// request.
						picker.setValue(numberPickerOldVal);
						parent.showMessage(result.getMessage());
					}
					modifyingCount = false;
					parent.closeProgressDialog();
				}
			});
			}
		}
		
	}
	
	/**
	 * Quantity listener for NumberPickerView rows, for both products and bundles. It records focus
	 * state, sends the new quantity and redraws on success.
	 */
	private class MyPickerOnValueChangeListener implements NumberPickerView.OnValueChangeListener {
		private String sellerId;
		private String cartItemId;
		private String productId;
		private View view;
		private int index;
		private boolean isSuite;
		

		public MyPickerOnValueChangeListener(String sellerId, String cartItemId, String productId, View view, int index,boolean isSuite) {
			this.sellerId = sellerId;
			this.cartItemId = cartItemId;
			this.productId = productId;
			this.view = view;
			this.index = index;
			this.isSuite = isSuite;
		}
		
		@Override
		public void onValueChange(final NumberPickerView picker, int oldVal, int newVal) {
			Log.d(TAG, "oldVal: " + String.valueOf(oldVal) + "\n" + "newVal: " + String.valueOf(newVal));
			// An unchanged value is reset and ignored, so no request is sent and the focus state
			// is untouched.
			if(newVal == oldVal){
				picker.setValue(oldVal);
				return;
			}else{
				// Focus state is recorded before the modifyingCount check, so it is updated even
				// when this change is not sent.
				hasFoucsedViewId = 0;
				CartPage.this.isSuite = isSuite;
				hasFocusedNumPicked = index;
				if(oldVal<newVal){
					isAdd = true;
				}else
					isAdd = false;
			}
			
			if(!modifyingCount) {
				modifyingCount = true;
				numberPickerOldVal = oldVal;
				
			 
				String param = new ParamVo()
					.put("cartType", "0") //cart type
					.put("cartItemIds", cartItemId)
					.put("pids", productId)
					.put("purQuantity", String.valueOf(newVal))
					.put("needCartDetail", "true")
					.put("sellerId", sellerId)
					.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
					.toString();
				String url = parent.getString(R.string.url_upd_cart_item) + param;
				RequestVo reqvo = new RequestVo(url, parent, null, false, false);
				parent.showProgressDialog(null);
				parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
					@Override
					public void processData(ResultVo result, boolean flag) {
						
						if("1".equals(result.getStatus())) {
							 // The progress dialog stays open here; viewCart opens it again, and
							 // its callback closes it.
							 viewCart();
							 parent.showMessage("数量修改成功！");
						} else {
							// On failure the old value is restored. An unchecked row gets a prompt
							// to select the item first instead of the server message.
							parent.closeProgressDialog();
							picker.setValue(numberPickerOldVal);
							CheckBox checkBoxCartItem = (CheckBox) view.findViewById(R.id.checkBoxCartItem);
							if(!checkBoxCartItem.isChecked()) {
								parent.showMessage("请先选中该商品！");
							} else {
								parent.showMessage(result.getMessage());
							}
						}
						
						// Cleared after either outcome, so the next picker change can be sent.
						modifyingCount = false;
					}
				});
			}
		}
		
	}
	
	

	
}
