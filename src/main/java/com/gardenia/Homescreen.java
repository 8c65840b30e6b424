/*
 * Activity that shows a city's deals in two lists: featured deals, and nearby deals within 800
 * metres of the device. The city list comes from the application's cities response, or else a
 * built-in two-city fallback. Choosing a city in the spinner calls performCityUpdation, which
 * shows a progress dialog and starts a GET request. onResponse then posts to the main-thread
 * handler, parses the deals and refills both lists. A static _instance keeps one live home screen,
 * and Prefs decide whether the app subscribes to or unsubscribes from the city's Firebase deal
 * topic.
 */
package com.gardenia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.gardenia.Util.Util;
import com.gardenia.adp.FeaturedListAdapter;
import com.gardenia.adp.SpinnerAdapter;
import com.gardenia.model.CitiesResponse;
import com.gardenia.model.CouponDetail;
import com.gardenia.model.Deal;
import com.gardenia.model.DealResponse;
import com.gardenia.model.ProfileInfo;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Receives both network results in onResponse, told apart by the request type passed to
 * Util.requestGetData.
 */
public class Homescreen extends BaseActivity implements ResponseListener {


    /**
     * Created again in each onResponse error path only to check connectivity, which picks the
     * toast text.
     */
    MyGlobals myGlobals;
    boolean checkInternetConnection;
    /**
     * Passed to requestPermissions in onCreate and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1;

    /**
     * Once location permission is granted, deals for the stored city position are reloaded. That
     * reload runs setUpdateFeaturedList, which requests a location and rebuilds the nearby list.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Matches the request code passed to the `requestPermissions` method
            case REQUEST_CODE_ACCESS_FINE_LOCATION: {
                // An empty grantResults array, as when the prompt is interrupted, is treated the
                // same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (citiesResponse != null) {
                        // cityPos indexes the server's city list, so the slug matches the city the
                        // spinner shows.
                        performCityUpdation(citiesResponse.cities.get(CouponApplication.getInstance().cityPos).profileSlugName);
                    } else {
                        // Without a cities response, the fallback slug array filled in onCreate is
                        // indexed by the same position.
                        performCityUpdation(citySlugArray[CouponApplication.getInstance().cityPos]);
                    }
                }
                return;
            }
        }
    }

    /**
     * Created on the main thread along with the activity, so runnables posted from onResponse can
     * touch views.
     */
    Handler h = new Handler();

    /**
     * At most one Homescreen is kept here: onCreate finishes any earlier one, close() finishes it
     * from elsewhere, and onDestroy clears it.
     */
    static Homescreen _instance;
    /**
     * Dialog id shared by showDialog in the request methods and closeDialog in onResponse.
     */
    final static int DIALOG_PROGRESS_CIRCLE = 0;

    ImageView menuHomescreenButton;
    Button nearbyHomescreenButton, featuredHomescreenButton, myProfileHomescreen;
    LinearLayout menuButtonLayout;
    ListView nearByHomescreenListView, featuredHomescreenListView;
    Spinner citySelectHomescreenSpinner;
    /**
     * Reused on every setNearbyList call and cleared at the start of each one.
     */
    ArrayList<Deal> nearByLists = new ArrayList<Deal>();
    /**
     * Null until the first list response parses; setNearbyList checks for null before using it.
     */
    DealResponse dealResponse;
    CitiesResponse citiesResponse;
    ProfileInfo profileInfo;
    String citySelName, selectedCityName, citySelect;
    /**
     * Index of the profile's city in cityNameArray and citySlugArray; it stays 0 when no name
     * matches.
     */
    int citypos;
    boolean isFirstTime;
    double latitude, longitude;
    double serverLati, serverLong;
    /**
     * Scratch value holding the metres from the device to the deal checked last.
     */
    double distance;
    /**
     * Parallel arrays: index j holds the display name and the URL slug of the same city.
     */
    String[] cityNameArray, citySlugArray;
    String cityNam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homescreen);

        // Finishing the earlier instance first means a re-launched home screen never stacks on top
        // of an old one.
        if (_instance != null) {
            _instance.finish();
            _instance = null;
        }
        _instance = this;
        // The answer arrives later, in onRequestPermissionsResult. The code below runs at once
        // either way.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(_instance,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_ACCESS_FINE_LOCATION);
        }

        CouponApplication.getInstance().requestLocation();
        myProfileHomescreen = (Button) findViewById(R.id.myProfileHomescreen);
        menuHomescreenButton = (ImageView) findViewById(R.id.menuHomescreenButton);
        menuButtonLayout = (LinearLayout) findViewById(R.id.menuButtonLayout);
        nearbyHomescreenButton = (Button) findViewById(R.id.nearbyHomescreenButton);
        featuredHomescreenButton = (Button) findViewById(R.id.featuredHomescreenButton);
        nearByHomescreenListView = (ListView) findViewById(R.id.nearByHomescreenListView);
        featuredHomescreenListView = (ListView) findViewById(R.id.featuredHomescreenListView);
        citySelectHomescreenSpinner = (Spinner) findViewById(R.id.citySelectHomescreenSpinner);
        featuredHomescreenListView.setVisibility(View.VISIBLE);
        nearByHomescreenListView.setVisibility(View.GONE);


        citiesResponse = CouponApplication.getInstance().citiesResponse;

        profileInfo = CouponApplication.getInstance().profileInfo;
        // Without a profile, the city defaults to San Salvador and a toast tells the user about
        // the city filter.
        if (profileInfo != null) {
            selectedCityName = profileInfo.cityProfile;
        } else {
            Util.showToast(Homescreen.this,"Recuerda usar el filtro de ciudad si quieres ver ofertas de Guatemala.","Mostrando ofertas de El Salvador", true,false);
            selectedCityName = "San Salvador";
        }


        // Fallback pairs used when the application has no cities response: name i goes with slug
        // i.
        final String[] cityNameArray1 = {"Guatemala", "San Salvador"};
        final String[] citySlugArray1 = {"guatemala-city", "San-salvador"};


        // Matching ignores case. For example, a profile city of "guatemala" matches "Guatemala" at
        // index 0. With no match, cityPos keeps its previous value.
        if (citiesResponse != null) {
            for (int i = 0; i < citiesResponse.cities.size(); i++) {
                if (citiesResponse.cities.get(i).profileCityName.equalsIgnoreCase(selectedCityName)) {
                    citypos = i;
                    CouponApplication.getInstance().cityPos = citypos;
                    break;
                }
            }

            cityNameArray = new String[citiesResponse.cities.size()];
            citySlugArray = new String[citiesResponse.cities.size()];
            for (int j = 0; j < citiesResponse.cities.size(); j++) {
                cityNameArray[j] = citiesResponse.cities.get(j).profileCityName;
                citySlugArray[j] = citiesResponse.cities.get(j).profileSlugName;
            }
        } else {
            int index = 0;
            // index advances with i, so a profile city of "San Salvador" fails at 0, then matches
            // at 1 and sets citypos to 1.
            for (int i = 0; i < 2; i++) {
                if (cityNameArray1[index].equalsIgnoreCase(selectedCityName)) {
                    citypos = index;
                    CouponApplication.getInstance().cityPos = citypos;
                    break;
                }
                index++;
            }

            cityNameArray = new String[2];
            citySlugArray = new String[2];
            for (int j = 0; j < 2; j++) {
                cityNameArray[j] = cityNameArray1[j];
                citySlugArray[j] = citySlugArray1[j];
            }
        }


        // The spinner is built from cityNameArray, so a spinner position is also a valid index
        // into the slug arrays.
        SpinnerAdapter adapter = new SpinnerAdapter(Homescreen.this, cityNameArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySelectHomescreenSpinner.setAdapter(adapter);
        // A new selection stores its position app-wide first, so refresh, coupon-detail and
        // permission callbacks use the same city.
        citySelectHomescreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CouponApplication.getInstance().cityPos = position;
                if (citiesResponse != null) {
                    performCityUpdation(citiesResponse.cities.get(position).profileSlugName);
                } else {
                    performCityUpdation(citySlugArray1[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The spinner reports this initial selection through onItemSelected, which performs the
        // first deal load for citypos.
        citySelectHomescreenSpinner.setSelection(citypos);


        ProfileInfo p = profileInfo;
        // Topic subscription is handled only for users with a profile.
        if (p != null) {

            String slug = p.dealNotifyCitySlug;
            // With deal notifications on, the profile's own notify slug is used. If that slug is
            // empty or null, the profile city's slug is used instead; for example, citypos 1 in
            // the fallback gives "San-salvador".
            if (Prefs.getInstance().isNewDealNoti) {
                if (slug == null || slug.equals("")) {
                    Set<String> topics = new HashSet<String>();
                    topics.add(citySlugArray[citypos]);
                    FirebaseMessaging.getInstance().subscribeToTopic(citySlugArray[citypos]);
                } else {
                    Set<String> topics = new HashSet<String>();
                    topics.add(slug);
                    FirebaseMessaging.getInstance().subscribeToTopic(slug);
                }
            } else {
                if (!Prefs.getInstance().isNewDealNoti) {
                    Set<String> topics = new HashSet<String>();
                    slug = "";
                    topics.add(slug);
                    // Unsubscribes from the same topic the subscribe branch would have picked, so
                    // a toggle-off undoes the earlier subscription.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(p.dealNotifyCitySlug == null || p.dealNotifyCitySlug.equals("") ? citySlugArray[citypos] : p.dealNotifyCitySlug);
                }
            }
        }
    }

    /**
     * Only starts the request. The deals come back asynchronously in onResponse under
     * REQUEST_UPDATE_FEATURED_LIST, and the progress dialog is closed there.
     */
    public void performCityUpdation(String slugName) {
        showDialog(DIALOG_PROGRESS_CIRCLE);
        String url = Util.getListUrl(slugName);
        Util.requestGetData(url, Homescreen.this, REQUEST_UPDATE_FEATURED_LIST);
    }

    /**
     * Refresh button handler. It reloads the city at cityPos, or in fallback mode compares the
     * spinner's selected item against the two fallback names to pick a slug.
     */
    public void performRefresh(View v) {
        if (citiesResponse != null) {
            performCityUpdation(citiesResponse.cities.get(CouponApplication.getInstance().cityPos).profileSlugName);
        } else {
            if (citySelectHomescreenSpinner.getSelectedItem() == "San Salvador") {
                performCityUpdation("San-salvador");
            } else if (citySelectHomescreenSpinner.getSelectedItem() == "Guatemala") {
                performCityUpdation("guatemala-city");
            }
        }
    }

    /**
     * Runs after a successful list response. It requests a fresh location before rebuilding the
     * nearby list from the same deals.
     */
    public void setUpdateFeaturedList() {
        FeaturedListAdapter adp = new FeaturedListAdapter(Homescreen.this, dealResponse.deals);
        featuredHomescreenListView.setAdapter(adp);
        CouponApplication.getInstance().requestLocation();
        setNearbyList();
    }

    /**
     * Switches to the nearby tab by swapping button styles and list visibility, then recomputes
     * nearby deals from the current location.
     */
    public void performNearByHomescreen(View v) {
        featuredHomescreenButton.setBackgroundResource(R.drawable.nonselect_button);
        nearbyHomescreenButton.setBackgroundResource(R.drawable.select_button);
        featuredHomescreenButton.setTextColor(Color.parseColor("#63a4e8"));
        nearbyHomescreenButton.setTextColor(Color.WHITE);

        featuredHomescreenListView.setVisibility(View.GONE);
        if (nearByHomescreenListView != null){
            nearByHomescreenListView.setVisibility(View.VISIBLE);
            setNearbyList();
        }else {
            Util.showToast(Homescreen.this,getString(R.string.nearbydistance),getString(R.string.error), true,false);
        }

    }

    /**
     * Only switches visibility and styling back. The featured adapter set earlier is kept without
     * reloading.
     */
    public void performFeaturedHomescreen(View v) {
        nearbyHomescreenButton.setBackgroundResource(R.drawable.nonselect_button);
        featuredHomescreenButton.setBackgroundResource(R.drawable.select_button);
        featuredHomescreenButton.setTextColor(Color.WHITE);
        nearbyHomescreenButton.setTextColor(Color.parseColor("#63a4e8"));

        featuredHomescreenListView.setVisibility(View.VISIBLE);
        nearByHomescreenListView.setVisibility(View.GONE);
    }


    /**
     * Same as setUpdateFeaturedList, except that it does not request a new location.
     */
    public void setFeaturedList() {

        FeaturedListAdapter adp = new FeaturedListAdapter(Homescreen.this, dealResponse.deals);
        featuredHomescreenListView.setAdapter(adp);
        setNearbyList();

    }

    /**
     * Filters dealResponse down to deals within 800 metres of the application's last location. If
     * GPS is off, the list is cleared and a settings prompt is shown instead.
     */
    public void setNearbyList() {

        nearByLists.clear();

        boolean isGPSEnabled = CouponApplication.getInstance().isGPSEnabled();

        if (!isGPSEnabled) {

            showGPSDisabledAlertToUser();

        } else {

            // With no known location or no deals yet, the nearby adapter is left as it was.
            if (CouponApplication.getInstance().loc != null && dealResponse != null) {

                for (int i = 0; i < dealResponse.deals.size(); i++) {
                    Deal deal = dealResponse.deals.get(i);

                    // The provider string only labels this Location. Only its coordinates matter
                    // to distanceTo.
                    Location locationA = new Location("GPS");
                    locationA.setLongitude(deal.companyLong);
                    locationA.setLatitude(deal.companyLati);

                    // distanceTo returns metres. For example, a deal 500 m away is kept and one
                    // 1200 m away is dropped.
                    distance = CouponApplication.getInstance().loc.distanceTo(locationA);

                    // The 800 m limit is inclusive.
                    if (distance <= 800) {
                        nearByLists.add(deal);
                    }

                }

                FeaturedListAdapter adp = new FeaturedListAdapter(Homescreen.this, nearByLists);
                nearByHomescreenListView.setAdapter(adp);
            }
        }
    }

    /**
     * showPopUp set to true means the menu is hidden now, so the first tap shows it and the next
     * tap hides it.
     */
    public void performMenuHomescreenButton(View v) {

        if (showPopUp == true) {
            menuButtonLayout.setVisibility(View.VISIBLE);
            showPopUp = false;
        } else {
            menuButtonLayout.setVisibility(View.GONE);
            showPopUp = true;
        }
    }

    boolean showPopUp = true;

    /**
     * Requests the detail for the deal identified by count in the current city; a successful
     * response opens DealDetail. In fallback mode, the city comes from the profile's city
     * position, recomputed from selectedCityName, rather than from the spinner's cityPos.
     */
    public void performFeaturedSelection(int count) {

        showDialog(DIALOG_PROGRESS_CIRCLE);
        final String[] cityNameArray1 = {"Guatemala", "San Salvador"};
        final String[] citySlugArray1 = {"guatemala-city", "San-salvador"};

        if (citiesResponse == null) {
            int index = 0;
            for (int i = 0; i < 2; i++) {
                if (cityNameArray1[index].equalsIgnoreCase(selectedCityName)) {
                    citypos = index;
                    CouponApplication.getInstance().cityPos = citypos;
                    break;
                }
                index++;
            }

            cityNameArray = new String[2];
            citySlugArray = new String[2];
            for (int j = 0; j < 2; j++) {
                cityNameArray[j] = cityNameArray1[j];
                citySlugArray[j] = citySlugArray1[j];
            }

            // The URL carries the city slug, the stored username and password from Prefs, and
            // count.
            String url = Util.getCouponDetailUrl(citySlugArray1[citypos],
                    Prefs.getInstance().username,
                    Prefs.getInstance().userPassword,
                    count
            );

            Util.requestGetData(url, Homescreen.this, REQUEST_FEATURED_COUPON_DETAIL);

        } else {
            String url = Util.getCouponDetailUrl(citiesResponse.cities.get(CouponApplication.getInstance().cityPos).profileSlugName,
                    Prefs.getInstance().username,
                    Prefs.getInstance().userPassword,
                    count
            );

            Util.requestGetData(url, Homescreen.this, REQUEST_FEATURED_COUPON_DETAIL);
        }


    }

    /**
     * Opens the coupon screen and hides the menu so it is closed on return.
     */
    public void performMyCouponHomescreen(View v) {

        Intent intent = new Intent(this, MyCoupon.class);
        startActivity(intent);

        menuButtonLayout.setVisibility(View.GONE);
    }

    public void performMyProfileHomescreen(View v) {

        Intent intent = new Intent(this, MyProfile.class);
        startActivity(intent);

        menuButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Back finishes each sign-up screen through its static close, then this activity, before the
     * default key handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            FacebookSignUpWithoutEmail.close();
            FacebookSignUp.close();
            FacebookEmail.close();
            SignUp.close();

            Homescreen.this.finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    CouponDetail couDetail, dDetail;

    @Override
    public void onResponse(final Response response, final int requestType) {
        h.post(new Runnable() {
            @Override
            public void run() {
                closeDialog(DIALOG_PROGRESS_CIRCLE);

                if (requestType == REQUEST_UPDATE_FEATURED_LIST) {
                    try {
                        String res = response.getData();

                        // A body that is not a JSON object throws here, which routes it to the
                        // connectivity-based error toast.
                        JSONObject j = new JSONObject(res);

                        dealResponse = ResponseParser.parseFeaturedListResponse(response.getData());
                        setUpdateFeaturedList();

                    } catch (Exception e) {

                        // Any failure picks its message by connectivity: a no-internet toast when
                        // offline, otherwise a service-down toast.
                        myGlobals = new MyGlobals(getApplicationContext());
                        checkInternetConnection = myGlobals.checkInternetConnection();

                        if (!checkInternetConnection) {

                            Util.showToast(Homescreen.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);

                        } else {
                            Util.showToast(Homescreen.this, getString(R.string.servicedownmsg), getString(R.string.error), true, false);

                        }
                    }
                }
                if (requestType == REQUEST_FEATURED_COUPON_DETAIL) {
                    try {

                        String resp = response.getData();

                        JSONObject j = new JSONObject(resp);
                        // A missing "result" field throws and takes the same error path as a parse
                        // failure.
                        String status = j.getString("result");

                        if (status.equalsIgnoreCase("success")) {

                            // The parsed detail is stored on CouponApplication before DealDetail
                            // is started.
                            CouponDetail detail = ResponseParser.parseFeaturedCouponDetailResponse(response.getData());

                            CouponApplication.getInstance().dDetail = detail;
                            Intent intent = new Intent(Homescreen.this, DealDetail.class);
                            startActivity(intent);

                        } else {
                            String message = j.getString("message");

                            // A non-success result shows the same connectivity-based toast as an
                            // exception.
                            myGlobals = new MyGlobals(getApplicationContext());
                            checkInternetConnection = myGlobals.checkInternetConnection();

                            if (!checkInternetConnection) {

                                Util.showToast(Homescreen.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);

                            } else {
                                Util.showToast(Homescreen.this, getString(R.string.servicedownmsg), getString(R.string.error), true, false);

                            }
                        }

                    } catch (Exception e) {

                        myGlobals = new MyGlobals(getApplicationContext());
                        checkInternetConnection = myGlobals.checkInternetConnection();

                        if (!checkInternetConnection) {

                            Util.showToast(Homescreen.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true, false);

                        } else {
                            Util.showToast(Homescreen.this, getString(R.string.servicedownmsg), getString(R.string.error), true, false);

                        }
                    }

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check stops a destroyed older instance from clearing a newer one that onCreate
        // already stored.
        if (_instance == this)
            _instance = null;
    }

    /**
     * Lets other screens finish the current home screen without holding a reference to it.
     */
    public static void close() {

        if (_instance != null) {

            _instance.finish();
            _instance = null;
        }

    }


    /**
     * The dialog cannot be dismissed by back or an outside tap. The positive button opens the
     * system location settings, and Cancel just closes it.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


}
