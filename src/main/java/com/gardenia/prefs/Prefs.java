/*
 * Keeps login, selected city and notification settings in public fields of a shared instance and
 * mirrors them to the private preferences file "myPrefs". The constructor sets defaults, loadPrefs
 * overwrites the fields from storage, and savePrefs writes every field back in one commit. The
 * fields hold only the defaults until loadPrefs runs, and changes made to them persist only when
 * savePrefs is called.
 */
package com.gardenia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

	public String username;
	public String userPassword;
	public String isSelectedCity;

	public boolean rememberCheck;
	public boolean isApplicationLaunched;
	public boolean isNewDealNoti;
	public boolean isMakeNoti;
	public boolean isNearByDealNoti;


	

	/**
	 * Storage keys: changing any string makes values saved under the old key unreadable.
	 */
	final String PREF_NAME = "myPrefs";
	final String PREF_USER_NAME = "username";
	final String PREF_USER_PASSWORD = "userPassword";
	final String PREF_REMEMBER_CHECKED = "rememberCheck";
	
	final String PREF_APPLICATION_LAUNCHED = "isApplicationLaunched";

	final String PREF_IS_SELECTED_CITY = "isSelectedCity";

	final String PREF_IS_NEW_DEAL = "isNewDealNoti";
	final String PREF_IS_MAKE_NOTI = "isMakeNoti";
	final String PREF_IS_NEARBY_DEAL = "isNearByDealNoti";

	// Singleton instance
	static Prefs instance = new Prefs();

	public static Prefs getInstance() {
		return instance;
	}

	SharedPreferences.Editor editor;

	public Prefs() {

		username = "";
		userPassword = "";
		isSelectedCity = "";
		rememberCheck=false;
		isApplicationLaunched = false;
		isNewDealNoti = true;
		isMakeNoti = false;
		isNearByDealNoti = true;
	}

	public void loadPrefs(Context context) {

		SharedPreferences settings;
		settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		username = settings.getString(PREF_USER_NAME, "");
		userPassword = settings.getString(PREF_USER_PASSWORD, "");
		rememberCheck =  settings.getBoolean(PREF_REMEMBER_CHECKED, false);

		
		// Unlike the other keys, the fallback here is the field's current value. A fresh instance
		// therefore reads false, but a field set to true before loading stays true if nothing is
		// stored.
		isApplicationLaunched =  settings.getBoolean(PREF_APPLICATION_LAUNCHED, isApplicationLaunched);
		
		isNewDealNoti = settings.getBoolean(PREF_IS_NEW_DEAL, true);
		isMakeNoti =  settings.getBoolean(PREF_IS_MAKE_NOTI, false);
		isNearByDealNoti =  settings.getBoolean(PREF_IS_NEARBY_DEAL, true);
		isSelectedCity =  settings.getString(PREF_IS_SELECTED_CITY, "");
		
		
	
	}

	public boolean savePrefs(Context context) {
		SharedPreferences settings;
		settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		editor = settings.edit();

		editor.putString(PREF_USER_NAME, username);
		editor.putString(PREF_USER_PASSWORD, userPassword);
		editor.putBoolean(PREF_REMEMBER_CHECKED, rememberCheck);
		editor.putBoolean(PREF_APPLICATION_LAUNCHED, isApplicationLaunched);	
		editor.putBoolean(PREF_IS_NEW_DEAL, isNewDealNoti);
		editor.putBoolean(PREF_IS_MAKE_NOTI, isMakeNoti);
		editor.putBoolean(PREF_IS_NEARBY_DEAL, isNearByDealNoti);
		editor.putString(PREF_IS_SELECTED_CITY, isSelectedCity);

		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/**
	 * This clears only the stored file. The in-memory fields keep their values until they are
	 * changed or loadPrefs runs again.
	 */
	public boolean deletePrefs(Context context) {
		editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		return editor.commit();
	}

}
