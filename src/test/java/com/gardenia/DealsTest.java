/*
 * Checks the home screen's deal lists, its nearby filter, city switch and menu, the deal detail
 * screen, and the countdown texts the featured-list adapter builds. Most tests sign in through
 * Harness.signedIn, which saves preferences, grants fine location and waits until the featured
 * list has an adapter, so the rows can be read at once. Location comes from Robolectric's shadow
 * LocationManager: a provider is enabled, a fix is simulated, and the test waits for the app's loc
 * field before pressing nearby. A reload is detected by the adapter object changing, not by its
 * contents.
 */
package com.gardenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardenia.adp.FeaturedListAdapter;
import com.gardenia.model.Deal;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	@Rule
	public final Harness.Server server = new Harness.Server();

	/**
	 * Appends each deal's shortName followed by ";", so two deals A and B give "A;B;" and an empty
	 * list gives ""; expected strings therefore always end in ";".
	 */
	static String names(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += ((Deal) list.getAdapter().getItem(i)).shortName + ";";
		return s;
	}

	/**
	 * Returns the short class name, such as ".MyCoupon", of the next intent the screen started,
	 * and throws if it started none, since that intent is then null.
	 */
	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void dealsOfTheCityNearbyMenuAndTopic() {
		// Unsubscribing first makes the later contains check prove that signing in subscribed to
		// the city topic.
		FirebaseMessaging.getInstance().unsubscribeFromTopic("San-salvador");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before sign-in so the home screen can take location updates from the
		// start.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Homescreen home = Harness.signedIn();
		// The default city's three featured deals, in the order the server lists them.
		assertEquals("Pupusas para dos;Día de spa;Cine 2x1;", names(home.featuredHomescreenListView));
		assertTrue(FirebaseMessaging.getInstance().getTopics().contains("San-salvador"));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(13.6950);
		here.setLongitude(-89.2380);
		// The fix lies close to the first deal's map marker that dealDetailShowsTheDeal checks;
		// the wait lets the app's listener store it in CouponApplication.loc before nearby is
		// pressed.
		shadowOf(lm).simulateLocation(here);
		Harness.waitFor(() -> CouponApplication.getInstance().loc != null);
		home.findViewById(R.id.nearbyHomescreenButton).performClick();
		// Nearby shows a separate list view that holds only the first deal.
		assertEquals(View.VISIBLE, home.nearByHomescreenListView.getVisibility());
		assertEquals("Pupusas para dos;", names(home.nearByHomescreenListView));

		// Keeps the current adapter so the wait below can tell when choosing spinner item 0 has
		// replaced it with that city's list.
		Object before = home.featuredHomescreenListView.getAdapter();
		((Spinner) home.findViewById(R.id.citySelectHomescreenSpinner)).setSelection(0);
		Harness.waitFor(() -> home.featuredHomescreenListView.getAdapter() != before);
		Object guatemala = home.featuredHomescreenListView.getAdapter();
		// The refresh button has no id, so it is clicked by its text; it must install yet another
		// adapter, which still holds the same two deals.
		Harness.clickText(home.getWindow().getDecorView(), home.getString(R.string.lbl_refresh));
		Harness.waitFor(() -> home.featuredHomescreenListView.getAdapter() != guatemala);
		assertEquals("Cena tres tiempos;Taller de café;", names(home.featuredHomescreenListView));
		// Opening row 0 now shows the long name of the new city's first deal.
		assertEquals("Cena de tres tiempos en la Zona Viva", PurchaseTest.view(home, 0).nameDetailText.getText().toString());

		View menu = home.findViewById(R.id.menuButtonLayout), button = home.findViewById(R.id.menuHomescreenButton);
		ArrayList<String> texts = new ArrayList<String>();
		Harness.visibleTexts(home.getWindow().getDecorView(), texts);
		assertTrue(texts.contains(home.getString(R.string.lbl_menu)));
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// Sends a real DOWN and UP pair 20 pixels inside the button's window position, so the menu
		// opens through touch dispatch rather than performClick; the wait covers a show that
		// happens later on the looper.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 20, 0));
		Harness.waitFor(() -> menu.getVisibility() == View.VISIBLE);
		// A second press hides the menu; a third reopens it, and choosing My coupons both hides it
		// and starts MyCoupon.
		button.performClick();
		assertEquals(View.GONE, menu.getVisibility());
		button.performClick();
		Harness.clickText(menu, home.getString(R.string.lbl_mycoupons));
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(".MyCoupon", started(home));
		home.findViewById(R.id.myProfileHomescreen).performClick();
		assertEquals(".MyProfile", started(home));

		// With GPS off, nearby shows an alert whose message starts with "GPS is disabled" instead
		// of the list.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		home.findViewById(R.id.nearbyHomescreenButton).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("GPS is disabled"));
	}

	@Test
	public void nearbyBeforeTheListArrives() {
		System.setProperty("gardenia.server", "http://127.0.0.1:1");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Homescreen home = Robolectric.buildActivity(Homescreen.class).setup().get();
		// A new Location holds latitude and longitude 0; any fix suffices here, because only the
		// list's visibility is checked.
		shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		Harness.waitFor(() -> CouponApplication.getInstance().loc != null);
		home.findViewById(R.id.nearbyHomescreenButton).performClick();
		assertEquals(View.VISIBLE, home.nearByHomescreenListView.getVisibility());
	}

	@Test
	public void dealDetailShowsTheDeal() {
		Homescreen home = Harness.signedIn();
		DealDetail d = PurchaseTest.view(home, 0);
		assertEquals("Combo de pupusas para dos personas con bebidas", d.nameDetailText.getText().toString());
		assertEquals("$15.00 $7.50", d.originalPriceDetail.getText() + " " + d.discountPriceDetail.getText());
		// Only the countdown's format is checked, since the numbers depend on the current time.
		assertTrue(d.daysLeftDetail.getText().toString().matches("\\d+ días \\d+ horas \\d+ minutos \\d+ segundos"));
		assertEquals("Último día para usar el cupón: 31 de marzo de 2031.", d.textExpiresDetail.getText().toString());
		// Compares the resource id the star drawable was created from; row 1's deal has no rating
		// image at all.
		assertEquals(R.drawable.halfstar9, shadowOf(d.starRatingsImage.getDrawable()).getCreatedFromResId());
		Marker[] m = new Marker[1];
		((SupportMapFragment) d.getSupportFragmentManager().findFragmentById(R.id.mapViewLocation)).getMapAsync(map -> m[0] = map.getMarkers().get(0));
		assertEquals("Pupusería La Ceiba 13.6942,-89.2386", m[0].getTitle() + " " + m[0].getPosition().latitude + "," + m[0].getPosition().longitude);
		assertTrue(d.buyDetailButton.isEnabled());

		assertNull(PurchaseTest.view(home, 1).starRatingsImage.getDrawable());
		// Row 2 is a closed deal: its countdown shows the closed text and its buy button is
		// disabled.
		d = PurchaseTest.view(home, 2);
		assertEquals(d.getString(R.string.dealclosed), d.daysLeftDetail.getText().toString());
		assertFalse(d.buyDetailButton.isEnabled());
	}

	@Test
	public void countdownTextsOfTheList() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// End times as offsets from now: 50 h 30 min, 5 h 30 min, 450 s, 40 s, and one hour in the
		// past.
		long now = System.currentTimeMillis(), s = 1000, h = 3600 * s;
		long[] ends = { now + 50 * h + 1800 * s, now + 5 * h + 1800 * s, now + 450 * s, now + 40 * s, now - h };
		ArrayList<Deal> deals = new ArrayList<Deal>();
		for (long end : ends) {
			Deal deal = new Deal();
			// The end date is stored as a local-time string without milliseconds, the form the
			// adapter parses.
			deal.endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end));
			deals.add(deal);
		}
		String texts = "";
		for (int i = 0; i < ends.length; i++)
			texts += ((TextView) new FeaturedListAdapter(a, deals).getView(i, null, null).findViewById(R.id.homescreenBuyLeftText)).getText() + ";";
		// 50 h 30 min shows as 2 days 2 hours with the minutes dropped, 5 h 30 min as 5 hours, and
		// 450 s as 7 minutes; the 40 s case accepts anything from 10 to 49 seconds because time
		// passes before the adapter runs, and the past end reads as closed.
		assertTrue(texts, texts.matches("2 días 2 horas;5 horas;7 minutos;[1-4][0-9] segundos;Oferta cerrada;"));
	}
}
