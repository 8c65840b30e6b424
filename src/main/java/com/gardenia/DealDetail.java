/*
 * Shows one deal held in the application's current coupon detail. onCreate fills the text, rating,
 * price, countdown and expiry views, starts the image download, asks the map fragment for its map
 * and logs a Facebook view event. onMapReady then puts a marker at the company coordinates that
 * onCreate stored in cLati and cLong, so those fields must be set before getMapAsync is called. A
 * static reference keeps at most one DealDetail open: a new one finishes the old one, and close
 * lets other code finish it. The remaining handlers toggle the menu overlay and open the coupon,
 * profile and purchase screens.
 */
package com.gardenia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenia.Util.DownloadImagesTask;
import com.gardenia.Util.Util;
import com.gardenia.model.CouponDetail;
import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.acra.ACRA;

public class DealDetail extends FragmentActivity implements OnMapReadyCallback {
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	static DealDetail _instance = null;

	Button myProfileDetail, myCouponDetail;
	
	/**
	 * Disabled in onCreate once the countdown has run out, so a closed deal cannot be bought from
	 * this screen.
	 */
	Button buyDetailButton;
	
	/**
	 * Overlay menu that performMenuDetailButton shows and hides, and that both menu navigations
	 * hide again.
	 */
	LinearLayout menuButtonDetailLayout;
	
	/**
	 * True means the next menu tap shows the overlay; each tap flips it.
	 */
	boolean showPopUpDetail 		= true;
		
	String 		dateCurrent, 

				dateEnd, dateExpire, dateFormat;
	
	GoogleMap 	mapViewLocation;
	
	private GoogleMap mMap;
	
	private UiSettings mUiSettings;
	
	TextView 	nameDetailText,
				companyNameText,
				discountPriceDetail,
				originalPriceDetail,
				daysLeftDetail,
				textHighlightsDetail,
				textDetailCondition,
				textDescriptionDetail,
				textExpiresDetail,
				percentToReturnNumber,
				surveyResponsesNumber, 
				textView1,
				textView2;
	String citySelect;
	
	long diff, days;
	
	ImageView imageDealDetail, starRatingsImage;
	
	Handler h 		= new Handler();
	
	/**
	 * Built by onCreateDialog for id 0 and dismissed through closeDialog.
	 */
	ProgressDialog p = null;

	/**
	 * Company coordinates copied from the deal in onCreate and read in onMapReady, where LatLng
	 * takes the latitude first.
	 */
	double cLong, cLati;
	
	Location location;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		// Finishing the previous instance before replacing the reference keeps at most one deal
		// screen open; onDestroy clears the reference only while it still points to itself.
		if (_instance != null)
		{
			_instance.finish();
			_instance = null;
			
		}
		_instance = this;
		starRatingsImage = (ImageView) findViewById(R.id.starRatingsImage);
		companyNameText = (TextView) findViewById(R.id.companyName);
		surveyResponsesNumber = (TextView) findViewById(R.id.surveyResponses);
		nameDetailText = (TextView) findViewById(R.id.nameDetailText);
		originalPriceDetail = (TextView) findViewById(R.id.originalPriceDetail);
		discountPriceDetail = (TextView) findViewById(R.id.discountPriceDetail);
		textHighlightsDetail = (TextView) findViewById(R.id.textHighlightsDetail);
		textDetailCondition = (TextView) findViewById(R.id.textDetailCondition);
		textDescriptionDetail = (TextView) findViewById(R.id.textDescriptionDetail);
		menuButtonDetailLayout = (LinearLayout) findViewById(R.id.menuButtonDetailLayout);
		textExpiresDetail = (TextView) findViewById(R.id.textExpiresDetail);
		daysLeftDetail = (TextView) findViewById(R.id.daysLeftDetail);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);

		imageDealDetail = (ImageView) findViewById(R.id.imageDealDetail);
		
		myProfileDetail = (Button) findViewById(R.id.myProfileDetail);
		myCouponDetail = (Button) findViewById(R.id.myCouponDetail);		
		buyDetailButton = (Button) findViewById(R.id.buyDetailButton);
		
		
	
		//ACRA - copy Custom_data for testing
		ACRA.getErrorReporter().putCustomData("ACRA CUSTOM_DATA begins", "ACRA CUSTOM_DATA begins");
		// Marker entries written into ACRA crash reports around the read of the shared deal, so a
		// report shows whether the application instance and its deal were present.
		ACRA.getErrorReporter().putCustomData("CouponApplication.getInstance()", CouponApplication.getInstance().toString());
		ACRA.getErrorReporter().putCustomData("CouponApplication.getInstance().dDetail", CouponApplication.getInstance().dDetail.toString());
		// Every view below reads this one CouponDetail object from the application.
		CouponDetail dDetail = CouponApplication.getInstance().dDetail;
		ACRA.getErrorReporter().putCustomData("ACRA CUSTOM_DATA ends", "ACRA CUSTOM_DATA ends");
		
		companyNameText.setText(dDetail.company_name);
		
		// Show company rating when there are at least 10 survey responses
		if (dDetail.survey_responses >= 10)
		{
			// Set star rating image
			switch (dDetail.half_stars)
			{

				// A half_stars value from 1 to 10 picks the matching halfstar drawable; any other
				// value collapses the image height, so no rating shows.
				case 1:
					starRatingsImage.setImageResource(R.drawable.halfstar1);
				break;
				
				case 2:
					starRatingsImage.setImageResource(R.drawable.halfstar2);
				break;
	
				case 3: 
					starRatingsImage.setImageResource(R.drawable.halfstar3);
				break;
				
				case 4: 
					starRatingsImage.setImageResource(R.drawable.halfstar4);
				break;
					
				case 5: 
					starRatingsImage.setImageResource(R.drawable.halfstar5);
				break;
						
				case 6:
					starRatingsImage.setImageResource(R.drawable.halfstar6);
				break;
			
				case 7: 
					starRatingsImage.setImageResource(R.drawable.halfstar7);
				break;
					
				case 8: 
					starRatingsImage.setImageResource(R.drawable.halfstar8);
				break;
				
				case 9: 
					starRatingsImage.setImageResource(R.drawable.halfstar9);
				break;
				
				case 10: 
					starRatingsImage.setImageResource(R.drawable.halfstar10);
				break;
				default:
					// No rating
					starRatingsImage.setMaxHeight(0);

			}
			// Example: percent_to_return 85 and survey_responses 12 give "85% de compradores dicen
			// que regresarán (12 respuestas)"; concatenation turns the fromHtml entity into the
			// accented letter.
			surveyResponsesNumber.setText(Integer.toString(dDetail.percent_to_return) 
					+ "% de compradores dicen que regresar" + Html.fromHtml("&aacute;")  +"n (" + Integer.toString(dDetail.survey_responses) + " respuestas)");  
		}
		else
		{
			// With fewer than ten responses, the survey text and the stars are both collapsed to
			// zero height, and the image is cleared.
			surveyResponsesNumber.setHeight(0);  // hide survey text
			starRatingsImage.setImageResource(0); //clear image for re-setting
			starRatingsImage.setMaxHeight(0);
			
		}
		
		nameDetailText.setText(dDetail.name);
		// Both prices carry the deal's currency symbol as a prefix; the original price is shown
		// red and struck through beside the discounted one.
		originalPriceDetail.setText(dDetail.dealCurrencySymbol + dDetail.originalPrice);
		originalPriceDetail.setTextColor(Color.RED);
		originalPriceDetail.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		discountPriceDetail.setText(dDetail.dealCurrencySymbol + dDetail.discountedPrice);
		// fromHtml followed by toString removes the markup and keeps only the plain text of each
		// HTML field.
		textHighlightsDetail.setText(Html.fromHtml(dDetail.couponHighlight).toString());
		textDetailCondition.setText(Html.fromHtml(dDetail.couponCondition).toString());
		
		textDescriptionDetail.setText(Html.fromHtml(dDetail.description).toString());
		
		int timeLeft[];
		
		// endDate drives the countdown; the separate expiry date below only feeds the last-use
		// text.
		dateEnd 		= dDetail.endDate;
			
		// Last day to use the coupon, taken from its expiry date (yyyy-MM-dd)

		String couponExpiryDate = dDetail.couponExpiryDate.split(" ")[0];
		
		// The last two characters are the day, and the switch drops a leading zero: "07" becomes
		// "7", while "10" to "31" pass through unchanged.
		String couponDay = couponExpiryDate.substring(couponExpiryDate.length() - 2);
		
		switch (couponDay)
		{
			case "01":
				couponDay = "1";
			break;
			case "02":
				couponDay = "2";
			break;
			case "03":
				couponDay = "3";
			break;
			case "04":
				couponDay = "4";
			break;
			case "05":
				couponDay = "5";
			break;
			case "06":
				couponDay = "6";
			break;
			case "07":
				couponDay = "7";
			break;
			case "08":
				couponDay = "8";
			break;
			case "09":
				couponDay = "9";
			break;						

		}
		// Characters 5 and 6 hold the month and 0 to 3 the year, which assumes the fixed
		// yyyy-MM-dd layout.
		String couponMonth = Character.toString(couponExpiryDate.charAt(5)) + Character.toString(couponExpiryDate.charAt(6));

		String couponYear = couponExpiryDate.substring(0, 4);
		// The four slots are read as days, hours, minutes and seconds, matching the unit strings
		// paired with them below.
		timeLeft  	= Util.getExpireTime(dateEnd);

		// The deal counts as closed only when every unit is below one; textView1 and textView2 are
		// then hidden as well.
		if (timeLeft[0] < 1 && timeLeft[1] <1 && timeLeft[2] <1 && timeLeft[3] < 1)
		{
			daysLeftDetail.setText(getString(R.string.dealclosed));
			// Disable purchase button
			buyDetailButton.setEnabled(false);
			textView1.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
		}
		else
		{
			String strTimeLeft = "";
			// Leading zero units are dropped. {0, 3, 5, 9} takes the hours branch and shows 3
			// hours 5 minutes 9 seconds with the localised unit names, while {2, 0, 0, 0} still
			// shows all four units.
			if (timeLeft[0] > 0)
			{
				strTimeLeft = timeLeft[0] + " " + getString(R.string.timedays) + " " + timeLeft[1] + " " + getString(R.string.timehrs) + " " + timeLeft[2] + " " + getString(R.string.timemin) + " " + timeLeft[3] + " " + getString(R.string.timesecond);
			}

			else if(timeLeft[0] < 1 && timeLeft[1] > 0)
			{
				strTimeLeft = timeLeft[1] + " " + getString(R.string.timehrs) + " " + timeLeft[2] + " " + getString(R.string.timemin) + " " + timeLeft[3] + " " + getString(R.string.timesecond);
			}

			else if(timeLeft[0] < 1 && timeLeft[1] < 1 && timeLeft[2] > 0)
			{
				strTimeLeft = timeLeft[2] + " " + getString(R.string.timemin) + " " + timeLeft[3] + " " + getString(R.string.timesecond);
			}

			else if(timeLeft[0] < 1 && timeLeft[1] < 1 && timeLeft[2] < 1)
			{
				strTimeLeft = timeLeft[3] + " " + getString(R.string.timesecond);
			}
			
			daysLeftDetail.setText(strTimeLeft);
		}
		
		
		//set the month name based on the month number in coupon's expiry date
		switch (couponMonth)
		{
			// Month numbers 01 to 12 become Spanish month names; any other text is shown as it is.
			case "01":
				couponMonth = "enero";
			break;
			case "02":
				couponMonth = "febrero";
			break;
			case "03":
				couponMonth = "marzo";
			break;
			case "04":
				couponMonth = "abril";
			break;
			case "05":
				couponMonth = "mayo";
			break;
			case "06":
				couponMonth = "junio";
			break;
			case "07":
				couponMonth = "julio";
			break;
			case "08":
				couponMonth = "agosto";
			break;
			case "09":
				couponMonth = "septiembre";
			break;
			case "10":
				couponMonth = "octubre";
			break;
			case "11":
				couponMonth = "noviembre";
			break;
			case "12":
				couponMonth = "diciembre";
			break;
		}
		
		// Day "7" and month "03" give "7 de marzo de " followed by the four-digit year and a full
		// stop.
		textExpiresDetail.setText(Html.fromHtml("&Uacute;ltimo d&iacute;a para usar el cup&oacute;n: ")
				+ couponDay + " de " + couponMonth + " de " + couponYear + ".");
				
		// The image URL is set as the view's tag before the view is handed to the download task.
		imageDealDetail.setTag(dDetail.detailImageUrl);
		DownloadImagesTask download = new DownloadImagesTask(this);
		download.execute(imageDealDetail);
		
		// Company latitude & longitude
		cLong = dDetail.compLong;
		cLati = dDetail.compLati;

		// getMapAsync calls onMapReady later, after the coordinates above have been set.
		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapViewLocation);
		mapFragment.getMapAsync(this);

		//Facebook conversion logs
		AppEventsLogger logger = AppEventsLogger.newLogger(getApplication());
		// Parameters for the Facebook viewed-content event: the content type, the deal slug as the
		// ID, and the currency.
		Bundle parameters = new Bundle();

		//Content type
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");

		//Coupon Id
		parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, CouponApplication.getInstance().dDetail.slug);

		//Currency
		parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");

		// Log the viewed deal with its price scaled by currency
		if (CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("$") == 0)
		{
			// Only the "$" and "Q" symbols log an event. A "$" price is divided by 3.0, so 30 logs
			// 10.0; discountedPrice must parse as a double.
			logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, (Double.parseDouble(CouponApplication.getInstance().dDetail.discountedPrice)/3.0),parameters);
		}
		else if (CouponApplication.getInstance().dDetail.dealCurrencySymbol.compareTo("Q") == 0)
		{
			// A "Q" price is divided by 7.7 and then by 3.0, so 23.1 logs 1.0.
			logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, (Double.parseDouble(CouponApplication.getInstance().dDetail.discountedPrice)/7.7/3.0),parameters);
		}

	}

	
	/**
	 * Runs once the fragment's map exists. It turns on the zoom controls, compass, location button
	 * and all gestures, then marks the company named in the deal.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		
		mUiSettings = mMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(true);
		mUiSettings.setScrollGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);
		mUiSettings.setTiltGesturesEnabled(true);
		mUiSettings.setRotateGesturesEnabled(true);
		

		// Get longitude & latitude from the deal detail
		
		LatLng ll = new LatLng(cLati, cLong);
		
		mMap.addMarker(new MarkerOptions().
					   position(ll).
					   title(CouponApplication.getInstance().dDetail.company_name));
			
		mMap.moveCamera(CameraUpdateFactory.newLatLng(ll));
			
		// moveCamera centres on the company at once; animateCamera then zooms smoothly to level 14
		// from there.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 14));

	}
	
	/**
	 * Id 0 makes a titled progress dialog that the user cannot cancel; any other id goes to the
	 * default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 0:
				p = new ProgressDialog(this);
				p.setTitle(getString(R.string.pleasewait));
				p.setCancelable(false);
				return p;	
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Dismisses a dialog created through onCreateDialog, such as id 0.
	 */
	public void closeDialog(int id) {
		dismissDialog(id);
	}
	

	// ===========================================================
	// Methods
	// ===========================================================

	public void performMenuDetailButton(View view)
	{
		if(showPopUpDetail)
		{
			 menuButtonDetailLayout.setVisibility(View.VISIBLE);
			 showPopUpDetail = false;
		}
			
		else
		{
			
			menuButtonDetailLayout.setVisibility(View.GONE);
			showPopUpDetail = true;
		}
	
		
	}
	
	/**
	 * Each menu navigation hides the overlay after starting its screen.
	 */
	public void performMyCouponDetail(View view)
	{
		Intent goToMyCoupon = new Intent(DealDetail.this, MyCoupon.class);
		startActivity(goToMyCoupon);   
		menuButtonDetailLayout.setVisibility(View.GONE);		
	}
	
	public void performMyProfileDetail(View view)
	{
		Intent goToMyProfile = new Intent(DealDetail.this, MyProfile.class);
		startActivity(goToMyProfile);
		menuButtonDetailLayout.setVisibility(View.GONE);
	}
	
	public void performBuyDetail(View view)
	{
		// Opens the purchase screen without putting any extras in the intent.
		Intent goToConfirmPurchase = new Intent(DealDetail.this,ConfirmPurchase.class);
		startActivity(goToConfirmPurchase);		
	}
	
	public void performBackDealDetailView(View view)
	{
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_instance == this)
			_instance = null;
	}

	/**
	 * Lets other screens finish the open deal screen; does nothing when none is open.
	 */
	public static void close ()
	{
		if (_instance != null)
		{
			_instance.finish();
			_instance = null;
		}
	}
	
}
