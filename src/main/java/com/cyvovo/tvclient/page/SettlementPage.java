/*
 * Runs the order checkout page: init swaps in the settlement layout, then sends requests for the
 * seller's cart, the default address (which in turn requests the shipping methods for its
 * district), the shipping-time and invoice dictionaries, and the user's account payment methods.
 * Each callback fills visible views and hidden submit_* TextViews whose fields are joined by @@@@.
 * hideLoadingProgress counts finished callbacks and sends a freight query on the fifth, while
 * disPlayDefaultAdd waits for both the shipping list and the dictionary before building the
 * shipping radios. Virtual account, gift card and coupon amounts are tracked in summary views, and
 * their sum against SUM_PRICE decides the final price and whether the cash-on-delivery radios stay
 * enabled. onClick handles the shipping, payment and invoice panels, card and coupon binding, and
 * submission, where getSubmitParam splits the hidden fields back into a POST map.
 */
package com.cyvovo.tvclient.page;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.CartAdapter;
import com.cyvovo.tvclient.adapter.SpinnerAdapter;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结算页面
 */
public class SettlementPage extends CommonPage implements View.OnClickListener {
	private static final String TAG = "SettlementPage";
	/**
	 * Activity that owns the content area; view lookups, requests, progress dialogs and messages
	 * on this page all go through it.
	 */
	private MainActivity parent;
	/**
	 * Arguments given when the page is opened; init requires SELLER_ID, SUM_PRICE and ITEM_COUNT,
	 * and SUM_PRICE is parsed as a double by the amount checks below, so it must be numeric text.
	 */
	private final Map<String, Object> paramMap;

	/**
	 * Filled from the default address response and sent with the freight request; stays null if
	 * that response fails.
	 */
	private String destination_district_id; //区地域id
	/**
	 * Set by the shipping-way radio listener in disPlayDefaultAdd; only "3" and "1" are ever
	 * stored here.
	 */
	private String shipping_method_id; //配送方式
	/**
	 * Grown by setProductList with one quantity_ebid_weight_isLarge_pLong_wide_high_pid entry per
	 * product, gift and suite part, each ending in ^, and sent whole as product_info_list in the
	 * freight request.
	 */
	private StringBuffer product_info_list = new StringBuffer(); //某区某配送方式的产品信息
	/**
	 * Copied from the cart's sumPrice and sent as order_amount in the freight request.
	 */
	private String order_amount; //订单总额（不包括运费和折价）
	/**
	 * Counts callbacks that reached hideLoadingProgress; the fifth call resets it to zero and
	 * sends the freight request.
	 */
	private int responseCount; //已完成的请求计数，全部完成后再请求运费
	private String store_id; //商家编码

	public SettlementPage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		paramMap = param;
	}
	/**
	 * Becomes true once disPlayDefaultAdd has built the shipping radios; modify_shipping hides the
	 * summary text only while it is still false.
	 */
	private boolean shipFlag = false;
	private boolean isInvoiceInit = false;//判断发票信息是否已经初始化
	private boolean invoiceFlag = false;//判断发票拉框是否打开
	/**
	 * Separator between fields in every hidden submit_* TextView; String.split takes it as a
	 * regex, and @ has no special meaning there, so it matches literally.
	 */
	private static final String DELIMITER = "@@@@";
	/**
	 * Counts disPlayDefaultAdd calls so the shipping radios are built only after both the shipping
	 * list and the dictionary have arrived, whichever comes second.
	 */
	private int flagInitAdd; //结算页面初始显示地址和配送信息

	@Override
	public void init() {
		// String.valueOf would turn a missing key into the text null, so absence is checked first
		// and kept as a real null for the check below.
		String SELLER_ID = paramMap.get("SELLER_ID") == null ? null : String.valueOf(paramMap.get("SELLER_ID"));
		String SUM_PRICE = paramMap.get("SUM_PRICE") == null ? null : String.valueOf(paramMap.get("SUM_PRICE"));
		String ITEM_COUNT = paramMap.get("ITEM_COUNT") == null ? null : String.valueOf(paramMap.get("ITEM_COUNT"));
		String paramstr = "SELLER_ID:" + SELLER_ID + "; SUM_PRICE:" + SUM_PRICE + "; ITEM_COUNT:" + ITEM_COUNT;
		Logger.d(TAG, paramstr);
		// Any missing argument stops the page before the layout changes, and the message lists all
		// three values as they were received.
		if (null == SELLER_ID || null == SUM_PRICE || null == ITEM_COUNT) {
			parent.showMessage(parent.getString(R.string.order_msg_badparam) + paramstr);
			return;
		}
		// Every findContentViewById call below runs after this and expects views of the settlement
		// layout.
		parent.changeContentLayout(R.layout.settlement, paramMap);

		final Button submitOrder = (Button) parent.findContentViewById(R.id.submit_order);
		// Submit stays disabled until the cart callback has filled the product and other-parameter
		// fields.
		submitOrder.setEnabled(false);
		submitOrder.setOnClickListener(this);
		
		
		//商品列表Ajax
		String param = new ParamVo().put("sellerId", SELLER_ID).append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
		String url = parent.getString(R.string.url_view_cart) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		// Each initial request shows the progress dialog; on the normal path it is closed by the
		// freight callback in hideLoadingProgress.
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				Logger.d(TAG, "处理结算页中的展示购物车商品");
				// Status "1" means success for every request on this page; on any other status
				// nothing is filled here and submit stays disabled.
				if (null != result && "1".equals(result.getStatus())) {
					Map<String, Object> cartMap = null;
					if (null != result.getList()) {
						result.getList().size();
					}
					// The cart itself is the first entry of the result list.
					cartMap = result.getList().get(0);
					int orderpoint = 0; //积分
					BigDecimal orderreduce = new BigDecimal("0.00"); //优惠
					
					List<Map<String, String>> productList = new ArrayList<Map<String, String>>();
					
					String orderamount = String.valueOf(cartMap.get("sumPrice")); // 订单总额（包括运费,不包括折价）
					order_amount = orderamount;
					
					// Fills productList with display rows and, as a side effect, appends to
					// product_info_list for the freight query.
					setProductList(cartMap, productList);
					
					ListView listview = (ListView) parent.findContentViewById(R.id.productlist); 
					// An early return here skips hideLoadingProgress, so this response is not
					// counted toward the freight request.
					if (null == listview) return;
					CartAdapter adapter = new CartAdapter(parent, productList);
					listview.setAdapter(adapter);

					StringBuilder productInfo = new StringBuilder();
					// Sums discount and points over the adapter rows and joins each row's
					// ORDER_PARAM with ^.
					for (int i = 0; i < adapter.getCount(); i++) {
						@SuppressWarnings("unchecked")
						Map<String,String> item = (Map<String,String>)adapter.getItem(i);
						Logger.d(TAG, item.toString());

						String promotiontype = item.get("PROMOTION_TYPE");
						productInfo.append("^").append(item.get("ORDER_PARAM"));
						// Gift rows (type 12) carry "-" in REDUCE and POINTS, so they must be
						// skipped before BigDecimal and parseInt see them; suite rows (type 2) add
						// their discount but not points, whose text spans several lines. Example:
						// a product with REDUCE 10.00 and POINTS 20 plus a suite with REDUCE 5.00
						// gives a discount of 15.00 and 20 points.
						if (!"12".equals(promotiontype)) {//非赠品
							BigDecimal reduce = new BigDecimal(item.get("REDUCE"));
							orderreduce = orderreduce.add(reduce);	
							if (!"2".equals(promotiontype)) { //非组合套餐
								orderpoint += Integer.parseInt(item.get("POINTS"));
							}
						}
					}

					TextView hProdInfo = (TextView) parent.findContentViewById(R.id.submit_product_param);
					// The leading ^ added in the loop is dropped, so two rows give text like
					// 101_0_1_2^205_7_1_1.
					hProdInfo.setText(productInfo.substring(1));

					TextView orderItemCount = (TextView) parent.findContentViewById(R.id.order_item_count);
					orderItemCount.setText(MessageFormat.format(parent.getString(R.string.item_count), ITEM_COUNT));

					TextView orderAmount = (TextView) parent.findContentViewById(R.id.order_order_amount);
					orderAmount.setText(MessageFormat.format(parent.getString(R.string.order_amount), orderamount));

					TextView orderPoint = (TextView) parent.findContentViewById(R.id.order_order_point);
					orderPoint.setText(MessageFormat.format(parent.getString(R.string.order_point), orderpoint));

					TextView orderReduct = (TextView) parent.findContentViewById(R.id.order_order_reduct);
					orderReduct.setText(MessageFormat.format(parent.getString(R.string.order_reduct), orderreduce));

					//如果购物车中有商品，则设置其他参数
					setOtherParam(paramMap);

					/**订单信息获取后如果到此读成功，则可提交订单*/
					submitOrder.setEnabled(true);
				}
				// Counts the cart response toward the freight request, whether or not the status
				// was success.
				hideLoadingProgress();
			}
		});
		
		
		//默认收货地址ajax
		String address_param = new ParamVo().put("type", "0").put("is_default", "1")
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
		String url_address = parent.getString(R.string.url_user_address) + address_param;
		RequestVo reqvo_address = new RequestVo(url_address, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo_address, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				Logger.d(TAG, "处理结算页中的地址");
				if (null != result && "1".equals(result.getStatus())) {
					// The default address is the first entry; setAllParam seeds the hidden
					// address, shipping, payment and invoice fields from it before the display is
					// built.
					Map<String, Object> addressMap = result.getList().get(0);
					setAllParam(addressMap);
					String reciver = String.valueOf(addressMap.get("RECEIVER"));
					String cityName = String.valueOf(addressMap.get("CITY_NAME"));
					String provinceName = String.valueOf(addressMap.get("PROVINCE_NAME"));
					String distrName = String.valueOf(addressMap.get("DISTRICT_NAME"));
					String addressDeatail = String.valueOf(addressMap.get("ADDRESS_DETAIL"));
					String postCode = String.valueOf(addressMap.get("POSTCODE"));
					String mobile = String.valueOf(addressMap.get("MOBILE"));
					String phone = String.valueOf(addressMap.get("PHONE"));
					
					// Kept for the freight request in hideLoadingProgress.
					destination_district_id = String.valueOf(addressMap.get("DISTRICT_ID"));//配送ajax中的参数
					
					TextView tvReciver = (TextView) parent.findContentViewById(R.id.user_address_disp);
					if (null != tvReciver) {
						StringBuilder reciverText = new StringBuilder();
						// String.valueOf turns missing keys into the text null, which would then
						// appear in this line.
						reciverText.append(reciver).append("，")
									.append(provinceName).append(" ").append(cityName).append(" ").append(distrName).append(" ")
									.append(addressDeatail).append("，")
									.append(postCode).append("，")
									.append(mobile);

						if ("".equals(mobile)) {
							reciverText.append(mobile);							
						}
						// The landline is appended only when it is non-empty.
						if (!"".equals(phone)) {
							reciverText.append("，").append(phone);
						}
						tvReciver.setText(reciverText);
						TextView shippingDiv = (TextView) parent.findContentViewById(R.id.shipping_textview_disp);			
						// Placeholder until disPlayDefaultAdd writes the default way and time.
						shippingDiv.setText("请选择配送方式");
						
						TextView tvPayment = (TextView) parent.findContentViewById(R.id.payment_textview_disp);			
						// Matches the COD-CASH default that setAllParam put into the hidden
						// payment field.
						tvPayment.setText("货到付款现金支付");
						
						
						
						
					    //配送方式ajax
						String distrId = String.valueOf(addressMap.get("DISTRICT_ID"));
						// The shipping methods depend on the district, so this request is sent
						// only once the default address is known; its callback adds one more
						// counted response.
						String param = new ParamVo().put("destination_district_id", distrId)
								.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
						String url = parent.getString(R.string.url_destination) + param;
						RequestVo reqvo = new RequestVo(url, parent, null, false, false);
						parent.showProgressDialog(null);
						parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
							@Override
							public void processData(ResultVo result, boolean isSuccess) {
								Logger.d(TAG, "根据地区id取得配送的地址");
								if (null != result && "1".equals(result.getStatus())) {
									// Read by disPlayDefaultAdd to build the way radios and by
									// modify_shipping to decide whether the panel can open.
									shipList = result.getList();
									
									// One of the two calls disPlayDefaultAdd waits for; the
									// dictionary callback makes the other.
									disPlayDefaultAdd();
								} 
								hideLoadingProgress();
							}
						});
						
					    // Counts the address response itself; the shipping-method callback above
					    // counts separately.
					    hideLoadingProgress();
					}
					

				} else {
					// On a failed address request with the activity flag set, the flag is cleared
					// so the redirect happens once, and the address page is opened. This branch
					// does not call hideLoadingProgress, so the freight request is not sent
					// afterwards.
					if (parent.isHasDefaultAddress){
						parent.isHasDefaultAddress=false;
						parent.closeProgressDialog();
						AlertUtils.alertLong(parent, "请选择默认收货地址！");
						AddressPage addpag=new AddressPage(parent, null);
						addpag.init();
					}
					
				}				
			}
		});

		

		//地址显示及修改ajax
		Map<String, String> param_init = new HashMap<String, String>();
		param_init.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
		// Three dictionaries are requested in one call, their keys joined by ^.
		param_init.put("dict_key", "shippingTime^invoiceCategory^invoiceType");
		String url_init = parent.getString(R.string.url_shippingdict);
		RequestVo reqvo_init = new RequestVo(url_init, parent, param_init, true, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo_init, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				Logger.d(TAG, "根据dict_key取得字典信息");
				if (null != result && "1".equals(result.getStatus())) {
					TextView tvReciver = (TextView) parent.findContentViewById(R.id.user_address_disp);
					// Without the address view the response is dropped before hideLoadingProgress,
					// so it isn't counted.
					if (null == tvReciver) return;
					// Holds the shippingTime, invoiceCategory and invoiceType lists, read by
					// disPlayDefaultAdd and the invoice panel.
					dictMap = result.getList().get(0);
					disPlayDefaultAdd();
				}
				hideLoadingProgress();				
			}
		});

		// The buttons wired below all route through onClick, which switches on the view id.
		Button modifyShipping = (Button) parent.findContentViewById(R.id.modify_shipping);
		modifyShipping.setOnClickListener(this);
		
		Button confirmModifyShipping = (Button) parent.findContentViewById(R.id.confirm_modify_shipping);
		confirmModifyShipping.setOnClickListener(this);

		View modifyPayment = parent.findContentViewById(R.id.modify_payment);
		modifyPayment.setOnClickListener(this);

		View confirmModifyPayment = parent.findContentViewById(R.id.confirm_modify_payment);
		confirmModifyPayment.setOnClickListener(this);

		Button invoiceButton = (Button) parent.findContentViewById(R.id.invoice_button);
		invoiceButton.setOnClickListener(this);
		
		// Final-price label, recomputed here, by the virtual account watcher and by both checkbox
		// listeners as SUM_PRICE minus the amounts in use.
		final TextView tvFinal = (TextView) parent.findContentViewById(R.id.tv_final_price);
		
		final LinearLayout giftCardDataContainer = (LinearLayout) parent.findContentViewById(R.id.giftCardDataContainer);
		final LinearLayout virtualAccountContainer = (LinearLayout) parent.findContentViewById(R.id.virtualAccountContainer);
		
		// Asks which account payment methods the user has, passing the order sum as cash.
		String param_getPayMethodGroup = new ParamVo().put("pm_type", "1").put("cash", SUM_PRICE)
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
		String url_getPayMethodGroup = parent.getString(R.string.get_pay_method_group) + param_getPayMethodGroup;
		RequestVo reqvo_getPayMethodGroup = new RequestVo(url_getPayMethodGroup, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo_getPayMethodGroup, new MainActivity.DataCallback<ResultVo>() {
			@SuppressWarnings("unchecked")
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				if (null != result && "1".equals(result.getStatus())) {
					List<Map<String, Object>> resultList = result.getList();
					TextView tvReciver = (TextView) parent.findContentViewById(R.id.user_address_disp);
					if (null == tvReciver) return;
					// Each entry names a method in PM_NAME; ACC-VA fills the balance and the input
					// watcher, ACC-GC and ACC-COUPON add table rows.
					for (Map<String, Object> ele : resultList) {
						String pmName = (String) ele.get("PM_NAME");
						if (pmName.equals("ACC-VA")) {
							List<Map<String, Object>> list = (List<Map<String, Object>>) ele.get("list");
							if (list != null && list.size() > 0) {
								Map<String, Object> firstMap = list.get(0);
								TextView balance = (TextView) virtualAccountContainer.findViewById(R.id.balance);
								if (null == balance) return;
								// String.valueOf gives the text null for a missing CASH, which is
								// not empty and is shown as is; only an empty string becomes 0.
								String balanceStr = String.valueOf(firstMap.get("CASH"));
								LogCat.e("CASH:" + balanceStr);
								if (TextUtils.isEmpty(balanceStr)) {
									balanceStr = "0";
								}
								balance.setText(balanceStr);
								
								// Captured for the watcher, whose first check compares the typed
								// amount against it.
								final double balanc = Double.parseDouble(String.valueOf(firstMap.get("CASH")));
								final TextView viewDiscount = (TextView) virtualAccountContainer.findViewById(R.id.view_discount);
								final EditText etDiscount = (EditText) virtualAccountContainer.findViewById(R.id.edit_discount);
								// Recomputes the virtual account share on each edit. Example with
								// SUM_PRICE 100, balance 80 and 30 already in gift cards: typing
								// 90 shows the balance error, 75 shows the error view (105 > 100),
								// 70 meets the sum exactly so the COD radios are disabled and the
								// final price is computed from 0, and 50 re-enables them with 20
								// left to pay.
								etDiscount.addTextChangedListener(new TextWatcher() {
									@Override
									public void onTextChanged(CharSequence s, int start,
											int before, int count) {}									
									@Override
									public void beforeTextChanged(CharSequence s, int start,
											int count, int after) {}
									
									@Override
									public void afterTextChanged(Editable s) {
										final TextView tvXuni = (TextView) parent.findContentViewById(R.id.tv_xunizhanghu);
										// When either error is shown, view_discount keeps its last
										// value, so the committed amount read by the other checks
										// does not change.
										if (calcInputtingVirtualAccountSum() > balanc) {
											TextView tv = (TextView) parent.findContentViewById(R.id.error_input_virtual_account);
											tv.setVisibility(View.VISIBLE);	
											tv.setText("超出虚拟账户余额");
										} else {
											if (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum() > Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
												parent.findContentViewById(R.id.error_input_virtual_account).setVisibility(View.VISIBLE);
												Log.d("pay-debug", "大于：总金额");
											} else {
												// Exact cover: nothing is left to pay on delivery,
												// so the COD group and both its radios are disabled.
												if (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum() == Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
													parent.findContentViewById(R.id.error_input_virtual_account).setVisibility(View.INVISIBLE);
													final RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
													payRadioGroup.setEnabled(false);
													payRadioGroup.findViewById(R.id.payment_codcash).setEnabled(false);
													payRadioGroup.findViewById(R.id.payment_codpos).setEnabled(false);
													
													viewDiscount.setText(etDiscount.getText().toString());
													// Empty or 0 input still updates view_discount but
													// leaves the final price and the deduction label
													// alone.
													if (!TextUtils.isEmpty(etDiscount.getText().toString())
															&& !"0".equals(etDiscount.getText().toString())) {
														tvFinal.setText("¥" + DataUtils.editPriceStr(Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE"))) - (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum())));
														tvXuni.setVisibility(View.VISIBLE);
														tvXuni.setText("虚拟账户冲抵：-¥" + etDiscount.getText().toString());
														Log.d("pay-debug", "等于：总金额");
													}
												} else {
													// Remaining case, below the order sum: cash on
													// delivery is offered again for the rest.
													if (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum() <= Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
														parent.findContentViewById(R.id.error_input_virtual_account).setVisibility(View.INVISIBLE);
														final RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
														payRadioGroup.setEnabled(true);
														payRadioGroup.findViewById(R.id.payment_codcash).setEnabled(true);
														payRadioGroup.findViewById(R.id.payment_codpos).setEnabled(true);
														
														viewDiscount.setText(etDiscount.getText().toString());
														if (!TextUtils.isEmpty(etDiscount.getText().toString())
																&& !"0".equals(etDiscount.getText().toString())) {
															tvXuni.setVisibility(View.VISIBLE);
															tvFinal.setText("¥" + DataUtils.editPriceStr(Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE"))) - (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum())));
															tvXuni.setText("虚拟账户冲抵：-¥" + etDiscount.getText().toString());
															Log.d("pay-debug", "小于：总金额");
														}
													}
												}
											}
										}
								}
								});
							} else {
								// No virtual account entry to draw from, so no amount can be
								// typed.
								EditText etDiscount = (EditText) virtualAccountContainer.findViewById(R.id.edit_discount);
								etDiscount.setEnabled(false);
							}
						}
						if (pmName.equals("ACC-GC")) {
							List<Map<String, Object>> list = (List<Map<String, Object>>) ele.get("list");
							if (list != null && list.size() > 0) {
								// The container is shown only when cards exist;
								// generatePaymentListByCheckedBoxes reads rows only while it is
								// visible.
								giftCardDataContainer.setVisibility(View.VISIBLE);
								TableLayout giftCardTable = (TableLayout) giftCardDataContainer.findViewById(R.id.giftCardTable);
								
								// Fixed child ids tie each row to its readers: 10000 the checkbox,
								// 10001 the card number, 10002 the balance used as the usable
								// amount, 50001 the hidden amount in use. The ids repeat in every
								// row, and lookups go through the row, so each finds its own
								// views.
								for (Map<String, Object> ele1 : list) {
									TableRow row = new TableRow(parent);
									CheckBox cb = new CheckBox(parent);
									cb.setId(10000);
									cb.setBackgroundResource(R.drawable.border);
									cb.setOnCheckedChangeListener(giftCardCheckListener);
									TextView cardNo = new TextView(parent);
									cardNo.setId(10001);
									cardNo.setText((String) ele1.get("CARD_NO"));
									cardNo.setBackgroundResource(R.drawable.border);
									
									TextView cash = new TextView(parent);
									// The nominal value is only shown; the gift card listener caps
									// the amount by the balance column.
									cash.setText(String.valueOf(ele1.get("NOMINAL_VALUE")));
									cash.setBackgroundResource(R.drawable.border);
									
									TextView balance = new TextView(parent);
									balance.setId(10002);
									balance.setText(String.valueOf(ele1.get("BALANCE")));
									balance.setBackgroundResource(R.drawable.border);
									
									TextView useEndDate = new TextView(parent);
									useEndDate.setText(String.valueOf(ele1.get("USE_END_DATE")));
									useEndDate.setBackgroundResource(R.drawable.border);
									
									TextView type = new TextView(parent);
									type.setText(String.valueOf(ele1.get("CARD_TYPE")));
									type.setBackgroundResource(R.drawable.border);
									
									// Starts empty and is written by the gift card listener when
									// the row is checked; only checked rows are parsed.
									TextView tvUseMoney = new TextView(parent);
									tvUseMoney.setId(50001);
									tvUseMoney.setText("");
									tvUseMoney.setVisibility(View.INVISIBLE);
									
									row.addView(cb);
									row.addView(cardNo);
									row.addView(cash);
									row.addView(balance);
									row.addView(type);
									row.addView(tvUseMoney);
									giftCardTable.addView(row);
								}
							}
						}
						if (pmName.equals("ACC-COUPON")) {
							List<Map<String, Object>> list = (List<Map<String, Object>>) ele.get("list");
							if (list != null && list.size() > 0) {
								LinearLayout couponDataContainer = (LinearLayout) parent.findContentViewById(R.id.couponDataContainer);
								// Same id scheme as the gift card rows, except that 10002 holds
								// the coupon's CASH, which the coupon listener uses as the face
								// value.
								couponDataContainer.setVisibility(View.VISIBLE);
								TableLayout couponTable = (TableLayout) couponDataContainer.findViewById(R.id.couponTable);
								couponTable.setGravity(Gravity.CENTER_HORIZONTAL);
								for (Map<String, Object> ele1 : list) {
									TableRow row = new TableRow(parent);
									
									CheckBox cb = new CheckBox(parent);
									cb.setId(10000);
									// The checkbox fills the row width with centred gravity; the
									// text cells below are vertically centred and white.
									TableRow.LayoutParams paramscb = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
									paramscb.gravity = Gravity.CENTER;
									cb.setLayoutParams(paramscb);
									cb.setOnCheckedChangeListener(couponCheckListener);
									
									TextView cardName = new TextView(parent);
									TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
									cardName.setText((String) ele1.get("CARD_NAME"));
									params.gravity = Gravity.CENTER_VERTICAL;
									cardName.setGravity(Gravity.CENTER);
									cardName.setLayoutParams(params);
									cardName.setTextColor(parent.getResources().getColor(R.color.white));
									
									TextView cash = new TextView(parent);
									TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
									cash.setId(10002);
									cash.setGravity(Gravity.CENTER);
									cash.setTextColor(parent.getResources().getColor(R.color.white));
									params1.gravity = Gravity.CENTER_VERTICAL;
									cash.setText(String.valueOf(ele1.get("CASH")));
									cash.setLayoutParams(params1);
									
									TextView useEndDate = new TextView(parent);
									useEndDate.setText(String.valueOf(ele1.get("USE_END_DATE")));
									params.gravity = Gravity.CENTER_VERTICAL;
									useEndDate.setLayoutParams(params);
									useEndDate.setGravity(Gravity.CENTER);
									useEndDate.setTextColor(parent.getResources().getColor(R.color.white));
									
									TextView remark = new TextView(parent);
									remark.setText(String.valueOf(ele1.get("REMARK")));
									remark.setTextColor(parent.getResources().getColor(R.color.white));

									// The card number is kept out of sight, yet
									// generatePaymentListByCheckedBoxes reads it from id 10001.
									TextView hiddenCardNo = new TextView(parent);
									hiddenCardNo.setId(10001);
									hiddenCardNo.setVisibility(View.GONE);
									hiddenCardNo.setText((String) ele1.get("CARD_NO"));
									
									row.addView(cb);
									row.addView(cardName);
									row.addView(cash);
									row.addView(useEndDate);
									row.addView(remark);
									row.addView(hiddenCardNo);
									
									couponTable.addView(row);
								}
							}
						}
					}					
				}
				
				// Runs whatever the status, so the final price is shown even when no account
				// methods loaded; with nothing in use yet it equals SUM_PRICE.
				tvFinal.setText("¥" + DataUtils.editPriceStr(Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE"))) - (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum())));
				
				// Counts the payment-method response.
				hideLoadingProgress();
			}
		});
		
		Button btnActivateGiftCard = (Button) parent.findContentViewById(R.id.activateGiftCard);
		btnActivateGiftCard.setOnClickListener(this);
		
		Button btnActivateCoupon = (Button) parent.findContentViewById(R.id.activateCoupon);
		btnActivateCoupon.setOnClickListener(this);
	}

	// The gift card rows' checkbox listener, for the listed cards and the ones bound here.
	private final CompoundButton.OnCheckedChangeListener giftCardCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		// On uncheck, the gift card total is recomputed from the rows still checked and cash on
		// delivery is offered again. On check, the row's amount in use is the smaller of its
		// balance and what is still owed. Example: SUM_PRICE 100, 30 in the virtual account, card
		// balance 50: owed 70, so 50 is used; a second card with balance 50 then finds 20 owed and
		// uses 20, after which decideCODWindowEnabled disables the COD radios.
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			final TextView tvFinal = (TextView) parent.findContentViewById(R.id.tv_final_price);
			final TextView tvLinpin = (TextView) parent.findViewById(R.id.tv_lipinka);
			if (!isChecked) {
				final TextView viewDiscountGiftCard = (TextView) parent.findContentViewById(R.id.view_discount_gift_card);
				// Rebuilt from the checked rows, which also rewrites the card count label.
				viewDiscountGiftCard.setText(String.valueOf(calcInputtingGiftCardSum()));
				final RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
				payRadioGroup.setEnabled(true);
				payRadioGroup.findViewById(R.id.payment_codcash).setEnabled(true);
				payRadioGroup.findViewById(R.id.payment_codpos).setEnabled(true);
				tvLinpin.setVisibility(View.GONE);
				
			} else {
				if (isChecked) {
					// A further card is refused when the amounts already
					// cover the order. setChecked(false) from inside this
					// listener does not call it again, so the discount
					// text and the radios stay as they were.
					if(calcInputtedGiftCardSum() + calcInputtedVirtualAccountSum() + calcInputtedCouponSum() >= Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
						parent.showMessage("支付的钱数，已经能够完全支付此订单！");
						CheckBox cb = (CheckBox) buttonView;
						cb.setChecked(false);		
					} else {
						if (calcInputtedGiftCardSum() + calcInputtedVirtualAccountSum() + calcInputtedCouponSum() < Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
							// What is still owed after the amounts already committed in the three
							// summary views.
							double neededSum = Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE"))) - (calcInputtedGiftCardSum() + calcInputtedVirtualAccountSum() + calcInputtedCouponSum());
							TableRow row = (TableRow) buttonView.getParent();
							TextView tvBalance = (TextView) row.findViewById(10002);
							// Parsed from the balance column (id 10002); text there that isn't a
							// number makes parseDouble throw NumberFormatException.
							double faceValue = Double.parseDouble(tvBalance.getText().toString());
							TextView tvUseSum = (TextView) row.findViewById(50001);
							if (faceValue <= neededSum) {
								tvUseSum.setText(String.valueOf(faceValue));
							} else {
								tvUseSum.setText(String.valueOf(neededSum));
							}
							final TextView viewDiscountGiftCard = (TextView) parent.findContentViewById(R.id.view_discount_gift_card);
							// The summary view is refreshed before decideCODWindowEnabled, which
							// reads it.
							viewDiscountGiftCard.setText(String.valueOf(calcInputtingGiftCardSum()));
							decideCODWindowEnabled();
						}
						// The final price combines the typed virtual account amount with the
						// committed card and coupon sums.
						tvFinal.setText("¥" + DataUtils.editPriceStr(Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE"))) - (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum())));
						if (isChecked) {
							tvLinpin.setVisibility(View.VISIBLE);
							tvLinpin.setText("礼品卡冲抵：-¥" + calcInputtedGiftCardSum());
						}
					}
					
				} 
			}
		}
	};

	// The coupon rows' checkbox listener, for the listed coupons and the ones bound here.
	private final CompoundButton.OnCheckedChangeListener couponCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			final TextView tvFinal = (TextView) parent.findContentViewById(R.id.tv_final_price);
			// Counts checked coupon rows including the one just checked; two or more means another
			// coupon was already in use, so this one is unchecked again and the return keeps it
			// out of the amount logic below.
			if (isChecked) {
				TableLayout couponTable = (TableLayout) parent.findContentViewById(R.id.couponTable);
				int checkedCount = 0;
				// Index 0 is skipped, as in every table loop on this page, so the first child of
				// the table is never read as a coupon row.
				for (int i = 1; i < couponTable.getChildCount(); i++) {
					TableRow row = (TableRow) couponTable.getChildAt(i);
					CheckBox checkBoxItem = (CheckBox) row.findViewById(10000);
					if (checkBoxItem.isChecked()) {
						checkedCount++;
					}
				}
				if (checkedCount >= 2) {
					parent.showMessage("只能使用一张优惠券！");
					CheckBox checkBox = (CheckBox) buttonView;
					checkBox.setChecked(false);
					return;		
				}
			}				
			
			final TextView tv = (TextView) parent.findContentViewById(R.id.tv_youhuijuan);
			if (!isChecked) {
				// Recomputed from the coupon rows still checked; with the one-coupon rule above
				// that is normally 0.
				final TextView viewDiscountCoupon = (TextView) parent.findContentViewById(R.id.view_discount_coupon);
				viewDiscountCoupon.setText(String.valueOf(calcInputtingCouponSum()));
				final RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
				payRadioGroup.setEnabled(true);
				payRadioGroup.findViewById(R.id.payment_codcash).setEnabled(true);
				payRadioGroup.findViewById(R.id.payment_codpos).setEnabled(true);
				tv.setVisibility(View.GONE);
			} else {
				if (isChecked) {
					if(calcInputtedCouponSum() + calcInputtedVirtualAccountSum() +calcInputtedGiftCardSum() >= Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
						parent.showMessage("支付的钱数，已经能够完全支付此订单！");
						CheckBox cb = (CheckBox) buttonView;
						cb.setChecked(false);		
					} else {
						if (calcInputtedCouponSum() + calcInputtedVirtualAccountSum() + calcInputtedGiftCardSum() < Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
							// The owed amount here subtracts only the virtual account and gift
							// card sums. Example: SUM_PRICE 100, 80 in the virtual account, coupon
							// cash 30: owed 20, so view_discount_coupon becomes 20.0 and
							// decideCODWindowEnabled then finds 100 covered.
							double neededSum = Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE"))) - (calcInputtedVirtualAccountSum() + calcInputtedGiftCardSum());
							TableRow row = (TableRow) buttonView.getParent();
							TextView tvCash = (TextView) row.findViewById(10002);
							double faceValue = Double.parseDouble(tvCash.getText().toString());
							final TextView viewDiscountCoupon = (TextView) parent.findContentViewById(R.id.view_discount_coupon);
							if (faceValue <= neededSum) {
								viewDiscountCoupon.setText(String.valueOf(faceValue));
							} else {
								viewDiscountCoupon.setText(String.valueOf(neededSum));
							}
							// Reads the coupon summary just written, so it must follow the setText
							// above.
							decideCODWindowEnabled();
						}
						if (isChecked) {
							// The deduction label appears only for a positive coupon amount.
							if (calcInputtedCouponSum() <= 0){
								tv.setVisibility(View.GONE);
							} else {
								tv.setVisibility(View.VISIBLE);
								tv.setText("优惠劵冲抵：-¥" + calcInputtedCouponSum());																
							}
						}
						tvFinal.setText("¥" + DataUtils.editPriceStr(Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE"))) - (calcInputtingVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum())));
					}
				}
			}
		}
	};

	/**
	 * Each finished initial request calls this; calls one to four only count, and the fifth resets
	 * the counter and sends the freight query with the district, shipping method, product list and
	 * cart sum gathered by the other callbacks. A callback that returns early, or the
	 * failed-address branch, never calls it, and the query is then not sent.
	 */
	private void hideLoadingProgress() {
		if (responseCount < 4) {
			responseCount++;
		} else {
			responseCount = 0;
			String url = "https://address.shop.example/api/web/query/shippingAmount.json";
			Map<String, String> yunfeiParams = new HashMap<String, String>();
			// Link-data cookie values go in as form parameters alongside the freight fields.
			yunfeiParams.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
			//运费ajax
			yunfeiParams.put("destination_district_id", destination_district_id);
			yunfeiParams.put("shipping_method_id", shipping_method_id);
			yunfeiParams.put("product_info_list", product_info_list.toString());
			yunfeiParams.put("order_amount", order_amount);

			RequestVo cartYunFei = new RequestVo(url, parent, yunfeiParams, true, false);
			parent.getDataFromServer(cartYunFei, new MainActivity.DataCallback<ResultVo>() {
				@Override
				public void processData(ResultVo result, boolean isSuccess) {
					// Closes the progress dialog the initial requests opened.
					parent.closeProgressDialog();
					if (null != result) {
						List<Map<String, Object>> entity = result.getList();
						if (null == entity || entity.size() == 0) return;//entity中没有内容则直接返回
						Map<String, Object> map = entity.get(0);

						// AMOUNT and DISCOUNT must be integer text, since parseInt rejects
						// decimals. Example: 15 and 5 show a freight of 10, while 10 and 10 give 0
						// and the label stays hidden.
						int amount = Integer.parseInt(String.valueOf(map.get("AMOUNT"))); // 运费
						int discount = Integer.parseInt(String.valueOf(map.get("DISCOUNT"))); // 优惠额度
						int finalAmount=amount-discount;
						if (finalAmount > 0) //若金额大于0，则展示金额
						{
							TextView tvYunfei = (TextView) parent.findContentViewById(R.id.tv_yunfei);
							tvYunfei.setVisibility(View.VISIBLE);
							tvYunfei.setText("运费￥：" + String.valueOf(finalAmount));
						}					
					}
				}
			});
			
		}
	}

	/**
	 * 把购物车中的商品、组合套餐和赠品整理成展示列表，并记录运费计算所需的产品信息
	 */
	@SuppressWarnings("unchecked")
	private void setProductList(Map<String, Object> cartMap, List<Map<String, String>> productList) {

		//处理订单中的组合信息
		List<Map<String,Object>> products = (List<Map<String,Object>>)cartMap.get("products");
		List<Map<String,Object>> suites = (List<Map<String,Object>>)cartMap.get("suite");
		Map<String, Object> orders = (Map<String, Object>) cartMap.get("ORDER_PROMOTION");
		// The cart must carry products, suite and ORDER_PROMOTION with a GIFT list, since all are
		// read here without null checks.
		List<Map<String, Object>> gifts = (List<Map<String, Object>>)orders.get("GIFT");
		
		
		// Plain products: each becomes one display row, with its attached gifts folded into the
		// name and into ORDER_PARAM.
		for (Map<String,Object> map:products) {
			
			List<Map<String, Object>> giftList = (List<Map<String, Object>>) map.get("gift");
			
			Map<String, String> product = new HashMap<String, String>();
			StringBuilder pname = new StringBuilder().append(String.valueOf(map.get("productName"))).append("\n");
			BigDecimal saleprice = new BigDecimal(String.valueOf(map.get("salePrice"))); 
			BigDecimal reduce = new BigDecimal(String.valueOf(map.get("reduce")));
			String purQuantity = String.valueOf(map.get("purchaseQuantity"));
			String qQuantity=String.valueOf(map.get("groupQuantity"));
			
			String eb_id = String.valueOf(map.get("eb_id"));
			String weight = String.valueOf(map.get("weight"));
			String isLarge = String.valueOf(map.get("isLarge"));
			String pid = String.valueOf(map.get("pid"));
			String wide = String.valueOf(map.get("wide"));
			String high = String.valueOf(map.get("high"));
			String pLong = String.valueOf(map.get("pLong"));
			
			// The freight entry order is quantity, eb_id, weight, isLarge, pLong, wide, high, pid.
			product_info_list.append(purQuantity);
			product_info_list.append("_").append(eb_id);
			product_info_list.append("_").append(weight);
			product_info_list.append("_").append(isLarge);
			product_info_list.append("_").append(pLong);
			product_info_list.append("_").append(wide);
			product_info_list.append("_").append(high);
			product_info_list.append("_").append(pid);
			product_info_list.append("^");
			
			// Line total is (salePrice - reduce) x purchaseQuantity x groupQuantity. Example:
			// 50.00 and 5.00 at 2 x 1 give 90.00, while REDUCE below stores 5.00 x 2 = 10.00.
			BigDecimal sum = saleprice.subtract(reduce).multiply(new BigDecimal(Integer.parseInt(purQuantity) * Integer.parseInt(qQuantity)));
			// Fields are productId_promotionId_groupQuantity_purchaseQuantity; the leading ^ is
			// dropped when stored.
			StringBuilder orderparam = new StringBuilder("^").append(String.valueOf(map.get("productId"))).append("_")
					.append(String.valueOf(map.get("promotionId"))).append("_")
					.append(String.valueOf(map.get("groupQuantity"))).append("_")
					.append(String.valueOf(map.get("purchaseQuantity")));
			
			for (Map<String, Object> pmap : giftList) 
			{
				String gpurQuantity = String.valueOf(pmap.get("purchaseQuantity"));
				String geb_id=String.valueOf(pmap.get("eb_id"));
				String gweight=String.valueOf(pmap.get("weight"));
				String gisLarge=String.valueOf(pmap.get("isLarge"));
				String gpid=String.valueOf(pmap.get("pid"));
				String gwide=String.valueOf(pmap.get("wide"));
				String ghigh=String.valueOf(pmap.get("high"));
				String gpLong=String.valueOf(pmap.get("pLong"));
				
				pname.append(String.valueOf(pmap.get("productName"))).append("\n");
				// A gift part uses the gift's product id and group quantity but the parent's
				// promotion id and purchase quantity.
				orderparam.append("^").append(String.valueOf(pmap.get("productId"))).append("_")
						.append(String.valueOf(map.get("promotionId"))).append("_")
						.append(String.valueOf(pmap.get("groupQuantity"))).append("_")
						.append(String.valueOf(map.get("purchaseQuantity")));
				
				product_info_list.append(gpurQuantity);
				product_info_list.append("_").append(geb_id);
				product_info_list.append("_").append(gweight);
				product_info_list.append("_").append(gisLarge);
				product_info_list.append("_").append(gpLong);
				product_info_list.append("_").append(gwide);
				product_info_list.append("_").append(ghigh);
				product_info_list.append("_").append(gpid);
				product_info_list.append("^");
			}
			
			product.put("FINAL_PRICE", String.valueOf(saleprice.subtract(reduce)));
			product.put("PROMOTION_TYPE", String.valueOf(map.get("PROMOTION_TYPE")));
			product.put("PRODUCT_NAME", pname.toString());
			product.put("SALE_PRICE", String.valueOf(saleprice));
			product.put("POINTS", String.valueOf(map.get("points")));
			product.put("QUANTITY", purQuantity);
			product.put("REDUCE", String.valueOf(reduce.multiply(new BigDecimal(purQuantity))));
			product.put("SUM", String.valueOf(sum));
			product.put("ORDER_PARAM", orderparam.substring(1));
			productList.add(product);
			
		
		}
		// Suites become one row whose text fields hold one line per part: the first line for the
		// suite itself, then one per component, with 0 as the suite's own POINTS line.
		for (Map<String,Object> map:suites){
		
			List<Map<String,Object>> productInfo = (List<Map<String,Object>>)map.get("productInfo");
			Map<String,String> product = new HashMap<String,String>();
			BigDecimal purQuantity = new BigDecimal(String.valueOf(map.get("purchaseQuantity")));
			BigDecimal finalprice = new BigDecimal(String.valueOf(map.get("bindingPrice")));
			StringBuilder orderparam = new StringBuilder();
			StringBuilder pqty = new StringBuilder().append(String.valueOf(map.get("purchaseQuantity"))).append("\n");
			StringBuilder pname = new StringBuilder().append(String.valueOf(map.get("PROMOTION_NAME"))).append("\n");
			StringBuilder point = new StringBuilder().append("0").append("\n");//组合中的商品赠送积分为0
			StringBuilder saleprice = new StringBuilder().append(String.valueOf(finalprice)).append("\n");
			String spurQuantity=String.valueOf(map.get("purchaseQuantity"));
			for (Map<String,Object> pmap:productInfo) {
				orderparam.append("^").append(String.valueOf(pmap.get("productId"))).append("_")
						.append(String.valueOf(map.get("promotionId"))).append("_")
						.append(String.valueOf(pmap.get("groupQuantity"))).append("_")
						.append(String.valueOf(map.get("purchaseQuantity")));
				point.append(String.valueOf(pmap.get("points"))).append("\n");
				pname.append(String.valueOf(pmap.get("productName"))).append("\n");
				saleprice.append(String.valueOf(pmap.get("salePrice"))).append("\n");
				// Shown as groupQuantity x purchaseQuantity, e.g. 2x3 for two per suite and three
				// suites.
				pqty.append(String.valueOf(pmap.get("groupQuantity"))+"x"+String.valueOf(map.get("purchaseQuantity"))).append("\n");
					
				String seb_id=String.valueOf(pmap.get("eb_id"));
				String sweight=String.valueOf(pmap.get("weight"));
				String sisLarge=String.valueOf(pmap.get("isLarge"));
				String spid=String.valueOf(pmap.get("pid"));
				String swide=String.valueOf(pmap.get("wide"));
				String shigh=String.valueOf(pmap.get("high"));
				String spLong=String.valueOf(pmap.get("pLong"));
				// Each component's freight entry uses the suite's purchase quantity, not its own
				// group quantity.
				product_info_list.append(spurQuantity);
				product_info_list.append("_").append(seb_id);
				product_info_list.append("_").append(sweight);
				product_info_list.append("_").append(sisLarge);
				product_info_list.append("_").append(spLong);
				product_info_list.append("_").append(swide);
				product_info_list.append("_").append(shigh);
				product_info_list.append("_").append(spid);
				product_info_list.append("^");
			}
			
			product.put("POINTS", point.toString());
			product.put("QUANTITY", pqty.toString());
			product.put("PRODUCT_NAME", pname.toString());
			product.put("SALE_PRICE", saleprice.toString());
			product.put("ORDER_PARAM", orderparam.substring(1));
			product.put("REDUCE", String.valueOf((new BigDecimal(String.valueOf(map.get("reduce"))).multiply(new BigDecimal(String.valueOf(map.get("purchaseQuantity")))))));
			product.put("FINAL_PRICE", String.valueOf(map.get("bindingPrice")));
			// The suite total is bindingPrice x purchaseQuantity, and REDUCE above is reduce x
			// purchaseQuantity.
			product.put("SUM", String.valueOf(finalprice.multiply(purQuantity)));
			// Type 2 makes init skip this row's POINTS, which are multi-line text.
			product.put("PROMOTION_TYPE", "2");
			productList.add(product);
		}
		
		// Order-level gifts become free rows; SUB_TYPE becomes the row type, and init's discount
		// and point sums expect it to be 12, since REDUCE and POINTS here are "-".
		for (Map<String,Object> map:gifts)
		{
			Map<String,String> product = new HashMap<String,String>();
			product.put("PROMOTION_TYPE", String.valueOf(map.get("SUB_TYPE")));
			product.put("PRODUCT_NAME", String.valueOf(map.get("productName")));
			product.put("FINAL_PRICE", "0");
			product.put("SALE_PRICE", "-");
			product.put("POINTS", "-");
			product.put("QUANTITY", String.valueOf(map.get("QUANTITY_MIN")));
			product.put("REDUCE", "-");
			product.put("SUM", "0");
			// ORDER_PARAM is PRODUCT_ID_PROMOTION_ID_QUANTITY_MIN_1, with no leading ^ to strip.
			String orderparam = map.get("PRODUCT_ID") + "_"
					+ map.get("PROMOTION_ID") + "_"
					+ map.get("QUANTITY_MIN") + "_" + "1";
			product.put("ORDER_PARAM", orderparam);
			productList.add(product);
			
			String gpurQuantity = String.valueOf(map.get("purchaseQuantity"));
			String geb_id=String.valueOf(map.get("eb_id"));
			String gweight=String.valueOf(map.get("weight"));
			String gisLarge=String.valueOf(map.get("isLarge"));
			String gpid=String.valueOf(map.get("pid"));
			String gwide=String.valueOf(map.get("wide"));
			String ghigh=String.valueOf(map.get("high"));
			String gpLong=String.valueOf(map.get("pLong"));
			
			
			product_info_list.append(gpurQuantity);
			product_info_list.append("_").append(geb_id);
			product_info_list.append("_").append(gweight);
			product_info_list.append("_").append(gisLarge);
			product_info_list.append("_").append(gpLong);
			product_info_list.append("_").append(gwide);
			product_info_list.append("_").append(ghigh);
			product_info_list.append("_").append(gpid);
			product_info_list.append("^");
		
		}
		
	}

	/**
	 * 
	 * <p>
	 * Description:为结算页面的其他参数进行赋值
	 * </p>
	 * 
	 * @param paramMap
	 */
	private void setOtherParam(Map<String, Object> paramMap) {
		// Written as 2@@@@seller@@@@0@@@@0, which getSubmitParam reads back as order_way,
		// seller_id, promotion_id and split_package.
		TextView hOtherDiv = (TextView) parent.findContentViewById(R.id.submit_other_param);
		StringBuilder otherParam = new StringBuilder();
		otherParam.append("2").append(DELIMITER) //订单类型:2
				.append(paramMap.get("SELLER_ID")).append(DELIMITER) //卖家Id
				.append("0").append(DELIMITER) //促销Id
				.append("0");
		hOtherDiv.setText(otherParam);
	}

	
	@Override
	public void onClick(View v) {

		// Each branch reads or writes the hidden submit_* fields that getSubmitParam later splits
		// on @@@@.
		switch (v.getId()) {
		
		case R.id.modify_shipping:
			// The panel opens only after both the shipping list and the dictionary have arrived.
			if (dictMap == null || shipList == null) {
				parent.showMessage(parent.getString(R.string.order_msg_badship));
				return;
			}
			
			if (!shipFlag){				
				TextView tvDisp = (TextView) parent.findContentViewById(R.id.shipping_textview_disp);			
				tvDisp.setVisibility(View.GONE);
			}
			LinearLayout shipLayout = (LinearLayout) parent.findContentViewById(R.id.shipping_method);
			shipLayout.setVisibility(View.VISIBLE);
			
			            
			break;

		case R.id.confirm_modify_shipping:
			TextView shipparam = (TextView) parent.findContentViewById(R.id.submit_shipping_param);

			RadioGroup wayRadioGroup = (RadioGroup) parent.findContentViewById(R.id.shipping_way);
			// The checked ids are those assigned to the radios in disPlayDefaultAdd.
			RadioButton wayrb = (RadioButton) parent.findContentViewById(wayRadioGroup.getCheckedRadioButtonId());
			RadioGroup dateRadioGroup = (RadioGroup) parent.findContentViewById(R.id.shipping_date);
			RadioButton daterb = (RadioButton) parent.findContentViewById(dateRadioGroup.getCheckedRadioButtonId());
			if (null == wayrb || null == daterb) {
				parent.showMessage("请选择配送方式和配送时间");
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> way = (Map<String, String>) wayrb.getTag();
			// Stored as methodId@@@@timeId. The time radio keeps its check even when way 3 hides
			// the date group, so a time id is still appended.
			StringBuilder shipStr = new StringBuilder().append(way.get("SHIPPING_METHOD_ID")).append(DELIMITER);
			StringBuilder shipDispStr = new StringBuilder().append(way.get("SHIPPING_METHOD_NAME"));
			shipStr.append(daterb.getTag());
			shipDispStr.append("，").append(daterb.getText());
			shipparam.setText(shipStr);

			shipLayout = (LinearLayout) parent.findContentViewById(R.id.shipping_method);
			shipLayout.setVisibility(View.GONE);
			
			TextView tvDisp = (TextView) parent.findContentViewById(R.id.shipping_textview_disp);			
			tvDisp.setText(shipDispStr);
			tvDisp.setVisibility(View.VISIBLE);
			parent.showMessage("设置配送方式成功");
			// Focus returns to the modify button after confirming.
			parent.findContentViewById(R.id.modify_shipping).setVisibility(View.VISIBLE);
			parent.findContentViewById(R.id.modify_shipping).requestFocus();
			break;

		case R.id.modify_payment:
			tvDisp = (TextView) parent.findContentViewById(R.id.payment_textview_disp);			
			tvDisp.setVisibility(View.GONE);
			
			View paymentLinear = parent.findContentViewById(R.id.payment_layout);
			paymentLinear.setVisibility(View.VISIBLE);
			break;

		case R.id.activateGiftCard:
			final LinearLayout giftCardContainer = (LinearLayout) parent.findContentViewById(R.id.giftCardContainer);
			EditText etCardNo = (EditText)giftCardContainer.findViewById(R.id.cardNo);
			EditText etCardPwd = (EditText)giftCardContainer.findViewById(R.id.cardPwd);
			// Binds the typed card to the user; with get_back true the response's list is read for
			// the bound card.
			Map<String,String> dictparam = new HashMap<String,String>();
			dictparam.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
			dictparam.put("type", "ACC-GC");
			dictparam.put("card_no", etCardNo.getText().toString());
			dictparam.put("card_pwd", etCardPwd.getText().toString());
			dictparam.put("get_back", "true");
			String url = parent.getString(R.string.url_acc_bind_to_user);
			RequestVo reqvo = new RequestVo(url, parent, dictparam, true, true);
			parent.showProgressDialog(null);
			parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
				@SuppressWarnings("unchecked")
				@Override
				public void processData(ResultVo result, boolean isSuccess) {
					Logger.d(TAG, "调用激活礼品卡的接口……");
					
					if (null != result && "1".equals(result.getStatus())) {
						Map<String, Object> map = result.getList().get(0);
						// Only type ACC-GC is accepted, and only the first card of the list
						// becomes a row.
						if (((String)map.get("type")).equals("ACC-GC")) {
							List<Map<String, Object>> giftCardList = (List<Map<String, Object>>) map.get("list");
							if (null != giftCardList && giftCardList.size() > 0) {
								TableLayout giftCardTable = (TableLayout) ((LinearLayout) parent.findContentViewById(R.id.giftCardDataContainer)).findViewById(R.id.giftCardTable);
								Map<String, Object> oneGiftCard = giftCardList.get(0);
								
								TableRow row = new TableRow(parent);
								CheckBox cb = new CheckBox(parent);
								cb.setId(10000);
								cb.setBackgroundResource(R.drawable.border);
								// Same listener and child ids as the listed rows, so the amount
								// checks and the payment list include this card.
								cb.setOnCheckedChangeListener(giftCardCheckListener);
								
								TextView cardNo = new TextView(parent);
								cardNo.setId(10001);
								cardNo.setText((String) oneGiftCard.get("CARD_NO"));
								cardNo.setBackgroundResource(R.drawable.border);
								
								TextView cash = new TextView(parent);
								cash.setText(String.valueOf(oneGiftCard.get("NOMINAL_VALUE")));
								cash.setBackgroundResource(R.drawable.border);
								
								TextView balance = new TextView(parent);
								balance.setId(10002);
								balance.setText(String.valueOf(oneGiftCard.get("BALANCE")));
								balance.setBackgroundResource(R.drawable.border);
								
								TextView useEndDate = new TextView(parent);
								useEndDate.setText(String.valueOf(oneGiftCard.get("USE_END_DATE")));
								useEndDate.setBackgroundResource(R.drawable.border);
								
								TextView cardType = new TextView(parent);
								cardType.setText(String.valueOf(oneGiftCard.get("CARD_TYPE")));
								cardType.setBackgroundResource(R.drawable.border);
								
								row.addView(cb);
								row.addView(cardNo);
								row.addView(cash);
								row.addView(balance);
								row.addView(useEndDate);
								row.addView(cardType);
								TextView tvUseMoney = new TextView(parent);
								tvUseMoney.setId(50001);
								tvUseMoney.setVisibility(View.INVISIBLE);
								row.addView(tvUseMoney);
								giftCardTable.addView(row);

								parent.showMessage(result.getMessage());
							}
						}
					} else if (null != result && "4".equals(result.getStatus())) {// 调用激活礼品卡的接口，未登录情况
						parent.showMessage(result.getMessage());
						LoginPage loginPage = new LoginPage(parent, null);
						loginPage.init();
					} else if (null != result) {
						parent.showMessage(result.getMessage());
					}
					parent.closeProgressDialog();
				}
			});
			break;
			
		case R.id.activateCoupon:
			final LinearLayout couponContainer = (LinearLayout) parent.findContentViewById(R.id.couponContainer);
			// Coupons are bound by number only, without a password.
			EditText etCardNo2 = (EditText)couponContainer.findViewById(R.id.cardNo);
			Map<String,String> dictparam2 = new HashMap<String,String>();
			dictparam2.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
			dictparam2.put("type", "ACC-COUPON");
			dictparam2.put("card_no", etCardNo2.getText().toString());
			dictparam2.put("get_back", "true");
			String url2 = parent.getString(R.string.url_acc_bind_to_user);
			RequestVo reqvo2 = new RequestVo(url2, parent, dictparam2, true, true);
			parent.showProgressDialog(null);
			parent.getDataFromServer(reqvo2, new MainActivity.DataCallback<ResultVo>() {
				@SuppressWarnings("unchecked")
				@Override
				public void processData(ResultVo result, boolean isSuccess) {
					Logger.d(TAG, "调用激活优惠券的接口……");
					
					if (null != result && "1".equals(result.getStatus())) {
						Map<String, Object> map = result.getList().get(0);
						// Only type ACC-COUPON is accepted, and only the first coupon of the list
						// becomes a row.
						if (((String)map.get("type")).equals("ACC-COUPON")) {
							List<Map<String, Object>> couponList = (List<Map<String, Object>>) map.get("list");
							if (null != couponList && couponList.size() > 0) {
								LinearLayout couponDataContainer = (LinearLayout) parent.findContentViewById(R.id.couponDataContainer);
								// The container is made visible here, so a bound coupon appears
								// even when none were listed at load.
								couponDataContainer.setVisibility(View.VISIBLE);
								TableLayout couponTable = (TableLayout) couponDataContainer.findViewById(R.id.couponTable);
								
								Map<String, Object> oneCoupon = couponList.get(0);
								TableRow row = new TableRow(parent);
								CheckBox cb = new CheckBox(parent);
								cb.setId(10000);
								cb.setOnCheckedChangeListener(couponCheckListener);
								TextView cardName = new TextView(parent);
								cardName.setText((String) oneCoupon.get("CARD_NAME"));
								TextView cash = new TextView(parent);
								cash.setId(10002);
								cash.setText(String.valueOf(oneCoupon.get("CASH")));
								TextView useEndDate = new TextView(parent);
								useEndDate.setText(String.valueOf(oneCoupon.get("USE_END_DATE")));
								TextView remark = new TextView(parent);
								remark.setText(String.valueOf(oneCoupon.get("REMARK")));
								
								TextView hiddenCardNo = new TextView(parent);
								hiddenCardNo.setId(10001);
								hiddenCardNo.setText((String) oneCoupon.get("CARD_NO"));
								
								row.addView(cb);
								row.addView(cardName);
								row.addView(cash);
								row.addView(useEndDate);
								row.addView(remark);
								row.addView(hiddenCardNo);
								couponTable.addView(row);
								couponTable.requestLayout();
								parent.showMessage(result.getMessage());
							}
						}
					} else if (null != result && "4".equals(result.getStatus())) {// 调用激活优惠券的接口，未登录情况
						parent.showMessage(result.getMessage());
						LoginPage loginPage = new LoginPage(parent, null);
						loginPage.init();
					} else if (null != result) {
						parent.showMessage(result.getMessage());
					}
					parent.closeProgressDialog();
				}
			});
			break;
			
		case R.id.confirm_modify_payment:
			// Writes main@@@@list into the hidden payment field and shows the main method's label.
			setPaymentParam();
			parent.showMessage("设置支付方式成功");
			paymentLinear = parent.findContentViewById(R.id.payment_layout);
			paymentLinear.setVisibility(View.GONE);
			parent.findContentViewById(R.id.modify_payment).requestFocus();

			break;
			
		case R.id.invoice_button:
			RelativeLayout invoiceLayout = (RelativeLayout) parent.findContentViewById(R.id.bottom_layout);
			// The spinners and listeners are built on the first click only, and dictMap must be
			// loaded by then; until it is, a click only shows a message.
			if (!isInvoiceInit){
				if (dictMap == null) {
					parent.showMessage("发票信息尚未加载完成，请稍候");
					return;
				}
				// Both lists come from the dictionary response and feed the type and category
				// spinners.
				@SuppressWarnings("unchecked")
				final List<Map<String, String>> invoiceTypeList = (List<Map<String, String>>) dictMap.get("invoiceType"); 
				@SuppressWarnings("unchecked")
				final List<Map<String, String>> invoiceCatalogList = (List<Map<String, String>>) dictMap.get("invoiceCategory");
				
				final Spinner invoiceSpinner = (Spinner) parent.findContentViewById(R.id.invoice_type);
				invoiceSpinner.setPrompt("请选择发票类型：");
				SpinnerAdapter typeAdapter = new SpinnerAdapter(parent, invoiceTypeList, "INVOICE_TYPE_NAME");
				invoiceSpinner.setAdapter(typeAdapter);
				
				// The AdapterView parameter is also named parent, so the activity is reached
				// through SettlementPage.this.parent inside.
				invoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@SuppressWarnings("unchecked")
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
																	
						Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
						String typeid = String.valueOf(item.get("INVOICE_TYPE_ID"));
						Spinner invoicecatalog = (Spinner) SettlementPage.this.parent.findContentViewById(R.id.invoice_catalog);
						EditText invoicetitle = (EditText) SettlementPage.this.parent.findContentViewById(R.id.invoice_title);
						TextView invoiceprompt = (TextView) SettlementPage.this.parent.findContentViewById(R.id.invoice_prompt);
						
						// Type 2 shows the category spinner and title field, type 3 shows the
						// server's FRIENDLY_PROMPT instead, and any other type hides the category
						// and title.
						if ("2".equals(typeid)){
							Logger.d(TAG, "普通发票");
							SpinnerAdapter catalogAdapter = new SpinnerAdapter(SettlementPage.this.parent, invoiceCatalogList, "INVOICE_CATEGORY_NAME");
							invoicecatalog.setAdapter(catalogAdapter);
							invoicecatalog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								
								@SuppressWarnings("unchecked")
								@Override
								public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
									Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
									Logger.d(TAG, String.valueOf(item.get("INVOICE_CATEGORY_ID")));																			
								}	

								@Override
								public void onNothingSelected(AdapterView<?> parent) {}
							});
							
							invoicecatalog.setVisibility(View.VISIBLE);
							invoicetitle.setVisibility(View.VISIBLE);
							SettlementPage.this.parent.findContentViewById(R.id.invoice_title_str).setVisibility(View.VISIBLE);
							SettlementPage.this.parent.findContentViewById(R.id.invoice_catalog_str).setVisibility(View.VISIBLE);
							invoiceprompt.setVisibility(View.GONE);
						}else{
							if ("3".equals(typeid)){
								Logger.d(TAG, "增值税发票");
								invoiceprompt.setText(String.valueOf(item.get("FRIENDLY_PROMPT")));
														
								invoiceprompt.setVisibility(View.VISIBLE);
								invoicecatalog.setVisibility(View.GONE);
								invoicetitle.setVisibility(View.GONE);
								SettlementPage.this.parent.findContentViewById(R.id.invoice_title_str).setVisibility(View.GONE);
								SettlementPage.this.parent.findContentViewById(R.id.invoice_catalog_str).setVisibility(View.GONE);
								
							}else{//不要发票
								Logger.d(TAG, "不要发票");
								
								invoicecatalog.setVisibility(View.GONE);
								invoicetitle.setVisibility(View.GONE);
								SettlementPage.this.parent.findContentViewById(R.id.invoice_title_str).setVisibility(View.GONE);
								SettlementPage.this.parent.findContentViewById(R.id.invoice_catalog_str).setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						SettlementPage.this.parent.showMessage("请选择发票类型.");

					}
				});
		
		//确定按钮监听
		Button confirmButton = (Button) parent.findContentViewById(R.id.invoice_confirm);
		confirmButton.setOnClickListener(this);

		// From here on a click only toggles the panel.
		isInvoiceInit = true;
		invoiceFlag = true;
			
			}			
			if (invoiceLayout.getVisibility() == View.VISIBLE) {
				invoiceLayout.setVisibility(View.GONE);
			} else {
				invoiceLayout.setVisibility(View.VISIBLE);
			}		
			// Toggled in step with the panel's visibility.
			if (!invoiceFlag){//切换发票框的打开状态
				invoiceFlag = true;
			} else{
				invoiceFlag = false;
			}		
			break;

		case R.id.invoice_confirm:
			// Replaces the invoice value seeded by setAllParam.
			TextView hInvoiceDiv = (TextView) parent.findContentViewById(R.id.submit_invoice_param);
			StringBuilder invoiceParam = new StringBuilder();
			@SuppressWarnings("unchecked")
			Map<String, Object> typeMap = (Map<String, Object>) ((Spinner) parent.findContentViewById(R.id.invoice_type)).getSelectedItem();
			// Type 2 gives type@@@@category@@@@title; any other type gives type@@@@, which split
			// turns into a single element.
			String typeid = String.valueOf(typeMap.get("INVOICE_TYPE_ID"));
			invoiceParam.append(typeid).append(DELIMITER);
			if ("2".equals(typeid)){
				@SuppressWarnings("unchecked")
				Map<String, Object> catalogMap = (Map<String, Object>) ((Spinner) parent.findContentViewById(R.id.invoice_catalog)).getSelectedItem();								
				EditText titleText = (EditText) parent.findContentViewById(R.id.invoice_title);
				if(TextUtils.isEmpty(titleText.getText().toString())){
					AlertUtils.alert(parent, "请填写发票抬头！");
					// An empty title keeps the panel open and leaves the stored invoice value
					// unchanged.
					break;
				}
				invoiceParam.append(String.valueOf(catalogMap.get("INVOICE_CATEGORY_ID"))).append(DELIMITER);
				invoiceParam.append(titleText.getText());
			}
			Logger.d(TAG, invoiceParam.toString());

			hInvoiceDiv.setText(invoiceParam);

			parent.showMessage("设置发票信息成功");

			invoiceLayout = (RelativeLayout) parent.findContentViewById(R.id.bottom_layout);
			invoiceLayout.setVisibility(View.GONE);
			parent.findContentViewById(R.id.invoice_button).requestFocus();//最后一个完成动作的按钮获得焦点
			break;

		case R.id.submit_order:
			// A null map means getSubmitParam has already shown why the order can't be sent.
			Map<String, String> postMap = getSubmitParam();
			if (null != postMap) {
				Logger.d(TAG, "==========> " + postMap.toString());
				String url_order_generate = parent.getString(R.string.url_generate_order);
				RequestVo reqvo_order_generate = new RequestVo(url_order_generate, parent, postMap, true, true);
				parent.showProgressDialog(null);
				parent.getDataFromServer(reqvo_order_generate, new MainActivity.DataCallback<ResultVo>() {
					@SuppressWarnings("unchecked")
					@Override
					public void processData(ResultVo result, boolean isSuccess) {
						Logger.d(TAG, "处理订单提交");
						if (null == result) {
							parent.closeProgressDialog();
							return;
						}
						Logger.d(TAG, result.toString());
						
						if ("1".equals(result.getStatus())) {
							Logger.d(TAG, result.toString());
							// The first result entry is handed to the finish page, then the
							// seller's cart is cleared and the cart count refreshed.
							new OrderFinishPage(parent, result.getList().get(0)).init();
							
							Log.d("pay-debug-payment-method", "paramObject.getList().get(0): " + String.valueOf(result.getList().get(0)));
							String param_clearCart= new ParamVo().put("SELLER_ID", String.valueOf(paramMap.get("SELLER_ID"))).append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
							String url = parent.getString(R.string.url_clear_cart) + param_clearCart;
							RequestVo reqvo = new RequestVo(url, parent, null, false, false);
							parent.showProgressDialog(null);
							parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
								@Override
								public void processData(ResultVo resultVo, boolean isSuccess) {
									parent.getShoppingCardNum();
									parent.closeProgressDialog();									
								}
							});							
						}  else if ("4".equals(result.getStatus())) {// 订单提交接口，未登录情况
							LoginPage loginPage = new LoginPage(parent, null);
							loginPage.init();
						} else if ("2".equals(result.getStatus())) {
							parent.showMessage(result.getMessage());
						} else if ("5".equals(result.getStatus()) || "0".equals(result.getStatus())) {
							parent.showMessage(result.getMessage());
						}
						parent.closeProgressDialog();
						
					}
				});
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Adds a six-column header with fixed pixel sizes (300 wide for the name, 100 for each other
	 * column, 30 high) before attaching the adapter; older ListView versions need headers added
	 * before setAdapter.
	 */
	private void initCartList(ListView listview, CartAdapter adapter) {
		TextView t1 = new TextView(parent);
		t1.setText("商品名称");
		TextView t2 = new TextView(parent);
		t2.setText("单价");
		TextView t3 = new TextView(parent);
		t3.setText("积分");
		TextView t4 = new TextView(parent);
		t4.setText("数量");
		TextView t5 = new TextView(parent);
		t5.setText("优惠");
		TextView t6 = new TextView(parent);
		t6.setText("小计");

		LinearLayout linear = new LinearLayout(parent);
		linear.addView(t1, 300, 30);
		linear.addView(t2, 100, 30);
		linear.addView(t3, 100, 30);
		linear.addView(t4, 100, 30);
		linear.addView(t5, 100, 30);
		linear.addView(t6, 100, 30);
		listview.setVerticalScrollBarEnabled(true);
		listview.addHeaderView(linear);
		listview.setAdapter(adapter);

	}

	/**
	 * Both are set by the initial callbacks and stay null until then, which onClick checks before
	 * opening the shipping or invoice panels.
	 */
	private List<Map<String, Object>> shipList;
	private Map<String, Object> dictMap;

	private void setPaymentParam() {
		//获取付款方式
		
		final String mainPaymentMethodInfo = getMainPaymentMethodInfo();
		
		final String allPaymentMethodInfo = generateAllPaymentListInfo();
		
		TextView hPayDiv = (TextView) parent.findContentViewById(R.id.submit_payment_param);
		StringBuilder mainPaymentMethodInfoAndAllPaymentMethodInfo = new StringBuilder();
		mainPaymentMethodInfoAndAllPaymentMethodInfo.append(mainPaymentMethodInfo).append(DELIMITER) 
						.append(allPaymentMethodInfo);
		hPayDiv.setText(mainPaymentMethodInfoAndAllPaymentMethodInfo);
		
		TextView tvFinalSelectedPaymentMethod = (TextView) parent.findContentViewById(R.id.payment_textview_disp);			
		tvFinalSelectedPaymentMethod.setText(getMainPaymentMethodInfoText(mainPaymentMethodInfo));
		tvFinalSelectedPaymentMethod.setVisibility(View.VISIBLE);
	}

	/**
	 * Unknown codes, including the empty string getMainPaymentMethodInfo can return, map to an
	 * empty label.
	 */
	private CharSequence getMainPaymentMethodInfoText(
			String mainPaymentMethodInfo) {
		return mainPaymentMethodInfo.equals("COD-CASH") ? "货到付款现金支付"
				: (mainPaymentMethodInfo.equals("COD-POS") ? "货到付款POS支付"
						: (mainPaymentMethodInfo.equals("ACC-VA") ? "虚拟账户"
								: (mainPaymentMethodInfo.equals("ACC-GC") ? "礼品卡"
										: (mainPaymentMethodInfo.equals("ACC-COUPON") ? "优惠券" : "") )));
	}

	
	/**
	 * Seeds four hidden fields from the default address. The address value has nine fields plus a
	 * trailing @@@@; split drops the trailing empty string, so getSubmitParam sees exactly nine.
	 * An empty MOBILE or PHONE becomes 0, while a missing key appends the text null.
	 */
	public void setAllParam(Map<String, Object> addressMap) {
		String sumPrice = String.valueOf(paramMap.get("SUM_PRICE")); //提交订单的总额，在跳转结算页面时传递过来的
		
		TextView hAddDiv = (TextView) parent.findContentViewById(R.id.submit_address_param);
		StringBuilder addrParam = new StringBuilder();
		addrParam.append(addressMap.get("RECEIVER")).append(DELIMITER).append("0").append(DELIMITER)
				.append(addressMap.get("PROVINCE_ID")).append(DELIMITER).append(addressMap.get("CITY_ID"))
				.append(DELIMITER).append(addressMap.get("DISTRICT_ID")).append(DELIMITER).append(addressMap.get("ADDRESS_DETAIL"))
				.append(DELIMITER).append(addressMap.get("POSTCODE")).append(DELIMITER).append("".equals(addressMap.get("MOBILE"))?"0":addressMap.get("MOBILE"))
				.append(DELIMITER).append("".equals(addressMap.get("PHONE"))?"0":addressMap.get("PHONE")).append(DELIMITER);
		hAddDiv.setText(addrParam);

		TextView hShipDiv = (TextView) parent.findContentViewById(R.id.submit_shipping_param);
		StringBuilder shipParam = new StringBuilder();
		// Shipping starts empty; splitting it gives one empty element, so submit is refused until
		// disPlayDefaultAdd or the confirm button fills it.
		hShipDiv.setText(shipParam);

		//默认以货到付款为主
		TextView hPayDiv = (TextView) parent.findContentViewById(R.id.submit_payment_param);
		StringBuilder payParam = new StringBuilder();
		// Default payment is all cash on delivery, e.g. COD-CASH@@@@COD-CASH_0_0_199.00 for
		// SUM_PRICE 199.00.
		String paylist = "COD-CASH_0_0_" + sumPrice; //默认付款方式，货到付款，金额为总金额
		payParam.append("COD-CASH").append(DELIMITER).append(paylist); //默认的付款方式为货到付款
		hPayDiv.setText(payParam);
		
		TextView hInvoiceDiv = (TextView) parent.findContentViewById(R.id.submit_invoice_param);
		StringBuilder invoiceParam = new StringBuilder();
		// Only two invoice fields, so getSubmitParam sends no content or title until the invoice
		// panel is confirmed with type 2.
		invoiceParam.append(addressMap.get("INVOICE_TYPE_ID")).append(DELIMITER).append(addressMap.get("INVOICE_CATEGORY_ID"));
		hInvoiceDiv.setText(invoiceParam);

		
	}
	
	@SuppressWarnings("unchecked")
	private void disPlayDefaultAdd() {
		// Called from the shipping-method and dictionary callbacks; only the second call builds
		// the radios, and the counter is reset for the next pair.
		flagInitAdd++;
		if (flagInitAdd == 2) {
			flagInitAdd = 0;
			
			RadioGroup wayRadioGroup = (RadioGroup) parent.findContentViewById(R.id.shipping_way);
			int wayId = 0;
			for (Map<String, Object> way : shipList) {
				RadioButton rb = new RadioButton(parent);
				rb.setTag(way);
				rb.setText(String.valueOf(way.get("SHIPPING_METHOD_NAME")));
				// Way radios get ids 0, 1, 2 and so on, while date radios start at 7, so the two
				// sets stay apart while there are at most seven ways.
				rb.setId(wayId++);
				wayRadioGroup.addView(rb);
			}
			// Registered before the first radio is checked, so shipping_method_id is set right
			// away: way 3 hides the date choice and is stored as 3, any other way is stored as 1.
			wayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					View view1 = parent.findContentViewById(R.id.TextView02);
					View view2 = parent.findContentViewById(R.id.shipping_date);
					RadioButton rb = (RadioButton) parent.findContentViewById(checkedId);
					if ("3".equals(((Map<String, String>)rb.getTag()).get("SHIPPING_METHOD_ID"))) {
						view1.setVisibility(View.GONE);
						view2.setVisibility(View.GONE);
						shipping_method_id = "3";
					} else {
						view1.setVisibility(View.VISIBLE);
						view2.setVisibility(View.VISIBLE);
						shipping_method_id = "1";
					}
					
				}
			});
			((RadioButton)wayRadioGroup.getChildAt(0)).setChecked(true); //设置第一个单选按钮为选中状态

			List<Map<String, Object>> dateList = (List<Map<String, Object>>) dictMap.get("shippingTime");
			RadioGroup dateRadioGroup = (RadioGroup) parent.findContentViewById(R.id.shipping_date);
			int dateId = 7;
			for (Map<String, Object> date : dateList) {
				RadioButton rb = new RadioButton(parent);
				rb.setTag(String.valueOf(date.get("SHIPPING_TIME_ID")));
				rb.setText(String.valueOf(date.get("SHIPPING_TIME_NAME")));
				rb.setId(dateId++);
				dateRadioGroup.addView(rb);
			}
			((RadioButton)dateRadioGroup.getChildAt(0)).setChecked(true);
			
			// Tells modify_shipping that the summary text now holds a real choice.
			shipFlag = true;
			
			TextView shipparam = (TextView) parent.findContentViewById(R.id.submit_shipping_param);

			// The default choice is written to the hidden field and shown like a confirmed one, so
			// submit works without opening the panel.
			RadioButton wayrb = (RadioButton) parent.findContentViewById(wayRadioGroup.getCheckedRadioButtonId());
			RadioButton daterb = (RadioButton) parent.findContentViewById(dateRadioGroup.getCheckedRadioButtonId());
			if (null == wayrb || null == daterb) {
				return;
			}
			Map<String, String> way = (Map<String, String>) wayrb.getTag();
			StringBuilder shipStr = new StringBuilder().append(way.get("SHIPPING_METHOD_ID")).append(DELIMITER);
			StringBuilder shipDispStr = new StringBuilder().append(way.get("SHIPPING_METHOD_NAME"));
			shipStr.append(daterb.getTag());
			shipDispStr.append("，").append(daterb.getText());
			shipparam.setText(shipStr);

			LinearLayout shipLayout = (LinearLayout) parent.findContentViewById(R.id.shipping_method);
			shipLayout.setVisibility(View.GONE);
			
			TextView tvDisp = (TextView) parent.findContentViewById(R.id.shipping_textview_disp);			
			tvDisp.setText(shipDispStr);
			tvDisp.setVisibility(View.VISIBLE);
			
		}
	}

	public void setAddressParam(Map<String, Object> addressMap) {

	}

	/**
	 * Splits each hidden field on @@@@ and validates in order: address, contact, payment,
	 * shipping, products, open payment panel; the first failure shows its message and returns
	 * null.
	 */
	private Map<String, String> getSubmitParam() {
		TextView tvaddr = (TextView) parent.findContentViewById(R.id.submit_address_param);
		TextView tvship = (TextView) parent.findContentViewById(R.id.submit_shipping_param);
		TextView tvpay = (TextView) parent.findContentViewById(R.id.submit_payment_param);
		TextView tvinv = (TextView) parent.findContentViewById(R.id.submit_invoice_param);
		TextView tvother = (TextView) parent.findContentViewById(R.id.submit_other_param);
		TextView tvproduct = (TextView) parent.findContentViewById(R.id.submit_product_param);
		
		Logger.d(TAG, "地址RECEIVER#cuntry_id#PROVINCE_ID#CITY_ID#DISTRICT_ID#ADDRESS_DETAIL#POSTCODE#MOBILE#PHONE:" + tvaddr.getText().toString());
		Logger.d(TAG, "配送shipping_method_id#shipping_option:" + tvship.getText().toString());
		Logger.d(TAG, "支付paymentmethodid_paymentno_paymentpw_paymentamount:" + tvpay.getText().toString());
		Logger.d(TAG, "发票invoicetypeid#invoicecatalogid#invoicetitle:" + tvinv.getText().toString());
		Logger.d(TAG, "其他order_way#seller_id#promotion_id#split_package:" + tvother.getText().toString());
		Logger.d(TAG, "商品productid_promotionid_quantityingroup_quantity:" + tvproduct.getText().toString());

		
		String[] addr = tvaddr.getText().toString().split(DELIMITER);
		String[] pay = tvpay.getText().toString().split(DELIMITER);
		String[] ship = tvship.getText().toString().split(DELIMITER);
		String[] other = tvother.getText().toString().split(DELIMITER);
		String[] invoice = tvinv.getText().toString().split(DELIMITER);//存在二级菜单未选择的情况
		String productInfo = tvproduct.getText().toString();

		Map<String, String> postMap;

		// Receiver, province, city, district and detail must be non-empty; country and postcode
		// aren't checked. Example: R@@@@0@@@@11@@@@1101@@@@110101@@@@D@@@@100000@@@@0@@@@0@@@@
		// passes here but fails the contact check below.
		if (addr.length != 9 || "".equals(addr[0]) || "".equals(addr[2]) || "".equals(addr[3]) || "".equals(addr[4]) || "".equals(addr[5])) {
			parent.showMessage(parent.getString(R.string.order_msg_addrress));
			return null;
		}
		if ("0".equals(addr[7]) && "0".equals(addr[8])) { // 手机和电话都没有
			parent.showMessage(parent.getString(R.string.order_msg_conect));
			return null;
		}
		// pay[1] is the whole ^-joined list that follows the main method.
		if ("".equals(pay[0]) || "".equals(pay[1])) {
			parent.showMessage(parent.getString(R.string.order_msg_payment));
			return null;
		}
		
		if ("".equals(ship[0]) || "".equals(ship[1])) {
			parent.showMessage(parent.getString(R.string.order_msg_shipment));
			return null;
		}
		
		
		if ("".equals(productInfo)) {
			parent.showMessage(parent.getString(R.string.order_msg_emptycart));
			return null;
		}
		
		View linearLayout = parent.findContentViewById(R.id.payment_layout);
		// An open payment panel means its choices have not yet been written to the hidden field.
		if (linearLayout.getVisibility() == View.VISIBLE) {
			parent.showMessage("请确认支付方式后，方才能提交订单！！");
			return null;
		}
		
		postMap = new HashMap<String, String>();
		// Cookie values go in first; any order field put afterwards with the same key replaces
		// them.
		postMap.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
		//发票类型
		postMap.put("invoice_type", invoice[0]);
		postMap.put("COOKIE_CPS_ID",SharedFileUtil.getInstance(parent).getCookie("COOKIE_CPS_ID"));
		// Content and title are sent only for the three-part value of a type 2 invoice.
		if (invoice.length == 3) {
			postMap.put("invoice_cotent", invoice[1]);
			postMap.put("invoice_title", invoice[2]);			
		} 
		
		postMap.put("receiver", addr[0]);
		postMap.put("country_id", addr[1]);
		postMap.put("province_id", addr[2]);
		postMap.put("city_id", addr[3]);
		postMap.put("district_id", addr[4]);
		postMap.put("address", addr[5]);
		postMap.put("zip_code", addr[6]);
		postMap.put("mobile", addr[7]);
		postMap.put("phone", addr[8]);
				
		postMap.put("payment_method_id", pay[0]);
		postMap.put("paymentmethodid_paymentno_paymentpw_paymentamount", pay[1]);
			
		postMap.put("shipping_method_id", ship[0]);
		
		postMap.put("shipping_option", ship[1]);
		
		postMap.put("order_way", other[0]);
		postMap.put("seller_id", other[1]);
		postMap.put("promotion_id", other[2]);
		postMap.put("split_package", other[3]);
		
		postMap.put("productid_promotionid_quantityingroup_quantity", productInfo);
		
		return postMap;
	}

	/** 
	 *  description: 生成礼品卡和优惠券的支付代码
	 *  @param giftCardAndCouponSumMap 中存放了礼品卡和优惠券其他的信息，
	 *  key:"GIFT_CARD_SUM" 值代表使用礼品卡的金额
	 *  key:"COUPON_SUM" 值代表其优惠券的金额 
	 *  
	 *  @return  返回了使用礼品卡和优惠券时，需要传递给ajax的参数
	 */
	public String generatePaymentListByCheckedBoxes(final Map<String, Double> giftCardAndCouponSumMap) {
		StringBuilder ret = new StringBuilder("");
		
		// Only visible containers are read, and each checked row adds TYPE_cardNo_0_amount^. Gift
		// cards use the row's own amount in use, while every checked coupon uses the single
		// view_discount_coupon value.
		double giftCardSum = 0.0;
		if(((LinearLayout)parent.findContentViewById(R.id.giftCardDataContainer)).getVisibility() == View.VISIBLE) {
			TableLayout giftCardTable = (TableLayout)parent.findContentViewById(R.id.giftCardTable);
			for (int i = 1; i < giftCardTable.getChildCount(); i ++) {
				TableRow row = (TableRow) giftCardTable.getChildAt(i);
				CheckBox checkBoxItem = (CheckBox) row.findViewById(10000);
				if(checkBoxItem.isChecked() == true) {
					StringBuilder onePaymentMethodStr = new StringBuilder("");
					onePaymentMethodStr.append("ACC-GC").append("_");
					String cardNo = ((TextView) row.findViewById(10001)).getText().toString();
					onePaymentMethodStr.append(cardNo).append("_");
					onePaymentMethodStr.append("0").append("_");
					final String useSum = ((TextView) row.findViewById(50001)).getText().toString();
					onePaymentMethodStr.append(useSum);
					ret.append(onePaymentMethodStr)
					.append("^");
					giftCardSum += Double.parseDouble(useSum);
				}
			}
		}
		// The sums go back through the caller's map so it can subtract them from SUM_PRICE.
		giftCardAndCouponSumMap.put("GIFT_CARD_SUM", giftCardSum);
		double couponSum = 0.0;
		if(((LinearLayout)parent.findContentViewById(R.id.couponDataContainer)).getVisibility() == View.VISIBLE) {
			TableLayout couponTable = (TableLayout)parent.findContentViewById(R.id.couponTable);
			for (int i = 1; i < couponTable.getChildCount(); i++) {
				TableRow row = (TableRow) couponTable.getChildAt(i);
				CheckBox checkBoxItem = (CheckBox) row.findViewById(10000);
				if (checkBoxItem.isChecked() == true) {
					StringBuilder onePaymentMethodStr = new StringBuilder("");
					onePaymentMethodStr.append("ACC-COUPON").append("_");
					String cardNo = ((TextView) row.findViewById(10001)).getText().toString();
					onePaymentMethodStr.append(cardNo).append("_");
					onePaymentMethodStr.append("0").append("_");
					String cash = "";
					TextView viewDiscountCoupon = (TextView) parent.findContentViewById(R.id.view_discount_coupon);
					if (!viewDiscountCoupon.getText().toString().equals("") && !viewDiscountCoupon.getText().toString().equals("0")) {
						cash = viewDiscountCoupon.getText().toString();
					}
					onePaymentMethodStr.append(cash);
					ret.append(onePaymentMethodStr)
					.append("^");
					couponSum += Double.parseDouble(cash);
				}
			}
		}
		giftCardAndCouponSumMap.put("COUPON_SUM", couponSum);
		return ret.toString();
	}
	
	/**
	 * <p>Description: 获得所有的支付方式信息 </p>
	 * @return
	 */
	private String generateAllPaymentListInfo() {
		// Builds the ^-joined list in the order virtual account, gift cards, coupons, then the
		// checked COD radio for the rest, and drops the final ^.
		StringBuilder ret = new StringBuilder(""); 
		double virtualAccountSum = 0.0;
		LinearLayout virtualAccountContainer = (LinearLayout) parent.findContentViewById(R.id.virtualAccountContainer);
		TextView viewDiscountVirtualAccount = (TextView) virtualAccountContainer.findViewById(R.id.view_discount);
		if (!viewDiscountVirtualAccount.getText().toString().equals("") && !viewDiscountVirtualAccount.getText().toString().equals("0"))
		{
			ret.append("ACC-VA").append("_")
			  .append("0").append("_")
			  .append("0").append("_")
			  .append(viewDiscountVirtualAccount.getText().toString()).append("^");
			 virtualAccountSum = Double.parseDouble(viewDiscountVirtualAccount.getText().toString());
		}
		 
		 Map<String, Double> giftCardAndCouponSumMap = new HashMap<String, Double>();
		 
		 ret.append(generatePaymentListByCheckedBoxes(giftCardAndCouponSumMap));
		 double giftCardSum = giftCardAndCouponSumMap.get("GIFT_CARD_SUM");
		 double couponSum = giftCardAndCouponSumMap.get("COUPON_SUM");
		
		 String sumPrice = String.valueOf(paramMap.get("SUM_PRICE"));
		 RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
		 
		 // The COD entry is added only while the group is enabled, as last set by
		 // decideCODWindowEnabled, the virtual account watcher or an uncheck in a listener.
		 if(payRadioGroup.isEnabled() == true) {
			 RadioButton payrb = (RadioButton) parent.findContentViewById(payRadioGroup.getCheckedRadioButtonId());
			 ret.append(String.valueOf(payrb.getTag())).append("_")
			 								    .append("0").append("_")
			 								    .append("0").append("_")
			 								    .append(Double.parseDouble(sumPrice) - virtualAccountSum - giftCardSum - couponSum)
			 								    .append("^");
		 }
		 System.out.println(ret.toString());
		 // Strips the trailing ^; an empty list stays empty.
		 return !ret.toString().equals("") ?ret.substring(0, ret.length() - 1).toString() : ret.toString();
	}

	/**
	 * 
	 * @description: get the first @@@@ value 
	 * 				 get the result for modifing the UI
	 */
	private String getMainPaymentMethodInfo() {
		// The checked COD radio wins while the group is enabled; otherwise the first non-zero
		// summary among virtual account, gift card and coupon names the method, and nothing
		// matching gives an empty string.
		RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
		if(payRadioGroup != null && payRadioGroup.isEnabled() == true) {
			RadioButton payrb = (RadioButton) parent.findContentViewById(payRadioGroup.getCheckedRadioButtonId());
			if (null != payrb ) {
				return  String.valueOf(payrb.getTag());
			}
		}
		String payMethod = "";
		LinearLayout virtualAccountContainer = (LinearLayout) parent.findContentViewById(R.id.virtualAccountContainer);
		TextView viewDiscount = (TextView) virtualAccountContainer.findViewById(R.id.view_discount);
		if (!viewDiscount.getText().toString().equals("") && !viewDiscount.getText().toString().equals("0")) 
		{
			payMethod = "ACC-VA";
		} else { 
			// The gift card and coupon summaries are looked up inside the virtual account
			// container.
			TextView viewDiscountGiftCard = (TextView) virtualAccountContainer.findViewById(R.id.view_discount_gift_card);
			if (viewDiscountGiftCard != null && !TextUtils.isEmpty(viewDiscountGiftCard.getText()) 
					&& !viewDiscountGiftCard.getText().toString().equals("") && !viewDiscountGiftCard.getText().toString().equals("0")) 
			{
				payMethod = "ACC-GC";
			} else {
				TextView viewDiscountCoupon = (TextView) virtualAccountContainer.findViewById(R.id.view_discount_coupon);
				if (!viewDiscountCoupon.getText().toString().equals("") && !viewDiscountCoupon.getText().toString().equals("0")) 
				{
					payMethod = "ACC-COUPON";
				} 
			}
		}
		return payMethod;
	} 
	
	/**
	 * Typed virtual account amount; empty counts as 0, and other text that isn't a number makes
	 * parseDouble throw.
	 */
	private double calcInputtingVirtualAccountSum() {
		EditText et = (EditText) parent.findContentViewById(R.id.edit_discount);
		return Double.parseDouble(et.getText().toString().equals("") ? "0" : et.getText().toString());
	}
	/**
	 * Committed virtual account amount, as last mirrored into view_discount by the watcher.
	 */
	private double calcInputtedVirtualAccountSum() {
		TextView tv = (TextView) parent.findContentViewById(R.id.view_discount);
		return Double.parseDouble(tv.getText().toString().equals("") ? "0" : tv.getText().toString());
	}
	/**
	 * Sums the amounts in use on checked gift card rows and writes how many are checked into
	 * gift_card_piece_count.
	 */
	private double calcInputtingGiftCardSum() {
		double giftCardSum = 0.0;
		int giftCardPieceCount = 0;
		TableLayout giftCardTable = (TableLayout) parent.findContentViewById(R.id.giftCardTable);
		for (int i = 1; i < giftCardTable.getChildCount(); i++) {
			TableRow row = (TableRow) giftCardTable.getChildAt(i);
			CheckBox checkBoxItem = (CheckBox) row.findViewById(10000);
			if (checkBoxItem.isChecked()) {
				TextView tvUseMoney = (TextView) row.findViewById(50001);
				String useMoney = tvUseMoney.getText().toString();
				giftCardSum += Double.parseDouble(useMoney);
				++giftCardPieceCount;
			}
		}
		TextView tv = (TextView) parent.findContentViewById(R.id.gift_card_piece_count);
		tv.setText(String.valueOf(giftCardPieceCount));
		return giftCardSum;
	}
	
	/**
	 * Committed gift card total from its summary view.
	 */
	private double calcInputtedGiftCardSum() {
		TextView tv = (TextView) parent.findContentViewById(R.id.view_discount_gift_card);
		return Double.parseDouble(tv.getText().toString().equals("") ? "0" : tv.getText().toString());
	}
	/**
	 * Sums the CASH column of checked coupon rows, before any cap by the coupon listener.
	 */
	private double calcInputtingCouponSum() {
		 double couponSum = 0.0;
		 TableLayout couponTable = (TableLayout)parent.findContentViewById(R.id.couponTable);
			for (int i = 1; i < couponTable.getChildCount(); i++) {
				TableRow row = (TableRow) couponTable.getChildAt(i);
				CheckBox checkBoxItem = (CheckBox) row.findViewById(10000);
				if (checkBoxItem.isChecked()) {
					TextView tvCash = (TextView) row.findViewById(10002);
					String cash = tvCash.getText().toString();
					couponSum += Double.parseDouble(cash);
				}
			}
				return couponSum;
	}
	
	/**
	 * Committed coupon amount, which the coupon listener may have capped below the coupon's cash.
	 */
	private double calcInputtedCouponSum() {
		TextView tv = (TextView) parent.findContentViewById(R.id.view_discount_coupon);
		return Double.parseDouble(tv.getText().toString().equals("") ? "0" : tv.getText().toString());
	}
	
	/**
	 * Example: SUM_PRICE 100 with 60 from the virtual account and 40 from gift cards reaches 100,
	 * so the group and both COD radios are disabled; with 60 alone they are enabled again.
	 */
	private void decideCODWindowEnabled() {
		if (calcInputtedVirtualAccountSum() + calcInputtedGiftCardSum() + calcInputtedCouponSum()
				>= Double.parseDouble(String.valueOf(paramMap.get("SUM_PRICE")))) {
			                RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
			                payRadioGroup.setEnabled(false);
			                payRadioGroup.findViewById(R.id.payment_codcash).setEnabled(false);
			                payRadioGroup.findViewById(R.id.payment_codpos).setEnabled(false);				
		} else {
			RadioGroup payRadioGroup = (RadioGroup) parent.findContentViewById(R.id.payment_method);
            payRadioGroup.setEnabled(true);
            payRadioGroup.findViewById(R.id.payment_codcash).setEnabled(true);
            payRadioGroup.findViewById(R.id.payment_codpos).setEnabled(true);
		}
	}
} // end of class
