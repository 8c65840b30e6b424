/*
 * Field holder for one deal's full detail: company and location, dates, prices, review figures,
 * purchase quantity limits, and wallet, card, payment and currency values.
 */
package com.gardenia.model;

public class CouponDetail {

	public String name, shortName, slug, description, city;
	public double compLati, compLong;
	public int dealId, survey_responses, half_stars, percent_to_return;
	public String company_name, detailImageUrl, couponExpiryDate,startDate,endDate,
			couponCondition, couponHighlight, originalPrice, discountedPrice;
	public int dealBonusPoint,buyMinQuantity,buyMaxquantity;
	public String dealMaskedCC,dealWalletCurrency, dealCyberSourceMaskedCC,paymentGateway;

	/**
	 * These are boxed Doubles, so unlike the int and double fields above they can stay null.
	 */
	public Double dealBalanceAmount,dealBonusDiscount;
	public String dealCurrencyCode;
	public String dealCurrencySymbol;
}
