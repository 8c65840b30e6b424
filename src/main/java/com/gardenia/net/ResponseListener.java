/*
 * Defines the callback that receives a Response together with an integer id taken from the
 * constants below, so a single listener can branch on which request a reply answers.
 */
package com.gardenia.net;

public interface ResponseListener {

	/**
	 * The ids are distinct and run from 0 to 17 without gaps; a new request type needs a value not
	 * already used here.
	 */
	public static final int REQUEST_LOGIN = 0;
	public static final int REQUEST_REGISTER = 1;
	public static final int REQUEST_FEATURED_LIST = 2;
	public static final int REQUEST_PROFILE_INFORMATION = 3;
	public static final int REQUEST_CITIES_LIST = 4;
	public static final int REQUEST_MY_COUPON_LIST = 5;
	public static final int REQUEST_FEATURED_COUPON_DETAIL = 6;
	public static final int REQUEST_CONTACT_US = 7;
	public static final int REQUEST_UPDATE_PROFILE_INFO = 8;
	public static final int REQUEST_PAYMENT_GATEWAY = 9;
	public static final int REQUEST_PAYMENT_PAYPAL_GATEWAY = 10;
	public static final int REQUEST_PAYMENT_PAYPAL_CONFIRM_GATEWAY = 11;
	public static final int REQUEST_CREDIT_CARD_PAYMENT_GATEWAY = 12;
	public static final int REQUEST_UPDATE_FEATURED_LIST = 13;
	public static final int REQUEST_CREDOMATIC_PAYMENT_GATEWAY = 14;
	public static final int REQUEST_FACEBOOK_LOGIN = 15;
	public static final int REQUEST_MARK_REVIEW_VOUCHER = 16;
	public static final int REQUEST_CYBERSOURCE_PAYMENT_GATEWAY = 17;

	/**
	 * Check response.isError() first: an error Response carries its text in getErrorMsg(), while a
	 * success Response carries the raw body in getData().
	 */
	void onResponse(Response response, int requestId);

}
