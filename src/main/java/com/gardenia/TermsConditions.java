/*
 * Shows the static terms layout; its back button only finishes the screen.
 */
package com.gardenia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class TermsConditions extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_conditions);
	}

	public void performBackTermsConditions(View v) {
		finish();
	}
}
