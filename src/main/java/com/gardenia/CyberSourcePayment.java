/*
 * Runs a card checkout screen for one deal. onCreate reads the deal, amount and an origin code
 * (comeFrom) from the intent and the application object, turns the deal's stored masked-card list
 * into radio buttons, and fills the expiry spinners. performCompletePayment picks a path from the
 * checked radio button and comeFrom: a GET request for a stored card, a GET request for a typed
 * card, or, when comeFrom is 5, a form POST built by CredomaticAction. Every reply comes back
 * through onResponse, which closes progress dialog 0, reads the JSON result and, on success, logs
 * the purchase and opens BuySuccess. On the comeFrom 5 path, a reply that is not JSON is shown in
 * WebActivity, and its outcome returns through onActivityResult with request code 25.
 */
package com.gardenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenia.Util.CustomDialog;
import com.gardenia.Util.DialogButtonListener;
import com.gardenia.Util.Util;
import com.gardenia.adp.SpinnerAdapter;
import com.gardenia.model.CitiesResponse;
import com.gardenia.model.CouponDetail;
import com.gardenia.model.CredomaticModel;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.prefs.Prefs;
import com.facebook.AppEventsLogger;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CyberSourcePayment extends BaseActivity implements
		ResponseListener {
	TextView headerCreditPayment, amountCreditPayment, zipText;

	EditText creditCardNumber, cvvNumber, firstNameCreditCard,
			lastNameCreditCard;
	/**
	 * withoutMaskedPay chooses typing a new card; withMaskedPay to withMaskedPay6 map by position
	 * to masked to masked6.
	 */
	RadioButton withoutMaskedPay, withMaskedPay, withMaskedPay1, withMaskedPay2, withMaskedPay3, withMaskedPay4, withMaskedPay5, withMaskedPay6;
	Spinner spinnerMonthsCreditPayment, spinnerYearCreditPayment;
	Button completeCreditPayment, completeCreditPaymentBuy, paymentWith;
	String dealName, backLinkUrl;
	double totalAmount;

	/**
	 * masked to masked6 hold up to seven entries split from the deal's stored-card list; masked is
	 * null when that list is empty, and the others stay null when there are fewer entries.
	 */
	String payCurrency, masked, masked1, masked2, masked3, masked4, masked5, masked6;
	
	LinearLayout newCardPaymentLayout;

	/**
	 * Two-digit month strings; CredomaticAction puts the selected month in front of the year to
	 * build ccexp.
	 */
	String[] cardMonthsArray = { "01", "02", "03", "04", "05", "06", "07",
			"08", "09", "10", "11", "12" };
	SpinnerAdapter cardMonthsAdapter;
	/**
	 * cardMonth and cardYear are set only by the spinner listeners and stay null until a selection
	 * is reported; zipCode and cardType are cleared to empty before the typed-card GET.
	 */
	String cardMonth, cardYear, zipCode, cardType;

	/**
	 * Captured when the activity object is built and passed to MyGlobals.getExpirationYears in
	 * onCreate.
	 */
	int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Replaced in onCreate by the array that MyGlobals.getExpirationYears returns, so this initial
	 * size of 10 is never used for display.
	 */
	String[] cardYearArray = new String[10];

	SpinnerAdapter cardYearAdapter;

	String cvvNum, firstName, lastName, cardNumber;
	/**
	 * cityPos indexes citiesResponse.cities to pick the profile slug sent with every request; num
	 * comes from the intent (default 1) and goes into each request URL.
	 */
	int cityPos, num;
	CitiesResponse citiesResponse;
	CouponDetail dealDetail;

	/**
	 * Created with the activity, so runnables posted from onResponse run on the thread that built
	 * it, the one that owns the views.
	 */
	Handler h = new Handler();

	RadioGroup radioButtonList;
	/**
	 * Intent extra, -1 when absent; the value 5 selects the typed-card-only flow that
	 * CredomaticAction posts.
	 */
	int comeFrom;
	CredomaticModel credoPayment;
	AppEventsLogger logger;
	Currency currency;
	/**
	 * Stays null unless the deal's currency symbol is "$" or "Q", and logPurchase then skips the
	 * event.
	 */
	BigDecimal purchaseInUSD;
	
	/**
	 * Milliseconds between timeCurrentCredit and timeEndCredit, computed in CredomaticAction; a
	 * failed parse leaves the earlier value in place.
	 */
	double timeDiff;
	/**
	 * Both stamps use the same UTC "dd:MM:yyyy HH:mm:ss" pattern, so CredomaticAction can parse
	 * them back; milliseconds are dropped.
	 */
	String timeCurrentCredit, timeEndCredit;
	boolean showPayment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cybersource_payment);

		headerCreditPayment = (TextView) findViewById(R.id.headerCreditPayment);
		amountCreditPayment = (TextView) findViewById(R.id.amountCreditPayment);
		zipText = (TextView) findViewById(R.id.ziptext);
		radioButtonList = (RadioGroup) findViewById(R.id.radioButtonList);

		withoutMaskedPay = (RadioButton) findViewById(R.id.withoutMaskedPay);
		withMaskedPay = (RadioButton) findViewById(R.id.withMaskedPay);
		withMaskedPay1 = (RadioButton) findViewById(R.id.withMaskedPay1);
		withMaskedPay2 = (RadioButton) findViewById(R.id.withMaskedPay2);
		withMaskedPay3 = (RadioButton) findViewById(R.id.withMaskedPay3);
		withMaskedPay4 = (RadioButton) findViewById(R.id.withMaskedPay4);
		withMaskedPay5 = (RadioButton) findViewById(R.id.withMaskedPay5);
		withMaskedPay6 = (RadioButton) findViewById(R.id.withMaskedPay6);
		
		completeCreditPayment = (Button) findViewById(R.id.completeCreditPayment);
		completeCreditPaymentBuy = (Button) findViewById(R.id.completeCreditPaymentBuy);

		
		newCardPaymentLayout = (LinearLayout) findViewById(R.id.newCardPaymentLayout);
		
		creditCardNumber = (EditText) findViewById(R.id.creditCardNumber);
		creditCardNumber.setInputType(InputType.TYPE_NULL);
		// The numeric keyboard is only enabled once the field is touched
		creditCardNumber.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	// The switch to a numeric keyboard happens on the first touch. The event is passed
		    	// on so the field still takes focus and places the cursor, and returning true
		    	// stops the default handling from running a second time.
		    	creditCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		    	creditCardNumber.onTouchEvent(event);
		    	return true;
		    }
		});
		cvvNumber = (EditText) findViewById(R.id.cvvNumber);
		cvvNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		firstNameCreditCard = (EditText) findViewById(R.id.firstNameCreditCard);
		lastNameCreditCard = (EditText) findViewById(R.id.lastNameCreditCard);

		spinnerMonthsCreditPayment = (Spinner) findViewById(R.id.spinnerMonthsCreditPayment);
		spinnerYearCreditPayment = (Spinner) findViewById(R.id.spinnerYearCreditPayment);

		comeFrom = getIntent().getIntExtra("comeFrom", -1);

		// Shared state set up earlier in the app; dealDetail is read straight away below, so it
		// must already be present.
		citiesResponse = CouponApplication.getInstance().citiesResponse;
		cityPos = CouponApplication.getInstance().cityPos;
		dealDetail = CouponApplication.getInstance().dDetail;
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentTimeCC = new Date();
        // This stamp marks when the payment session started; CredomaticAction measures the time
        // elapsed since this moment.
        timeCurrentCredit = formatter.format(currentTimeCC);
		
		// comeFrom 5 goes straight to the card form and hides the stored-card choices.
		if (comeFrom == 5){
			newCardPaymentLayout.setVisibility(View.VISIBLE);
			radioButtonList.setVisibility(View.GONE);
		}
		else{
			newCardPaymentLayout.setVisibility(View.GONE);
			radioButtonList.setVisibility(View.VISIBLE);
		}
		
		
		// masked key variables
		masked = dealDetail.dealCyberSourceMaskedCC == null ? "" : dealDetail.dealCyberSourceMaskedCC;
		// Removes the JSON array brackets and quotes, so ["A","B"] becomes A,B. The order matters:
		// the paired forms are removed before the single characters.
		masked = masked.replace("[\"", "");
		masked = masked.replace("\"]", "");
		masked = masked.replace("[", "");
		masked = masked.replace("]", "");
		masked = masked.replace("\"", "");

		// The list is split on commas only, so a space after a comma stays at the front of the
		// next entry. With A,B, masked becomes "A", masked1 becomes "B", and masked2 to masked6
		// stay null.
		if (!masked.equalsIgnoreCase("")) {
			
			String maskedCards[] = masked.split(",");
			// Entries past the seventh (k greater than 6) are ignored.
			for (int k = 0; k < maskedCards.length; k++) {
				if (k == 0) {
					masked = maskedCards[k];
				}
				if (k == 1) {
					masked1 = maskedCards[k];
				}
				if (k == 2) {
					masked2 = maskedCards[k];
				}
				if (k == 3) {
					masked3 = maskedCards[k];
				}
				if (k == 4) {
					masked4 = maskedCards[k];
				}
				if (k == 5) {
					masked5 = maskedCards[k];
				}
				if (k == 6) {
					masked6 = maskedCards[k];
				}
				
			}
		} else {
			// An empty list, such as a raw value of "[]", becomes null here, so
			// performCreditPaymentAction shows no stored-card button for it.
			masked = null;
		}
		// end masked key variables
		
		

		dealName = getIntent().getStringExtra("dealName");
		// Defaults to 0 when the extra is missing.
		totalAmount = getIntent().getDoubleExtra("totalAmount", 0);
		payCurrency = getIntent().getStringExtra("payCurrency");
		num = getIntent().getIntExtra("num", 1);

		headerCreditPayment.setText(dealName);
		// With a bonus discount, the line shows total, discount and net, each with two decimals in
		// the device locale. For example, 100 minus 15 gives "100.00 - descuento de 15.00 =
		// 85.00", with the deal symbol in front of each figure.
		if (dealDetail.dealBonusDiscount > 0) 	{
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			amountCreditPayment.setText(getString(R.string.total) + " "
					+ dealDetail.dealCurrencySymbol + nf.format(totalAmount) + " - descuento de " + dealDetail.dealCurrencySymbol + nf.format(dealDetail.dealBonusDiscount) + " = "
					+ dealDetail.dealCurrencySymbol + nf.format(totalAmount - dealDetail.dealBonusDiscount.doubleValue()));
		}		else		{
			// Without a discount, the raw double is appended to payCurrency, so 150 shows as
			// "150.0" with no grouping.
			amountCreditPayment.setText(getString(R.string.total) + " "
					+ payCurrency + totalAmount);
		}
		
		
		// Must run after the masked fields are parsed above, because it reads them to show and
		// label the radio buttons.
		performCreditPaymentAction();
		cardMonthsAdapter = new SpinnerAdapter(CyberSourcePayment.this,
				cardMonthsArray);
		cardMonthsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMonthsCreditPayment.setAdapter(cardMonthsAdapter);

		spinnerMonthsCreditPayment
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Keeps the chosen two-digit month for the request builders; nothing else
						// updates it.
						cardMonth = (String) spinnerMonthsCreditPayment
								.getSelectedItem();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		cardYearArray = MyGlobals.getExpirationYears(currentYear);
		cardYearAdapter = new SpinnerAdapter(CyberSourcePayment.this,
				cardYearArray);
		cardYearAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerYearCreditPayment.setAdapter(cardYearAdapter);

		spinnerYearCreditPayment
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Keeps the chosen year string exactly as the year adapter supplies it.
						cardYear = (String) spinnerYearCreditPayment.getSelectedItem();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		
		// Facebook AppEvents purchase event in USD, logged once the payment goes through
		AppEventsLogger.activateApp(this);
		logger = AppEventsLogger.newLogger(getApplication());
		currency = Currency.getInstance("USD");
		
		// discountedPrice is a string parsed with Double.valueOf, so a non-numeric value throws
		// here. For "$", the price is divided by 3: for example, 90 gives 30.
		if(CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("$") == 0){
			Log.w("discountedPriceNotDivid", CouponApplication.getInstance().dDetail.discountedPrice);
			double UsdToQuetDivided = Double.valueOf(CouponApplication.getInstance().dDetail.discountedPrice);
			double UsdToQuetDivided2 = UsdToQuetDivided / 3;
			Log.w("discountedPriceDivided", Double.toString(UsdToQuetDivided2));
			purchaseInUSD = new BigDecimal(UsdToQuetDivided2);	
			Log.w("dealCurrencySymbol", CouponApplication.getInstance().dDetail.dealCurrencySymbol);
		}
		else if(CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("Q") == 0){
			Log.w("discountedPriceNotDivid", CouponApplication.getInstance().dDetail.discountedPrice);
			double QuetToAusDivided = Double.valueOf(CouponApplication.getInstance().dDetail.discountedPrice);
			double QuetToAusDivided2 = QuetToAusDivided / 7.7;
			double AusToUsdDivided = QuetToAusDivided2 / 3;
			Log.w("discountedPriceDivided", Double.toString(AusToUsdDivided));
			BigDecimal U = new BigDecimal(AusToUsdDivided);			
			purchaseInUSD = U;
			Log.w("QuetzalToDollar:", U.toString());
			Log.w("dealCurrencySymbol", CouponApplication.getInstance().dDetail.dealCurrencySymbol);
		}

	}
	
	// the purchase event, once the payment has gone through
	void logPurchase() {
		// Called only on the success branches of onResponse and onActivityResult, so a failed
		// payment logs nothing.
		if (purchaseInUSD != null)
			logger.logPurchase(purchaseInUSD, currency);
	}

	/**
	 * These seven handlers do the same thing: they hide the new-card form and show the buy button.
	 * Each takes a View, which is the signature Android needs for a click handler named in a
	 * layout.
	 */
	public void performMaskedKeyActionOne(View view){
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionTwo(View view){
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionThree(View view){
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionFour(View view){
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionFive(View view){
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionSix(View view){
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionSeven(View view){
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	/**
	 * This reverses the stored-card handlers: it shows the card form and hides the buy button.
	 */
	public void performNewCardKeyAction(View view){
		newCardPaymentLayout.setVisibility(View.VISIBLE);
		completeCreditPaymentBuy.setVisibility(View.GONE);
	}
	

	/**
	 * Must run after onCreate has parsed the masked fields. It only toggles visibility and labels,
	 * and sends nothing.
	 */
	public void performCreditPaymentAction() {

		// In the comeFrom 5 flow, this hides the first five radio buttons; withMaskedPay4 to
		// withMaskedPay6 keep their layout visibility.
		if (comeFrom == 5) {
			withoutMaskedPay.setVisibility(View.GONE);
			withMaskedPay.setVisibility(View.GONE);
			withMaskedPay1.setVisibility(View.GONE);
			withMaskedPay2.setVisibility(View.GONE);
			withMaskedPay3.setVisibility(View.GONE);	
			withMaskedPay.setText(masked);
		} 
		else 
		{
			withoutMaskedPay.setVisibility(View.VISIBLE);
			String dealMaskedKey = CouponApplication.getInstance().dDetail.dealCyberSourceMaskedCC;
			
			// Checks the raw deal value, so null, "" and "[]" all count as having no stored cards.
			if (dealMaskedKey != null && !dealMaskedKey.equals("") && !dealMaskedKey.equals("[]")) {
				
				// Only entries that the split in onCreate filled are revealed, each labelled with
				// its own entry.
				if(masked != null){
					withMaskedPay.setVisibility(View.VISIBLE);
					withMaskedPay.setText(masked);
				}
				if(masked1 != null){
					withMaskedPay1.setVisibility(View.VISIBLE);
					withMaskedPay1.setText(masked1);
				}
				if(masked2 != null){
					withMaskedPay2.setVisibility(View.VISIBLE);
					withMaskedPay2.setText(masked2);
				}
				if(masked3 != null){
					withMaskedPay3.setVisibility(View.VISIBLE);
					withMaskedPay3.setText(masked3);
				}	
				if(masked4 != null){
					withMaskedPay4.setVisibility(View.VISIBLE);
					withMaskedPay4.setText(masked4);
				}	
				if(masked5 != null){
					withMaskedPay5.setVisibility(View.VISIBLE);
					withMaskedPay5.setText(masked5);
				}	
				if(masked6 != null){
					withMaskedPay6.setVisibility(View.VISIBLE);
					withMaskedPay6.setText(masked6);
				}
				
			}
			else {
				// With no stored cards, the new-card option is pre-checked and its form shown, so
				// the user can go straight to typing a card.
				withoutMaskedPay.setChecked(true);
				newCardPaymentLayout.setVisibility(View.VISIBLE);
			}
			

		}

	}

	public void performBackCreditPayment(View view) {
		finish();
	}
	
	/**
	 * This opens progress dialog 0, which onResponse closes, and sends the stored-card GET
	 * request. The request carries the city slug, deal id, num, the fixed 7, the saved username
	 * and password, and the first stored entry.
	 */
	public void performwithMaskedPay(){
		showDialog(0);
		String url = Util.getPaymentWithMaskKeyGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId, num, 7, Prefs.getInstance().username, Prefs.getInstance().userPassword, masked);
		Util.requestGetData(url, CyberSourcePayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	/**
	 * This is the same request as performwithMaskedPay, but it sends masked1. Each method below
	 * sends the entry whose index matches its name.
	 */
	public void performwithMaskedPayOne(){
		showDialog(0);
		String url = Util.getPaymentWithMaskKeyGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId, num, 7, Prefs.getInstance().username, Prefs.getInstance().userPassword, masked1);
		Util.requestGetData(url, CyberSourcePayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	public void performwithMaskedPayTwo(){
		showDialog(0);
		String url = Util.getPaymentWithMaskKeyGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId, num, 7, Prefs.getInstance().username, Prefs.getInstance().userPassword, masked2);
		Util.requestGetData(url, CyberSourcePayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	public void performwithMaskedPayThree(){
		showDialog(0);
		String url = Util.getPaymentWithMaskKeyGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId, num, 7, Prefs.getInstance().username, Prefs.getInstance().userPassword, masked3);
		Util.requestGetData(url, CyberSourcePayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	public void performwithMaskedPayFour(){
		showDialog(0);
		String url = Util.getPaymentWithMaskKeyGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId, num, 7, Prefs.getInstance().username, Prefs.getInstance().userPassword, masked4);
		Util.requestGetData(url, CyberSourcePayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	public void performwithMaskedPayFive(){
		showDialog(0);
		String url = Util.getPaymentWithMaskKeyGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId, num, 7, Prefs.getInstance().username, Prefs.getInstance().userPassword, masked5);
		Util.requestGetData(url, CyberSourcePayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	public void performwithMaskedPaySix(){
		showDialog(0);
		String url = Util.getPaymentWithMaskKeyGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName, dealDetail.dealId, num, 7, Prefs.getInstance().username, Prefs.getInstance().userPassword, masked6);
		Util.requestGetData(url, CyberSourcePayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	public void performCreditPaymentTermsConditions(View view) {
			startActivity(new Intent(CyberSourcePayment.this,
				TermsConditions.class));
	}

	/**
	 * The stored-card checks run in the order of the buttons, and the first checked one sends its
	 * request; the first two return right away. After that chain, comeFrom 5 or a checked new-card
	 * button sends the typed card through performCreditCard.
	 */
	public void performCompletePayment(View view) {
		if(withMaskedPay.isChecked()){
			performwithMaskedPay();
			return;
		}
		else if(withMaskedPay1.isChecked()){
			performwithMaskedPayOne();
			return;
		}
		else if(withMaskedPay2.isChecked()){
			performwithMaskedPayTwo();
		}
		else if(withMaskedPay3.isChecked()){
			performwithMaskedPayThree();
		}
		else if(withMaskedPay4.isChecked()){
			performwithMaskedPayFour();
		}
		else if(withMaskedPay5.isChecked()){
			performwithMaskedPayFive();
		}
		else if(withMaskedPay6.isChecked()){
			performwithMaskedPaySix();
		}
		
		
		if (comeFrom == 5) {
			performCreditCard();
		} else if (withoutMaskedPay.isChecked()) {
			performCreditCard();
		}
	}

	/**
	 * Reads the four text fields into fields that CredomaticAction also uses. It checks them for
	 * emptiness in this order: number, CVV, first name, last name. Only the first empty field gets
	 * a toast, and nothing is sent.
	 */
	public void performCreditCard() {
		

		cardNumber = creditCardNumber.getEditableText().toString();
		cvvNum = cvvNumber.getEditableText().toString();
		firstName = firstNameCreditCard.getEditableText().toString();
		lastName = lastNameCreditCard.getEditableText().toString();

		if (cardNumber.equals("")) {
			Toast.makeText(CyberSourcePayment.this,
					getString(R.string.toastcardnum), Toast.LENGTH_LONG).show();
		} else if (cvvNum.equals("")) {
			Toast.makeText(CyberSourcePayment.this,
					getString(R.string.toastcardcvv), Toast.LENGTH_LONG).show();
		} else if (firstName.equals("")) {
			Toast.makeText(CyberSourcePayment.this,
					getString(R.string.toastcardfirst), Toast.LENGTH_LONG)
					.show();
		}  else if (lastName.equals("")) {
			Toast.makeText(CyberSourcePayment.this,
					getString(R.string.toastcardlast), Toast.LENGTH_LONG)
					.show();
		} else {
			// The dialog opened here is closed by onResponse, or by the session-expired dialog in
			// CredomaticAction.
			showDialog(0);
			// comeFrom 5 posts a form through CredomaticAction; every other origin sends the
			// typed-card GET request.
			if (comeFrom == 5) {
				CredomaticAction();
			} else {
				zipCode = "";
				cardType = "";
				// cardYear and cardMonth come from the spinner listeners and are null if no
				// selection has been reported yet.
				String url = Util.getCreditCardPaymentGatewayUrl(citiesResponse.cities.get(cityPos).profileSlugName,
						dealDetail.dealId, num, 7, Prefs.getInstance().username,
						Prefs.getInstance().userPassword, firstName, lastName,
						cardType, cardNumber, cardYear, cardMonth, cvvNum,
						zipCode);
				// Uses REQUEST_CYBERSOURCE_PAYMENT_GATEWAY, so onResponse handles this reply in
				// its second branch.
				Util.requestGetData(url, CyberSourcePayment.this, REQUEST_CYBERSOURCE_PAYMENT_GATEWAY);
			}
		}
	}
	
	/**
	 * Posts the typed card together with form fields held in the application's credoPayment, but
	 * only if the session started in onCreate has not expired. Run by performCreditCard after
	 * validation, with dialog 0 already showing.
	 */
	public void CredomaticAction(){
		credoPayment = CouponApplication.getInstance().credoPayment;
		
		String urlAction = credoPayment.formActionCredomatic;
		// Only the text before the first space is kept as the form target, so a value of "A B"
		// posts to "A".
		urlAction = urlAction.split(" ")[0];
		
		//Check if time is expired
		SimpleDateFormat formatter = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentTimeCC = new Date();
        // Taken now, with the same pattern and UTC zone as timeCurrentCredit, so the two parse
        // back in the same way.
        timeEndCredit = formatter.format(currentTimeCC);

		
		String expTime = credoPayment.formExpTimeCredomatic;
		// Parsed as a double and compared straight against the millisecond difference below; a
		// non-numeric value throws NumberFormatException.
		double expTimeDouble = Double.parseDouble(expTime);
		
        List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("type", credoPayment.typeCredomatic));
		param.add(new BasicNameValuePair("key_id", credoPayment.keyIdCredomatic));
		param.add(new BasicNameValuePair("hash", credoPayment.hashCredomatic));
		param.add(new BasicNameValuePair("time", credoPayment.timeCredomatic));
		param.add(new BasicNameValuePair("redirect", credoPayment.redirectCredomatic));
		param.add(new BasicNameValuePair("orderid", credoPayment.orderIdCredomatic));
		// Month first, then the year string, for example "07" followed by whatever year text the
		// spinner holds; it throws if either value is still null.
		param.add(new BasicNameValuePair("ccexp", cardMonth.concat(cardYear)));
		param.add(new BasicNameValuePair("amount", credoPayment.amountCredomatic));
		param.add(new BasicNameValuePair("merchant_defined_field_1", credoPayment.merchantfield1Credomatic));
		param.add(new BasicNameValuePair("merchant_defined_field_2", credoPayment.merchantfield2Credomatic));
		param.add(new BasicNameValuePair("merchant_defined_field_3", credoPayment.merchantfield3Credomatic));
		param.add(new BasicNameValuePair("merchant_defined_field_4", credoPayment.merchantfield4Credomatic));
		param.add(new BasicNameValuePair("merchant_defined_field_5", credoPayment.merchantfield5Credomatic));
		
		param.add(new BasicNameValuePair("firstname", firstName));
		param.add(new BasicNameValuePair("lastname", lastName));
		param.add(new BasicNameValuePair("ccnumber", cardNumber));
		param.add(new BasicNameValuePair("cvv", cvvNum));
		
		// The pattern includes the date, so a session that crosses midnight still subtracts
		// correctly. For example, 10:00:00 to 10:05:30 gives 330000.
		try {
		    Date d1 = formatter.parse(timeCurrentCredit);
		    Date d2 = formatter.parse(timeEndCredit);
		    timeDiff = d2.getTime() - d1.getTime();
		}catch (ParseException e) {
		   e.printStackTrace();
		}
		
        // A difference equal to or greater than the limit counts as expired, and then the request
        // is never sent.
        if (timeDiff < expTimeDouble) //Session not expire
   	 		{
	   	 		Util.requestPostData(Util.postCredomaticUrl(urlAction), param, CyberSourcePayment.this, REQUEST_CYBERSOURCE_PAYMENT_GATEWAY);
		   	}
		else//Session expire
			{
				CustomDialog cd = new CustomDialog(CyberSourcePayment.this, getString(R.string.info),getString(R.string.sessionexpire), 
				
				new String[] { getString(R.string.ok) }, 
				new DialogButtonListener() 
				{
					
					@Override
					public void setOnButtonClicked(String text) 
					{
						if (text.equals(getString(R.string.ok))) 
						{
							// Closing dialog 0 here removes the progress dialog that
							// performCreditCard opened, because no reply will arrive to close it.
							closeDialog(0);
						}
						
					}
				});	
					cd.show();			
    		}			
	}
	
	// Result of the Credomatic web payment
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    Log.d("Not Number 25$%@!~`2", "The requestCode is 25.");
		// 25 matches the request code passed to startActivityForResult in onResponse when
		// WebActivity was opened.
		if(requestCode == 25){
	    	Log.d("Yes Number 25$%@!~`2", "The requestCode is 25.");
	    	Log.d("resultCode is---->", Integer.toString(resultCode));
	    	
	    	// Only RESULT_CANCELED is parsed, with the "data" extra expected to be JSON carrying
	    	// result, message and deal_url. Any other code, a null intent or bad JSON ends in the
	    	// error toast.
	    	if(resultCode == RESULT_CANCELED) {
				try {
					String resultJson = data.getStringExtra("data");
					JSONObject response = new JSONObject(resultJson);
					
		        	if (response.getString("result").equalsIgnoreCase("success")) {
						
						String message = response.getString("message");
						backLinkUrl = response.getString("deal_url");
						// Logged before the dialog, so the event is recorded even if the user
						// never taps OK.
						logPurchase();
						new CustomDialog(CyberSourcePayment.this, getString(R.string.info), message, 
						
						new String[] { getString(R.string.ok) }, 
						new DialogButtonListener() 
						{
							
							@Override
							public void setOnButtonClicked(String text) 
							{
								if (text.equals(getString(R.string.ok))) 
								{
									// OK closes this screen, DealDetail and ConfirmPurchase, then
									// opens BuySuccess with the deal URL as backLink.
									finish();
									DealDetail.close();
									ConfirmPurchase.close();
									Intent intent = new Intent(CyberSourcePayment.this, BuySuccess.class);	
									intent.putExtra("backLink", backLinkUrl);
									CyberSourcePayment.this.startActivity(intent);
								}
								
							}
						}).show();								
			        	
			        } else	{
			        	Util.showToast(CyberSourcePayment.this, getString(R.string.errorpayment), 
								getString(R.string.error), true, false);
			        }
				} catch (Exception e){
					Log.d("This is catch->","This is catch@3##@##@@!");
					Util.showToast(CyberSourcePayment.this, getString(R.string.errorpayment),
							getString(R.string.error), true, false);
				}
					
			} else Util.showToast(CyberSourcePayment.this, getString(R.string.errorpayment), 
					getString(R.string.error), true, false);
	    }
	}

	/**
	 * Dispatches by request id. REQUEST_PAYMENT_GATEWAY carries stored-card replies;
	 * REQUEST_CYBERSOURCE_PAYMENT_GATEWAY carries typed-card replies, both the GET and the
	 * comeFrom 5 POST.
	 */
	@Override
	public void onResponse(final Response response, final int rid) {
		// Posting to h moves all dialog and view work onto the thread that created h.
		h.post(new Runnable() {

			@Override
			public void run() {
				// Dialog 0 is closed before any branch runs, so the progress dialog goes away for
				// every reply, including errors.
				closeDialog(0);

				if (rid == REQUEST_PAYMENT_GATEWAY) {
					try {
						// A body that is not JSON, or lacks result, message or deal_url, falls to
						// the catch and shows the raw body in the error toast.
						JSONObject json = new JSONObject(response.getData());
						if (json.getString("result").equalsIgnoreCase("success")) {
							
							String message = json.getString("message");
							backLinkUrl = json.getString("deal_url");
							logPurchase();
							new CustomDialog(CyberSourcePayment.this, getString(R.string.info), message, 
							
							new String[] { getString(R.string.ok) }, 
							new DialogButtonListener() 
							{
								
								@Override
								public void setOnButtonClicked(String text) 
								{
									if (text.equals(getString(R.string.ok))) 
									{
										// This branch starts BuySuccess before finishing, which is
										// the reverse of the order used in the other two success
										// dialogs.
										ConfirmPurchase.close();
										Intent intent = new Intent(CyberSourcePayment.this, BuySuccess.class);	
										intent.putExtra("backLink", backLinkUrl);
										CyberSourcePayment.this.startActivity(intent);
										
										finish();
										DealDetail.close();
									}
									
								}
							}).show();
										

						} else {
							// On failure, the server's own message is shown.
							String message = json.getString("message");
							Util.showToast(CyberSourcePayment.this, message, getString(R.string.error), true, false);
						}
					} catch (Exception e) {
						Util.showToast(CyberSourcePayment.this, "Error while making transaction " + response.getData(), getString(R.string.error), true, false);
					}
				}
				
				if(rid == REQUEST_CYBERSOURCE_PAYMENT_GATEWAY){
					
					//Check if JSON Exception happens...
			    	boolean checkJsonException = false;
				    // A trial parse decides whether the body is JSON; only the comeFrom 5 flow
				    // acts on a body that is not.
				    try {
				        new JSONObject(response.getData());
				    } catch (Exception e) {
				    	checkJsonException = true;
				    }
				    

					try {
						
						// For comeFrom 5, a body that is not JSON is handed to WebActivity along
						// with the redirect URL from credoPayment, and the outcome arrives in
						// onActivityResult with code 25.
						if(comeFrom == 5 && checkJsonException==true) //For Credomatic
			    		{
			    			Log.d("comeFrom...........:" , Integer.toString(comeFrom));
			    			Intent i = new Intent(CyberSourcePayment.this, WebActivity.class);
			    			i.putExtra("content", response.getData());
			    			i.putExtra("url", credoPayment.redirectCredomatic);
			    	    	startActivityForResult(i, 25);
			    		}
			    		 else //JSON response from the gateway
			    		 	{
					    	// For other origins, a body that is not JSON throws here and ends in
					    	// the catch toast showing the raw body.
					    	JSONObject json = new JSONObject(response.getData());
							if (json.getString("result").equalsIgnoreCase("success")) {
								
								String message = json.getString("message");
								backLinkUrl = json.getString("deal_url");
								logPurchase();
								new CustomDialog(CyberSourcePayment.this, getString(R.string.info), message, 
								
								new String[] { getString(R.string.ok) }, 
								new DialogButtonListener() 
								{
									
									@Override
									public void setOnButtonClicked(String text) 
									{
										if (text.equals(getString(R.string.ok))) 
										{
											// OK closes this screen, DealDetail and
											// ConfirmPurchase, then opens BuySuccess with backLink
											// set to the deal URL from the reply.
											finish();
											DealDetail.close();
											ConfirmPurchase.close();
											
											Intent intent = new Intent(CyberSourcePayment.this, BuySuccess.class);
											intent.putExtra("backLink", backLinkUrl);
											CyberSourcePayment.this.startActivity(intent);
										}
										
									}
								}).show();
												

							} else {
								String message = json.getString("message");
								Util.showToast(CyberSourcePayment.this, message, getString(R.string.error), true, false);
							}
			    		}
					}catch (Exception e) {
						Util.showToast(CyberSourcePayment.this, "Error while making transaction " + response.getData(), getString(R.string.error), true, false);
					}
				}
			}
		});
	}

}
