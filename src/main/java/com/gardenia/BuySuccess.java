/*
 * Confirms a purchase: shows the text from the "backLink" extra, and its back button leads to
 * Homescreen.
 */
package com.gardenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class BuySuccess extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_success);
		((TextView) findViewById(R.id.linkBuySuccessText)).setText(getIntent().getStringExtra("backLink"));
	}

	public void performBackToDealsBuySuccess(View v) {
		Intent i = new Intent(this, Homescreen.class);
		// CLEAR_TOP closes the screens stacked above an existing Homescreen, so back does not
		// return into the purchase flow.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
