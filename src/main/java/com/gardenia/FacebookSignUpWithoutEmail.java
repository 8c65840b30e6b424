/*
 * Collects an e-mail address when the Facebook account returned none, then finishes the Facebook
 * registration with it. The name, id, city and first and last names arrive as Intent extras from
 * FacebookSignUp. A typed address that matches emailPattern is sent in the register request. A
 * success response saves the username and an "fb_user_id:" password to Prefs before the profile
 * request, whose response opens Homescreen. Cancel and back close this screen and the other
 * sign-up screens through their static close methods.
 */
package com.gardenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardenia.Util.Util;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;

import org.json.JSONObject;

public class FacebookSignUpWithoutEmail extends BaseActivity implements ResponseListener{

	EditText emailWithoutFacebookSignUp;
	boolean checkInternetConnection;
	MyGlobals myGlobals;
	Handler h = new Handler();
	/**
	 * Most recent screen of this class; onCreate finishes any earlier one, and close() and
	 * onDestroy clear it.
	 */
	static FacebookSignUpWithoutEmail _instance;
	String fbWithoutUsername;
	String fbWithoutId;
	String fbWithoutcity;
	String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-z]+";
	String emailFacebook;
	String fname;
	String lname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_signup_without_email);
		if (_instance != null)
			_instance.finish();
		_instance = this;
		
		emailWithoutFacebookSignUp = (EditText)findViewById(R.id.emailWithoutFacebookSignUp);
		// The field starts with no input type, so no keyboard opens on entry. The first touch
		// switches it to e-mail text input and passes the event to the EditText's own handler so
		// it can take focus. Returning true consumes the touch.
		emailWithoutFacebookSignUp.setInputType(InputType.TYPE_NULL);
		emailWithoutFacebookSignUp.setOnTouchListener(new View.OnTouchListener() {
			
			

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				emailWithoutFacebookSignUp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	            emailWithoutFacebookSignUp.onTouchEvent(event); 
	            return true;
			}
		});
		
		// Keys match the extras FacebookSignUp puts; a missing extra reads as null and is passed
		// to the register URL as such.
		fbWithoutUsername = getIntent().getStringExtra("fbWithoutUsername");
		fbWithoutId = getIntent().getStringExtra("fbWithoutId");
		fbWithoutcity = getIntent().getStringExtra("fbWithoutcity");
		fname = getIntent().getStringExtra("fbfname");
		lname = getIntent().getStringExtra("fblname");
		
		
	}
	
	/**
	 * Finishes FacebookSignUp, SignIn and SignUp as well, so cancelling leaves none of those
	 * screens on the back stack.
	 */
	public void performCancelWithoutFacebookSignUp(View v) {
		FacebookSignUp.close();
		SignIn.close();
		SignUp.close();
		finish();
	}
	
	public void performSignUpWithoutEmail(View v)
	{
		emailFacebook = emailWithoutFacebookSignUp.getEditableText().toString();
		
		// An address that does not match only shows a toast; no request is sent.
		if(!emailFacebook.matches(emailPattern))
		{
			Toast.makeText(FacebookSignUpWithoutEmail.this, getString(R.string.enteremail),
					Toast.LENGTH_LONG).show();
		}
		else{
			showDialog(0);
			Util.requestGetData(Util.getFacebookRegisterUrl(fbWithoutUsername, fbWithoutId, emailFacebook,
					fbWithoutcity, "1", fname, lname),
					FacebookSignUpWithoutEmail.this, REQUEST_REGISTER);
		}
	}
	
	public void showProfileInfo() {
		showDialog(0);
		Util.requestGetData(
				Util.getProfileInfoUrl(Prefs.getInstance().username,
						Prefs.getInstance().userPassword, ""),
				FacebookSignUpWithoutEmail.this, REQUEST_PROFILE_INFORMATION);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
 
	
		// Back closes this screen and several other sign-up screens, then still returns super's
		// result, so the default back handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			close();
			FacebookSignUp.close();
			FacebookEmail.close();
			SignUp.close();
			finish();	
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResponse(Response response, int rid) {
		// Same two-stage handling as FacebookSignUp: a register success saves Prefs and requests
		// the profile, and the profile response opens Homescreen.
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
							// Uses the id from the extras, so the stored password has the same
							// form FacebookSignUp saves when Facebook supplies an e-mail.
							Prefs.getInstance().userPassword = "fb_user_id:" + fbWithoutId;
							Prefs.getInstance().isApplicationLaunched = true;
							Prefs.getInstance().savePrefs(getApplicationContext());
							showProfileInfo();

						} else {
							String message = ja.getString("message");
							Util.showToast(FacebookSignUpWithoutEmail.this, message,
									getString(R.string.error), true, false);
						}

					} catch (Exception e) {
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals
								.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(FacebookSignUpWithoutEmail.this, getString(
									R.string.youdonothaveinternet),
									getString(R.string.error), true, false);
						} else {
							Util.showToast(FacebookSignUpWithoutEmail.this, getString(
									R.string.servicedownmsg),
									getString(R.string.error), true, false);
						}
					}
				}

				if (rid == REQUEST_PROFILE_INFORMATION) {
					try {
						String json = response.getData();
						JSONObject ja = new JSONObject(json);
						CouponApplication.getInstance().profileInfo = ResponseParser
								.parseProfileResponse(response.getData());
						startActivity(new Intent(FacebookSignUpWithoutEmail.this,
								Homescreen.class));
						finish();
					} catch (Exception e) {
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals
								.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(FacebookSignUpWithoutEmail.this, getString(
									R.string.youdonothaveinternet),
									getString(R.string.error), true, false);
						} else {
							Util.showToast(FacebookSignUpWithoutEmail.this, getString(
									R.string.servicedownmsg),
									getString(R.string.error), true, false);
						}
					}
				}
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_instance == this)
			_instance = null;
	}

	static public void close() {
		if (_instance != null) {
			_instance.finish();
			_instance = null;
		}
	}
}
