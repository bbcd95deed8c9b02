/*
 * Builds the order detail screen. init swaps in the order_detail layout, requests one order by its
 * ORDER_ID with the stored link-data cookie added, and fills the screen inside the reply callback.
 * From the first entry of the reply list, the ORDER map fills the header, receiver, shipping,
 * payment, invoice and message sections. The ORDERLOGS list becomes table rows, and the ORDERITEMS
 * map is kept in a field for insertProByType. That helper runs once per product type and appends
 * one row per item, each with a button that opens ProductDetail. The progress dialog shown before
 * the request is closed at the end of the callback.
 */
package com.cyvovo.tvclient.page;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailPage extends CommonPage {
    private static final String TAG = "OrderDetailPage";
    private MainActivity parent;
    private Map<String, Object> paramMap;
    /**
     * These three values are keys into the ORDERITEMS map, and each has its own list of items; the
     * suite key also switches which item fields insertProByType reads.
     */
    private static final String PRODUCT_TYPE_SINGLEPRODUCT = "SINGLEPRODUCT";
    private static final String PRODUCT_TYPE_SUITE = "SUITE";
    private static final String PRODUCT_TYPE_SINGLEPRODUCTANDGIFT = "SINGLEPRODUCTANDGIFT";
    /**
     * Assigned in the callback just before the three insertProByType calls, which read it, so the
     * assignment must stay ahead of them.
     */
    private Map<String, Object> orderItemsMap;

    /**
     * Container that product rows are appended to; it is looked up in init before the request so
     * the callback can add to it.
     */
    private LinearLayout linearOrder;
    private TableLayout productTableLayout;

    /**
     * The param map must carry ORDER_ID, which init sends to the server; the map is also passed on
     * to changeContentLayout.
     */
    public OrderDetailPage(MainActivity parent, Map<String, Object> param) {
        this.parent = parent;
        this.paramMap = param;
    }

    public void init() {
        // 获取传递过来的订单信息
        parent.changeContentLayout(R.layout.order_detail, paramMap);
        // This lookup must come after changeContentLayout, because the view exists only in the
        // newly set order_detail layout.
        linearOrder = (LinearLayout) parent.findContentViewById(R.id.linear_order_detail);
        ParamVo vo = new ParamVo();
        // String.valueOf turns any ORDER_ID object into text, so a numeric id works; a missing key
        // becomes the text "null". The link-data cookie is appended after the order id.
        String param = vo.put("order_id", String.valueOf(paramMap.get("ORDER_ID")))
                .append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
                .toString();
        // The request URL is the resource base string followed directly by the parameter text,
        // with nothing inserted between them.
        String url = new StringBuilder(parent.getString(R.string.url_orderperiphery_detail))
                .append(param).toString();
        RequestVo reqvo = new RequestVo(url, parent, null, false, false);
        // Shown before the request; processData closes it after handling the reply, whatever the
        // status.
        parent.showProgressDialog(null);
        parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
            @Override
            public void processData(ResultVo resultVo, boolean isSuccess) {
                Logger.d(TAG, "进入订单详情页");
                // Only status "1" fills the screen; any other status skips straight to closing the
                // dialog and leaves the layout's default texts in place.
                if ("1".equals(resultVo.getStatus())) {
                    Logger.d(TAG, resultVo.getList().toString());
                    // Only the first list entry is read; it holds ORDER, ORDERLOGS and ORDERITEMS.
                    Map<String, Object> thisOrder = resultVo.getList().get(0);
                    Map<String, Object> orderMap = (Map<String, Object>) thisOrder.get("ORDER");

                    //订单号和订单状态,
                    LinearLayout orderIdAndStatusLinearLayout = (LinearLayout)
                            parent.findContentViewById(R.id.orderIdAndStatusLinearLayout);
                    TextView orderId = (TextView) orderIdAndStatusLinearLayout.findViewById(R.id.orderId);
                    orderId.setText((String) orderMap.get("ORDER_ID"));
                    TextView orderStatus = (TextView)orderIdAndStatusLinearLayout.findViewById(R.id.orderStatus);
                    orderStatus.setText((String) orderMap.get("CNSTATUSNAMEFORTOP"));
                    //订单跟踪信息
                    List<Map<String, Object>> orderLogList = (List) thisOrder.get("ORDERLOGS");
                    TableLayout orderLogTableLayout = (TableLayout) parent.findContentViewById(R.id.orderLogTableLayout);
                    // One row is inflated per log entry, holding its time, description and
                    // operator, and rows are added in list order after any rows already in the
                    // table.
                    for (Map<String, Object> ele : orderLogList) {
                        TableRow row = (TableRow) parent.getLayoutInflater().inflate(R.layout.item_order_msg, null);
                        TextView tvTime = (TextView) row.findViewById(R.id.tv_time_order);
                        TextView tvMsg = (TextView) row.findViewById(R.id.tv_msg_order);
                        TextView tvUser = (TextView) row.findViewById(R.id.tv_user);
                        tvTime.setText((String) ele.get("OPERATE_DATE"));
                        tvMsg.setText((String) ele.get("DESCRIPTION"));
                        tvUser.setText((String) ele.get("OPERATOR_NAME"));
                        orderLogTableLayout.addView(row);
                    }

                    //收货人信息
                    String receiver = (String) orderMap.get("RECEIVER");
                    String provinceName = (String) orderMap.get("PROVINCE_NAME");
                    String cityName = (String) orderMap.get("CITY_NAME");
                    String districtName = (String) orderMap.get("DISTRICT_NAME");
                    String address = (String) orderMap.get("ADDRESS");
                    String telphone = (String) orderMap.get("TELPHONE");
                    String mobile = (String) orderMap.get("MOBILE");
                    String zipCode = (String) orderMap.get("ZIP_CODE");
                    LinearLayout receiverLinearLayout = (LinearLayout) parent.findContentViewById(R.id.receiverLinearLayout);
                    TextView receiverTextView = (TextView) receiverLinearLayout.findViewById(R.id.receiver);
                    receiverTextView.setText(receiver);
                    TextView addressTextView = (TextView) receiverLinearLayout.findViewById(R.id.address);
                    // The four address parts are joined with no separator, so "ProvinceA",
                    // "CityB", "DistC", "Street 1" shows as "ProvinceACityBDistCStreet 1".
                    addressTextView.setText(new StringBuilder().append(provinceName).append(cityName)
                            .append(districtName).append(address).toString());
                    TextView telphoneTextView = (TextView) receiverLinearLayout.findViewById(R.id.telphone);
                    telphoneTextView.setText(telphone);
                    TextView mobileTextView = (TextView) receiverLinearLayout.findViewById(R.id.mobile);
                    mobileTextView.setText(mobile);
                    TextView zipCodeTextView = (TextView) receiverLinearLayout.findViewById(R.id.zipCode);
                    zipCodeTextView.setText(zipCode);

                    //配送方式
                    String shippingName = (String) orderMap.get("SHIPPING_NAME");
                    // Both a missing value and the text "null" become an empty string, so shipping
                    // "Express" with no time shows as "Express()".
                    String shippingTimeName = orderMap.get("SHIPPING_TIME_NAME") == null ?
                            "" : orderMap.get("SHIPPING_TIME_NAME").toString().equals("null") ? "" :
                            orderMap.get("SHIPPING_TIME_NAME").toString();
                    LinearLayout shippingMethodLinearLayout = (LinearLayout) parent.findContentViewById(R.id.shippingMethodLinearLayout);
                    TextView shippingMethodTextView = (TextView) shippingMethodLinearLayout.findViewById(R.id.shippingMethodInfo);
                    shippingMethodTextView.setText(new StringBuilder().append(shippingName)
                            .append("(").append(shippingTimeName).append(")").toString());

                    //支付方式
                    String paymentName = (String) orderMap.get("PAYMENT_NAME");
                    LinearLayout paymentLinearLayout = (LinearLayout) parent.findContentViewById(R.id.paymentLinearLayout);
                    TextView paymentTextView = (TextView) paymentLinearLayout.findViewById(R.id.paymentName);
                    paymentTextView.setText(paymentName);

                    //发票信息
                    String invoiceTypeName = orderMap.get("INVOICE_TYPE_NAME") == null ?
                            "" : orderMap.get("INVOICE_TYPE_NAME").toString().equals("null") ? "" :
                            orderMap.get("INVOICE_TYPE_NAME").toString();
                    LinearLayout invoiceInfoLinearLayout = (LinearLayout) parent.findContentViewById(R.id.invoiceInfoLinearLayout);
                    TextView invoiceTypeNameTextView = (TextView) invoiceInfoLinearLayout.findViewById(R.id.invoiceTypeName);
                    invoiceTypeNameTextView.setText(invoiceTypeName);

                    //订单留言信息
                    String orderDesc = (String) orderMap.get("ORDER_DESC");
                    LinearLayout orderDescLinearLayout = (LinearLayout) parent.findContentViewById(R.id.orderDescLinearLayout);
                    // An ORDER_DESC of exactly "0" is shown as an empty message; any other value,
                    // including a missing one, is passed to setText unchanged.
                    if("0".equals(orderDesc)){
                        TextView orderDescTextView = (TextView)orderDescLinearLayout.findViewById(R.id.orderDesc);
                        orderDescTextView.setText("");
                    }else {
                        TextView orderDescTextView = (TextView)orderDescLinearLayout.findViewById(R.id.orderDesc);
                        orderDescTextView.setText(orderDesc);
                    }

                    //商品清单列表
                    orderItemsMap = (Map<String, Object>) thisOrder.get("ORDERITEMS");
                    insertProByType(PRODUCT_TYPE_SINGLEPRODUCT);
                    insertProByType(PRODUCT_TYPE_SUITE);
                    insertProByType(PRODUCT_TYPE_SINGLEPRODUCTANDGIFT);
                }
                parent.closeProgressDialog();
            }

            // Appends one item_order_search row per item of the given type; a missing or empty
            // list for that key adds nothing.
            private void insertProByType(String productType) {
                List<Map<String, Object>> productMapList = (List) orderItemsMap.get(productType);
                if (productMapList == null || productMapList.size() == 0) {
                    return;
                }
                for (Map<String, Object> ele : productMapList) {
                    // Inflated without a parent root, so the row is attached only by the addView
                    // call at the end of each loop pass.
                    LinearLayout linear = (LinearLayout) LayoutInflater.from(parent).inflate(R.layout.item_order_search, null);
                    // These three are final because the click listener below captures productId,
                    // and each row's listener keeps its own item's value.
                    final String orderId = (String) ele.get("ORDER_ID");
                    final String productId = (String) ele.get("PRODUCT_ID");
                    final String productName = (String) ele.get("PRODUCT_NAME");
                    // String.valueOf accepts numbers or strings from the reply; a missing key
                    // becomes the text "null".
                    String productPrice = String.valueOf(ele.get("PRODUCT_PRICE"));
                    String points = String.valueOf(ele.get("POINTS"));
                    String reduce = String.valueOf(ele.get("REDUCE"));
                    String quantity;
                    String imageSrc;
                    // Suite items carry their count in ITEMNUMS and their image under PRODUCT,
                    // while the other two types use QUANTITY and PRODUCTS.
                    if (productType.equals(PRODUCT_TYPE_SUITE)) {
                        quantity = String.valueOf(ele.get("ITEMNUMS"));
                        Map<String, Object> productsMap = (Map<String, Object>) ele.get("PRODUCT");
                        imageSrc = (String) productsMap.get("imageSrc");
                    } else {
                        quantity = String.valueOf(ele.get("QUANTITY"));
                        Map<String, Object> productsMap = (Map<String, Object>) ele.get("PRODUCTS");
                        imageSrc = (String) productsMap.get("imageSrc");
                    }
                    TextView tvId = (TextView) linear.findViewById(R.id.tv_product_num);
                    tvId.setText(orderId);
                    ImageView iv = (ImageView) linear.findViewById(R.id.iv_product);
                    // The image URL is the image server prefix, then imageSrc, then "_S"; for
                    // example, imageSrc "a/b" gives the prefix followed by "a/b_S".
                    ImageUtil.loadImage(parent, iv, new StringBuilder()
                            .append(CommonUtil.getImageServer()).append(imageSrc).append("_S")
                            .toString());
                    TextView tvName = (TextView) linear.findViewById(R.id.tv_product_name);
                    tvName.setText(productName);
                    TextView tvPrice = (TextView) linear.findViewById(R.id.tv_product_price);
                    // The price text is formatted by DataUtils.editPriceStr and prefixed with the
                    // yen sign; the discount below is built the same way.
                    tvPrice.setText("￥" + DataUtils.editPriceStr(productPrice));
                    TextView tvJinfen = (TextView) linear.findViewById(R.id.tv_jifen);
                    tvJinfen.setText(points);

                    TextView tvYouhui = (TextView) linear.findViewById(R.id.tv_youhui);
                    tvYouhui.setText("￥" + DataUtils.editPriceStr(reduce));
                    TextView tvNum = (TextView) linear.findViewById(R.id.tv_num);
                    tvNum.setText(quantity);
                    Button btn = (Button) linear.findViewById(R.id.btn_order_search);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "订单详情页面中，单击了查看按钮，执行查看商品详情，pid：" + productId);
                            // A missing or empty productId, or the text "null", shows a message
                            // instead of opening ProductDetail.
                            if (null == productId || "".equals(productId) || "null".equals(productId)) {
                                parent.showMessage(parent.getString(R.string.product_msg_empty));
                                return;
                            }
                            // ProductDetail receives the id under the key "productId".
                            Map<String, Object> param = new HashMap<String, Object>();
                            param.put("productId", productId);
                            PageController.getInstance().open("ProductDetail", parent, param);
                        }
                    });
                    // Each row goes after the layout's existing children, so items follow the type
                    // order of the three calls.
                    linearOrder.addView(linear);
                }
            }
        });

    }
}
