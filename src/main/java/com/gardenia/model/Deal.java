/*
 * Data for one deal; FeaturedListAdapter shows its image, short name, prices with currency symbol
 * and end-date countdown, and passes dealId on tap.
 */
package com.gardenia.model;

public class Deal {

	public int dealId;
	public String imageUrl, shortName, discountedPrice, originalPrice;
	public String city, industry, company, slug;
	public String zone, endDate, startDate;
	/**
	 * Boxed Doubles, so the coordinates can be null.
	 */
	public Double companyLati, companyLong;
	public String currencyCode;
	public String currencySymbol;
}
