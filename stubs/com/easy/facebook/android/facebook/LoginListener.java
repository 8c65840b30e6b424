// Stand-in for the Facebook login library's LoginListener.
package com.easy.facebook.android.facebook;

public interface LoginListener {
	void loginSuccess(Facebook facebook);
	void logoutSuccess();
	void loginFail();
}
