// Stand-in for the Facebook login library's GraphApi: reads the account held by the Facebook session.
package com.easy.facebook.android.apicall;

import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.Facebook;

public class GraphApi {

	private final Facebook facebook;

	public GraphApi(Facebook facebook) {
		this.facebook = facebook;
	}

	public User getMyAccountInfo() {
		return new User(facebook.getAccount());
	}
}
