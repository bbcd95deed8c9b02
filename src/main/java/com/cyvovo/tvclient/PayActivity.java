package com.cyvovo.tvclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * Stand-in for the payment step. The bank's mobile payment plug-in that used to take the
 * transaction number ("tn") is a billing service and is not rebuilt here: this activity contacts
 * no payment service, runs no charge and never reports success. It reads the "tn" extra, tells
 * the user that the order is not paid and finishes at once, so the user is back on the order
 * finish page. Whether an order was paid is only shown later by the server's order data.
 */
public class PayActivity extends Activity {
    private static final String TAG = "PayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller passes String.valueOf(payData), so a missing value arrives as "null".
        String tn = getIntent() != null ? getIntent().getStringExtra("tn") : null;
        boolean hasTn = !TextUtils.isEmpty(tn) && !"null".equals(tn);
        // Only whether a number came is logged; it is handed to nothing.
        Log.d(TAG, hasTn ? "tn received, payment not available" : "no tn, payment not available");

        // Always "not paid".
        Toast.makeText(this, "订单未支付", Toast.LENGTH_LONG).show();

        Intent data = new Intent();
        data.putExtra("pay_result", "cancel");
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
