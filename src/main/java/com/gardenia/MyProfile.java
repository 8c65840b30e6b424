/*
 * Shows the signed-in user's profile and lets them choose a deal-notification city and
 * notification toggles, and also runs a live connectivity dashboard on the same screen. onCreate
 * reads a raw JSON resource into four parallel connection lists, then starts two background
 * threads. Each thread only posts work to the UI thread: one rebuilds the ping rows and launches
 * an HTTP or ICMP check per connection every 10 seconds, and the other refreshes a clock every
 * second. Profile load and save go out through Util.requestGetData, and both come back to
 * onResponse, which moves them onto the main thread through a Handler. A Wi-Fi state receiver is
 * live only between onResume and onPause, and onDestroy stops the threads through volatile flags.
 */
package com.gardenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardenia.Util.CustomDialog;
import com.gardenia.Util.DialogButtonListener;
import com.gardenia.Util.Util;
import com.gardenia.adp.SpinnerAdapter;
import com.gardenia.model.CitiesResponse;
import com.gardenia.model.ProfileInfo;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the ResponseListener for both the profile-information and update-profile requests,
 * and told apart in onResponse by request code.
 */
public class MyProfile extends BaseActivity implements ResponseListener {
	int position;
	MyGlobals myGlobals;
	TextView myProfileUsername, myProfileClubPoints, myProfileSaldo;
	Spinner myProfileCitySpinner;
	SpinnerAdapter citiesAdapter;
	CheckBox newDealNotificationCheckBox, isAgreeNotificationCheckBox;
	CheckBox makeNotificationCheckBox, nearbyDealNotificationCheckBox;
	Button myProfileSave, myProfileCancel;
	TextView myProfileTermsConditions;
	Prefs prefs;
	ProfileInfo profileIn;
	CitiesResponse cityResponse;
	String[] cityNameArray, citySlugArray;
	String androidId;
	String citySelectSlug, city;
	int selectCityPosition;
	boolean checkInternetConnection;
	int pos, citypos, pos1;
	boolean isFirst;
	boolean isSecond = true;
	private ImageView img;

	/**
	 * Volatile so that the worker loops see the value that onDestroy writes from the main thread;
	 * each loop checks its flag once per iteration.
	 */
	volatile boolean m_bStatusThreadStop,m_bClockThreadStop; // stop thread indicator
	Thread m_statusThread,m_clockThread; // status and clock threads
	private static int timeoutConnection = 5000; // 5sec
	private static int timeoutSocket = 5000; // 5sec
	/**
	 * Passed to InetAddress.isReachable by pingICMP as its timeout in milliseconds.
	 */
	private static Integer timeoutReachable = 5000; // 5sec
	Handler h=new Handler();
	/**
	 * Sleep in milliseconds between status refreshes, so the ping rows are rebuilt and re-probed
	 * about every 10 seconds.
	 */
	private static Integer updateInterval = 10000; // 10sec
	/**
	 * Static, so it is shared by every instance of this screen and parsed again on each onCreate.
	 */
	private static JSONArray connectionFileJson = null;
	private static String connectionFileTxt = "";
	/**
	 * Row i belongs to connection i; column 0 is the name, column 1 the URL and column 2 the probe
	 * result, so at most 20 connections fit.
	 */
	private static TextView[][] pingTextView = new TextView[20][3];
	/**
	 * Index 0 is used for every success state and index 1 for every failure state in the labels
	 * below.
	 */
	private static String[] textColor = {"#5d9356",//green
			"#ff0000"}; //red
	/**
	 * The four lists are parallel, so the same index describes one connection; a type of 1 selects
	 * an HTTP probe and any other value selects ICMP.
	 */
	ArrayList<Integer> pingType = new ArrayList<Integer>();
	ArrayList<String> connName = new ArrayList<String>();
	ArrayList<String> connURL = new ArrayList<String>();
	ArrayList<String> response = new ArrayList<String>();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile);
		// Sent with the save request as the device identifier.
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		pingType.clear();
		connName.clear();
		connURL.clear();
		response.clear();


		try {
			// available() is used as the whole resource size. If reading throws, connectionFileTxt
			// keeps its previous static value, and a parse failure below leaves the lists empty,
			// so no ping rows are drawn.
			InputStream inputStream = getResources().openRawResource(R.raw.connectionfile);
			byte[] inputData = new byte[inputStream.available()];
			inputStream.read(inputData);
			inputStream.close();
			connectionFileTxt = new String(inputData);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Expects a top-level array of arrays, each inner array holding single-key objects;
			// jsonGetter2 pulls out type, name, url and res from each inner array.
			connectionFileJson = new JSONArray(connectionFileTxt);

			int j;
			for (j=0; j<connectionFileJson.length(); j++) {
				int type =  (Integer) jsonGetter2(connectionFileJson.getJSONArray(j),"type");
				pingType.add(type);
				String name =  jsonGetter2(connectionFileJson.getJSONArray(j),"name").toString();
				connName.add(name);
				String url =  jsonGetter2(connectionFileJson.getJSONArray(j),"url").toString();
				connURL.add(url);
				String res =  jsonGetter2(connectionFileJson.getJSONArray(j),"res").toString();
				response.add(res);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The threads start before the views are looked up, but runOnUiThread from a worker queues
		// its runnable behind this onCreate, so the first update finds the inflated layout.
		createAndRunStatusThread(this);
		createAndRunClockThread(this);

		myProfileUsername = (TextView) findViewById(R.id.myProfileUsername);
		myProfileClubPoints = (TextView) findViewById(R.id.myProfileClubPoints);
		myProfileSaldo = (TextView) findViewById(R.id.myProfileSaldo);
		myProfileCitySpinner = (Spinner) findViewById(R.id.myProfileCitySpinner);
		newDealNotificationCheckBox = (CheckBox) findViewById(R.id.newDealNotificationCheckBox);
		makeNotificationCheckBox = (CheckBox) findViewById(R.id.makeNotificationCheckBox);
		nearbyDealNotificationCheckBox=(CheckBox)findViewById(R.id.nearbyDealNotificationCheckBox);
		myProfileSave = (Button) findViewById(R.id.myProfileSave);
		checkBoxStatus();

		// Both arrays follow the order of cityResponse.cities, so a spinner position indexes the
		// city list and citySlugArray alike.
		cityResponse = CouponApplication.getInstance().citiesResponse;

		cityNameArray = new String[cityResponse.cities.size()];
		citySlugArray = new String[cityResponse.cities.size()];
		for (int i = 0; i < cityResponse.cities.size(); i++) {
			cityNameArray[i] = cityResponse.cities.get(i).profileCityName;
			citySlugArray[i] = cityResponse.cities.get(i).profileSlugName;
		}
		citiesAdapter = new SpinnerAdapter(MyProfile.this, cityNameArray);
		citiesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		myProfileCitySpinner.setAdapter(citiesAdapter);

		// These three checkboxes start from saved preferences; changes stay on screen and are
		// written back only after a successful save.
		newDealNotificationCheckBox.setChecked(Prefs.getInstance().isNewDealNoti);
		makeNotificationCheckBox.setChecked(Prefs.getInstance().isMakeNoti);
		nearbyDealNotificationCheckBox.setChecked(Prefs.getInstance().isNearByDealNoti);
		// The listener only re-applies the new checked state and persists nothing.
		nearbyDealNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nearbyDealNotificationCheckBox.setChecked(isChecked);
			}
		});




		// Fetches the profile; its response selects the saved city in the spinner through
		// showList.
		handleRequest();

	}

	/**
	 * Shows the supplicant state: COMPLETED in green, SCANNING or DISCONNECTED in red, and any
	 * other state leaves the text unchanged. It then refreshes the network labels and ignores the
	 * returned boolean.
	 */
	BroadcastReceiver wifiStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			TextView textBroadcastReceiver = (TextView) findViewById(R.id.textBroadcastReceiver);

			WifiManager manager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);

			SupplicantState state = manager.getConnectionInfo().getSupplicantState();

			if (state.equals(SupplicantState.COMPLETED)) {
				textBroadcastReceiver.setText(getString(R.string.connected));
				textBroadcastReceiver.setTextColor(Color.parseColor(textColor[0]));
			} else if (state.equals(SupplicantState.SCANNING)) {
				textBroadcastReceiver.setText(getString(R.string.scanning));
				textBroadcastReceiver.setTextColor(Color.parseColor(textColor[1]));
			} else if (state.equals(SupplicantState.DISCONNECTED)) {
				textBroadcastReceiver.setText(getString(R.string.notconnected));
				textBroadcastReceiver.setTextColor(Color.parseColor(textColor[1]));
			}
			checkInternetConnection();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// This action string is the supplicant state change broadcast; registering here and
		// unregistering in onPause keeps the receiver active only while the screen is in the
		// foreground.
		IntentFilter intentFilter = new IntentFilter("android.net.wifi.supplicant.STATE_CHANGE");

		registerReceiver(wifiStatusReceiver, intentFilter);

	}

	@Override
	public void onPause() {
		unregisterReceiver(wifiStatusReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The threads are not interrupted, so each one exits only after its current sleep ends,
		// which can take up to 10 seconds for the status thread.
		m_bStatusThreadStop = true;
		m_bClockThreadStop = true;
		super.onDestroy();
	}

	/**
	 * Scans every object in the array, so if several carry argName, the last one wins; for example
	 * [{"name":"A"},{"name":"B"}] yields "B". It returns null when no object has the key, and
	 * entries that are not objects are logged and skipped.
	 */
	private Object jsonGetter2(JSONArray argArray,String argName)
	{
		Object o=null;
		for(int i=0;i<argArray.length();i++){
			try {
				JSONObject object=argArray.getJSONObject(i);
				if(object.has(argName))
				{
					o=object.get(argName);
				}
			} catch (JSONException e) {
				Log.v("jsonGetter2 Exception",e.toString());
			}
		}
		return o;
	}

	/**
	 * Each pass queues one status update on the UI thread and then sleeps for updateInterval. An
	 * interrupt ends the loop and reports through messageBox, which moves to the UI thread on its
	 * own.
	 */
	public void createAndRunStatusThread(final Activity act)
	{
		m_bStatusThreadStop = false;
		m_statusThread = new Thread(new Runnable() {
			public void run() {
				while(!m_bStatusThreadStop)
				{
					try
					{
						act.runOnUiThread(new Runnable() {
							public void run()
							{
								updateConnectionStatus();
							}
						});
						Thread.sleep(updateInterval);
					}
					catch(InterruptedException e)
					{
						m_bStatusThreadStop = true;
						messageBox(act,"Exception in status thread: "+e.toString() + " - " +e.getMessage(),"createAndRunStatusThread Error");
					}
				}
			}

		});

		m_statusThread.start();
	}

	/**
	 * Runs on the UI thread. The indicator is reset, then set to online or busy from
	 * checkInternetConnection. Every row is then rebuilt from scratch with new TextViews, and one
	 * probe task is started per connection; each task later fills column 2 of its row.
	 */
	private void updateConnectionStatus() {

		img = (ImageView)findViewById(R.id.image1);
		img.setBackgroundResource(R.drawable.presence_invisible);

		if(checkInternetConnection()){
			img.setBackgroundResource(R.drawable.presence_online);

		}

		else{
			img.setBackgroundResource(R.drawable.presence_busy);
		}

		LinearLayout insertPings = (LinearLayout) findViewById(R.id.insertPings);
		insertPings.removeAllViews();
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parms.setMargins(5,5,5,5);
		parms.gravity = Gravity.CENTER;
		// Each cell takes 30% of the screen width; for example, on a 1080-pixel-wide screen each
		// cell is 324 pixels.
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.30f);
		LinearLayout.LayoutParams parms1 = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		parms1.setMargins(5,5,5,5);
		parms1.gravity = Gravity.CENTER;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.scaledDensity;

		for (int i = 0; i < connName.size(); i++) {
			LinearLayout row = new LinearLayout(this);
			for (int k = 0; k < 3; k++) {
				pingTextView[i][k] = new TextView(this);
				row.addView(pingTextView[i][k], parms1);
			}
			pingTextView[i][0].setText(connName.get(i));
			pingTextView[i][1].setText(connURL.get(i));
			insertPings.addView(row, parms);
			// Type 1 uses an HTTP GET; any other type uses an InetAddress reachability check.
			if (pingType.get(i) == 1) {
				new pingHTTP(connURL.get(i), i).execute();
			} else {
				new pingICMP(connURL.get(i), i).execute();
			}
		}
		//---------------------------Update time------------------------------------

		TextView textTime = (TextView) findViewById(R.id.textUpdate);
		// textUpdate records when the last status refresh ran, while textTime below is the ticking
		// clock.
		textTime.setText(GetTime());

	}


	/**
	 * Returns true only when there is an active network that is both available and connected, and
	 * it updates the type, availability and connection labels on every path.
	 */
	private boolean checkInternetConnection(){
		ConnectivityManager connection = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connection.getActiveNetworkInfo();

		TextView textType = (TextView) findViewById(R.id.textType);
		TextView textAvail = (TextView) findViewById(R.id.textAvail);
		TextView textConn = (TextView) findViewById(R.id.textConn);
		// Only type names equal to WIFI or MOBILE, ignoring case, replace this default; any other
		// type name stays shown as unknown.
		textType.setText(getString(R.string.unknown));

		if (  connection != null  && networkInfo != null ){

			if(networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
				textType.setText(getString(R.string.wifi));
			if(networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
				textType.setText(getString(R.string.mobile));

			if(networkInfo.isAvailable()) {
				textAvail.setText(getString(R.string.availablenetworks));
				textAvail.setTextColor(Color.parseColor(textColor[0]));

				if(networkInfo.isConnected() ) {
					textConn.setText(getString(R.string.connected));
					textConn.setTextColor(Color.parseColor(textColor[0]));
					return true;
				}
				else {
					textConn.setText(getString(R.string.notconnected));
					textConn.setTextColor(Color.parseColor(textColor[1]));
					return false;
				}
			}
			else
			{	textAvail.setText(getString(R.string.notavailable));
				textAvail.setTextColor(Color.parseColor(textColor[1]));
				return false;
			}

		}
		else
		textType.setText(getString(R.string.unknown));
		// Every path inside the non-null branch returns, so these lines run only when there is no
		// active network information.
		textConn.setText(getString(R.string.notconnected));
		textConn.setTextColor(Color.parseColor(textColor[1]));
		textAvail.setText(getString(R.string.notavailable));
		textAvail.setTextColor(Color.parseColor(textColor[1]));
		return false;

	}

	/**
	 * Builds a zero-padded 24-hour local time; for example, 9 hours, 5 minutes and 3 seconds gives
	 * "09:05:03".
	 */
	public static String GetTime(){
		Date dt = new Date();
		int hours   = dt.getHours();
		int minutes = dt.getMinutes();
		int seconds = dt.getSeconds();
		return String.format("%02d",hours)+":"+String.format("%02d",minutes)+":"+String.format("%02d",seconds);
	}

	/**
	 * Callable from any thread because the dialog is built inside runOnUiThread. The dialog is not
	 * cancelable, so only its Back button dismisses it.
	 */
	public void messageBox(final Context context, final String message,final String title){


		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(title);
				alertDialog.setIcon(android.R.drawable.stat_sys_warning);
				alertDialog.setMessage(message);
				alertDialog.setCancelable(false);
				alertDialog.setButton("Back", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						alertDialog.cancel();

					}

				});

				alertDialog.show();

			}
		});


	}

	/**
	 * Same pattern as the status thread, but it updates the clock label once every 1000
	 * milliseconds.
	 */
	public void createAndRunClockThread(final Activity act)
	{
		m_bClockThreadStop = false;
		m_clockThread = new Thread(new Runnable() {
			public void run() {
				while(!m_bClockThreadStop)
				{
					try
					{
						act.runOnUiThread(new Runnable() {
							public void run()
							{
								updateClock();
							}
						});
						Thread.sleep(1000);
					}
					catch(InterruptedException e)
					{
						m_bClockThreadStop = true;
						messageBox(act,"Exception in clock thread: "+e.toString() + " - " +e.getMessage(),"createAndRunClockThread Error");

					}
				}
			}

		});

		m_clockThread.start();
	}

	private void updateClock()
	{

		TextView textTime = (TextView)findViewById(R.id.textTime);
		textTime.setText(GetTime());

	}

	public void handleRequest() {
		// Progress dialog 0 is closed in onResponse, whichever request code comes back.
		showDialog(0);
		Util.requestGetData(Util.getProfileInfoUrl(Prefs.getInstance().username,
				Prefs.getInstance().userPassword, ""), this, REQUEST_PROFILE_INFORMATION);
	}

	public void performMyProfileTermsConditions(View v) {
		Intent i = new Intent(this, TermsConditions.class);
		startActivity(i);
	}

	public void performBackMyProfile(View v) {
		finish();
	}

	public void performContactUsMyProfile(View v) {
		Intent i = new Intent(this, ContactUs.class);
		startActivity(i);
	}

	/**
	 * On "yes", the notification preferences go back to their defaults (nearby and new-deal on,
	 * make-notification off), the credentials are blanked and saved, and the app unsubscribes from
	 * two fixed topics plus every city slug. It then closes the other listed screens and opens
	 * SignIn. Any other button text does nothing here.
	 */
	public void performMyProfileLogout(View v) {

		CustomDialog customDialog = new CustomDialog(this,
				getString(R.string.message),
				getString(R.string.logoutmessage), new String[] {
				getString(R.string.no),
				getString(R.string.yes) }, new DialogButtonListener() {

			@Override
			public void setOnButtonClicked(String text) {
				if (text.equals(getString(R.string.yes))) {
					Prefs.getInstance().isApplicationLaunched = false;
					Prefs.getInstance().isNearByDealNoti=true;
					Prefs.getInstance().isNewDealNoti=true;
					Prefs.getInstance().isMakeNoti=false;
					Prefs.getInstance().username = "";
					Prefs.getInstance().userPassword = "";
					Prefs.getInstance().savePrefs(MyProfile.this);

					Set<String> abc = new HashSet<String>();
					abc.add("");

					FirebaseMessaging.getInstance().unsubscribeFromTopic("San-salvador");
					FirebaseMessaging.getInstance().unsubscribeFromTopic("guatemala-city");
					for (String slug : citySlugArray)
						FirebaseMessaging.getInstance().unsubscribeFromTopic(slug);

					Homescreen.close();

						DealDetail.close();
						ConfirmPurchase.close();
						FacebookEmail.close();
						FacebookSignUpWithoutEmail.close();
					Intent i = new Intent(MyProfile.this, SignIn.class);
					startActivity(i);
					finish();
				}
			}
		});
		customDialog.show();
	}

	public void checkBoxStatus() {
		makeNotificationCheckBox.setChecked(Prefs.getInstance().isMakeNoti);
		nearbyDealNotificationCheckBox.setChecked(Prefs.getInstance().isNearByDealNoti);

	}

	/**
	 * Enables the city spinner only while the new-deal checkbox is ticked; onCreate does not call
	 * it, so the spinner's enabled state follows the checkbox only after this runs.
	 */
	public void performCheckBoxAction(View v) {
		if (newDealNotificationCheckBox.isChecked()) {
			myProfileCitySpinner.setEnabled(true);
		} else {
			myProfileCitySpinner.setEnabled(false);

		}

	}

	/**
	 * Only the selected city slug, the platform string and the device id are sent; the checkbox
	 * values are applied locally in onResponse once the server reports success.
	 */
	public void performMyProfileSave(View v) {
		showDialog(0);
		Util.requestGetData(Util.getUpdateProfileUrl(Prefs.getInstance().username,
				Prefs.getInstance().userPassword,
				cityResponse.cities.get(myProfileCitySpinner.getSelectedItemPosition()).profileSlugName, "android",
				androidId), this, REQUEST_UPDATE_PROFILE_INFO);

	}

	public void showUpdateProfile() {
		Util.showToast(MyProfile.this, getString(R.string.profilesave),
				getString(R.string.message), true, false);
	}

	/**
	 * Selects the first city whose slug matches citySelectSlug, ignoring case, and stores its
	 * index in citypos. When nothing matches, including a null slug, the spinner keeps its current
	 * selection.
	 */
	public void showList() {

		for (int i = 0; i < cityResponse.cities.size(); i++) {
			if ( cityResponse.cities.get(i).profileSlugName.equalsIgnoreCase(citySelectSlug)) {
				citypos = i;
				myProfileCitySpinner.setSelection(i);
				break;

			}

		}

	}

	@Override
	public void onResponse(final Response response, final int requestCode) {

		// h was created on the main thread with this activity, so posting through it runs UI
		// updates on the main thread even when the listener is called from elsewhere.
		h.post(new Runnable() {

			@Override
			public void run() {
				closeDialog(0);
				if (requestCode == REQUEST_PROFILE_INFORMATION) {

					try {
						// Parsed first so that a malformed body jumps straight to the catch, where
						// a fresh connectivity check decides between the no-internet and
						// service-down messages.
						JSONObject object = new JSONObject(response.getData());
						profileIn = ResponseParser
								.parseProfileResponse(response.getData());
						citySelectSlug = profileIn.dealNotifyCitySlug;
						showList();
						myProfileUsername.setText(getString(R.string.username) + " "
								+ Prefs.getInstance().username);
						myProfileClubPoints.setText(getString(R.string.clubpnt) + " "
								+ profileIn.bonusPoint);
						// A null currency or a null balance each becomes an empty string; the
						// balance is rounded to one decimal by Util.
						myProfileSaldo
								.setText(getString(R.string.saldoprofile) + " "
										+ (profileIn.walletCurrency == null ? "" : profileIn.walletCurrency )
										+ " "+ (profileIn.balanceAmount == null ? "" : Util.roundToOneDecimal(profileIn.balanceAmount.doubleValue())));

					}

					catch (Exception e) {
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(MyProfile.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);
						} else {
							Util.showToast(MyProfile.this, getString(R.string.servicedownmsg), getString(R.string.error), true, false);
						}

					}

				}

				if (requestCode == REQUEST_UPDATE_PROFILE_INFO) {
					try {
						JSONObject object = new JSONObject(response.getData());

						// A missing "result" key throws and lands in the catch below; any result
						// other than "success" (ignoring case) shows the server's "message" text
						// instead.
						if (object.getString("result").equalsIgnoreCase("success")) {

							// The preferences are saved from the checkboxes only here, after the
							// server accepts the update.
							Prefs.getInstance().isNewDealNoti = MyProfile.this.newDealNotificationCheckBox.isChecked();
							Prefs.getInstance().isNearByDealNoti = MyProfile.this.nearbyDealNotificationCheckBox.isChecked();
							Prefs.getInstance().isMakeNoti = MyProfile.this.makeNotificationCheckBox.isChecked();
							Prefs.getInstance().savePrefs(MyProfile.this);

							// Subscribes to the push topic named by the selected city's slug when
							// new-deal notifications are on, and otherwise unsubscribes from that
							// same topic.
							if(MyProfile.this.newDealNotificationCheckBox.isChecked()) {
								Set<String> abc = new HashSet<String>();
								abc.add(cityResponse.cities.get(myProfileCitySpinner.getSelectedItemPosition()).profileSlugName);
								String topic1 = cityResponse.cities.get(myProfileCitySpinner.getSelectedItemPosition()).profileSlugName;
								FirebaseMessaging.getInstance().subscribeToTopic(topic1);
							}
							else {
								Set<String> abc = new HashSet<String>();
								abc.add("");
								String topic2 = cityResponse.cities.get(myProfileCitySpinner.getSelectedItemPosition()).profileSlugName;
								FirebaseMessaging.getInstance().unsubscribeFromTopic(topic2);
							}


							profileIn = ResponseParser
									.parseProfileResponse(response
											.getData());
							showUpdateProfile();
						} else {
							String message = object.getString("message");
							Util.showToast(MyProfile.this, message,
									getString(R.string.error), true, false);

						}

					}


					catch (Exception e) {
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(MyProfile.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);
						} else {
							Util.showToast(MyProfile.this, getString(R.string.servicedownmsg), getString(R.string.error), true, false);
						}

					}

				}

			}

		});

	}

	/**
	 * status stays 0 when the request fails before a response code is read. Only 200 or 204 count
	 * as success, but whatever code was read is shown, in green or red. Redirects are followed, so
	 * a 301 that leads to a 200 shows "Status Code= 200" in green.
	 */
	private class pingHTTP extends AsyncTask<Void, String, Integer> {
		private int status;
		private boolean ping_success = false;

		private int item;
		private String urlString;

		private pingHTTP(String str,int i)
		{
			this.item=i;
			this.urlString = str;


		}

		protected void onPreExecute(Void... progress)
		{

		}

		protected void onProgressUpdate(String progress)
		{
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			try {
				URL urlTemp = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) urlTemp.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestMethod("GET");
				connection.connect();
				int responseCode = connection.getResponseCode();

				status = responseCode;

				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					ping_success = true;
				}
			} catch (Exception e) {
				ping_success = false;
			}
			// The returned value is not used; the outcome travels through ping_success and status.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (ping_success) {
				pingTextView[item][2].setText("Status Code= " + status);
				pingTextView[item][2].setTextColor(Color.parseColor(textColor[0]));

			} else {
				pingTextView[item][2].setText("Status Code= " + status);
				pingTextView[item][2].setTextColor(Color.parseColor(textColor[1]));
			}
		}
	}


	/**
	 * If host lookup throws, address stays null, so the isReachable call throws as well; that
	 * exception is caught and the row shows "Not Reachable".
	 */
	public class pingICMP extends AsyncTask<Void, String, Integer> {
		private String host;
		private boolean reachable;
		private InetAddress address;
		private int item;

		public pingICMP(String ip,int i) {

			this.host=ip;
			this.address=null;
			this.item=i;
			this.reachable=false;

		}

		protected void onPreExecute(Void... progress) {

		}

		protected void onProgressUpdate(String progress) {
		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			// icmpping

			try { address = InetAddress.getByName(host); } catch (Exception e){ reachable =false;}
			try {
				// Waits up to timeoutReachable milliseconds; InetAddress may use a TCP echo
				// attempt instead of ICMP when it lacks privileges.
				if (address.isReachable(timeoutReachable)) {
					reachable = true;
				} else {
					reachable = false;
				}
			}

			catch (Exception E) { reachable = false; }

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (reachable) {
				pingTextView[item][2].setText("Reachable");
				pingTextView[item][2].setTextColor(Color.parseColor(textColor[0]));
			} else {
				pingTextView[item][2].setText("Not Reachable");

				pingTextView[item][2].setTextColor(Color.parseColor(textColor[1]));

			}
		}
	}


}
