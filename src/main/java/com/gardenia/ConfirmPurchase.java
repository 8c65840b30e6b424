/*
 * Shows the purchase confirmation screen for the deal held in CouponApplication, where the user
 * picks a quantity and one of the payment gateways the deal lists. onCreate reads the deal and
 * decides which payment buttons and balance texts to show. The plus and minus handlers then keep
 * num, the running total total1 and the button states in step with each other. Each payment button
 * either opens a card payment screen with total1 and num, or shows dialog 0 and sends a gateway
 * request whose reply comes back through onResponse under a request id. PayPal takes three steps:
 * a gateway request, the PayPal checkout returning in onActivityResult, and a confirm request. A
 * static _instance makes each new screen finish the previous one and lets other screens close it.
 */
package com.gardenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardenia.Util.CustomDialog;
import com.gardenia.Util.DialogButtonListener;
import com.gardenia.Util.Util;
import com.gardenia.model.CitiesResponse;
import com.gardenia.model.CouponDetail;
import com.gardenia.model.CredomaticModel;
import com.gardenia.model.PaypalModel;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;
import com.facebook.AppEventsLogger;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Passed as the ResponseListener to every gateway request it sends, so all server replies for this
 * screen arrive in onResponse with the request id they were sent with.
 */
public class ConfirmPurchase extends BaseActivity implements ResponseListener {

	TextView nameTextConfirmPurchase, totalConfirmPurchase, saldoTextConfirmPurchase, minBuyNumberConfirmPurchase, maxBuyUserConfirmPurchase, clubPointsTextConfirmPurchase;
	LinearLayout menuButtonConfirmPurchaseLayout;
	Button saldoPaymentButton, creditCardPaymentButton, subtractMinusConfirmPurchase, cyberSourcePaymentButton, clubPointsPaymentButton, credomaticPaymentButton;

	/**
	 * The shared deal from CouponApplication; every price, currency, limit and gateway decision on
	 * this screen reads it.
	 */
	CouponDetail dealDetail;
	CitiesResponse citiesResponse;
	PaypalModel paypalModel;
	

	/**
	 * The confirm screen currently open: set in onCreate, cleared in onDestroy and close().
	 */
	static ConfirmPurchase _instance;
	
	/**
	 * num is the chosen quantity, starting at 1; the minus handler never takes it below 1.
	 * clubPointsTotal is the number of points needed, 100 per currency unit of the total.
	 */
	int num = 1,clubPointsTotal;
	/**
	 * total keeps the unit price set in onCreate. total1 is the price for num units, rounded to
	 * two decimals, and it is the amount every payment path sends.
	 */
	double total, total1, timeDiff;
	/**
	 * When true, the next tap on the menu button opens the menu layout. When false, the next tap
	 * closes it.
	 */
	boolean showPopUpConfirmPurchase = true, checkInternetConnection;
	int isClick;
	/**
	 * Built with the activity on the main thread, so Runnables posted to it from onResponse run
	 * there and can touch views.
	 */
	Handler h = new Handler();
	/**
	 * A fixed US English locale makes String.format write a '.' decimal point, which
	 * Double.parseDouble can read back whatever the device locale.
	 */
	Locale english = new Locale("en", "US");
	String payGateway;
	String gateways[];
	boolean clubPointsOffered;
	RadioButton withoutMaskedPay, withMaskedPay;
	/**
	 * backLinkUrl holds deal_url from a successful payment reply and is passed to BuySuccess as
	 * the backLink extra.
	 */
	String backLinkUrl,masked,timeCurrentFirst;
	int cityPos;
	CredomaticModel credoPayment;
	MyGlobals myGlobals;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_purchase);
		 
		// Finishing the older instance first leaves one confirm screen at a time. The identity
		// check in onDestroy keeps that older screen from clearing the new reference when it is
		// destroyed.
		if (_instance != null) {
			_instance.finish();
			_instance = null;
		}
		_instance = ConfirmPurchase.this;
		 
		nameTextConfirmPurchase = (TextView) findViewById(R.id.nameTextConfirmPurchase);
		totalConfirmPurchase = (TextView) findViewById(R.id.totalConfirmPurchase);
		saldoTextConfirmPurchase = (TextView) findViewById(R.id.saldoTextConfirmPurchase);
		clubPointsTextConfirmPurchase = (TextView) findViewById(R.id.clubPointsTextConfirmPurchase);
		minBuyNumberConfirmPurchase = (TextView) findViewById(R.id.minBuyNumberConfirmPurchase);
		maxBuyUserConfirmPurchase = (TextView) findViewById(R.id.maxBuyUserConfirmPurchase);
		menuButtonConfirmPurchaseLayout = (LinearLayout) findViewById(R.id.menuButtonConfirmPurchaseLayout);
		saldoPaymentButton = (Button) findViewById(R.id.saldoPaymentButton);
		cyberSourcePaymentButton = (Button) findViewById(R.id.cyberSourcePaymentButton);
		creditCardPaymentButton = (Button) findViewById(R.id.creditCardPaymentButton);
		credomaticPaymentButton = (Button) findViewById(R.id.credomaticPaymentButton);
		subtractMinusConfirmPurchase = (Button) findViewById(R.id.subtractMinusConfirmPurchase);
		clubPointsPaymentButton = (Button) findViewById(R.id.clubPointsPaymentButton);
		withoutMaskedPay = (RadioButton) findViewById(R.id.withoutMaskedPay);
		withMaskedPay = (RadioButton) findViewById(R.id.withMaskedPay);
		// The deal, city list and city position must already be set on CouponApplication before
		// this screen starts; cityPos is later used as an index into citiesResponse.cities.
		dealDetail = CouponApplication.getInstance().dDetail;
		
		citiesResponse = CouponApplication.getInstance().citiesResponse;
		cityPos = CouponApplication.getInstance().cityPos;
		payGateway = dealDetail.paymentGateway;
		// Spaces are removed before splitting on commas, so "1, 4,6" becomes "1,4,6" and then
		// ["1","4","6"].
		payGateway = payGateway.replace(" ", "");

		
		gateways = payGateway.split(",");
	 
		
		// Only listed codes change visibility here; buttons that are not listed keep the
		// visibility the layout gives them. Saldo (1) and club points (6) also require the wallet
		// currency to equal the deal currency, otherwise both the button and its text are hidden.
		for (int i = 0; i < gateways.length; i++) {

			if (gateways[i].equals("1")) { // saldo
				if(dealDetail.dealWalletCurrency.equals(dealDetail.dealCurrencySymbol)){
					saldoPaymentButton.setVisibility(View.VISIBLE);
					saldoTextConfirmPurchase.setVisibility(View.VISIBLE);
				}else{
					saldoPaymentButton.setVisibility(View.GONE);
					saldoTextConfirmPurchase.setVisibility(View.GONE);
				}
				
			}
			if (gateways[i].equals("4")) { // CreditCard

				creditCardPaymentButton.setVisibility(View.VISIBLE);
			}
			if (gateways[i].equals("5")) { // Credomatic

				credomaticPaymentButton.setVisibility(View.VISIBLE);
			}			
			
			if (gateways[i].equals("6")) { // clubPoints
				// Remembered so that later redraws bring the club points button and text back only
				// when they were offered here.
				clubPointsOffered = dealDetail.dealWalletCurrency.equals(dealDetail.dealCurrencySymbol);
				if(dealDetail.dealWalletCurrency.equals(dealDetail.dealCurrencySymbol)){
					clubPointsPaymentButton.setVisibility(View.VISIBLE);
					clubPointsTextConfirmPurchase.setVisibility(View.VISIBLE);
				}else{
					clubPointsPaymentButton.setVisibility(View.GONE);
					clubPointsTextConfirmPurchase.setVisibility(View.GONE);
				}
			}
			if (gateways[i].equals("7")) { // CyberSource

				cyberSourcePaymentButton.setVisibility(View.VISIBLE);
			}

		}
		
		// The price strings are parsed with Double.parseDouble, which expects a '.' decimal point
		// and throws NumberFormatException on anything else, ending onCreate.
		double unitPrice = Double.parseDouble(dealDetail.discountedPrice);
		Double.parseDouble(dealDetail.originalPrice);
		total = unitPrice;
		minBuyNumberConfirmPurchase.setText(String.valueOf(dealDetail.buyMinQuantity));


		// A default-locale formatter fixed at exactly two decimals for display, so 12.5 is shown
		// as 12.50 in an English locale.
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);

		// With a bonus discount, the total line shows price, discount and result. A discount at or
		// above the unit price marks the order free: the saldo button becomes the order-completion
		// button, and card, Credomatic and club points are hidden. Example: price 10.00 with
		// discount 15.00 shows the free text, while discount 4.00 shows 6.00.
		if(dealDetail.dealBonusDiscount>0){
			if (dealDetail.dealBonusDiscount >= unitPrice) {
				totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(unitPrice) + " - descuento de "
						+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
						+ dealDetail.dealCurrencySymbol + "0.00 (GRATIS)");
				saldoPaymentButton.setText("Completa tu orden");
				saldoPaymentButton.setEnabled(true);
				// Shown even when gateway 1 was not in the list, because this is the button that
				// completes a free order.
				saldoPaymentButton.setVisibility(View.VISIBLE);
				saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
				
				// Card and Credomatic are hidden only if they were listed. Club points are hidden
				// whether listed or not.
				List<String> list = Arrays.asList(gateways);
				if (list.contains("4")) {
					creditCardPaymentButton.setVisibility(View.GONE);
				}
				if (list.contains("5")) {
					credomaticPaymentButton.setVisibility(View.GONE);
				}				
				clubPointsPaymentButton.setVisibility(View.GONE);
				clubPointsTextConfirmPurchase.setVisibility(View.GONE);				
				
			} else {
				totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(unitPrice) + " - descuento de "
						+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
						+ dealDetail.dealCurrencySymbol + formatter.format(unitPrice - dealDetail.dealBonusDiscount));
				saldoPaymentButton.setText("Saldo");
				saldoPaymentButton.setEnabled(true);
				saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
				saldoPaymentButton.setVisibility(View.VISIBLE);
				saldoTextConfirmPurchase.setVisibility(View.VISIBLE);				
				List<String> list = Arrays.asList(gateways);
				if (list.contains("4")) {
					creditCardPaymentButton.setVisibility(View.VISIBLE);
				}
				if (list.contains("5")) {
					credomaticPaymentButton.setVisibility(View.VISIBLE);
				}				
				// Club points return only if onCreate's gateway loop found them offered with a
				// matching currency.
				clubPointsPaymentButton.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);
				clubPointsTextConfirmPurchase.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);
			}			
		}else{
			totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + (formatter.format(unitPrice)));
		}
		
		

		// A maximum of 0 means no per-user limit; the plus handler treats 0 the same way and skips
		// its limit check.
		if (dealDetail.buyMaxquantity == 0) {
			maxBuyUserConfirmPurchase.setText(getString(R.string.unlimited));
		} else {
			maxBuyUserConfirmPurchase.setText("" + dealDetail.buyMaxquantity);
		}
		

		// Saldo eligibility compares the undiscounted unit price with the wallet balance. When the
		// balance falls short, the discount branches above are repeated with extra states. A free
		// order still gets an enabled completion button and a hidden balance line. A partly
		// discounted order or an undiscounted one gets the "not eligible" text and a grey,
		// disabled saldo button.
		if (total <= dealDetail.dealBalanceAmount) 
		{
			saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.eligiblesaldo));
			saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
			saldoPaymentButton.setEnabled(true);

		}else {
			if(dealDetail.dealBonusDiscount>0){
				if (dealDetail.dealBonusDiscount >= unitPrice) {
					totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(unitPrice) + " - descuento de "
							+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
							+ dealDetail.dealCurrencySymbol + "0.00 (GRATIS)");
					saldoPaymentButton.setText("Completa tu orden");
					saldoPaymentButton.setEnabled(true);
					saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
					saldoPaymentButton.setVisibility(View.VISIBLE);
					
					List<String> list = Arrays.asList(gateways);
					if (list.contains("4")) {
						creditCardPaymentButton.setVisibility(View.GONE);
					}
					if (list.contains("5")) {
						credomaticPaymentButton.setVisibility(View.GONE);
					}					
					clubPointsPaymentButton.setVisibility(View.GONE);
					clubPointsTextConfirmPurchase.setVisibility(View.GONE);		
					saldoTextConfirmPurchase.setVisibility(View.GONE);
				} else {
					totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(unitPrice) + " - descuento de "
							+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
							+ dealDetail.dealCurrencySymbol + formatter.format(unitPrice - dealDetail.dealBonusDiscount));
					saldoPaymentButton.setText("Saldo");
					saldoPaymentButton.setEnabled(true);
					saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
					saldoPaymentButton.setVisibility(View.VISIBLE);
					saldoTextConfirmPurchase.setVisibility(View.VISIBLE);				
					List<String> list = Arrays.asList(gateways);
					if (list.contains("4")) {
						creditCardPaymentButton.setVisibility(View.VISIBLE);
					}
					if (list.contains("5")) {
						credomaticPaymentButton.setVisibility(View.VISIBLE);
					}					
					clubPointsPaymentButton.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);
					clubPointsTextConfirmPurchase.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);					
					saldoTextConfirmPurchase.setVisibility(View.VISIBLE);
					saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.noteligiblesaldo));
					saldoPaymentButton.setBackgroundResource(R.drawable.grey_button);
					saldoPaymentButton.setEnabled(false);
				}		
			}else{
				totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + (formatter.format(unitPrice)));
				saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.noteligiblesaldo));
				saldoPaymentButton.setBackgroundResource(R.drawable.grey_button);
				saldoPaymentButton.setEnabled(false);
			}		
			
		}
	   
		// Points needed are 100 per currency unit of the total, truncated to int. A total of 12.50
		// needs 1250 points, and the button is enabled only when dealBonusPoint is at least that.
		clubPointsTotal = (int) (total*100);
		
		if (clubPointsTotal <= dealDetail.dealBonusPoint) 
		{
			clubPointsTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealBonusPoint + " "+ getString(R.string.eligibleclubpnt));
			clubPointsPaymentButton.setBackgroundResource(R.drawable.yellow_button);
			clubPointsPaymentButton.setEnabled(true);

		}else {
			clubPointsTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealBonusPoint + " "+ getString(R.string.noteligibleclubpnt));
			clubPointsPaymentButton.setBackgroundResource(R.drawable.grey_button);
			clubPointsPaymentButton.setEnabled(false);
		}
		
		nameTextConfirmPurchase.setText(dealDetail.name);
		
		// total1 starts at the price of one unit, matching num = 1.
		total1 = total;
		// Logs an add-to-cart event carrying the deal slug and a "USD" currency tag. Only the "$"
		// and "Q" currency symbols produce an event; any other symbol logs nothing.
		AppEventsLogger logger = AppEventsLogger.newLogger(getApplication());
		Bundle params = new Bundle();
		params.putString("fb_content_type", "product");
		params.putString("fb_content_id", CouponApplication.getInstance().dDetail.slug);
		params.putString("fb_currency", "USD");
		
		if(CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("$") == 0){
			// The logged value is the discounted price divided by 3.0, so a price of 30 logs 10.0.
			logger.logEvent("fb_mobile_add_to_cart", ( Double.parseDouble(CouponApplication.getInstance().dDetail.discountedPrice) / 3.0), params);
		}else if(CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("Q") == 0){
			// Here the price is divided by 7.7 and then by 3, so a price of 231 logs 10.0.
			logger.logEvent("fb_mobile_add_to_cart", (Double.parseDouble(CouponApplication.getInstance().dDetail.discountedPrice) / 7.7 / 3) , params);
		}
		
	}
    /**
     * Plus handler. It adds one unit unless a non-zero maximum has been reached and recomputes
     * total1 as num times the unit price. It then redraws the total line and payment buttons with
     * the same rules onCreate uses, but compares discount and balance against total1. Example:
     * unit 12.50 and num 1 give num 2 and total1 25.00.
     */
    public void performNumberBuyConfirmPurchase(View arg)
    {
    	double unitPrice = Double.parseDouble(dealDetail.discountedPrice);
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		// Once num reaches the maximum, nothing in this block runs; only the club points refresh
		// and the minus re-enable at the end take effect.
		if (dealDetail.buyMaxquantity!=0)
		{
				if (num < dealDetail.buyMaxquantity) 
				{
					// Recomputing from num times the unit price, instead of adding to the previous
					// total, keeps earlier rounding from carrying over.
					total1 = ++num * unitPrice;
					// Rounds to two decimals through a string round trip, so 3 × 0.1 =
					// 0.30000000000000004 is stored as 0.3.
					total1 = Double.parseDouble(String.format(english, "%.2f", total1));
					minBuyNumberConfirmPurchase.setText(num+"");
				if (dealDetail.dealBonusDiscount>0){	
					if (dealDetail.dealBonusDiscount >= total1) {
						totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + (formatter.format(total1))+ " - descuento de "
								+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
								+ dealDetail.dealCurrencySymbol + "0.00 (GRATIS)");
						saldoPaymentButton.setText("Completa tu orden");
						saldoPaymentButton.setEnabled(true);
						saldoPaymentButton.setVisibility(View.VISIBLE);
						saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
						if (Arrays.asList(gateways).contains("4"))
						{
							creditCardPaymentButton.setVisibility(View.GONE);
						}
						if (Arrays.asList(gateways).contains("5"))
						{
							credomaticPaymentButton.setVisibility(View.GONE);
						}						
						clubPointsPaymentButton.setVisibility(View.GONE);
						clubPointsTextConfirmPurchase.setVisibility(View.GONE);						
						saldoTextConfirmPurchase.setVisibility(View.GONE);
					} else 
					{
						totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + (formatter.format(total1))+ " - descuento de "
								+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
								+ dealDetail.dealCurrencySymbol + formatter.format(total1 - dealDetail.dealBonusDiscount));
						saldoPaymentButton.setText("Saldo");
						saldoPaymentButton.setVisibility(View.VISIBLE);
						saldoTextConfirmPurchase.setVisibility(View.VISIBLE);	
						if (Arrays.asList(gateways).contains("4"))
						{
							creditCardPaymentButton.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(gateways).contains("5"))
						{
							credomaticPaymentButton.setVisibility(View.VISIBLE);
						}		
						clubPointsPaymentButton.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);
						clubPointsTextConfirmPurchase.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);
						// Saldo is enabled only when the balance covers the undiscounted total1
						// for the new quantity.
						if (total1 <= dealDetail.dealBalanceAmount) 
						{
							saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.eligiblesaldo));
							saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
							saldoPaymentButton.setEnabled(true);

						}else {
							saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.noteligiblesaldo));
							saldoPaymentButton.setBackgroundResource(R.drawable.grey_button);
							saldoPaymentButton.setEnabled(false);
						}
					}
				} else {
					
					// With no bonus discount only the total line changes; the saldo button and
					// text keep the state they already had.
					totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + (formatter.format(total1)));	
				}
					
					
				}
		}
		else
		{
			// No maximum quantity: the same steps as the limited branch, without the limit check.
			total1 = ++num * unitPrice;
			total1 = Double.parseDouble(String.format(english, "%.2f", total1));
			minBuyNumberConfirmPurchase.setText(num+"");
			if (dealDetail.dealBonusDiscount>0){	
				if (dealDetail.dealBonusDiscount >= total1) {
					totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(total1) + " - descuento de "
							+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
							+ dealDetail.dealCurrencySymbol + "0.00 (GRATIS)");
					saldoPaymentButton.setText("Completa tu orden");
					saldoPaymentButton.setEnabled(true);
					saldoPaymentButton.setVisibility(View.VISIBLE);
					saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
					if (Arrays.asList(gateways).contains("4"))
					{
						creditCardPaymentButton.setVisibility(View.GONE);
					}
					if (Arrays.asList(gateways).contains("5"))
					{
						credomaticPaymentButton.setVisibility(View.GONE);
					}					
					clubPointsPaymentButton.setVisibility(View.GONE);
					clubPointsTextConfirmPurchase.setVisibility(View.GONE);					
					saldoTextConfirmPurchase.setVisibility(View.GONE);
				} else {
					totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(total1) + " - descuento de "
							+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
							+ dealDetail.dealCurrencySymbol + formatter.format(total1 - dealDetail.dealBonusDiscount));
					saldoPaymentButton.setText("Saldo");
					saldoPaymentButton.setVisibility(View.VISIBLE);	
					saldoTextConfirmPurchase.setVisibility(View.VISIBLE);	
					if (Arrays.asList(gateways).contains("4"))
					{
						creditCardPaymentButton.setVisibility(View.VISIBLE);
					}
					if (Arrays.asList(gateways).contains("5"))
					{
						credomaticPaymentButton.setVisibility(View.VISIBLE);
					}					
					clubPointsPaymentButton.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);
					clubPointsTextConfirmPurchase.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);					
					if (total1 <= dealDetail.dealBalanceAmount) 
					{
						saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.eligiblesaldo));
						saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
						saldoPaymentButton.setEnabled(true);

					}else {
						saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.noteligiblesaldo));
						saldoPaymentButton.setBackgroundResource(R.drawable.grey_button);
						saldoPaymentButton.setEnabled(false);
					}
				}
			} else {
				totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + (formatter.format(total1)));	
			}
			
		}
		// Club point eligibility is refreshed for total1 whether or not num changed. Minus is
		// re-enabled here; a tap at num 1 disables it again.
		updateClubPointsEligibility();
		subtractMinusConfirmPurchase.setEnabled(true);
    }

	// club points cover the total of the chosen quantity, or not
	void updateClubPointsEligibility() {
		// Same rule as in onCreate but on total1: at total1 25.00, 2500 points are needed, and
		// both the text and the button state follow that single comparison.
		clubPointsTotal = (int) (total1*100);
		clubPointsTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealBonusPoint + " "+ getString(clubPointsTotal <= dealDetail.dealBonusPoint ? R.string.eligibleclubpnt : R.string.noteligibleclubpnt));
		clubPointsPaymentButton.setBackgroundResource(clubPointsTotal <= dealDetail.dealBonusPoint ? R.drawable.yellow_button : R.drawable.grey_button);
		clubPointsPaymentButton.setEnabled(clubPointsTotal <= dealDetail.dealBonusPoint);
	}

    /**
     * Minus handler. While num is above 1 it removes one unit, subtracts the unit price from
     * total1, rounds, and redraws with the same rules as the plus handler. At num 1 it only
     * disables the minus button. Example: num 2, total1 25.00 and unit 12.50 give num 1 and total1
     * 12.50.
     */
    public void performNumberSubtractBuyConfirmPurchase(View arg)
    {
    	double unitPrice = Double.parseDouble(dealDetail.discountedPrice);
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		if (num > 1) 
		{
			num = num - 1;
			total1 = total1 - unitPrice;
			minBuyNumberConfirmPurchase.setText(num+"");
			// Rounding after each subtraction stops repeated taps from drifting: 0.3 − 0.1 gives
			// 0.19999999999999998, which is stored as 0.2.
			total1 = Double.parseDouble(String.format(english, "%.2f", total1));			
			if (dealDetail.dealBonusDiscount>0){	
				if (dealDetail.dealBonusDiscount >= total1) {
					totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(total1) + " - descuento de "
							+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
							+ dealDetail.dealCurrencySymbol + "0.00 (GRATIS)");
					saldoPaymentButton.setText("Completa tu orden");
					saldoPaymentButton.setEnabled(true);
					saldoPaymentButton.setVisibility(View.VISIBLE);
					saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
					if (Arrays.asList(gateways).contains("4"))
					{
						creditCardPaymentButton.setVisibility(View.GONE);
					}
					if (Arrays.asList(gateways).contains("5"))
					{
						credomaticPaymentButton.setVisibility(View.GONE);
					}					
					clubPointsPaymentButton.setVisibility(View.GONE);
					clubPointsTextConfirmPurchase.setVisibility(View.GONE);					
					saldoTextConfirmPurchase.setVisibility(View.GONE);
				} else {
					totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + formatter.format(total1) + " - descuento de "
							+ dealDetail.dealCurrencySymbol + formatter.format(dealDetail.dealBonusDiscount) + " = "
							+ dealDetail.dealCurrencySymbol + formatter.format(total1 - dealDetail.dealBonusDiscount));
					saldoPaymentButton.setText("Saldo");
					saldoPaymentButton.setVisibility(View.VISIBLE);	
					saldoTextConfirmPurchase.setVisibility(View.VISIBLE);					
					if (Arrays.asList(gateways).contains("4"))
					{
						creditCardPaymentButton.setVisibility(View.VISIBLE);
					}
					if (Arrays.asList(gateways).contains("5"))
					{
						credomaticPaymentButton.setVisibility(View.VISIBLE);
					}					
					clubPointsPaymentButton.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);
					clubPointsTextConfirmPurchase.setVisibility(clubPointsOffered ? View.VISIBLE : View.GONE);	
					if (total1 <= dealDetail.dealBalanceAmount) 
					{
						saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.eligiblesaldo));
						saldoPaymentButton.setBackgroundResource(R.drawable.yellow_button);
						saldoPaymentButton.setEnabled(true);

					}else {
						saldoTextConfirmPurchase.setText(getString(R.string.youhave) + " " + dealDetail.dealCurrencySymbol + " " + Util.roundToOneDecimal(dealDetail.dealBalanceAmount) + " "+ getString(R.string.noteligiblesaldo));
						saldoPaymentButton.setBackgroundResource(R.drawable.grey_button);
						saldoPaymentButton.setEnabled(false);
					}
					
				}
			} else {
				totalConfirmPurchase.setText(getString(R.string.total) + " " + dealDetail.dealCurrencySymbol + (formatter.format(total1)));	
			}
			updateClubPointsEligibility();
		}else
		{
			subtractMinusConfirmPurchase.setEnabled(false);
		}
    }
   /**
    * Hands the deal name, total1, currency symbol and num to CyberSourcePayment; nothing is sent
    * to the server from this screen first.
    */
   public void performCyberSourcePaymentAction(View arg)
   {
	   String name = dealDetail.name;
	   String payCurrency = dealDetail.dealCurrencySymbol;
	   Intent i = new Intent(ConfirmPurchase.this,CyberSourcePayment.class);
	   i.putExtra("dealName", name);
	   i.putExtra("totalAmount", total1);
	   i.putExtra("payCurrency", payCurrency);
	   i.putExtra("num", num);
	   startActivity(i);
	   
   }
   /**
    * Asks the server for Credomatic gateway data (code 5) for the city profile, deal, quantity and
    * stored credentials. The reply arrives in onResponse as REQUEST_CREDOMATIC_PAYMENT_GATEWAY.
    */
   public void performCredomaticPaymentAction(View arg)
   {
	   showDialog(0);
	   Util.requestGetData(Util.getPaymentGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId,num,5,Prefs.getInstance().username,Prefs.getInstance().userPassword), this, REQUEST_CREDOMATIC_PAYMENT_GATEWAY);
   }
   /**
    * First PayPal step: requests gateway code 3 data. onResponse parses the reply, stores it on
    * CouponApplication and calls payPalAction.
    */
   public void performPaypalPaymentAction(View arg)
   {
	   showDialog(0);
	   Util.requestGetData(Util.getPaymentGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId,num,3,Prefs.getInstance().username,Prefs.getInstance().userPassword), this, REQUEST_PAYMENT_PAYPAL_GATEWAY);
   }
   
   /**
    * Second PayPal step. It builds a payment for total1, taking currency, recipient and IPN URL
    * from the stored server reply, and initialises the PayPal library for the live or sandbox
    * environment. It then starts checkout for a result. Any exception is only printed, which
    * leaves the user on this screen with no message.
    */
   public void payPalAction(String timeDif)
   {
	try
	{
		paypalModel = CouponApplication.getInstance().paypalPayment;
		PayPalPayment newPayment = new PayPalPayment();
		// The subtotal is built from total1's string form, so 25.0 becomes BigDecimal 25.0.
		newPayment.setSubtotal(new BigDecimal("" + total1));
		newPayment.setCurrencyType(paypalModel.currencyCode);
		 
		newPayment.setRecipient(paypalModel.receiverEmail);
        newPayment.setMerchantName(dealDetail.name);
        newPayment.setIpnUrl(paypalModel.paypalIPNUrl);

		PayPal pp = PayPal.getInstance();
	    Intent checkoutIntent;
	    // environment: 1 = live, 0 = sandbox
	    if (paypalModel.environmentPaypal.equalsIgnoreCase("live")) {
	        pp = PayPal.initWithAppID(this, "YOUR_PAYPAL_LIVE_APP_ID", 1);
	    } else {
	        pp = PayPal.initWithAppID(this, "YOUR_PAYPAL_SANDBOX_APP_ID", 0);
	    }
	    checkoutIntent = pp.checkout(newPayment, this);
	    // Request code 1; the outcome comes back in onActivityResult.
	    this.startActivityForResult(checkoutIntent, 1);
	}catch(Exception e)
	{
		e.printStackTrace();
	}
	   
   }
   
   /**
    * Third PayPal step. Only resultCode is inspected. RESULT_OK sends a confirm request with
    * PayPal's pay key and a key taken from the stored IPN URL. Cancel, and result code 2, show
    * nothing to the user.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

       switch (resultCode) {
           case Activity.RESULT_OK:
               String payKey = data.getStringExtra("com.paypal.android.PAY_KEY");
               paypalModel = CouponApplication.getInstance().paypalPayment;
               // The key is the text between the first and second '=' of the IPN URL with double
               // quotes removed, so a URL ending in ?id="k1" gives k1.
               String key = paypalModel.paypalIPNUrl.split("=")[1].replace("\"", "");
       		   showDialog(0);
       		   Util.requestGetData(Util.getPaymentConfirmGatewayUrl(dealDetail.dealId, num, 3, Prefs.getInstance().username, Prefs.getInstance().userPassword, payKey,key), ConfirmPurchase.this, REQUEST_PAYMENT_PAYPAL_CONFIRM_GATEWAY);  
               break;
           case Activity.RESULT_CANCELED:
               break;
           case 2: // PayPal payment failure
               data.getStringExtra("com.paypal.android.ERROR_ID");
               data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
       }
   }
   
   /**
    * Opens CreditPayment with the same extras as the CyberSource path, without fetching gateway
    * data first. The Credomatic reply opens the same screen with comeFrom 5.
    */
   public void performCreditCardPaymentAction(View arg)
   {
	   String name = dealDetail.name;
	   String payCurrency = dealDetail.dealCurrencySymbol;
	   Intent i = new Intent(ConfirmPurchase.this,CreditPayment.class);
	   i.putExtra("dealName", name);
	   i.putExtra("totalAmount", total1);
	   i.putExtra("payCurrency", payCurrency);
	   i.putExtra("num", num);
	   startActivity(i);
   }
    public void performBackConfirmPurChase(View arg)
    {
    	finish();
    }
    /**
     * Toggles the menu layout; the flag records which state the next tap should switch to.
     */
    public void performMenuConfirmPurchase(View arg)
    {
    	if(showPopUpConfirmPurchase)
		{
    		menuButtonConfirmPurchaseLayout.setVisibility(View.VISIBLE);
    		showPopUpConfirmPurchase = false;
		}else
		{
			menuButtonConfirmPurchaseLayout.setVisibility(View.GONE);
			showPopUpConfirmPurchase = true;
		}
		
    }
    public void performConfirmPurchaseTermCondition(View arg)
    {
    	startActivity(new Intent(ConfirmPurchase.this,TermsConditions.class));
    }
    public void performConfirmPurchaseReturns(View arg)
    {
    	startActivity(new Intent(ConfirmPurchase.this,Returns.class));
    }
    public void performMyCouponConfirmPurchase(View arg)
    {
    	startActivity(new Intent(ConfirmPurchase.this,MyCoupon.class));
		// The menu is hidden after the new screen starts, so it is closed when the user comes
		// back.
		menuButtonConfirmPurchaseLayout.setVisibility(View.GONE);
    }
    public void performMyProfileConfirmPurchase(View arg)
    {
    	startActivity(new Intent(ConfirmPurchase.this,MyProfile.class));
		menuButtonConfirmPurchaseLayout.setVisibility(View.GONE);
    }
   public void performSaldoPaymentAction(View arg)
   {
	   performSaldo();
   }
   /**
    * Saldo payment (code 1) goes to the server right away. Its reply shares
    * REQUEST_PAYMENT_GATEWAY with club points, so both are handled by one branch.
    */
   public void performSaldo()
   {
	   showDialog(0);
	   Util.requestGetData(Util.getPaymentGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId,num,1,Prefs.getInstance().username,Prefs.getInstance().userPassword), this, REQUEST_PAYMENT_GATEWAY);
   }
   
   /**
    * Asks for confirmation first. Only the button whose label equals the yes string starts the
    * club points request; any other button just dismisses.
    */
   public void performClubPointspaymentAction(View arg)
   {
	   new CustomDialog(ConfirmPurchase.this, getString(R.string.confirmpurchase), getString(R.string.dialogclubpnt), 
			   new String[] { getString(R.string.no), getString(R.string.yes)	}, 
			   new DialogButtonListener() {

				@Override
				public void setOnButtonClicked(String positiveButton) {
					if(positiveButton.equals(getString(R.string.yes))) {
						ConfirmPurchase.this.performClubPoints();
					}
				}	
	   }).show();
   }
   
   /**
    * Club points payment (code 6), answered in onResponse under the same request id as saldo.
    */
   public void performClubPoints()
   {
	   showDialog(0);
	   Util.requestGetData(Util.getPaymentGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId,num,6,Prefs.getInstance().username,Prefs.getInstance().userPassword), this, REQUEST_PAYMENT_GATEWAY);
   }
	
	
	/**
	 * All handling is posted to h, so views and dialogs are touched on the main thread whatever
	 * thread delivers the reply. Dialog 0, opened before each request, is closed first, then the
	 * branch matching rid runs. An unknown rid only closes the dialog.
	 */
	@Override
	public void onResponse(final Response r, final int rid) {
		h.post(new Runnable() {

			public void run() {

				closeDialog(0);
				// Shared by saldo and club points. Success shows the server message, and OK then
				// opens BuySuccess with deal_url and finishes this screen and the deal detail
				// screen. A reply whose result is not success shows its message as an error toast.
				if (rid == REQUEST_PAYMENT_GATEWAY) {
					try {
						JSONObject j = new JSONObject(r.getData());
						String result = j.getString("result");
						if (result.equalsIgnoreCase("success")) {

							String msg = j.getString("message");
							backLinkUrl = j.getString("deal_url");
							new CustomDialog(ConfirmPurchase.this, getString(R.string.info), msg,
									new String[] { getString(R.string.ok) }, new DialogButtonListener() {

										@Override
										public void setOnButtonClicked(String positiveButton) {
											if (positiveButton.equals(getString(R.string.ok))) {
												
												Intent intent = new Intent(ConfirmPurchase.this, BuySuccess.class);
												intent.putExtra("backLink", backLinkUrl);

												startActivity(intent);
												ConfirmPurchase.this.finish();
												DealDetail.close();
											}
										}
							}).show();
						} else {
							String msg = j.getString("message");

							Util.showToast(ConfirmPurchase.this, msg, getString(R.string.error), true,
									false);
						}
					} catch (Exception e) 
					{
					// Invalid JSON, a missing key or any other exception lands here. The toast
					// reports no internet when the connection check fails, and the service being
					// down otherwise.
					myGlobals = new MyGlobals(getApplicationContext());
					checkInternetConnection = myGlobals.checkInternetConnection();
					if(!checkInternetConnection)
					{
						Util.showToast(ConfirmPurchase.this,  getString(R.string.youdonothaveinternet), getString(R.string.error), true,
								false);	
						
					}else 
					{
						Util.showToast(ConfirmPurchase.this,  getString(R.string.servicedownmsg), getString(R.string.error), true,
								false);	
					}}
				}
				
				// On success the parsed Credomatic data is stored on CouponApplication, and
				// CreditPayment opens with total1, the currency and comeFrom 5. Failures are
				// handled as in the branch above.
				if (rid == REQUEST_CREDOMATIC_PAYMENT_GATEWAY)
				{
				try {
					JSONObject j = new JSONObject(r.getData());

					String result = j.getString("result");
					if (result.equalsIgnoreCase("success")) {
						credoPayment = ResponseParser.parseCredomaticResponse(r.getData());
						CouponApplication.getInstance().credoPayment =  credoPayment;
						Intent i = new Intent(ConfirmPurchase.this,CreditPayment.class);
						String name = dealDetail.name;
						String payCurrency = dealDetail.dealCurrencySymbol;
						i.putExtra("dealName", name);
						i.putExtra("totalAmount", total1);
						i.putExtra("payCurrency", payCurrency);
						i.putExtra("comeFrom", 5);
						
						startActivity(i);
						
					} else {
						String msg = j.getString("message");
		            	Util.showToast(ConfirmPurchase.this,msg, getString(R.string.error), true,false);

					}
				} catch (Exception e) 
				{
				myGlobals = new MyGlobals(getApplicationContext());
				checkInternetConnection = myGlobals.checkInternetConnection();
				if(!checkInternetConnection)
				{
					Util.showToast(ConfirmPurchase.this,  getString(R.string.youdonothaveinternet), getString(R.string.error), true,
							false);	
					
				}else 
				{
					Util.showToast(ConfirmPurchase.this,  getString(R.string.servicedownmsg), getString(R.string.error), true,
							false);	
				}

				}
				
				}
				// On success the parsed PayPal data is stored on CouponApplication, where
				// onActivityResult reads it back. Checkout then starts with a timestamp formatted
				// as day:month:year hour:minute:second in UTC.
				if (rid == REQUEST_PAYMENT_PAYPAL_GATEWAY)
				{
				try {
					JSONObject j = new JSONObject(r.getData());

					String result = j.getString("result");
					if (result.equalsIgnoreCase("success")) {
						paypalModel = ResponseParser.parsePayPalResponse(r.getData());
						CouponApplication.getInstance().paypalPayment = paypalModel;
						
						SimpleDateFormat timeStamp = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
						timeStamp.setTimeZone(TimeZone.getTimeZone("UTC"));
						
						timeCurrentFirst = timeStamp.format(new Date());
						payPalAction(timeCurrentFirst);
				} else 
				{
						String msg = j.getString("message");
		            	Util.showToast(ConfirmPurchase.this,msg, getString(R.string.error), true,false);

					}
				} catch (Exception e) 
				{
				myGlobals = new MyGlobals(getApplicationContext());
				checkInternetConnection = myGlobals.checkInternetConnection();
				if(!checkInternetConnection)
				{
					Util.showToast(ConfirmPurchase.this,  getString(R.string.youdonothaveinternet), getString(R.string.error), true,
							false);	
					
				}else 
				{
					Util.showToast(ConfirmPurchase.this,  getString(R.string.servicedownmsg), getString(R.string.error), true,
							false);	
				}

				}
				
				}
				// Final PayPal step. Success shows the server message, and OK finishes this screen
				// and the deal detail screen before starting BuySuccess with deal_url, the reverse
				// order of the saldo branch.
				if (rid == REQUEST_PAYMENT_PAYPAL_CONFIRM_GATEWAY) {
					try {
						JSONObject j = new JSONObject(r.getData());
						String result = j.getString("result");
						if (result.equalsIgnoreCase("success")) {

							String msg = j.getString("message");
							backLinkUrl = j.getString("deal_url");
							
							new CustomDialog(ConfirmPurchase.this, getString(R.string.info), msg,
									new String[] { getString(R.string.ok) }, new DialogButtonListener() {
										@Override
										public void setOnButtonClicked(String positiveButton) {
											if (positiveButton.equals(getString(R.string.ok))) {
												ConfirmPurchase.this.finish();
												DealDetail.close();
												Intent intent = new Intent(ConfirmPurchase.this, BuySuccess.class);
												intent.putExtra("backLink", backLinkUrl);

												startActivity(intent);
											}
										}
							}).show();
						} else {
							String err = j.getString("message");
							Util.showToast(ConfirmPurchase.this, err, getString(R.string.error), true,
									false);
						}

					} 
					catch (Exception e) 
					{
					myGlobals = new MyGlobals(getApplicationContext());
					checkInternetConnection = myGlobals.checkInternetConnection();
					if(!checkInternetConnection)
					{
						Util.showToast(ConfirmPurchase.this,  getString(R.string.youdonothaveinternet), getString(R.string.error), true,
								false);	
						
					}else 
					{
						Util.showToast(ConfirmPurchase.this,  getString(R.string.servicedownmsg), getString(R.string.error), true,
								false);	
					}
					}
				}

			}
		});
	}
	
	/**
	 * Clears _instance only if it still points at this screen, so a newer screen set in onCreate
	 * is not lost when this older one is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_instance == this)
			_instance = null;
	}

	/**
	 * Lets other screens finish the open confirm screen and drop the reference; it does nothing
	 * when no screen is open.
	 */
	public static void close() {
		if (_instance != null) {
			_instance.finish();
			_instance = null;
		}
	}
	

}
