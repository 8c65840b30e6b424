// Stand-in for PayPal MEP's PayPal: no PayPal billing here; checkout opens PayPalActivity, which answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static final PayPal instance = new PayPal();

	public static PayPal getInstance() {
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appId, int environment) {
		return instance;
	}

	public Intent checkout(PayPalPayment payment, Context context) {
		return new Intent(context, PayPalActivity.class);
	}
}
