/*
 * Converts JSON response bodies into model objects through static methods that share no state.
 * Each method creates its model first and returns that same object in every case, so callers never
 * get null, even for null or malformed input. Parsing failures are caught inside and either
 * printed or ignored, so a model may be empty or only partly filled. List methods read an array
 * under a top-level key and add one model per element to a response container. Some of them
 * isolate per-element failures and others stop at the first one.
 */
package com.gardenia.net;

import android.util.Log;

import com.gardenia.model.CitiesResponse;
import com.gardenia.model.CityInfo;
import com.gardenia.model.CouponAvailable;
import com.gardenia.model.CouponAvailableResponse;
import com.gardenia.model.CouponDetail;
import com.gardenia.model.CredomaticModel;
import com.gardenia.model.Deal;
import com.gardenia.model.DealResponse;
import com.gardenia.model.PaypalModel;
import com.gardenia.model.ProfileInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	/**
	 * Returns an empty DealResponse when data is null, the body is not an object, or "Deals" is
	 * missing.
	 */
	public static DealResponse parseFeaturedListResponse(String data) {
		DealResponse dealResponse = new DealResponse();

	
		if (data != null) {

			try {
				JSONArray jsonArray = new JSONObject(data).getJSONArray("Deals");
				for (int i = 0; i < jsonArray.length(); i++) {
					// The inner try skips only the failing deal. For example, if three deals
					// arrive and the second lacks "Company", the response ends up holding the
					// first and third.
					try {
					JSONObject jsearch = jsonArray.getJSONObject(i);
					Deal deal = new Deal();
					
					deal.imageUrl = jsearch.getString("imageUrl");
					deal.slug = jsearch.getString("slug");
					deal.shortName = jsearch.getString("short_name");
					deal.dealId = jsearch.getInt("id");
					deal.endDate = jsearch.getString("end_date");					
					deal.discountedPrice = jsearch.getString("discounted_price");
					deal.originalPrice = jsearch
							.getString("original_price");
					deal.currencySymbol = jsearch
							.getString("currency_symbol");
					deal.currencyCode = jsearch.getString("currency_code");
					
					// Coordinates come from the nested "Company" object, so a deal without it
					// never reaches addDeal.
					JSONObject dealcomp = jsearch.getJSONObject("Company");
					deal.companyLati = dealcomp.getDouble("latitude");
					deal.companyLong = dealcomp.getDouble("longitude");
					
					

					// A deal is added only after every field has been read, so no half-filled Deal
					// ever appears in the list.
					dealResponse.addDeal(deal);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}

			
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return dealResponse;

	}
	
	/**
	 * Reads every field from one flat object, so the first missing or mistyped key stops all
	 * reading after it.
	 */
	public static ProfileInfo parseProfileResponse(String data) {
		ProfileInfo profile = new ProfileInfo();


		
		if (data != null) {

				try {
					JSONObject jsearch = new JSONObject(data);
					
					profile.balanceAmount = jsearch.getDouble("available_balance_amount");
					profile.bonusPoint = jsearch.getInt("bonus_points");
					profile.walletCurrency = jsearch.getString("wallet_currency");		
					profile.dealNotifyCitySlug = jsearch.getString("deal_notify_city_slug");
					profile.maskedCC = jsearch.getString("masked_cc");	
					profile.cityProfile =  jsearch.getString("city");	
					profile.bonusDiscount = jsearch.getDouble("bonusDiscount");	
					profile.maskedCyberSourceCC = jsearch.getString("cybersource_masked_cc");
					
					
					
				} catch (JSONException e) {
					// fields read before the failure are kept
					
				}

		}
		
		return profile;
	}
	
	/**
	 * Reads a gateway form description made of top-level strings plus two nested objects.
	 */
	public static PaypalModel parsePayPalResponse(String data) {
		PaypalModel paypal = new PaypalModel();


		
		if (data != null) {

				try {
					JSONObject jsearch = new JSONObject(data);
					// "system_defined" is fetched before any field is assigned, so if it is
					// missing the returned model has nothing set.
					JSONObject sys_pair = jsearch.getJSONObject("system_defined");

					paypal.formExpiryTime = jsearch.getString("form_exp_time");
					paypal.receiverEmail = jsearch.getString("receiver_email");
					paypal.environmentPaypal = jsearch.getString("environment");
					paypal.paypalIPNUrl = jsearch.getString("ipn_url");

					paypal.currencyCode = sys_pair.getString("currency_code");
					
					// "user_defined" is fetched only after five fields are already set. If it is
					// missing, those five stay and only the quantity is left unset.
					JSONObject user_pair = jsearch.getJSONObject("user_defined");
					
					paypal.paypalQuantity = user_pair.getString("quantity");
					
					
				} catch (JSONException e) {
					e.printStackTrace();
					
				}

		}
		
		return paypal;
	}
	
	public static CitiesResponse parseCitiesListResponse(String data) {
		CitiesResponse citiesResponse = new CitiesResponse();

	
		if (data != null) {

			try {
				// There is no per-element try here, so the first bad city ends the loop. For
				// example, with five cities where the third lacks "slug", only the first two are
				// added.
				JSONArray jsonArray = new JSONObject(data).getJSONArray("Cities");
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsearch = jsonArray.getJSONObject(i);
					CityInfo city = new CityInfo();
					
					city.profileCityName = jsearch.getString("name");
					city.profileSlugName = jsearch.getString("slug");

					citiesResponse.addCity(city);

					}

			
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return citiesResponse;

	}
	
	public static CouponAvailableResponse parseMyCouponListResponse(String data) {
		CouponAvailableResponse couponResponse = new CouponAvailableResponse();

		
		if (data != null) {

			try {
				JSONArray jsonArray = new JSONObject(data).getJSONArray("Coupons");
				for (int i = 0; i < jsonArray.length(); i++) {
					// As in the deal list, a failing coupon is dropped on its own and the loop
					// goes on with the next one.
					try {
					JSONObject jsearch = jsonArray.getJSONObject(i);
					CouponAvailable coupon = new CouponAvailable();
					
					coupon.myCouponId = jsearch.getInt("deal_id");	
					coupon.myCouponName = jsearch.getString("deal_name");	
					coupon.myCouponExpires = jsearch.getString("coupon_expiry_date");	
					coupon.couponImageUrl = jsearch.getString("imageUrl");
					coupon.myCouponDetails = jsearch.getString("coupon_condition");
					coupon.myCouponHighlights = jsearch.getString("coupon_highlights");
					coupon.myCouponCompanyName = jsearch.getString("company_name");
					coupon.myCouponCompanyAddress = jsearch.getString("company_address1");
					coupon.myCouponCompanyNumber = jsearch.getString("company_phone");
					coupon.myCouponCode = jsearch.getString("coupon_code");
					coupon.myCouponUniqueCode = jsearch.getString("unique_coupon_code");
					coupon.couponQRCode =  jsearch.getString("qr_code");
					coupon.markCouponId = jsearch.getString("coupon_id");
					coupon.category = jsearch.getString("category");
					
					// The company coordinates are required. A coupon whose latitude or longitude
					// is missing or not a number is skipped entirely.
					coupon.lat = jsearch.getDouble("company_latitude");
					coupon.lon = jsearch.getDouble("company_longitude");

					Log.d("Category", coupon.category);
					
					couponResponse.addCouponAvailable(coupon);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}

			
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return couponResponse;

	}
	
	/**
	 * Gathers one detail model from four places in order: the "Deal" object, the top-level
	 * "imageUrl", the "Company" object and the "userinfo" object.
	 */
	public static CouponDetail parseFeaturedCouponDetailResponse(String data) {
		CouponDetail couponDetailFeatured = new CouponDetail();

		
		if (data != null) {

			try {
					JSONObject json = new JSONObject(data);
					// If "Deal" is missing, nothing is filled, because it is read before any
					// assignment.
					JSONObject jsearch = json.getJSONObject("Deal");
										
					couponDetailFeatured.name = jsearch.getString("name");
					couponDetailFeatured.dealId = jsearch.getInt("id");	
					couponDetailFeatured.discountedPrice = jsearch.getString("discounted_price");	
					couponDetailFeatured.originalPrice = jsearch.getString("original_price");	
					couponDetailFeatured.slug = jsearch.getString("slug");
					couponDetailFeatured.endDate = jsearch.getString("end_date");
					couponDetailFeatured.couponExpiryDate = jsearch.getString("coupon_expiry_date");
					couponDetailFeatured.couponHighlight = jsearch.getString("coupon_highlights");
					couponDetailFeatured.couponCondition = jsearch.getString("coupon_condition");
					couponDetailFeatured.description = jsearch.getString("description");
					couponDetailFeatured.buyMinQuantity =  jsearch.getInt("buy_min_quantity_per_user");
					couponDetailFeatured.buyMaxquantity = jsearch.getInt("buy_max_quantity_per_user");
					couponDetailFeatured.dealCurrencyCode = jsearch.getString("currency_code");
					couponDetailFeatured.dealCurrencySymbol = jsearch.getString("currency_symbol");
					couponDetailFeatured.paymentGateway = jsearch.getString("gateways");
					
					couponDetailFeatured.detailImageUrl = json.getString("imageUrl");
					
					// A failure here leaves the deal fields and image filled, while the company
					// and user fields stay unset.
					JSONObject dealcomp = json.getJSONObject("Company");
					
					couponDetailFeatured.company_name = dealcomp.getString("name");
					couponDetailFeatured.compLati = dealcomp.getDouble("latitude");
					couponDetailFeatured.compLong = dealcomp.getDouble("longitude");
					couponDetailFeatured.survey_responses = dealcomp.getInt("survey_responses");
					couponDetailFeatured.half_stars = dealcomp.getInt("half_stars");
					couponDetailFeatured.percent_to_return = dealcomp.getInt("percent_to_return");
					
					
					
					
					// The user's balance, bonus and card data are read last, so any earlier
					// failure leaves them all unset.
					JSONObject dealuser = json.getJSONObject("userinfo");
					
					couponDetailFeatured.dealBalanceAmount = dealuser.getDouble("available_balance_amount");
					couponDetailFeatured.dealBonusPoint = dealuser.getInt("bonus_points");
					couponDetailFeatured.dealMaskedCC = dealuser.getString("masked_cc");
					couponDetailFeatured.dealCyberSourceMaskedCC = dealuser.getString("cybersource_masked_cc");
					couponDetailFeatured.dealWalletCurrency = dealuser.getString("wallet_currency");	
					couponDetailFeatured.dealBonusDiscount = dealuser.getDouble("bonusDiscount");	

			
			} catch (JSONException e) {
				// fields read before the failure are kept
			}

		}
		return couponDetailFeatured;

	}
	
	/**
	 * Copies a flat object of string fields describing a payment form.
	 */
	public static CredomaticModel parseCredomaticResponse(String data) {
		CredomaticModel credomatic = new CredomaticModel();

	
		if (data != null) {

			try {
	
					JSONObject jsearch = new JSONObject(data);
					
					// Each getString throws on a missing key, so fields are filled in this order
					// up to the first missing one and the rest stay unset.
					credomatic.typeCredomatic = jsearch.getString("type");
					credomatic.keyIdCredomatic = jsearch.getString("key_id");
					credomatic.hashCredomatic = jsearch.getString("hash");
					credomatic.redirectCredomatic = jsearch.getString("redirect");
					credomatic.timeCredomatic = jsearch.getString("time");
					credomatic.orderIdCredomatic = jsearch.getString("orderid");
					credomatic.amountCredomatic = jsearch.getString("amount");
					
					credomatic.merchantfield1Credomatic = jsearch.getString("merchant_defined_field_1");
					credomatic.merchantfield2Credomatic = jsearch.getString("merchant_defined_field_2");
					credomatic.merchantfield3Credomatic = jsearch.getString("merchant_defined_field_3");
					credomatic.merchantfield4Credomatic = jsearch.getString("merchant_defined_field_4");
					credomatic.merchantfield5Credomatic = jsearch.getString("merchant_defined_field_5");
					
					credomatic.formActionCredomatic = jsearch.getString("form_action");
					credomatic.formExpTimeCredomatic = jsearch.getString("form_exp_time");
					
					
					
				
			} catch (JSONException e) {
				e.printStackTrace();
				
			}

		}
		
		return credomatic;

	}
	
}
