/*
 * Holds the user's profile city, notification city slug, bonus points and discount, wallet balance
 * and currency, and masked card numbers.
 */
package com.gardenia.model;

public class ProfileInfo {

	public String cityProfile;
	public String dealNotifyCitySlug;
	public int bonusPoint;
	public double bonusDiscount;
	public Double balanceAmount;
	public String maskedCC,walletCurrency;
	public String maskedCyberSourceCC;
}
