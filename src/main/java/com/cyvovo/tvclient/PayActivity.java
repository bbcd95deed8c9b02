/*
 * Runs only onCreate: it shows a long toast and calls finish before any content view is set, so
 * the activity never draws a screen of its own.
 */
package com.cyvovo.tvclient;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Stand-in for the payment step. The bank's mobile payment plug-in that used to take the
 * transaction number ("tn") is a billing service and is not rebuilt here: this activity contacts
 * no payment service, runs no charge and never reports success. It tells the user that the order
 * is not paid and finishes at once, so the user is back on the order finish page. Whether an
 * order was paid is only shown later by the server's order data.
 */
public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always "not paid".
		Toast.makeText(this, "订单未支付", Toast.LENGTH_LONG).show();
		// A toast outlives the activity that showed it, so finishing right away still leaves the
		// message on screen over the previous page.
		finish();
	}
}
