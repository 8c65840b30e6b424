/*
 * Drives the signed-in user's coupon screens against the deals server that the Harness.Server rule
 * runs for each test. It opens the coupon list from the home menu, checks every status tab and the
 * nearby filter, then follows one coupon into its details, its call intent and its voucher. Each
 * screen is reached through Harness.next, which waits for the intent the current screen started
 * and launches it, so every step depends on the one before having started its screen. The same
 * list view serves all tabs, and codes turns its adapter into one comparable string.
 */
package com.gardenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenia.model.CouponAvailable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

	/**
	 * Before each test the rule starts the server on a free port and sets the gardenia.server
	 * property to it; after the test it stops the server.
	 */
	@Rule
	public final Harness.Server server = new Harness.Server();

	@Test
	public void myCoupons() {
		Activity home = Harness.signedIn();
		home.findViewById(R.id.menuHomescreenButton).performClick();
		Harness.click(home, R.string.lbl_mycoupons);
		MyCoupon coupons = (MyCoupon) Harness.next(home);
		ListView list = coupons.findViewById(R.id.myCouponAvailableList);
		// The adapter is set only once the coupon answer comes back from a background thread;
		// waitFor pumps the main looper until then, and reading codes earlier would fail on a null
		// adapter.
		Harness.waitFor(() -> list.getAdapter() != null);
		assertEquals("C101", codes(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Último día para usar el cupón: 31 de marzo de 2031.",
				((TextView) row.findViewById(R.id.availableDateText)).getText().toString());

		// Drops the intents queued so far, so the null check inside the loop only sees what a row
		// click on that tab started.
		shadowOf(coupons).clearNextStartedActivities();
		int[] tabs = { R.id.pendingMyCouponButton, R.id.usedMyCouponButton, R.id.returnedMyCouponButton,
				R.id.expiredMyCouponButton, R.id.cancelledMyCouponButton };
		// Tab i shows the single coupon C10(i+2): pending C102, used C103, returned C104, expired
		// C105 and cancelled C106.
		for (int i = 0; i < tabs.length; i++) {
			coupons.findViewById(tabs[i]).performClick();
			assertEquals("C10" + (i + 2), codes(list));
			// Rows of the used, returned and cancelled tabs must open no screen when clicked;
			// pending and expired rows are not clicked here.
			if (tabs[i] != R.id.pendingMyCouponButton && tabs[i] != R.id.expiredMyCouponButton) {
				list.getAdapter().getView(0, null, list).performClick();
				assertNull(shadowOf(coupons).getNextStartedActivity());
			}
		}
		// standing at deal 1's company: C101 is there, C103 too but used, the spa C102 about 1 km away
		Location here = new Location("gps");
		here.setLatitude(13.6942);
		here.setLongitude(-89.2386);
		// Sets the application's location field directly instead of going through a location
		// provider, so the nearby filter reads it with no wait.
		CouponApplication.getInstance().loc = here;
		coupons.findViewById(R.id.nearbyMyCouponButton).performClick();
		assertEquals("C101", codes(list));

		list.getAdapter().getView(0, null, list).performClick();
		Activity details = Harness.next(coupons);
		// The details screen gets the chosen coupon's code as the "ccode" extra.
		assertEquals("C101", details.getIntent().getStringExtra("ccode"));
		details.findViewById(R.id.textCouponCodeButton).performClick();
		// The code button starts an ACTION_CALL intent whose data is a tel: URI.
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:2263-4512", call.getDataString());

		Harness.click(details, R.string.lbl_voucher);
		Activity voucher = Harness.next(details);
		assertEquals("Combo de pupusas para dos personas con bebidas", text(voucher, R.id.nameViewVoucherText));
		assertEquals("Código del cupón: C101", text(voucher, R.id.codeViewVoucherText));
		assertEquals("Código único: A7K2P9Q1", text(voucher, R.id.uniqueCodeViewVoucherText));
		Harness.click(voucher, R.string.vouchermark);
		// The mark request is answered asynchronously, so the test waits for the toast rather than
		// checking it at once.
		Harness.waitFor(() -> "Cupón marcado".equals(ShadowToast.getTextOfLatestToast()));

		// a code that no coupon of the list has shows none of them
		assertTrue(Harness.launch(CouponDetails.class, new Intent().putExtra("ccode", "C999")).isFinishing());
	}

	/** Clicks the shown view whose text is the given string, as for buttons without an id. */
	private static String codes(ListView list) {
		// Joins the code of every row in adapter order, with commas between them and none at the
		// end: rows C102 and C103 give "C102,C103", and an empty adapter gives "".
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			codes.append(codes.length() > 0 ? "," : "").append(((CouponAvailable) list.getAdapter().getItem(i)).myCouponCode);
		}
		return codes.toString();
	}

	/**
	 * Reads the text of a TextView on the given screen.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
