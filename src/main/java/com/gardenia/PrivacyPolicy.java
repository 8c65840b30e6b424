/*
 * Static screen that shows the privacy policy layout and closes itself through its back handler.
 */
package com.gardenia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PrivacyPolicy extends Activity{
	Button backPrivacyPolicyButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);
	}

	/**
	 * Finishing pops this screen and returns to the activity beneath it.
	 */
	public void performBackPrivacyPolicy(View v) {
		finish();
	}
}
