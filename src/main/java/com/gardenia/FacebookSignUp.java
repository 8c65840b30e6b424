/*
 * Registers a user through a Facebook login. The screen fills a city spinner from the cities list
 * cached on CouponApplication, and once the terms box is checked it starts the Facebook login. On
 * login success a background thread reads the account's name, e-mail and id. It then either sends
 * the register request with the chosen city or, when no e-mail came back, hands the data to
 * FacebookSignUpWithoutEmail. A successful register response saves the username and an
 * "fb_user_id:" password in Prefs, then requests the profile, whose response opens Homescreen; a
 * static _instance lets other screens close this one.
 */
package com.gardenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.gardenia.Util.Util;
import com.gardenia.adp.SpinnerAdapter;
import com.gardenia.model.CitiesResponse;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;
import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;

import org.json.JSONObject;

public class FacebookSignUp extends BaseActivity implements
		ResponseListener, LoginListener {

	Button cancelSignUpButton, signUpButton;
	CheckBox agreeSignUpCheckBox;
	Spinner signUpSpinner;
	String fbId,faceId,email,emailId,userName;
	boolean checkInternetConnection;
	MyGlobals myGlobals;
	Handler h = new Handler();
	/**
	 * Index into cityResponse.cities of the spinner's last selected item; it starts at 0, so the
	 * first city is used until a selection arrives.
	 */
	int selectCityPosition;
	CitiesResponse cityResponse;
	String[] cityNameArray;
	String[] citySlugArray;
	/**
	 * Most recent screen of this class: onCreate finishes any previous one before taking its
	 * place, and close() and onDestroy clear it.
	 */
	static FacebookSignUp _instance;
	Prefs prefs;
	private FBLoginManager fbLoginManager;
	String[] permission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_signup);

		/* keep only one instance of this screen open */
		if (_instance != null)
			_instance.finish();
		_instance = this;

		signUpButton = (Button) findViewById(R.id.signUpButton);
		agreeSignUpCheckBox = (CheckBox) findViewById(R.id.agreeSignUpCheckBox);
		signUpSpinner = (Spinner) findViewById(R.id.signUpSpinner);
		// Needs signUpSpinner bound just above and CouponApplication's citiesResponse already
		// loaded, because getShowSpinner reads its list size at once.
		showSpinner();

	}

	/**
	 * Builds two parallel arrays of equal length from the cached cities, so position i in the
	 * spinner, in cityNameArray and in cityResponse.cities is the same city; three cities give
	 * arrays of length 3.
	 */
	public void getShowSpinner() {
		cityResponse = CouponApplication.getInstance().citiesResponse;
		cityNameArray = new String[cityResponse.cities.size()];
		citySlugArray = new String[cityResponse.cities.size()];

		for (int i = 0; i < cityResponse.cities.size(); i++) {
			cityNameArray[i] = cityResponse.cities.get(i).profileCityName;
			citySlugArray[i] = cityResponse.cities.get(i).profileSlugName;

		}
	}

	public void performCancelSignUp(View v) {
		// Goes back to SignIn and finishes this screen, so back from SignIn does not return here.
		startActivity(new Intent(this, SignIn.class));
		finish();
	}

	public void performSignUpFacebookTermsCondition(View view) {
		Intent i = new Intent(FacebookSignUp.this, TermsConditions.class);
		startActivity(i);
	}

	public void showSpinner() {
		getShowSpinner();
		SpinnerAdapter adapter = new SpinnerAdapter(this, cityNameArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		signUpSpinner.setAdapter(adapter);

		signUpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the position is kept; the city name is looked up again in cityResponse when
				// registering, which relies on the spinner order matching the list order built by
				// getShowSpinner.
				selectCityPosition = position;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	/**
	 * Keeps the sign-up button enabled exactly while the terms box is checked.
	 */
	public void performSignUpCheckBoxAction(View view) {
		if (agreeSignUpCheckBox.isChecked()) {
			signUpButton.setEnabled(true);
		} else {
			signUpButton.setEnabled(false);
		}
	}

	public void performSignUp(View v) {
		// The box is checked again here, so an unchecked box shows the terms toast instead of
		// starting a login.
		if (agreeSignUpCheckBox.isChecked()) {
			// A new manager is built on each tap with the sign_up layout and CouponApplication's
			// permission list; onActivityResult later passes the returned Intent to this same
			// manager.
			fbLoginManager = new FBLoginManager(this,
			              R.layout.sign_up, "YOUR_FACEBOOK_APP_ID",
			              CouponApplication.permissions);
			 if(fbLoginManager.existsSavedFacebook()){
			        fbLoginManager.login();
			 }else{
			        fbLoginManager.login();
			 }

		} else {
			Toast.makeText(this, getString(R.string.agreetandc),
					Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Called from the login thread, so the progress dialog is posted to h. An e-mail that is
	 * neither null nor empty goes straight into the register request along with the selected
	 * city's profileCityName. Otherwise the name, id, city and first and last names are passed on
	 * to FacebookSignUpWithoutEmail, which sends the same request once the user has typed an
	 * address.
	 */
	public void signUpFacebook(String userFullName, String email, String id,String fbfname,String fblastname) {
		h.post(new Runnable() {

			@Override
			public void run() {
				showDialog(0);
			}
		});


		if (email != null && !email.equals("")) {
			Util.requestGetData(Util.getFacebookRegisterUrl(userFullName, id, email,
					cityResponse.cities.get(selectCityPosition).profileCityName, "1", fbfname, fblastname),
					FacebookSignUp.this, REQUEST_REGISTER);
			
		} else {
			// no e-mail from Facebook: ask the user for one
			String citySel=cityResponse.cities.get(selectCityPosition).profileCityName;
			// These extra keys must match the ones FacebookSignUpWithoutEmail.onCreate reads.
			Intent i=new Intent(this,FacebookSignUpWithoutEmail.class);						
			i.putExtra("fbWithoutUsername", userFullName);
			i.putExtra("fbWithoutId", id);
			i.putExtra("fbWithoutcity", citySel);
			i.putExtra("fbfname", fbfname);
			i.putExtra("fblname", fblastname);
			startActivity(i);
			
		}
		
	}
	/**
	 * Relies on fbLoginManager having been created by performSignUp before the login screen
	 * returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 fbLoginManager.setPermissions(permission);
		  fbLoginManager.loginSuccess(data);
	}

	/**
	 * The account lookup runs on a new thread so the network call stays off the main thread, and
	 * dialog changes go through showDlg and hideDlg, which post to h. Any exception in that thread
	 * only hides the dialog, so the user stays on this screen.
	 */
	@Override
	public void loginSuccess(Facebook facebook) {
	    
		try
		{
			new Thread (new Runnable() {
	            public void run() {
	            try{
					
					showDlg();
					GraphApi graphApi = new GraphApi(facebook);

					User user = graphApi.getMyAccountInfo();

					userName = user.getName();
					// Spaces are removed from the full name, so "A B" is sent as "AB"; first or
					// last names that are null are passed as "".
					userName = userName.replace(" ", "");  

					email = user.getEmail();
					fbId=user.getId();
					hideDlg();
					signUpFacebook(userName, email, fbId,user.getFirst_name()==null? "" :user.getFirst_name(),user.getLast_name()==null? "" :user.getLast_name());
					
	            }
	                catch(Exception e)
	                {
	                	hideDlg();
	                }
			}
	            }).start(); 
		}
		catch(Exception e)
		{
			Log.d("TAG: ", e.toString());
		}
		
	}

	@Override
	public void logoutSuccess() {
		fbLoginManager.displayToast("Logout Success!");
	}

	@Override
	public void loginFail() {
		fbLoginManager.displayToast("Login Epic Failed!");
	}

	@Override
	public void onResponse(Response response, int rid) {
		// Handling is posted to h so that dialogs, toasts and activity starts run on the thread
		// that owns the handler; closeDialog runs first for every response id.
		h.post(new Runnable() {

			@Override
			public void run() {
				closeDialog(0);
				if (rid == REQUEST_REGISTER) {
					try {
						String json = response.getData();
						JSONObject ja = new JSONObject(json);
						if (ja.getString("result").equalsIgnoreCase(
								"success")) {
							Prefs.getInstance().username = ja
									.getString("username");
							// The password saved is "fb_user_id:" followed by the Facebook id, for
							// example "fb_user_id:123"; FirstActivity sends this same pair to
							// fetch the profile on later launches.
							Prefs.getInstance().userPassword = "fb_user_id:" + fbId;
							Prefs.getInstance().isApplicationLaunched = true;
							// Prefs are saved before showProfileInfo because the profile URL is
							// built from Prefs' username and userPassword.
							Prefs.getInstance().savePrefs(getApplicationContext());
							showProfileInfo();

						} else {
							String message = ja.getString("message");
							Util.showToast(FacebookSignUp.this, message,
									getString(R.string.error), true, false);
						}

					} catch (Exception e) {
						// Any failure, including a missing "result" or "message" key, shows the
						// no-internet message when there is no connection and the service-down
						// message otherwise.
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals
								.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(FacebookSignUp.this, getString(
									R.string.youdonothaveinternet),
									getString(R.string.error), true, false);
						} else {
							Util.showToast(FacebookSignUp.this, getString(
									R.string.servicedownmsg),
									getString(R.string.error), true, false);
						}
					}
				}

				if (rid == REQUEST_PROFILE_INFORMATION) {
					try {
						String json = response.getData();
						// Parsing into ja makes data that is not JSON throw into the catch before
						// the profile parser runs.
						JSONObject ja = new JSONObject(json);
						CouponApplication.getInstance().profileInfo = ResponseParser
								.parseProfileResponse(response.getData());
						startActivity(new Intent(FacebookSignUp.this,
								Homescreen.class));
						finish();
					} catch (Exception e) {
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals
								.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(FacebookSignUp.this, getString(
									R.string.youdonothaveinternet),
									getString(R.string.error), true, false);
						} else {
							Util.showToast(FacebookSignUp.this, getString(
									R.string.servicedownmsg),
									getString(R.string.error), true, false);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Second request of the register flow; its response arrives in onResponse under
	 * REQUEST_PROFILE_INFORMATION.
	 */
	public void showProfileInfo() {
		showDialog(0);
		Util.requestGetData(
				Util.getProfileInfoUrl(Prefs.getInstance().username,
						Prefs.getInstance().userPassword, ""),
				FacebookSignUp.this, REQUEST_PROFILE_INFORMATION);
	}
	
	/**
	 * showDlg and hideDlg let the login thread show or close dialog 0 by posting to h instead of
	 * touching the UI directly.
	 */
	public void showDlg(){
		
		h.post(new Runnable() {
			
			@Override
			public void run() {
				showDialog(0);
				
			}
		});
	}
	
	public void hideDlg(){
		
		h.post(new Runnable() {
			
			@Override
			public void run() {
				closeDialog(0);
				
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_instance == this)
			_instance = null;
	}

	/**
	 * Static so that other screens can finish this one without holding a reference, as
	 * FacebookSignUpWithoutEmail's cancel and back handlers do.
	 */
	static public void close() {
		if (_instance != null) {
			_instance.finish();
			_instance = null;
		}
	}
}
