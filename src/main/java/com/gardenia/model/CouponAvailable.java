/*
 * Data for one coupon the user holds; CouponAvailableAdapter reads its image URL, name, expiry,
 * category and code to draw and handle a row.
 */
package com.gardenia.model;

public class CouponAvailable {
	public int myCouponId;
	public double lat, lon;
	public String myCouponCode, myCouponUniqueCode, myCouponDetails;
	/**
	 * myCouponExpires must begin with a yyyy-MM-dd date for the adapter's date text.
	 */
	public String myCouponExpires, markCouponId, couponQRCode;
	public String myCouponHighlights, myCouponCompanyName;
	public String myCouponCompanyAddress, myCouponCompanyNumber;
	public String couponImageUrl, myCouponName, category;
}
