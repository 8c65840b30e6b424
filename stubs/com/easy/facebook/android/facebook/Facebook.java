// Stand-in for the Facebook login library's Facebook session: holds the signed-in account.
package com.easy.facebook.android.facebook;

import org.json.JSONObject;

public class Facebook {

	private final JSONObject account;

	public Facebook(JSONObject account) {
		this.account = account;
	}

	public JSONObject getAccount() {
		return account;
	}
}
