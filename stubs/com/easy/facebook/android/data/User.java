// Stand-in for the Facebook login library's User: the account's fields ("" when absent).
package com.easy.facebook.android.data;

import org.json.JSONObject;

public class User {

	private final JSONObject account;

	public User(JSONObject account) {
		this.account = account;
	}

	public String getId() { return account.optString("id"); }
	public String getName() { return account.optString("name"); }
	public String getEmail() { return account.optString("email"); }
	public String getFirst_name() { return account.optString("first_name"); }
	public String getLast_name() { return account.optString("last_name"); }
}
