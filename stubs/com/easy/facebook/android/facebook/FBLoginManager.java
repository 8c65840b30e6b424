// Stand-in for the Facebook login library's FBLoginManager: no Facebook sign-in service here; the account comes
// from the system property gardenia.facebook.account (JSON: id, name, email, first_name, last_name); without it login fails.
package com.easy.facebook.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class FBLoginManager {

	private final Activity activity;

	public FBLoginManager(Activity activity, int layout, String appId, String[] permissions) {
		this.activity = activity;
	}

	public boolean existsSavedFacebook() {
		return false;
	}

	public void login() {
		LoginListener listener = (LoginListener) activity;
		String account = System.getProperty("gardenia.facebook.account");
		if (account == null || account.equals("")) {
			listener.loginFail();
			return;
		}
		try {
			listener.loginSuccess(new Facebook(new JSONObject(account)));
		} catch (JSONException e) {
			listener.loginFail();
		}
	}

	public void loginSuccess(Intent data) {
	}

	public void setPermissions(String[] permissions) {
	}

	public void displayToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
