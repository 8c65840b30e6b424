package com.gardenia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.gardenia.Util.Util;

/**
 * The base of most screens: dialog 0 is the "please wait" progress dialog.
 */
public class BaseActivity extends Activity {

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 0:
				ProgressDialog p = new ProgressDialog(this);
				p.setTitle(getString(R.string.pleasewait));
				p.setCancelable(false);
				return p;
		}
		return super.onCreateDialog(id);
	}

	public void closeDialog(int id) {
		try {
			dismissDialog(id);
		} catch (IllegalArgumentException e) {
			// the dialog was never shown
		}
	}

	/**
	 * The toast for a request that got no usable answer: no internet, or the service is down.
	 */
	public void showConnectionError() {
		if (!new MyGlobals(getApplicationContext()).checkInternetConnection()) {
			Util.showToast(this, getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);
		} else {
			Util.showToast(this, getString(R.string.servicedownmsg), getString(R.string.error), true, false);
		}
	}
}
