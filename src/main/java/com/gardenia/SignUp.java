/*
 * Registers a new account by e-mail and then signs it in. onCreate fills the spinner from the
 * application's already loaded cities, in list order, so a spinner position indexes cityNameArray.
 * A successful register answer saves the returned username and the typed password to Prefs, then
 * triggers a profile request. That answer is stored in CouponApplication before Homescreen starts.
 * The static _instance keeps at most one SignUp open and lets close() finish it from elsewhere.
 */
package com.gardenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.gardenia.Util.Util;
import com.gardenia.adp.SpinnerAdapter;
import com.gardenia.model.CitiesResponse;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;

import org.json.JSONObject;

public class SignUp extends BaseActivity implements ResponseListener {

	EditText nameSignUpText, emailSignUpText, passwordSignUpText;
	Spinner citySignUpSpinner;
	CheckBox agreeSignUpCheckBox;
	String[] cityNameArray;
	/**
	 * Kept from the last register click so the success answer, which arrives later, can store it.
	 */
	String password;
	Handler h = new Handler();
	static SignUp _instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);

		/* keep only one instance of this screen open */
		if (_instance != null)
			_instance.finish();
		_instance = this;

		nameSignUpText = (EditText) findViewById(R.id.nameSignUpText);
		emailSignUpText = (EditText) findViewById(R.id.emailSignUpText);
		passwordSignUpText = (EditText) findViewById(R.id.passwordSignUpText);
		citySignUpSpinner = (Spinner) findViewById(R.id.citySignUpSpinner);
		agreeSignUpCheckBox = (CheckBox) findViewById(R.id.agreeSignUpCheckBox);

		CitiesResponse cityResponse = CouponApplication.getInstance().citiesResponse;
		// Requires citiesResponse to be loaded before this screen is created.
		cityNameArray = new String[cityResponse.cities.size()];
		for (int i = 0; i < cityResponse.cities.size(); i++) {
			cityNameArray[i] = cityResponse.cities.get(i).profileCityName;
		}
		SpinnerAdapter adapter = new SpinnerAdapter(this, cityNameArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySignUpSpinner.setAdapter(adapter);
	}

	public void performRegisterSignUp(View v) {
		String name = nameSignUpText.getEditableText().toString();
		String email = emailSignUpText.getEditableText().toString();
		password = passwordSignUpText.getEditableText().toString();
		// Only the first failed check is toasted; nothing is sent until all four pass, the terms
		// box included.
		if (name.equals("")) {
			Toast.makeText(this, getString(R.string.signupentername), Toast.LENGTH_LONG).show();
		} else if (email.equals("")) {
			Toast.makeText(this, getString(R.string.enteremail), Toast.LENGTH_LONG).show();
		} else if (password.equals("")) {
			Toast.makeText(this, getString(R.string.enterpass), Toast.LENGTH_LONG).show();
		} else if (!agreeSignUpCheckBox.isChecked()) {
			Toast.makeText(this, getString(R.string.agreetandc), Toast.LENGTH_LONG).show();
		} else {
			showDialog(0);
			// The spinner position picks the same index in cityNameArray, so the city's display
			// name is sent.
			Util.requestGetData(Util.getRegisterUrl(name, email, password,
					cityNameArray[citySignUpSpinner.getSelectedItemPosition()]), this, REQUEST_REGISTER);
		}
	}

	public void performCancelEmailSignUp(View v) {
		startActivity(new Intent(this, SignIn.class));
		finish();
	}

	public void performFacebookSignUp(View v) {
		startActivity(new Intent(this, FacebookSignUp.class));
	}

	public void performSignUpTermsConditions(View v) {
		startActivity(new Intent(this, TermsConditions.class));
	}

	public void showProfileInfo() {
		// Second step after a successful register: fetches the profile with the credentials just
		// saved and an empty city.
		showDialog(0);
		Util.requestGetData(Util.getProfileInfoUrl(Prefs.getInstance().username,
				Prefs.getInstance().userPassword, ""), this, REQUEST_PROFILE_INFORMATION);
	}

	@Override
	public void onResponse(final Response response, final int rid) {
		h.post(new Runnable() {

			public void run() {
				closeDialog(0);
				try {
					JSONObject json = new JSONObject(response.getData());
					if (rid == REQUEST_REGISTER) {
						if (json.getString("result").equalsIgnoreCase("success")) {
							Prefs.getInstance().username = json.getString("username");
							// Kept with its kind prefix; Util's builders split at the colon to
							// name the parameter.
							Prefs.getInstance().userPassword = "password:" + password;
							Prefs.getInstance().isApplicationLaunched = true;
							Prefs.getInstance().savePrefs(getApplicationContext());
							showProfileInfo();
						} else {
							Util.showToast(SignUp.this, json.getString("message"), getString(R.string.error), true, false);
						}
					}
					// A separate check, not an else; the profile data itself is parsed by
					// ResponseParser.
					if (rid == REQUEST_PROFILE_INFORMATION) {
						CouponApplication.getInstance().profileInfo = ResponseParser.parseProfileResponse(response.getData());
						startActivity(new Intent(SignUp.this, Homescreen.class));
						finish();
					}
				} catch (Exception e) {
					// Any parse failure or missing key, for either request, is shown as a
					// connection problem.
					showConnectionError();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A replacement's onCreate sets _instance before this screen's onDestroy runs, so only the
		// current holder clears it.
		if (_instance == this)
			_instance = null;
	}

	/**
	 * Finishes the open sign-up screen, if there is one, from outside it.
	 */
	static public void close() {
		if (_instance != null) {
			_instance.finish();
			_instance = null;
		}
	}
}
