/*
 * Launch screen that decides where the app starts. It loads Prefs and, with no saved launch flag,
 * opens SignIn. Otherwise it requests the profile using the saved username and password. It then
 * subscribes to a Firebase topic named by the profile's deal city slug, requests the city list,
 * stores it on CouponApplication and opens Homescreen. It also fetches and logs a Firebase
 * instance token and registers with Cloud Messaging, and neither affects where the app goes.
 */
package com.gardenia;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.gardenia.Util.Util;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class FirstActivity extends BaseActivity implements
		ResponseListener {

	MyGlobals myGlobals;
	boolean checkInternetConnection;
	String[] cityNameArray;
	Handler h = new Handler();
	String appID;

	protected void onCreate(Bundle savedInstanceState) {

		// The token request is asynchronous and only logs its result; a failed task is logged as a
		// warning and ignored.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w(Session.TAG, "getInstanceId failed", task.getException());
							return;
						}

						// Get new Instance ID token
						String token = task.getResult().getToken();


						String msg = getString(R.string.msg_token_fmt, token);
						Log.d(Session.TAG, msg);
					}
				});

		System.out.println("STARTING.....");
		Log.d("STARTING.....","STARTING.....");
		super.onCreate(savedInstanceState);
		AppEventsLogger.activateApp(getApplication());
		setContentView(R.layout.empty);
		appID = "";
		// Prefs must be loaded before checkApplicationLaunched reads isApplicationLaunched,
		// username and userPassword.
		Prefs.getInstance().loadPrefs(getApplicationContext());
		checkApplicationLaunched();
 
		Context context = getApplicationContext();
		NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        GoogleCloudMessaging cgm = GoogleCloudMessaging.getInstance(context);
        System.out.println("BEFORE EVERYTHING");
		// An IOException from registration is printed and start-up carries on.
		try {
			cgm.register("YOUR_GCM_SENDER_ID");
			System.out.println("cgm.register() is:" + cgm.register() + "After cgm.register()");
		} catch (IOException e) {
			System.out.println("Something went WRONG with the gcm registration.");
			e.printStackTrace();
		}
        System.out.println("AFTER EVERYTHING");

	}
	
	/**
	 * isApplicationLaunched is set true by a successful sign-up register response. When it is
	 * false, the user goes to SignIn; when it is true, the saved account is used to fetch the
	 * profile.
	 */
	public void checkApplicationLaunched() {
		if (!Prefs.getInstance().isApplicationLaunched) {
			startActivity(new Intent(FirstActivity.this, SignIn.class));
			finish();
		} else {
			showDialog(0);
			Util.requestGetData(
					Util.getProfileInfoUrl(Prefs.getInstance().username,
							Prefs.getInstance().userPassword, ""),
					FirstActivity.this, REQUEST_PROFILE_INFORMATION);
		}
	}

	public void showCitiesDetail() {
		showDialog(0);
		Util.requestGetData("https://www.dealsite.example/San-salvador/cities/json_index",
				FirstActivity.this, REQUEST_CITIES_LIST);
	}

	@Override
	public void onResponse(Response response, int rid) {

		h.post(new Runnable() {

			@Override
			public void run() {

				closeDialog(0);

				// Last step of a normal start: the parsed city list is stored for later screens,
				// and FLAG_ACTIVITY_CLEAR_TOP is set before Homescreen opens and this screen
				// finishes.
				if (rid == REQUEST_CITIES_LIST) {
					try {
						String json = response.getData();
						JSONObject ja = new JSONObject(json);
						CouponApplication.getInstance().citiesResponse = ResponseParser
								.parseCitiesListResponse(response.getData());
						Intent combineActivity = new Intent(
								FirstActivity.this, Homescreen.class);
						combineActivity
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(combineActivity);
						finish();

					} catch (Exception e) {
						// A failed cities request shows the no-internet message without a
						// connection and the service-down message otherwise, and the user stays on
						// this screen.
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals
								.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(FirstActivity.this, getString(
									R.string.youdonothaveinternet),
									getString(R.string.error), true, false);
						} else {
							Util.showToast(FirstActivity.this,
									getString(R.string.servicedownmsg),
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
						Set<String> s = new HashSet<String>();
						s.add(CouponApplication.getInstance().profileInfo.dealNotifyCitySlug);

						// An empty slug skips the topic subscription; a null slug throws here and
						// is reported through the catch like any other failure.
						if(!CouponApplication.getInstance().profileInfo.dealNotifyCitySlug.equals("")){
							FirebaseMessaging.getInstance().subscribeToTopic(CouponApplication.getInstance().profileInfo.dealNotifyCitySlug);
						}
						// The city list is requested only after the profile succeeds, so both are
						// stored before Homescreen opens.
						showCitiesDetail();

					} catch (Exception e) {
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals
								.checkInternetConnection();
						if (!checkInternetConnection) {
							Util.showToast(FirstActivity.this, getString(
									R.string.youdonothaveinternet),
									getString(R.string.error), true, false);
						} else {
							Util.showToast(FirstActivity.this, getString(
									R.string.servicedownmsg),
									getString(R.string.error), true, false);
						}
					}
				}
			}
		});
	}
}
