/*
 * Shows the signed-in user's coupons in a list, with one tab button per coupon category. onCreate
 * shows a progress dialog and requests the coupon list using the stored username and password.
 * onResponse moves the reply onto the handler's thread, parses it and stores it in
 * CouponApplication. Each tab handler then rebuilds the list from that shared store for its own
 * category. A static reference ensures that opening a new instance finishes the previous one.
 */
package com.gardenia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardenia.Util.Util;
import com.gardenia.adp.CouponAvailableAdapter;
import com.gardenia.model.CouponAvailableResponse;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;

import org.json.JSONObject;

public class MyCoupon extends BaseActivity implements ResponseListener{
	/**
	 * Latest live instance. onCreate finishes any earlier one, onDestroy clears it, and close()
	 * lets other code finish this screen.
	 */
	static MyCoupon _instance;
	MyGlobals myGlobals;
	ListView myCouponAvailableList;
	Button featuredHomescreenButton,pendingMyCouponButton,expiredMyCouponButton,nearbyMyCouponButton,usedMyCouponButton,cancelledMyCouponButton,availableMyCouponButton,returnedMyCouponButton;
	CouponAvailableResponse couponAvailable;
	boolean checkInternetConnection;
	/**
	 * Bound to the looper of the thread that constructs the activity; onResponse posts through it
	 * so views are touched on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * True means the next menu tap shows the popup layout; false means it hides it.
	 */
	boolean showPopUpCoupon = true;
	LinearLayout menuButtonCouponLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_coupon);
		// The earlier instance is finished before this one takes the static slot, so only the
		// newest screen stays reachable through _instance.
		if(_instance != null)
		{
			_instance.finish();
			_instance = null;
		}
		_instance = this;
		
		pendingMyCouponButton = (Button) findViewById(R.id.pendingMyCouponButton);
		expiredMyCouponButton = (Button) findViewById(R.id.expiredMyCouponButton);
		nearbyMyCouponButton = (Button) findViewById(R.id.nearbyMyCouponButton);
		usedMyCouponButton = (Button) findViewById(R.id.usedMyCouponButton);
		cancelledMyCouponButton = (Button) findViewById(R.id.cancelledMyCouponButton);
		availableMyCouponButton = (Button) findViewById(R.id.availableMyCouponButton);
		returnedMyCouponButton = (Button) findViewById(R.id.returnedMyCouponButton);
		myCouponAvailableList = (ListView) findViewById(R.id.myCouponAvailableList);
		menuButtonCouponLayout = (LinearLayout) findViewById(R.id.menuButtonCouponLayout);
		// Dialog 0 stays up until onResponse calls closeDialog(0).
		showDialog(0);
		// The reply arrives in onResponse with rid REQUEST_MY_COUPON_LIST.
		Util.requestGetData(Util.getMyCouponUrl(Prefs.getInstance().username, Prefs.getInstance().userPassword), this,REQUEST_MY_COUPON_LIST);
		
	}
	
	/**
	 * Builds a fresh adapter on each call from the application-wide store, so it shows whatever
	 * the last parsed response placed there.
	 */
	public void setCouponAvailableList(int category){
		CouponAvailableAdapter  couponAvailableAdapter = new CouponAvailableAdapter(this,CouponApplication.getInstance().getCoupons(category));
		myCouponAvailableList.setAdapter(couponAvailableAdapter);
	}
	
	public void performBackMyCoupon(View v)
	{
		finish();
	}
	
	/**
	 * Each tap flips both the popup's visibility and the flag, alternating show and hide.
	 */
	public void performMenuMyCouponButton(View v){
		if(showPopUpCoupon){
			menuButtonCouponLayout.setVisibility(View.VISIBLE);
			showPopUpCoupon = false;
		}
		else{
			menuButtonCouponLayout.setVisibility(View.GONE);
			showPopUpCoupon = true;
		}
	}
	
	/**
	 * The coupon id travels to CouponDetails under the extra key "ccode".
	 */
	public void performMyCouponSelection(String id)
	{
		Intent i = new Intent(this, CouponDetails.class);
		i.putExtra("ccode",id);
		startActivity(i);
	}
	
	public void performMyCouponDetail(View v){
		menuButtonCouponLayout.setVisibility(View.GONE);
	}
	
	public void performMyProfileDetail(View v){
		startActivity(new Intent(MyCoupon.this,MyProfile.class));
		menuButtonCouponLayout.setVisibility(View.GONE);
	}
   
	/**
	 * Resets all seven tab buttons to the unselected background and text colour, and makes the
	 * list visible.
	 */
	public void onDefaultClick()
	{
		pendingMyCouponButton.setBackgroundResource(R.drawable.nonselect_button);
		availableMyCouponButton.setBackgroundResource(R.drawable.nonselect_button);
		cancelledMyCouponButton.setBackgroundResource(R.drawable.nonselect_button);
		usedMyCouponButton.setBackgroundResource(R.drawable.nonselect_button);
		nearbyMyCouponButton.setBackgroundResource(R.drawable.nonselect_button);
		expiredMyCouponButton.setBackgroundResource(R.drawable.nonselect_button);
		returnedMyCouponButton.setBackgroundResource(R.drawable.nonselect_button);
		
		availableMyCouponButton.setTextColor(Color.parseColor("#63a4e8"));
		cancelledMyCouponButton.setTextColor(Color.parseColor("#63a4e8"));
		usedMyCouponButton.setTextColor(Color.parseColor("#63a4e8"));
		nearbyMyCouponButton.setTextColor(Color.parseColor("#63a4e8"));
		expiredMyCouponButton.setTextColor(Color.parseColor("#63a4e8"));
		pendingMyCouponButton.setTextColor(Color.parseColor("#63a4e8"));
		returnedMyCouponButton.setTextColor(Color.parseColor("#63a4e8"));
		
		myCouponAvailableList.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Every tab handler uses the same order: reset all tabs, highlight its own button, then reload
	 * the list. Calling the reset last would undo the highlight.
	 */
	public void performAvailableMyCoupon(View v)
	{
		onDefaultClick();
		availableMyCouponButton.setBackgroundResource(R.drawable.select_button);
		availableMyCouponButton.setTextColor(Color.WHITE);
		setCouponAvailableList(CouponApplication.COUPON_CATEGORY_AVAILABLE);
	}
	public void performPendingMyCoupon(View v)
	{
		onDefaultClick();
		pendingMyCouponButton.setBackgroundResource(R.drawable.select_button);
		pendingMyCouponButton.setTextColor(Color.WHITE);
		setCouponAvailableList(CouponApplication.COUPON_CATEGORY_PENDING);
	}
	public void performExpiredMyCoupon(View v)
	{
		onDefaultClick();
		expiredMyCouponButton.setBackgroundResource(R.drawable.select_button);
		expiredMyCouponButton.setTextColor(Color.WHITE);
		setCouponAvailableList(CouponApplication.COUPON_CATEGORY_EXPIRED);
	}
	public void performNearByMyCoupon(View v)
	{
		onDefaultClick();
		nearbyMyCouponButton.setBackgroundResource(R.drawable.select_button);
		nearbyMyCouponButton.setTextColor(Color.WHITE);
		setCouponAvailableList(CouponApplication.COUPON_CATEGORY_NEARBY);
	}
	public void performUsedMyCoupon(View v)
	{
		onDefaultClick();
		usedMyCouponButton.setBackgroundResource(R.drawable.select_button);
		usedMyCouponButton.setTextColor(Color.WHITE);
		setCouponAvailableList(CouponApplication.COUPON_CATEGORY_USED);
	}
	public void performCancelledMyCoupon(View v)
	{
		onDefaultClick();
		cancelledMyCouponButton.setBackgroundResource(R.drawable.select_button);
		cancelledMyCouponButton.setTextColor(Color.WHITE);
		setCouponAvailableList(CouponApplication.COUPON_CATEGORY_CANCELED);
	}
	public void performReturnedMyCoupon(View v)
	{
		onDefaultClick();
		returnedMyCouponButton.setBackgroundResource(R.drawable.select_button);
		returnedMyCouponButton.setTextColor(Color.WHITE);
		setCouponAvailableList(CouponApplication.COUPON_CATEGORY_RETURNED);
	}

	@Override
	public void onResponse(final Response response,final int rid) {
		
		// The listener may be called off the UI thread, so all handling is posted to the handler.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The dialog is closed for every rid, before the switch, so it never stays up
				// after a reply.
				closeDialog(0);
				switch (rid) {
				case REQUEST_MY_COUPON_LIST:
					try{
						// throws if the data is not valid JSON
						new JSONObject(response.getData());
						// The parsed result is kept in CouponApplication, so later tab switches
						// reuse it without a new request.
						couponAvailable = ResponseParser.parseMyCouponListResponse(response.getData());
						CouponApplication.getInstance().cAvailable = couponAvailable;
						// Shows available coupons by default, but no tab button's style is changed
						// here.
						setCouponAvailableList(CouponApplication.COUPON_CATEGORY_AVAILABLE);
					} catch (Exception e) {
						myGlobals = new MyGlobals(getApplicationContext());
			    		checkInternetConnection = myGlobals.checkInternetConnection();
			    		if(!checkInternetConnection){
			    			Util.showToast(MyCoupon.this,getString(R.string.youdonothaveinternet),getString(R.string.error),true,false);
			    		}
			    		else{
			    			Util.showToast(MyCoupon.this,getString(R.string.servicedownmsg),getString(R.string.error),true,false);
			    		}
					}
					break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the slot only if it still points here, so an older instance being destroyed does
		// not wipe out the newer one's reference.
		if (_instance == this)
			_instance = null;
	}

	public static void close() {
		if(_instance != null)
		{
			_instance.finish();
			_instance = null;
		}
	}
}
