/*
 * Holds a context for a connectivity check, and builds a list of year strings.
 */
package com.gardenia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyGlobals {
	Context mContext;
	public MyGlobals(Context mContext){
		this.mContext = mContext;
	}
	public boolean checkInternetConnection() {
	     ConnectivityManager 
	       conMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	     
	     NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	       
	     return conMgr != null && activeNetwork != null && activeNetwork.isConnected();
	  }  
	
	/**
	 * Returns ten consecutive years as strings, starting at startYear; for example, 5 gives "5"
	 * through "14".
	 */
	static String[] getExpirationYears(int startYear) {
		int endYear = startYear + 10;
		String[] result = new String[endYear - startYear];
		for (int i = startYear, index = 0; i < endYear; i++, index++) {
			result[index] = String.valueOf(i);
		}
		return result;
	}
	
}
