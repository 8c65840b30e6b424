/*
 * Finishes a Facebook sign-in once the user has picked a city. onCreate reads the Facebook
 * identity from the intent extras and fills the spinner from the application's loaded city list.
 * performSignInFB sends a login request with the selected city, and onResponse handles the reply
 * on the main thread. A successful login saves the username and a password built from the Facebook
 * ID, then requests the profile; the parsed profile is stored in the application before the home
 * screen opens. A failure in either step shows a no-internet or service-down message, chosen by a
 * connection check.
 */
package com.gardenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Spinner;

import com.gardenia.Util.Util;
import com.gardenia.adp.SpinnerAdapter;
import com.gardenia.model.CitiesResponse;
import com.gardenia.model.ProfileInfo;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;

import org.json.JSONObject;

/**
*
 * Lets a Facebook user pick a city and sign in. 
 *
 */
public class FacebookEmail extends BaseActivity implements ResponseListener 
{
	// ===========================================================
	// Fields
	// ===========================================================
	
	static	FacebookEmail 	_instance					= null;
	
	String 				userFacebook, facebookEmail, facebookId, email;
	
	
	ProfileInfo			profileInfo;
	
	CitiesResponse 		cityResponse;
	
	Prefs 				prefs;
	 
	/**
	 * Parallel arrays filled in the same order as the city list, so spinner position i indexes
	 * both.
	 */
	String[]			cityNameArray, citySlugArray;
	
	MyGlobals 			myGlobals;
	
	boolean 			checkInternetConnection;
	
	String fname, lname; // first name / last name from Facebook
	
	Spinner 			citySpinner;
	
	Handler h 			= new Handler();
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.facebook_email);
		// A newer instance finishes the previous one, so only one is kept.
		if (_instance != null)
			_instance.finish();
		_instance = this;
		
		citySpinner		= (Spinner)findViewById(R.id.cityspinner); 		// Cities spinner object
		userFacebook 	= getIntent().getStringExtra("userFacebook"); 	// Facebook user
		facebookId 		= getIntent().getStringExtra("facebookId"); 	// Facebook ID
		facebookEmail 	= getIntent().getStringExtra("facebookemail");	// Facebook email
		fname			= getIntent().getStringExtra("fbfname");		// FB first name
		lname			= getIntent().getStringExtra("fblname");		// FB last name
		showSpinner();
	}
	
	/**
	 * Reads the cities already loaded into the application. The arrays hold one entry per city,
	 * and an empty list gives an empty spinner.
	 */
	public void getShowSpinner()
	{
		// Populate the spinner with cities
		int i=0;
		cityResponse = CouponApplication.getInstance().citiesResponse;
		cityNameArray 	= new String[cityResponse.cities.size()];
		citySlugArray 	= new String[cityResponse.cities.size()];
		
		while (i < cityResponse.cities.size())
		{
			cityNameArray[i] 	= cityResponse.cities.get(i).profileCityName;
			citySlugArray[i] 	= cityResponse.cities.get(i).profileSlugName;
			
			i++;
		}
	}
	
	public void showSpinner()
	{
		getShowSpinner();
		
		SpinnerAdapter adp;
		adp = new SpinnerAdapter( FacebookEmail.this, cityNameArray);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(adp);
	}
	
	/**
	 * The selected position indexes cityNameArray, so the city's display name, not its slug, is
	 * sent with the Facebook user, ID, email and names.
	 */
	public void performSignInFB(View view)
	{
		showDialog(0);
				
		// Includes Facebook first & last name
		
		Util.requestGetData(Util.getLoginFBUrl(userFacebook,facebookId,facebookEmail,cityNameArray[citySpinner.getSelectedItemPosition()],fname, lname),FacebookEmail.this,REQUEST_FACEBOOK_LOGIN);
	}
	
	public void performCancelSignIn(View view)
	{

		finish();		
	}
	
	public void showUpdateInfo ()
	{
	
		showDialog(0);
	
		// Handled in onResponse for response ID 3
		Util.requestGetData(Util.getProfileInfoUrl(Prefs.getInstance().username, Prefs.getInstance().userPassword, ""), FacebookEmail.this, REQUEST_PROFILE_INFORMATION);		
		
	}

	@Override
	public void onResponse(final Response r, final int rid) {

	// Posting to the Handler created with the activity moves the dialog and UI work onto its
	// thread, whatever thread the callback arrives on.
	h.post(new Runnable() {
		@Override
		public void run () {
			closeDialog(0);
			if (rid == REQUEST_FACEBOOK_LOGIN)
			{
				try
				{
					String data=r.getData();
					JSONObject jsonObject = new JSONObject(data);
					// Any result other than success shows the server's message field as an error
					// toast.
					if(jsonObject.getString("result").equalsIgnoreCase("success"))
					{
						Prefs.getInstance().username = jsonObject.getString("username");
						// The password is stored as "fb_user_id:" followed by the Facebook ID, and
						// the prefs are saved before the profile request, which reads these
						// credentials back from Prefs.
						Prefs.getInstance().userPassword = "fb_user_id:" + facebookId;
						Prefs.getInstance().isApplicationLaunched = true;
						Prefs.getInstance().savePrefs(getApplicationContext());
						showUpdateInfo();
					}
				
					else
					{
						Util.showToast(FacebookEmail.this, jsonObject.getString("message"), getString(R.string.error), true, false);
					}
				}
				catch (Exception e)
				{
					// A JSON error or a missing field ends up here; the connection check decides
					// which message is shown.
					myGlobals = new MyGlobals(getApplicationContext());
					checkInternetConnection = myGlobals.checkInternetConnection();
					
					if (!checkInternetConnection)
					{
						// if no connection
						Util.showToast(FacebookEmail.this,getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);
					}
					else
					{
						// If service not available
						Util.showToast(FacebookEmail.this,getString(R.string.servicedownmsg), getString(R.string.error), true, false);
					}
				}
			}
			// Checked separately from the login branch; only the profile response matches it.
			if(rid == REQUEST_PROFILE_INFORMATION)
			{
				try 
				{
					String data = r.getData();
					JSONObject jsonObject = new JSONObject(data);

					// The home screen starts and this screen finishes only after parsing succeeds;
					// a parse error keeps the user here and shows a toast.
					profileInfo = ResponseParser.parseProfileResponse(r.getData());
					
					CouponApplication.getInstance().profileInfo = profileInfo;
				
					startActivity(new Intent(FacebookEmail.this, com.gardenia.Homescreen.class));
					finish();
				}
			
				catch (Exception e)
				{
					myGlobals = new MyGlobals(getApplicationContext());
					checkInternetConnection = myGlobals.checkInternetConnection();
				
					if (!checkInternetConnection)
					{
						// if no connection
						Util.showToast(FacebookEmail.this,getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);
					}
					else
					{
						// If service not available
						Util.showToast(FacebookEmail.this,getString(R.string.servicedownmsg), getString(R.string.error), true, false);
					}
				}
			}						
		}
	});
		
}

	// ===========================================================
	// Methods
	// ===========================================================
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_instance == this)
			_instance = null;
	}

	public static void close ()
	{
		// Unlike onDestroy, close clears the reference even when no instance is open.
		if (_instance != null)
		{
			_instance.finish();
		}
		_instance = null;
	}
	
}
