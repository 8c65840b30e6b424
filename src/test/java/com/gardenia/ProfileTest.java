/*
 * Walks the profile screen opened from the home menu: the account values it shows, the network
 * status rows its background threads fill in, saving notification settings to preferences and to
 * the server's user record, sending a contact message, and both answers of the logout dialog. The
 * screen runs a status thread and a clock thread that stop on flags. The test keeps the screen in
 * a field so tearDown can raise those flags even when an assertion fails, and at the end it
 * destroys the screen and joins both threads.
 */
package com.gardenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardenia.prefs.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.DealsServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Rule
	public final Harness.Server server = new Harness.Server();
	/**
	 * Assigned as soon as the screen is built, so tearDown can reach it whenever the test stops.
	 */
	MyProfile profile;

	@After
	public void tearDown() {
		// the screen's status and clock threads run until it is destroyed, which a failed test never reaches
		if (profile != null) {
			profile.m_bStatusThreadStop = profile.m_bClockThreadStop = true;
		}
	}

	@Test
	public void myProfile() throws Exception {
		// A fixed ANDROID_ID, so the device_id the server stores on save can be compared below.
		Settings.Secure.putString(CouponApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Robolectric's default network has no type name, which a device's always has
		ConnectivityManager connectivity = (ConnectivityManager) CouponApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reflection sets the private type name of the active network info, which the status rows
		// use.
		ReflectionHelpers.setField(connectivity.getActiveNetworkInfo(), "mTypeName", "WIFI");
		Activity home = Harness.signedIn();
		home.findViewById(R.id.menuHomescreenButton).performClick();
		home.findViewById(R.id.myProfileHomescreen).performClick();
		// Built through an ActivityController instead of Harness.next, so the test can destroy the
		// screen at the end.
		ActivityController<MyProfile> screen = Robolectric.buildActivity(MyProfile.class, shadowOf(home).getNextStartedActivity()).setup();
		profile = screen.get();
		// The balance text fills in only once the profile answer has arrived, so waiting on it
		// covers the other account fields too.
		Harness.waitFor(() -> text(profile, R.id.myProfileSaldo).length() > 0);
		assertEquals("Usuario: cliente@example.com", text(profile, R.id.myProfileUsername));
		assertEquals("Puntos club: 5000", text(profile, R.id.myProfileClubPoints));
		assertEquals("Saldo: $ 100.0", text(profile, R.id.myProfileSaldo));
		assertEquals("San Salvador", ((Spinner) profile.findViewById(R.id.myProfileCitySpinner)).getSelectedItem());

		LinearLayout pings = profile.findViewById(R.id.insertPings);
		// Waits for two status rows: the first row's status starts with "Status Code=" and the
		// second ends with "Reachable"; both come from the status thread, so they may take several
		// looper passes.
		Harness.waitFor(() -> pings.getChildCount() == 2 && status(pings, 0).startsWith("Status Code=")
				&& status(pings, 1).endsWith("Reachable"));

		((CheckBox) profile.findViewById(R.id.makeNotificationCheckBox)).setChecked(true);
		((CheckBox) profile.findViewById(R.id.nearbyDealNotificationCheckBox)).setChecked(false);
		// Saving writes the two checkbox states into Prefs and sends the device id to the server,
		// which is confirmed by a toast.
		profile.findViewById(R.id.myProfileSave).performClick();
		Harness.waitFor(() -> "Tu perfil se guardó.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Prefs.getInstance().isMakeNoti);
		assertFalse(Prefs.getInstance().isNearByDealNoti);
		// Reads the server's private users array through reflection; its first entry is the
		// signed-in user.
		Field users = DealsServer.class.getDeclaredField("users");
		users.setAccessible(true);
		JSONObject user = ((JSONArray) users.get(server.deals)).getJSONObject(0);
		assertEquals("a1b2c3d4e5f60718", user.getString("device_id"));

		// Clears earlier intents so Harness.next picks up the contact screen that this click
		// starts.
		shadowOf(profile).clearNextStartedActivities();
		Harness.click(profile, R.string.lbl_contact);
		Activity contact = Harness.next(profile);
		((EditText) contact.findViewById(R.id.messageContactUsText)).setText("¿Cuándo llegan ofertas nuevas?");
		Harness.click(contact, R.string.contactussend);
		Harness.waitFor(() -> "Gracias, te responderemos pronto".equals(ShadowToast.getTextOfLatestToast()));

		Harness.click(profile, R.string.lbl_logout);
		// Cancelling logout keeps the user signed in: isApplicationLaunched stays true and no
		// screen is started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Prefs.getInstance().isApplicationLaunched);
		assertNull(shadowOf(profile).getNextStartedActivity());
		Harness.click(profile, R.string.lbl_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reloads the stored preferences so the check reads what logout saved, not just the
		// in-memory fields.
		Prefs.getInstance().loadPrefs(profile);
		assertFalse(Prefs.getInstance().isApplicationLaunched);
		assertFalse(FirebaseMessaging.getInstance().getTopics().contains("San-salvador"));
		assertEquals(SignIn.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// Destroying the screen stops its threads; the joins wait up to 3 s for the clock thread
		// and up to 12 s for the status thread before the liveness check.
		screen.destroy();
		profile.m_clockThread.join(3000);
		profile.m_statusThread.join(12000);
		assertFalse(profile.m_clockThread.isAlive() || profile.m_statusThread.isAlive());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The status text is the third child of each row's LinearLayout.
	 */
	private static String status(LinearLayout pings, int row) {
		return ((TextView) ((LinearLayout) pings.getChildAt(row)).getChildAt(2)).getText().toString();
	}
}
