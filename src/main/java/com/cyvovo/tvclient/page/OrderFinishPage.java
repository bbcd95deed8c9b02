/*
 * Shows the order-completed screen and starts mobile payment from it. init reads the order id,
 * amount and payment method from the param map, shows the order number, and reveals amount and
 * method lines for cash or POS cash on delivery. It also makes this page the click listener of the
 * pay area. A click posts the order id, method, amount and link-data cookies to the payment URL,
 * and on status "1" starts PayActivity with the returned payData as the "tn" extra. onClick reads
 * the fields that init sets, so init must run first.
 */
package com.cyvovo.tvclient.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.PayActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class OrderFinishPage extends CommonPage implements View.OnClickListener {

    private MainActivity parent;
    private Map<String, Object> paramMap;

    /**
     * Set in init and read by onClick when the pay area is clicked.
     */
    private String orderid;
    private String payamount;
    private String paymethod;

    private static final String TAG = "OrderFinishPage";


    public OrderFinishPage(MainActivity parent, Map<String, Object> param) {
        Logger.d(TAG, "进入下单完成页...");
        this.parent = parent;
        this.paramMap = param;
    }

    public void init() {
        parent.changeContentLayout(R.layout.order_finish, paramMap);
        // String.valueOf turns a missing key into the text "null"; for paymethod that matches
        // neither payment branch below.
        orderid = String.valueOf(paramMap.get("order_id"));
        payamount = String.valueOf(paramMap.get("ON_AMOUNT"));
        paymethod = String.valueOf(paramMap.get("PAYMENT_METHOD_ID"));

        // 订单号
        TextView orderidView = (TextView) parent.findContentViewById(R.id.orderfinish_orderid);
        // The order id fills the placeholder in the orderfinish_orderid resource pattern.
        String orderidStr = MessageFormat.format(parent.getString(R.string.orderfinish_orderid), orderid);
        orderidView.setText(orderidStr);
        // 在线支付：支付区域
        parent.findContentViewById(R.id.orderfinish_paylayout).setOnClickListener(this);
        // 如果是货到付款，显示订单金额和支付方式
        if (paymethod.contains("COD-CASH")) {
            TextView payamountView = (TextView) parent.findContentViewById(R.id.orderfinish_payamount);
            String payamountStr = MessageFormat.format(parent.getString(R.string.orderfinish_payamount), payamount);
            payamountView.setText(payamountStr);
            payamountView.setVisibility(View.VISIBLE);

            TextView paymethodView = (TextView) parent.findContentViewById(R.id.orderfinish_paymethod);
            String paymethodStr = "现金支付";
            paymethodView.setText(MessageFormat.format(parent.getString(R.string.orderfinish_paymethod), paymethodStr));
            paymethodView.setVisibility(View.VISIBLE);
        } else if (paymethod.contains("COD-POS")) {
            TextView payamountView = (TextView) parent.findContentViewById(R.id.orderfinish_payamount);
            String payamountStr = MessageFormat.format(parent.getString(R.string.orderfinish_payamount), payamount);
            payamountView.setText(payamountStr);
            payamountView.setVisibility(View.VISIBLE);

            TextView paymethodView = (TextView) parent.findContentViewById(R.id.orderfinish_paymethod);
            String paymethodStr = "POS支付";
            paymethodView.setText(MessageFormat.format(parent.getString(R.string.orderfinish_paymethod), paymethodStr));
            paymethodView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The model and version values are fixed; order_id, pm_name and amountFee come from the
        // fields set in init.
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("model", "1");
        postMap.put("version", "2.0.0");
        postMap.put("order_id", orderid);
        postMap.put("pm_name", paymethod);
        postMap.put("amountFee", payamount);
        // 取Cookie
        postMap.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
        RequestVo reqvo = new RequestVo(parent.getString(R.string.url_paymobile), parent, postMap, true, true);
        parent.showProgressDialog(null);
        // 调用支付
        parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
            @Override
            public void processData(ResultVo resultVo, boolean isSuccess) {
                // Only status "1" opens PayActivity; any other status just closes the dialog.
                if ("1".equals(resultVo.getStatus())) {
                    Map<String, Object> resultMap = resultVo.getResultMap();
                    Map<String, Object> mobilePayResult = (Map<String, Object>) resultMap.get("result");
                    // payData is passed as text, so a missing value reaches PayActivity as "null".
                    String tn = String.valueOf(mobilePayResult.get("payData"));
                    Logger.d(TAG, tn);
                    Intent intent = new Intent();

                    Bundle bundle = new Bundle();
                    bundle.putString("tn", tn);
                    intent.putExtras(bundle);
                    intent.setClass(parent, PayActivity.class);
                    parent.startActivity(intent);
                }
                parent.closeProgressDialog();
            }
        });
    }
}
