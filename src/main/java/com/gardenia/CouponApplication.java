/*
 * Serves as the process-wide Application that other screens reach through getInstance to share
 * state: coupon, city, deal, payment and profile responses, a bitmap cache and the last device
 * location. onCreate stores the singleton and the LocationManager, so getInstance returns null
 * until it has run, and the location methods need it to have run first. requestLocation registers
 * two one-shot listeners, and the first fix from either provider is stored in loc and stops both.
 * getCoupons filters the list in cAvailable by a category code, and uses loc through
 * isNearByCoupon for the nearby code.
 */
package com.gardenia;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;

import com.gardenia.Util.SoftHashMap;
import com.gardenia.model.CitiesResponse;
import com.gardenia.model.CouponAvailable;
import com.gardenia.model.CouponAvailableResponse;
import com.gardenia.model.CouponDetail;
import com.gardenia.model.CredomaticModel;
import com.gardenia.model.DealResponse;
import com.gardenia.model.PaypalModel;
import com.gardenia.model.ProfileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

/**
 * Crash reports with the listed fields go out by HTTP POST, and the user sees a toast with the
 * msg_crash_text string; the ConfigurationBuilder in attachBaseContext is given this application,
 * the class that carries this annotation.
 */
@ReportsCrashes(
        formUri = "https://reports.example/crashes.php",
        httpMethod = HttpSender.Method.POST,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.msg_crash_text,
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.PHONE_MODEL,
                ReportField.ANDROID_VERSION,
                ReportField.STACK_TRACE,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,
                ReportField.DEVICE_ID,
                ReportField.SHARED_PREFERENCES,
                ReportField.CUSTOM_DATA,
        })
/**
 * The Class CouponApplication.
 */
public class CouponApplication extends Application {

    /**
     * The Constant COUPON_CATEGORY_AVAILABLE.
     */
    public static final int COUPON_CATEGORY_AVAILABLE = 0;

    /**
     * The Constant COUPON_CATEGORY_USED.
     */
    public static final int COUPON_CATEGORY_USED = 1;

    /**
     * The Constant COUPON_CATEGORY_PENDING.
     */
    public static final int COUPON_CATEGORY_PENDING = 2;

    /**
     * The Constant COUPON_CATEGORY_UNKOWN.
     */
    public static final int COUPON_CATEGORY_UNKOWN = 3;

    /**
     * The Constant COUPON_CATEGORY_RETURNED.
     */
    public static final int COUPON_CATEGORY_RETURNED = 4;

    /**
     * The Constant COUPON_CATEGORY_NEARBY.
     */
    public static final int COUPON_CATEGORY_NEARBY = 5;

    /**
     * The Constant COUPON_CATEGORY_CANCELED.
     */
    public static final int COUPON_CATEGORY_CANCELED = 6;

    /**
     * The Constant COUPON_CATEGORY_EXPIRED.
     */
    public static final int COUPON_CATEGORY_EXPIRED = 7;

    /**
     * The dDetail.
     */
    public CouponDetail dDetail;

    /**
     * The loc.
     */
    public Location loc;

    public String citySelect;
    // Each getCoupons call overwrites it with today's date as yyyy-MM-dd in the device's default
    // time zone.
    String dateCurrent;
    String dateExpire;
    /**
     * The bitmap cache.
     */
    public SoftHashMap<String, Bitmap> bitmapCache;
    /**
     * The _instance.
     */
    static CouponApplication _instance;
    /**
     * The cities response.
     */
    public CitiesResponse citiesResponse;
    /**
     * The deal list view.
     */
    public DealResponse dealListView;

    /**
     * The c available.
     */
    public CouponAvailableResponse cAvailable;

    /**
     * The credo payment.
     */
    public CredomaticModel credoPayment;

    /**
     * The paypal payment.
     */
    public PaypalModel paypalPayment;

    /**
     * The profile info.
     */
    public ProfileInfo profileInfo;

    /**
     * The city position.
     */

    public int cityPos = 0;

    /**
     * The location manager.
     */
    LocationManager locMan;

    /**
     * The Constant FACE_BOOK_ID.
     */
    public static final String FACE_BOOK_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * The Constant permissions.
     */
    public static final String[] permissions = {"public_profile", "email"};

    public int selectCityPosition;

    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // Runs in attachBaseContext so the extra dex files are installed before onCreate runs,
        // and first, so that ACRA's classes can be loaded from them.
        MultiDex.install(this);
        // The false argument stops ACRA from checking for pending reports at this start, while
        // crash capture is still installed before onCreate.
        ACRA.init(this, new ConfigurationBuilder(this).build(), false);
    }


    public void onCreate() {

        super.onCreate();
        // Until this line runs, getInstance returns null.
        _instance = this;
        // isGPSEnabled and requestLocation both dereference this field, so neither may be called
        // before onCreate.
        locMan = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // One cache serves the whole process and is handed out through getInstance; it is backed
        // by a ConcurrentHashMap, so several threads can share the same map.
        bitmapCache = new SoftHashMap<String, Bitmap>(new ConcurrentHashMap<String, Bitmap>());
    }

    /**
     * Checks if is gPS enabled.
     *
     * @return true, if is gPS enabled
     */
    public boolean isGPSEnabled() {

        // Reports only whether the GPS provider is switched on, not whether permission is granted
        // or a fix exists.
        return locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Gets the single instance of CouponApplication.
     *
     * @return single instance of CouponApplication
     */
    public static CouponApplication getInstance() {

        return _instance;
    }

    /**
     * Request location.
     */
    public void requestLocation() {
        // Without fine-location permission the method returns silently, and loc keeps its old
        // value, which may be null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
            return;
        // Removing both listeners first stops a repeated call from stacking a second registration.
        locMan.removeUpdates(gpsListenerGPS);
        locMan.removeUpdates(gpsListenerNetwork);
        // Both providers are asked at once, with a 100 ms minimum interval and a 1 m minimum
        // distance, and whichever reports first wins because each listener unregisters both.
        locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, gpsListenerGPS);
        locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1, gpsListenerNetwork);
    }

    /**
     * The gps listener gps.
     */
    LocationListener gpsListenerGPS = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // The request is one-shot: the first fix from either provider stops both listeners, so
            // loc holds a single snapshot until requestLocation is called again.
            locMan.removeUpdates(gpsListenerGPS);
            locMan.removeUpdates(gpsListenerNetwork);
            loc = location;
        }

        @Override
        public void onProviderDisabled(String provider) {

            System.out.println("provider disabled ");
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            System.out.println("provider status changed  " + status);
        }
    };

    /**
     * The gps listener network.
     */
    LocationListener gpsListenerNetwork = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // As in the GPS listener, whichever provider fires first stops both and sets loc.
            locMan.removeUpdates(gpsListenerGPS);
            locMan.removeUpdates(gpsListenerNetwork);
            loc = location;
        }

        @Override
        public void onProviderDisabled(String provider) {

            System.out.println("provider disabled ");
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            System.out.println("provider status changed  " + status);
        }
    };

    /**
     * Gets the coupons.
     *
     * @param category the category
     * @return the coupons
     */
    public ArrayList<CouponAvailable> getCoupons(int category) {

        // A fresh list is built on every call and keeps the order of cAvailable.availables;
        // cAvailable must already be set, because it is read without a null check.
        ArrayList<CouponAvailable> data = new ArrayList<CouponAvailable>();
        SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
        dateCurrent = dff.format(new Date());
        for (int i = 0; i < cAvailable.availables.size(); i++) {
            CouponAvailable d = cAvailable.availables.get(i);
            // Category names are matched with exact, case-sensitive equals. Code 3 (UNKOWN), or
            // any code outside 0 to 7, therefore returns an empty list.
            if (category == CouponApplication.COUPON_CATEGORY_AVAILABLE && d.category.equals("Available")) {
                data.add(d);
            } else if (category == CouponApplication.COUPON_CATEGORY_PENDING && d.category.equals("Pending")) {
                data.add(d);
            } else if (category == CouponApplication.COUPON_CATEGORY_USED && d.category.equals("Used")) {
                data.add(d);

            } else if (category == CouponApplication.COUPON_CATEGORY_RETURNED && d.category.equals("Returned")) {
                data.add(d);
            } else if (category == CouponApplication.COUPON_CATEGORY_NEARBY && isNearByCoupon(d) && (d.category.equals("Available") || d.category.equals("Pending") || d.category.equals("Expired"))) {
                data.add(d);
            } else if (category == CouponApplication.COUPON_CATEGORY_EXPIRED && d.category.equals("Expired")) {
                data.add(d);
            } else if (category == CouponApplication.COUPON_CATEGORY_CANCELED && d.category.equals("Canceled")) {
                data.add(d);
            }
        }
        return data;
    }

    /**
     * Checks if is near by coupon.
     *
     * @param d the d
     * @return true, if is near by coupon
     */
    private boolean isNearByCoupon(CouponAvailable d) {

        // Until a listener has set loc, no coupon counts as nearby, so the nearby list stays
        // empty.
        if (loc == null) {
            return false;
        }
        Location tloc = new Location("GPS");
        tloc.setLongitude(d.lon);
        tloc.setLatitude(d.lat);
        // distanceTo returns metres, so a coupon 750 m away counts as nearby and one 801 m away
        // does not.
        double dist = loc.distanceTo(tloc);
        return dist <= 800;
    }
}
