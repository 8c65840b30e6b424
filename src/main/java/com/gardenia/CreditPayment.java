/*
 * Runs the checkout screen where a user pays for a deal with one of up to seven stored masked
 * cards or with a newly typed card. onCreate reads the deal, city list and city index from the
 * CouponApplication singleton and intent extras, splits the deal's masked-card string into
 * masked..masked6, and fills the radio buttons and spinners. performCompletePayment picks a route
 * from the checked radio button and comeFrom: a stored-card GET, a new-card GET, or, when comeFrom
 * is 5, a form POST built by CredomaticAction. Every network reply lands in onResponse, which
 * moves to the activity's thread through h. For comeFrom 5, an HTML reply to a Visa or Mastercard
 * payment is handed to WebActivity, whose outcome returns in onActivityResult; each success branch
 * logs a USD purchase and opens BuySuccess.
 */
package com.gardenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class CreditPayment extends BaseActivity implements ResponseListener {
	TextView headerCreditPayment, amountCreditPayment, zipText;
	Button paymentWith, completeCreditPayment, completeCreditPaymentBuy;
	LinearLayout newCardPaymentLayout;
	RadioGroup radioButtonList;
	/**
	 * withMaskedPay through withMaskedPay6 show the stored cards in the order masked, masked1 …
	 * masked6; withoutMaskedPay selects the new-card form.
	 */
	RadioButton withMaskedPay, withMaskedPay1, withMaskedPay2,
			withMaskedPay3, withMaskedPay4, withMaskedPay5, withMaskedPay6,
			withoutMaskedPay;
	EditText creditCardNumber, cvvNumber, firstNameCreditCard,
			lastNameCreditCard, zipCodeCreditCard;
	CouponDetail dealDetail;
	/**
	 * cardType, cardMonth and cardYear are written by the spinner listeners; the other card fields
	 * are captured in performCreditCard. timeCurrentCredit is the UTC time when the screen opened
	 * and timeEndCredit the time of a comeFrom 5 submission.
	 */
	String cardType, cardMonth, cardYear, cardNumber, cvvNum, firstName,
			lastName, zipCode, timeEndCredit, timeCurrentCredit, backLinkUrl;
	/**
	 * masked..masked6 hold the pieces of the split dealMaskedCC string in order; any slot without
	 * a piece stays null and its radio button stays hidden.
	 */
	String dealName, payCurrency, masked, masked1, masked2,
			masked3, masked4, masked5, masked6;
	Spinner spinnerCardType, spinnerMonthsCreditPayment,
			spinnerYearCreditPayment;
	/**
	 * When comeFrom is 5 this array is replaced with a reordered copy before the adapter is built.
	 * Spaces are stripped before sending, so "American Express" goes out as "AmericanExpress".
	 */
	String[] cardTypeArray = { "Visa", "Mastercard", "American Express" };
	String[] cardMonthsArray = { "01", "02", "03", "04", "05", "06", "07",
			"08", "09", "10", "11", "12" };
	/**
	 * This ten-element array is replaced in onCreate by the result of
	 * MyGlobals.getExpirationYears.
	 */
	String[] cardYearArray = new String[10];
	/**
	 * comeFrom is -1 when the extra is absent; num (default 1) is passed unchanged to both gateway
	 * URL builders; cityPos indexes citiesResponse.cities.
	 */
	int currentYear, comeFrom, num, cityPos;
	/**
	 * Created with the activity, so runnables posted by onResponse run on the activity's thread.
	 */
	Handler h = new Handler();
	SpinnerAdapter cardTypeAdapter, cardMonthsAdapter, cardYearAdapter;
	/**
	 * timeDiff is in milliseconds. It keeps its last value, 0.0 at first, if parsing fails in
	 * CredomaticAction.
	 */
	double totalAmount, timeDiff;
	CredomaticModel credoPayment;
	AppEventsLogger logger;
	Currency curUSD;
	/**
	 * Stays null when the deal's currency symbol is neither "$" nor "Q", and logPurchase then logs
	 * nothing.
	 */
	BigDecimal purchaseInUSD;
	boolean showPayment;
	CitiesResponse citiesResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_payment);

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
		// The field starts with TYPE_NULL and switches to numeric input on its first touch. The
		// listener passes the event on to the EditText itself and returns true so the touch counts
		// as handled.
		creditCardNumber.setInputType(InputType.TYPE_NULL);
		creditCardNumber.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, final MotionEvent event) {
				creditCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
				creditCardNumber.onTouchEvent(event);
				return true;
			}
		});

		cvvNumber = (EditText) findViewById(R.id.cvvNumber);
		cvvNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		firstNameCreditCard = (EditText) findViewById(R.id.firstNameCreditCard);
		lastNameCreditCard = (EditText) findViewById(R.id.lastNameCreditCard);
		zipCodeCreditCard = (EditText) findViewById(R.id.zipCodeCreditCard);
		zipCodeCreditCard.setInputType(InputType.TYPE_CLASS_TEXT);
		spinnerCardType = (Spinner) findViewById(R.id.spinnerCardType);
		spinnerMonthsCreditPayment = (Spinner) findViewById(R.id.spinnerMonthsCreditPayment);
		spinnerYearCreditPayment = (Spinner) findViewById(R.id.spinnerYearCreditPayment);
		// Only the value 5 is tested in this class; every other value, including the -1 default,
		// takes the stored-card and new-card GET routes.
		comeFrom = getIntent().getIntExtra("comeFrom", -1);

		// These must be set on the singleton before this activity starts; dealDetail is
		// dereferenced a few lines below without a null check.
		citiesResponse = CouponApplication.getInstance().citiesResponse;
		cityPos = CouponApplication.getInstance().cityPos;
		dealDetail = CouponApplication.getInstance().dDetail;

		// get device time for validation
		SimpleDateFormat formatCredit = new SimpleDateFormat(
				"dd:MM:yyyy HH:mm:ss");
		// The UTC stamp has one-second resolution, and CredomaticAction parses it back with the
		// same pattern. For example, opening at 10:00:00 and submitting at 10:02:30 gives a
		// timeDiff of 150000 ms.
		formatCredit.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date currentLocalTimeC = new Date();

		timeCurrentCredit = formatCredit.format(currentLocalTimeC);

		// controlling UI
		if (comeFrom == 5) {
			newCardPaymentLayout.setVisibility(View.VISIBLE);
			radioButtonList.setVisibility(View.GONE);
			zipText.setVisibility(View.GONE);
			zipCodeCreditCard.setVisibility(View.GONE);
		} else {
			newCardPaymentLayout.setVisibility(View.GONE);
			radioButtonList.setVisibility(View.VISIBLE);
		}

		// Reordering makes American Express the first, and so the initially selected, card type
		// for comeFrom 5.
		if (comeFrom == 5) {
			cardTypeArray = new String[] { "American Express", "Visa",
					"Mastercard" };
		}

		// The replacements strip the JSON-array punctuation: brackets with their inner quotes
		// first, then any leftover brackets and quotes. For example, ["XXXX1111","XXXX2222"]
		// becomes XXXX1111,XXXX2222, which splits into masked and masked1 and leaves
		// masked2..masked6 null. A null, empty or "[]" value ends up as an empty string, and
		// masked is set to null.
		masked = dealDetail.dealMaskedCC == null ? "" : dealDetail.dealMaskedCC;
		masked = masked.replace("[\"", "");
		masked = masked.replace("\"]", "");
		masked = masked.replace("[", "");
		masked = masked.replace("]", "");
		masked = masked.replace("\"", "");

		String maskArrays[] = null;
		if (!masked.equalsIgnoreCase("")) {
			maskArrays = masked.split(",");
		} else {
			masked = null;
		}
		if (maskArrays != null) {
			// Only the first seven pieces are kept, since there are seven slots; any further
			// pieces are ignored.
			for (int i = 0; i < maskArrays.length; i++) {
				if (i == 0) {
					masked = maskArrays[i];
				}
				if (i == 1) {
					masked1 = maskArrays[i];
				}
				if (i == 2) {
					masked2 = maskArrays[i];
				}
				if (i == 3) {
					masked3 = maskArrays[i];
				}
				if (i == 4) {
					masked4 = maskArrays[i];
				}
				if (i == 5) {
					masked5 = maskArrays[i];
				}
				if (i == 6) {
					masked6 = maskArrays[i];
				}
			}
		}
		dealName = getIntent().getStringExtra("dealName");
		// totalAmount defaults to 0.0 when the extra is missing.
		totalAmount = getIntent().getDoubleExtra("totalAmount", 0.0); // total
																		// payment
		payCurrency = getIntent().getStringExtra("payCurrency");
		num = getIntent().getIntExtra("num", 1);
		headerCreditPayment.setText(dealName);

		// With a bonus discount the label shows the subtraction, formatted to exactly two decimals
		// in the device locale. For example, totalAmount 100 with a discount of 15 and symbol Q
		// shows Q100.00 - descuento de Q15.00 = Q85.00. Without a discount the raw double is
		// appended after payCurrency, so 25.5 shows as 25.5.
		if (dealDetail.dealBonusDiscount > 0) {

			NumberFormat format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(2);

			amountCreditPayment.setText(getString(R.string.total) + " "
					+ dealDetail.dealCurrencySymbol + format.format(totalAmount)
					+ " - descuento de "
					+ dealDetail.dealCurrencySymbol
					+ format.format(dealDetail.dealBonusDiscount) + " = "
					+ dealDetail.dealCurrencySymbol
					+ format.format(totalAmount - dealDetail.dealBonusDiscount));
		} else {
			amountCreditPayment.setText(getString(R.string.total) + " "
					+ payCurrency + totalAmount);
		}

		// credit card form
		performCreditPaymentAction();

		// card types spinner
		cardTypeAdapter = new SpinnerAdapter(this, cardTypeArray);
		cardTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCardType.setAdapter(cardTypeAdapter);
		spinnerCardType
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						cardType = (String) spinnerCardType.getSelectedItem();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// card months spinner
		cardMonthsAdapter = new SpinnerAdapter(this, cardMonthsArray);
		cardMonthsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMonthsCreditPayment.setAdapter(cardMonthsAdapter);
		spinnerMonthsCreditPayment
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						cardMonth = (String) spinnerMonthsCreditPayment
								.getSelectedItem();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// card years spinner
		currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// The year list starts from the current calendar year in the device's default time zone.
		cardYearArray = MyGlobals.getExpirationYears(currentYear);
		cardYearAdapter = new SpinnerAdapter(this, cardYearArray);
		cardYearAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerYearCreditPayment.setAdapter(cardYearAdapter);
		spinnerYearCreditPayment
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						cardYear = (String) spinnerYearCreditPayment
								.getSelectedItem();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		
		// the purchase value in USD, logged once the payment goes through
		AppEventsLogger.activateApp(this);
		logger = AppEventsLogger.newLogger(getApplication());
		curUSD = Currency.getInstance( "USD" );
		
		// Only an exact "$" or "Q" symbol sets purchaseInUSD. discountedPrice is parsed as a
		// double, and Double.valueOf throws NumberFormatException if the text is not numeric. "$"
		// divides by 3.00, so 30 gives 10.0; "Q" divides by 7.70 and then by 3.00, so 77 gives
		// about 3.33. new BigDecimal(double) keeps the full binary expansion of the result.
		if (CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("$") == 0){//$
			Log.w("discountedPriceNotDivid", CouponApplication.getInstance().dDetail.discountedPrice);
			double usdPrice = Double.valueOf(CouponApplication.getInstance().dDetail.discountedPrice) / 3.00;
			Log.w("discountedPriceDivided", Double.toString(usdPrice));
			purchaseInUSD = new BigDecimal( usdPrice );
			Log.w("dealCurrencySymbol", CouponApplication.getInstance().dDetail.dealCurrencySymbol);
		}// Q
		else if (CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("Q") == 0){
			Log.w("discountedPriceNotDivid", CouponApplication.getInstance().dDetail.discountedPrice);
			double usdPrice = Double.valueOf(CouponApplication.getInstance().dDetail.discountedPrice) / 7.70 / 3.00;
			Log.w("discountedPriceDivided", Double.toString(usdPrice));
			BigDecimal priceInUSDQ = new BigDecimal( usdPrice );
			purchaseInUSD = priceInUSDQ;
			Log.w("QuetzalToDollar:", priceInUSDQ.toString());
			Log.w("dealCurrencySymbol", CouponApplication.getInstance().dDetail.dealCurrencySymbol);
		}
	}

	// the purchase event, once the payment has gone through
	void logPurchase() {
		// Called from every success branch after the gateway answers; it does nothing when no USD
		// value was computed.
		if (purchaseInUSD != null)
			logger.logPurchase(purchaseInUSD, curUSD);
	}

	/**
	 * The seven stored-card handlers are identical: each hides the new-card form and shows
	 * completeCreditPaymentBuy. They take a View, as click handlers do, and which card is paid
	 * with is decided later in performCompletePayment from the checked radio button.
	 */
	public void performMaskedKeyActionOne(View v) {
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}

	public void performMaskedKeyActionTwo(View v) {
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}

	public void performMaskedKeyActionThree(View v) {
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}

	public void performMaskedKeyActionFour(View v) {
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionFive(View v) {
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}
	
	public void performMaskedKeyActionSix(View v) {
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}

	public void performMaskedKeyActionSeven(View v) {
		newCardPaymentLayout.setVisibility(View.GONE);
		completeCreditPaymentBuy.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses the stored-card handlers, showing the form and hiding completeCreditPaymentBuy.
	 */
	public void performNewCardKeyAction(View v) {
		newCardPaymentLayout.setVisibility(View.VISIBLE);
		completeCreditPaymentBuy.setVisibility(View.GONE);
	}

	public void performCreditPaymentAction() {
		// For comeFrom 5 the whole radio list is already hidden in onCreate, so only the new-card
		// form is usable.
		if (comeFrom == 5) {
			withoutMaskedPay.setVisibility(View.GONE);
			withMaskedPay.setVisibility(View.GONE);
			withMaskedPay1.setVisibility(View.GONE);
			withMaskedPay2.setVisibility(View.GONE);
			withMaskedPay3.setVisibility(View.GONE);
			withMaskedPay.setText(masked);
		} else {
			withoutMaskedPay.setVisibility(View.VISIBLE);
			String checkMask = CouponApplication.getInstance().dDetail.dealMaskedCC;

			// This test uses the raw dealMaskedCC string rather than the parsed pieces. Each
			// non-null masked slot reveals its radio button, labelled with the masked card text.
			if (checkMask != null
					&& !checkMask.equals("")
					&& !checkMask.equals("[]")) {
				if (masked != null) {
					withMaskedPay.setVisibility(View.VISIBLE);
					withMaskedPay.setText(masked);
				}
				if (masked1 != null) {
					withMaskedPay1.setVisibility(View.VISIBLE);
					withMaskedPay1.setText(masked1);
				}
				if (masked2 != null) {
					withMaskedPay2.setVisibility(View.VISIBLE);
					withMaskedPay2.setText(masked2);
				}
				if (masked3 != null) {
					withMaskedPay3.setVisibility(View.VISIBLE);
					withMaskedPay3.setText(masked3);
				}
				if (masked4 != null) {
					withMaskedPay4.setVisibility(View.VISIBLE);
					withMaskedPay4.setText(masked4);
				}
				if (masked5 != null) {
					withMaskedPay5.setVisibility(View.VISIBLE);
					withMaskedPay5.setText(masked5);
				}
				if (masked6 != null) {
					withMaskedPay6.setVisibility(View.VISIBLE);
					withMaskedPay6.setText(masked6);
				}
			} else {
				// no stored cards: pay with a new card
				withoutMaskedPay.setChecked(true);
				newCardPaymentLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	public void performBackCreditPayment(View v) {
		finish();
	}

	/**
	 * The seven stored-card senders differ only in which masked value they send. showDialog(0)
	 * opens the progress dialog that onResponse closes with closeDialog(0). The city's
	 * profileSlugName, the deal id, num, the literal 4 and the saved username and password from
	 * Prefs go into the URL. The reply comes back tagged REQUEST_PAYMENT_GATEWAY.
	 */
	public void performwithMaskedPay() {
		showDialog(0);
		String uri = Util.getPaymentWithMaskKeyGatewayUrl(
				citiesResponse.cities.get(cityPos).profileSlugName,
				dealDetail.dealId, num, 4, Prefs.getInstance().username,
				Prefs.getInstance().userPassword, masked);
		Util.requestGetData(uri, CreditPayment.this, REQUEST_PAYMENT_GATEWAY);
	}

	public void performwithMaskedPayOne() {
		showDialog(0);
		String uri = Util.getPaymentWithMaskKeyGatewayUrl(
				citiesResponse.cities.get(cityPos).profileSlugName,
				dealDetail.dealId, num, 4, Prefs.getInstance().username,
				Prefs.getInstance().userPassword, masked1);
		Util.requestGetData(uri, CreditPayment.this, REQUEST_PAYMENT_GATEWAY);
	}

	public void performwithMaskedPayTwo() {
		showDialog(0);
		String uri = Util.getPaymentWithMaskKeyGatewayUrl(
				citiesResponse.cities.get(cityPos).profileSlugName,
				dealDetail.dealId, num, 4, Prefs.getInstance().username,
				Prefs.getInstance().userPassword, masked2);
		Util.requestGetData(uri, CreditPayment.this, REQUEST_PAYMENT_GATEWAY);
	}

	public void performwithMaskedPayThree() {
		showDialog(0);
		String uri = Util.getPaymentWithMaskKeyGatewayUrl(
				citiesResponse.cities.get(cityPos).profileSlugName,
				dealDetail.dealId, num, 4, Prefs.getInstance().username,
				Prefs.getInstance().userPassword, masked3);
		Util.requestGetData(uri, CreditPayment.this, REQUEST_PAYMENT_GATEWAY);
	}

	public void performwithMaskedPayFour() {
		showDialog(0);
		String uri = Util.getPaymentWithMaskKeyGatewayUrl(
				citiesResponse.cities.get(cityPos).profileSlugName,
				dealDetail.dealId, num, 4, Prefs.getInstance().username,
				Prefs.getInstance().userPassword, masked4);
		Util.requestGetData(uri, CreditPayment.this, REQUEST_PAYMENT_GATEWAY);
	}

	public void performwithMaskedPayFive() {
		showDialog(0);
		String uri = Util.getPaymentWithMaskKeyGatewayUrl(
				citiesResponse.cities.get(cityPos).profileSlugName,
				dealDetail.dealId, num, 4, Prefs.getInstance().username,
				Prefs.getInstance().userPassword, masked5);
		Util.requestGetData(uri, CreditPayment.this, REQUEST_PAYMENT_GATEWAY);
	}
	
	public void performwithMaskedPaySix() {
		showDialog(0);
		String uri = Util.getPaymentWithMaskKeyGatewayUrl(
				citiesResponse.cities.get(cityPos).profileSlugName,
				dealDetail.dealId, num, 4, Prefs.getInstance().username,
				Prefs.getInstance().userPassword, masked6);
		Util.requestGetData(uri, CreditPayment.this, REQUEST_PAYMENT_GATEWAY);
	}

	public void performCreditPaymentTermsConditions(View v) {
		startActivity(new Intent(this, TermsConditions.class));
	}

	/**
	 * The radio buttons are tested in a fixed order and the first checked one wins. The first two
	 * stored cards return at once; the else-if chain for the rest falls through to the new-card
	 * test, which stays false unless comeFrom is 5 or withoutMaskedPay is checked. With nothing
	 * checked and comeFrom not 5, no request is made.
	 */
	public void performCompletePayment(View v) {
		if (withMaskedPay.isChecked()) {
			performwithMaskedPay();
			return;
		}
		if (withMaskedPay1.isChecked()) {
			performwithMaskedPayOne();
			return;
		}
		if (withMaskedPay2.isChecked()) {
			performwithMaskedPayTwo();
		} else if (withMaskedPay3.isChecked()) {
			performwithMaskedPayThree();
		} else if (withMaskedPay4.isChecked()) {
			performwithMaskedPayFour();
		} else if (withMaskedPay5.isChecked()) {
			performwithMaskedPayFive();
		} else if (withMaskedPay6.isChecked()) {
			performwithMaskedPaySix();
		}
		if (comeFrom == 5 || withoutMaskedPay.isChecked()) {

			performCreditCard();

		}
	}

	public void performCreditCard() {
		// The fields are validated in this order: card number, CVV, first name, last name. The
		// first empty one shows its toast and stops, and nothing else is sent. Zip code and expiry
		// are not checked.
		cardNumber = creditCardNumber.getEditableText().toString();
		cvvNum = cvvNumber.getEditableText().toString();
		firstName = firstNameCreditCard.getEditableText().toString();
		lastName = lastNameCreditCard.getEditableText().toString();
		zipCode = zipCodeCreditCard.getEditableText().toString();
		// A literal "null" text in the zip field is sent as an empty string.
		if (zipCode.equals("null")) {
			zipCode = "";
		}

		if (cardNumber.equals("")) {
			Toast.makeText(CreditPayment.this, getString(R.string.toastcardnum),
					Toast.LENGTH_LONG).show();
		} else if (cvvNum.equals("")) {
			Toast.makeText(CreditPayment.this, getString(R.string.toastcardcvv),
					Toast.LENGTH_LONG).show();
		} else if (firstName.equals("")) {
			Toast.makeText(CreditPayment.this, getString(R.string.toastcardfirst),
					Toast.LENGTH_LONG).show();
		} else if (lastName.equals("")) {
			Toast.makeText(CreditPayment.this, getString(R.string.toastcardlast),
					Toast.LENGTH_LONG).show();
		} else {

			// The progress dialog is opened before branching. onResponse closes it, or, when a
			// comeFrom 5 session has expired, the OK button of the expiry dialog does.
			showDialog(0);
			// Overwrites cardType with the space-free form. The spinner listener resets it only on
			// a new selection.
			cardType = cardType.replace(" ", "");
			// comeFrom 5 pays through Credomatic
			if (comeFrom == 5) {
				CredomaticAction();
			} else {
				// New-card GET carrying the user's details and the saved credentials; the reply
				// comes back tagged REQUEST_CREDIT_CARD_PAYMENT_GATEWAY.
				String uri = Util.getCreditCardPaymentGatewayUrl(
						citiesResponse.cities.get(cityPos).profileSlugName,
						dealDetail.dealId, num, 4,
						Prefs.getInstance().username,
						Prefs.getInstance().userPassword, firstName, lastName,
						cardType, cardNumber, cardYear, cardMonth, cvvNum,
						zipCode);
				Util.requestGetData(uri, CreditPayment.this, REQUEST_CREDIT_CARD_PAYMENT_GATEWAY);
			}
		}
	}

	/**
	 * Request code for WebActivity, checked in onActivityResult.
	 */
	private static final int CALL_CREDOMATIC = 25;

	public void CredomaticAction() {
		// The payment model comes from the singleton. Only the first space-separated token of
		// formActionCredomatic is used, and it is passed to Util.postCredomaticUrl to get the POST
		// target.
		credoPayment = CouponApplication.getInstance().credoPayment;
		String urlSplit = credoPayment.formActionCredomatic;
		String[] splitUrlAction = urlSplit.split(" ");
		String urlAction = splitUrlAction[0];

		// get device time for validation
		SimpleDateFormat formatCredit = new SimpleDateFormat(
				"dd:MM:yyyy HH:mm:ss");
		formatCredit.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date currentLocalTimeC = new Date();

		// Uses the same pattern and UTC zone as timeCurrentCredit, so both stamps parse back on
		// one scale.
		timeEndCredit = formatCredit.format(currentLocalTimeC);

		// formExpTimeCredomatic is compared with a difference in milliseconds, so a value of
		// 600000 allows ten minutes between opening the screen and submitting.
		double mytime = Double
				.parseDouble(credoPayment.formExpTimeCredomatic);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// The server-supplied form fields are copied unchanged from the model. The user's name,
		// card number and CVV are appended after them.
		nameValuePairs.add(new BasicNameValuePair("type",
				credoPayment.typeCredomatic));
		nameValuePairs.add(new BasicNameValuePair("key_id",
				credoPayment.keyIdCredomatic));
		nameValuePairs.add(new BasicNameValuePair("hash",
				credoPayment.hashCredomatic));
		nameValuePairs.add(new BasicNameValuePair("time",
				credoPayment.timeCredomatic));
		nameValuePairs.add(new BasicNameValuePair("redirect",
				credoPayment.redirectCredomatic));
		nameValuePairs.add(new BasicNameValuePair("orderid",
				credoPayment.orderIdCredomatic));
		// The month string is followed directly by the selected year entry, with no separator,
		// e.g. "07" then the year text.
		nameValuePairs.add(new BasicNameValuePair("ccexp", cardMonth.concat(cardYear)));
		nameValuePairs.add(new BasicNameValuePair("amount",
				credoPayment.amountCredomatic));
		nameValuePairs.add(new BasicNameValuePair("merchant_defined_field_1",
				credoPayment.merchantfield1Credomatic));
		nameValuePairs.add(new BasicNameValuePair("merchant_defined_field_2",
				credoPayment.merchantfield2Credomatic));
		nameValuePairs.add(new BasicNameValuePair("merchant_defined_field_3",
				credoPayment.merchantfield3Credomatic));
		nameValuePairs.add(new BasicNameValuePair("merchant_defined_field_4",
				credoPayment.merchantfield4Credomatic));
		nameValuePairs.add(new BasicNameValuePair("merchant_defined_field_5",
				credoPayment.merchantfield5Credomatic));

		nameValuePairs.add(new BasicNameValuePair("firstname", firstName));
		nameValuePairs.add(new BasicNameValuePair("lastname", lastName));
		nameValuePairs.add(new BasicNameValuePair("ccnumber", cardNumber));
		nameValuePairs.add(new BasicNameValuePair("cvv", cvvNum));

		// Both stamps have one-second resolution. If either fails to parse, timeDiff keeps its
		// earlier value.
		try {
			Date d1 = formatCredit.parse(timeCurrentCredit);
			Date d2 = formatCredit.parse(timeEndCredit);

			// in milliseconds
			timeDiff = d2.getTime() - d1.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Strict comparison, so a difference equal to the limit counts as expired. When expired,
		// no request is sent and the dialog's OK button only closes the progress dialog.
		if (timeDiff < mytime) {

			Util.requestPostData(Util.postCredomaticUrl(urlAction),
					nameValuePairs, CreditPayment.this, REQUEST_CREDIT_CARD_PAYMENT_GATEWAY);
		} else {
			new CustomDialog(this, getString(R.string.info),
					getString(R.string.sessionexpire),
					new String[] { getString(R.string.ok) },

					new DialogButtonListener() {

						@Override
						public void setOnButtonClicked(String btn) {
							if (btn.equals(getString(R.string.ok))) {
								closeDialog(0);
							}
						}
					}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("Not Number 25$%@!~`2", "The requestCode is 25.");
		// Only the WebActivity request is handled. Its outcome is read when resultCode is
		// RESULT_CANCELED and the intent carries a "data" extra holding JSON; any other result
		// code shows the generic payment error.
		if (requestCode == CALL_CREDOMATIC) {

			Log.d("Yes Number 25$%@!~`2", "The requestCode is 25.");
			Log.d("resultCode is---->", Integer.toString(resultCode));

			if (resultCode == RESULT_CANCELED) {

				try {
					String getData = data.getStringExtra("data");

					JSONObject product = new JSONObject(getData);
					// On success, OK finishes this screen, calls the static close on DealDetail
					// and ConfirmPurchase, and opens BuySuccess with the deal_url as "backLink". A
					// null intent, bad JSON or a missing key falls to the catch and shows the same
					// error as a failed result.
					if (product.getString("result").equalsIgnoreCase("success")) {
						final String msg = product.getString("message");
						backLinkUrl = product.getString("deal_url");
						logPurchase();
						new CustomDialog(this, getString(R.string.info), msg,
								new String[] { getString(R.string.ok) },

								new DialogButtonListener() {

									@Override
									public void setOnButtonClicked(String btn) {
										if (btn.equals(getString(R.string.ok))) {
											CreditPayment.this.finish();
											DealDetail.close();

											ConfirmPurchase.close();
											Intent intent = new Intent(
													CreditPayment.this,
													BuySuccess.class);
											intent.putExtra("backLink",
													backLinkUrl);
											startActivity(intent);
										}
									}
								}).show();
					} else {
						Util.showToast(this,
								getString(R.string.errorpayment),
								getString(R.string.error), true, false);
					}
				} catch (Exception e) {
					Log.d("This is catch->", "This is catch@3##@##@@!");
					Util.showToast(this, getString(R.string.errorpayment),
							getString(R.string.error), true, false);
				}

			} else {
				Util.showToast(this, getString(R.string.errorpayment),
						getString(R.string.error), true, false);
			}
		}
	}

	@Override
	public void onResponse(final Response response, final int requestID) {

		// Every reply is handled inside a runnable posted to h. The progress dialog is closed
		// first, whatever the request or its outcome.
		h.post(new Runnable() {

			@Override
			public void run() {
				closeDialog(0);
				// payment with a stored card
				if (requestID == REQUEST_PAYMENT_GATEWAY) {
					try {
						JSONObject product = new JSONObject(response.getData());
						if (product.getString("result")
								.equalsIgnoreCase("success")) {
							String msg = product.getString("message");
							backLinkUrl = product.getString("deal_url");
							logPurchase();
							new CustomDialog(CreditPayment.this,
									getString(R.string.info), msg,
									new String[] { getString(R.string.ok) },

									new DialogButtonListener() {
										@Override
										public void setOnButtonClicked(
												String btn) {
											if (btn.equals(getString(R.string.ok))) {
												ConfirmPurchase.close();
												Intent intent = new Intent(
														CreditPayment.this,
														BuySuccess.class);
												intent.putExtra("backLink",
														backLinkUrl);
												startActivity(intent);
												CreditPayment.this.finish();
												DealDetail.close();
											}
										}
									}).show();
						} else {
							final String msg = product.getString("message");
							Util.showToast(CreditPayment.this, msg,
									getString(R.string.error), true, false);
						}

					} catch (Exception e) {
						final String str = response.getData();

						Util.showToast(CreditPayment.this,
								"Error while making transaction " + str,
								getString(R.string.error), true, false);
						return;
					}
				}
				if (requestID == REQUEST_CREDIT_CARD_PAYMENT_GATEWAY) {

					boolean isVisa = false;
					boolean isMaster = false;
					boolean isWrong = false;

					// a response that is not JSON is a page to show in the web view
					try {

						JSONObject product = new JSONObject(response.getData());

					} catch (Exception e) {
						isWrong = true;
					}

					try {
						// Reads the spinner label itself rather than cardType, whose spaces were
						// stripped; "American Express" matches neither test.
						final String card = spinnerCardType.getSelectedItem()
								.toString();

						if (card.equalsIgnoreCase("Visa")) {
							isVisa = true;
						} else {
							isVisa = false;
						}

						if (card.equalsIgnoreCase("Mastercard")) {
							isMaster = true;
						} else {
							isMaster = false;
						}

						// Only comeFrom 5 with Visa or Mastercard and a non-JSON reply goes to
						// WebActivity. Every other case parses the reply as JSON, and a non-JSON
						// reply there ends in the catch, which shows the raw text.
						if (comeFrom == 5
								&& (isVisa == true || isMaster == true)) {
							if (isWrong) {
								Log.d("comeFrom...........:",
										Integer.toString(comeFrom));
								Intent intent = new Intent(CreditPayment.this,
										WebActivity.class);
								intent.putExtra("content", response.getData());
								// credoPayment is assigned only in CredomaticAction, which runs
								// for every comeFrom 5 submission before this reply arrives.
								intent.putExtra("url",

								credoPayment.redirectCredomatic);
								// The result comes back through onActivityResult with
								// CALL_CREDOMATIC.
								startActivityForResult(intent, CALL_CREDOMATIC);
							}else {
								JSONObject product = new JSONObject(response.getData());
								if (product.getString("result").equalsIgnoreCase("success")) {
									final String msg = product.getString("message");
									backLinkUrl = product.getString("deal_url");
									logPurchase();
									new CustomDialog(CreditPayment.this, getString(R.string.info), msg,
											new String[] { getString(R.string.ok) },

											new DialogButtonListener() {

												@Override
												public void setOnButtonClicked(String btn) {
													if (btn.equals(getString(R.string.ok))) {
														CreditPayment.this.finish();
														DealDetail.close();

														ConfirmPurchase.close();
														Intent intent = new Intent(CreditPayment.this,
																BuySuccess.class);
														intent.putExtra("backLink",
																backLinkUrl);
														startActivity(intent);
													}
												}
											}).show();
								} else {
									final String msg = product.getString("message");
									Util.showToast(CreditPayment.this, msg,
											getString(R.string.error), true, false);
								}
							}
						}else {
							// This branch handles comeFrom values other than 5, and comeFrom 5
							// with American Express. It follows the same success and failure
							// handling as the JSON path above.
							JSONObject product = new JSONObject(response.getData());
							if (product.getString("result").equalsIgnoreCase("success")) {
								final String msg = product.getString("message");
								backLinkUrl = product.getString("deal_url");
								logPurchase();
								new CustomDialog(CreditPayment.this,
										getString(R.string.info), msg,
										new String[] { getString(R.string.ok) },

										new DialogButtonListener() {

											@Override
											public void setOnButtonClicked(
													String btn) {
												if (btn.equals(getString(R.string.ok))) {
													CreditPayment.this.finish();
													DealDetail.close();

													ConfirmPurchase.close();
													Intent intent = new Intent(
															CreditPayment.this,
															BuySuccess.class);
													intent.putExtra("backLink",
															backLinkUrl);
													startActivity(intent);
												}
											}
										}).show();
							} else {
								final String msg = product.getString("message");
								Util.showToast(CreditPayment.this, msg,
										getString(R.string.error), true, false);
							}
						}
					} catch (Exception e) {
						final String str = response.getData();

						Util.showToast(CreditPayment.this,
								"Error while making transaction " + str,
										getString(R.string.error), true, false);
					}
				}
			}
		});

	}
}
