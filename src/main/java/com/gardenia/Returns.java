/*
 * Static screen that shows the returns layout and closes itself through its back handler.
 */
package com.gardenia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Returns extends Activity{
	Button backReturnsButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.returns);
	}

	/**
	 * Finishing pops this screen and returns to the activity beneath it.
	 */
	public void performBackReturns(View v) {
		finish();
	}
}
