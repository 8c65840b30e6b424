package com.gardenia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the payment page ("content" at "url"); its script hands the result back through JSImpl.
 */
public class WebActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		WebView webActivityWebView = (WebView) findViewById(R.id.webActivityWebView);
		webActivityWebView.getSettings().setJavaScriptEnabled(true);
		webActivityWebView.addJavascriptInterface(new JSImpl(this), "Android");
		webActivityWebView.loadDataWithBaseURL(getIntent().getStringExtra("url"),
				getIntent().getStringExtra("content"), "text/html", "UTF-8", null);
	}
}
