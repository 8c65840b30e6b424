/*
 * Robolectric tests of the account flows: sign-in by e-mail, sign-up by e-mail and the social
 * sign-in and sign-up paths, run against the rule's server. The helpers at the end reach each
 * screen the way a user would, from FirstActivity through SignIn and SignUp. Harness.next is used
 * to get the screen a click started. The FB property gives the social login a profile as JSON, and
 * without it that login fails. The app's network work runs on other threads, so checks wait with
 * Harness.waitFor before asserting.
 */
package com.gardenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gardenia.prefs.Prefs;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Holds the JSON profile the social login returns; cleared after every test.
	 */
	static final String FB = "gardenia.facebook.account";

	@Rule
	public final Harness.Server server = new Harness.Server();
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		System.clearProperty(FB);
	}

	/**
	 * The bonus points and the two cities come from the data the rule's server returns.
	 */
	@Test
	public void signedInStartFetchesProfileAndCities() {
		Harness.signedIn();
		assertEquals(5000, CouponApplication.getInstance().profileInfo.bonusPoint);
		assertEquals(2, CouponApplication.getInstance().citiesResponse.cities.size());
	}

	@Test
	public void passwordGoesInTheBodyNotTheUrl() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port. The handler records each request's path and
		// body, then answers 404 so the app's request fails.
		HttpServer spy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		spy.createContext("/", ex -> {
			seen.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		spy.start();
		// Util.toServer now sends every request to this spy instead of BASE.
		System.setProperty("gardenia.server", "http://127.0.0.1:" + spy.getAddress().getPort());
		Prefs.getInstance().username = Harness.USER;
		Prefs.getInstance().userPassword = "password:" + Harness.PASSWORD;
		Prefs.getInstance().isApplicationLaunched = true;
		// Saved as signed in, so FirstActivity starts by asking for the profile.
		Prefs.getInstance().savePrefs(app);
		Robolectric.buildActivity(FirstActivity.class).setup();
		Harness.waitFor(() -> !seen.isEmpty());
		spy.stop(0);
		// The URI carries no query: username (its @ encoded as %40), password and the empty city
		// all arrive in the body.
		assertEquals("/San-salvador/users/json_profile username=cliente%40example.com&password=secreto1&city=", seen.get(0));
	}

	/**
	 * Covers validation, a refused password, the legal links and a successful sign-in.
	 */
	@Test
	public void signInByEmail() {
		SignIn signIn = signIn();
		EditText email = signIn.findViewById(R.id.emailLoginText);
		// Touching the e-mail field must leave it a plain text field.
		email.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(InputType.TYPE_CLASS_TEXT, email.getInputType() & InputType.TYPE_MASK_CLASS);
		// Empty fields are reported one at a time, username before password.
		signIn.findViewById(R.id.LoginSignInButton).performClick();
		assertEquals(signIn.getString(R.string.enteruser), ShadowToast.getTextOfLatestToast());
		type(signIn, R.id.emailLoginText, Harness.USER);
		signIn.findViewById(R.id.LoginSignInButton).performClick();
		assertEquals(signIn.getString(R.string.enterpass), ShadowToast.getTextOfLatestToast());

		type(signIn, R.id.passwordLoginText, "otra");
		signIn.findViewById(R.id.LoginSignInButton).performClick();
		// A wrong password shows the server's message and leaves the screen open with nothing
		// started.
		Harness.waitFor(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(signIn).getNextStartedActivity());
		assertFalse(signIn.isFinishing());

		// The privacy and terms links each start their own screen.
		Harness.click(signIn, R.string.lbl_privacy);
		assertEquals(PrivacyPolicy.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
		Harness.click(signIn, R.string.lbl_terms);
		assertEquals(TermsConditions.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

		type(signIn, R.id.passwordLoginText, Harness.PASSWORD);
		signIn.findViewById(R.id.LoginSignInButton).performClick();
		assertTrue(Harness.next(signIn) instanceof Homescreen);
		// A fresh Prefs loaded from storage proves savePrefs wrote the credentials, with the
		// password in its prefixed form.
		Prefs saved = new Prefs();
		saved.loadPrefs(app);
		assertEquals(Harness.USER, saved.username);
		assertEquals("password:" + Harness.PASSWORD, saved.userPassword);
		assertTrue(saved.isApplicationLaunched);
	}

	@Test
	public void signUpByEmail() {
		SignUp signUp = signUp();
		type(signUp, R.id.nameSignUpText, "Nuevo Cliente");
		type(signUp, R.id.emailSignUpText, "nuevo@example.com");
		type(signUp, R.id.passwordSignUpText, "clave123");
		// Terms box still unchecked, so SignUp toasts and sends nothing.
		Harness.click(signUp, R.string.signupregister);
		assertEquals(signUp.getString(R.string.agreetandc), ShadowToast.getTextOfLatestToast());

		// had the refused try been sent, this one would meet an existing account
		((CheckBox) signUp.findViewById(R.id.agreeSignUpCheckBox)).setChecked(true);
		Harness.click(signUp, R.string.signupregister);
		assertTrue(Harness.next(signUp) instanceof Homescreen);
		assertEquals("Guatemala", CouponApplication.getInstance().profileInfo.cityProfile);
		// SignUp stores the typed password behind the "password:" prefix.
		assertEquals("password:clave123", Prefs.getInstance().userPassword);
	}

	@Test
	public void facebookSignIn() {
		SignIn signIn = signIn();
		signIn.findViewById(R.id.fbLoginButton).performClick();
		// With the FB property unset, the login fails and starts no screen.
		assertEquals("Login Epic Failed!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(signIn).getNextStartedActivity());

		System.setProperty(FB, "{\"id\":\"777\",\"name\":\"Luis Perez\",\"email\":\"luis@example.com\",\"first_name\":\"Luis\",\"last_name\":\"Perez\"}");
		signIn.findViewById(R.id.fbLoginButton).performClick();
		Activity email = Harness.next(signIn);
		Intent extras = email.getIntent();
		assertEquals("777", extras.getStringExtra("facebookId"));
		// The profile name reaches the next screen with its space removed.
		assertEquals("LuisPerez", extras.getStringExtra("userFacebook"));
		assertEquals("luis@example.com", extras.getStringExtra("facebookemail"));
		((Spinner) email.findViewById(R.id.cityspinner)).setSelection(0);
		Harness.click(email, R.string.lbl_login);
		assertTrue(Harness.next(email) instanceof Homescreen);
		assertEquals("Guatemala", CouponApplication.getInstance().profileInfo.cityProfile);
		// Social accounts store their id as the password.
		assertEquals("fb_user_id:777", Prefs.getInstance().userPassword);

		// A second login with the same profile, now registered, goes straight to Homescreen.
		signIn = signIn();
		signIn.findViewById(R.id.fbLoginButton).performClick();
		assertTrue(Harness.next(signIn) instanceof Homescreen);
	}

	@Test
	public void facebookSignUpWithEmail() {
		Activity fbSignUp = facebookSignUp();
		System.setProperty(FB, "{\"id\":\"888\",\"name\":\"Eva Ruiz\",\"email\":\"eva@example.com\",\"first_name\":\"Eva\",\"last_name\":\"Ruiz\"}");
		fbSignUp.findViewById(R.id.signUpButton).performClick();
		assertEquals(fbSignUp.getString(R.string.agreetandc), ShadowToast.getTextOfLatestToast());

		fbSignUp.findViewById(R.id.agreeSignUpCheckBox).performClick();
		fbSignUp.findViewById(R.id.signUpButton).performClick();
		assertTrue(Harness.next(fbSignUp) instanceof Homescreen);
		// The profile's e-mail becomes the username.
		assertEquals("eva@example.com", Prefs.getInstance().username);
		assertEquals("fb_user_id:888", Prefs.getInstance().userPassword);
	}

	@Test
	public void facebookSignUpWithoutEmail() {
		Activity fbSignUp = facebookSignUp();
		// A profile without an e-mail leads to FacebookSignUpWithoutEmail, which asks for one.
		System.setProperty(FB, "{\"id\":\"999\",\"name\":\"Sin Correo\",\"first_name\":\"Sin\",\"last_name\":\"Correo\"}");
		fbSignUp.findViewById(R.id.agreeSignUpCheckBox).performClick();
		fbSignUp.findViewById(R.id.signUpButton).performClick();
		Activity withoutEmail = Harness.next(fbSignUp);
		assertTrue(withoutEmail instanceof FacebookSignUpWithoutEmail);

		// had the malformed e-mail been sent, the Facebook account would already be registered
		type(withoutEmail, R.id.emailWithoutFacebookSignUp, "sin@correo");
		Harness.click(withoutEmail, R.string.lbl_next);
		assertEquals(withoutEmail.getString(R.string.enteremail), ShadowToast.getTextOfLatestToast());
		type(withoutEmail, R.id.emailWithoutFacebookSignUp, "sin-1@correo2.example.com");
		Harness.click(withoutEmail, R.string.lbl_next);
		assertTrue(Harness.next(withoutEmail) instanceof Homescreen);
		// The typed address takes the place of the missing one as the username.
		assertEquals("sin-1@correo2.example.com", Prefs.getInstance().username);
		assertEquals("fb_user_id:999", Prefs.getInstance().userPassword);
	}

	/** First launch: FirstActivity leads to SignIn, which loads the cities. */
	private SignIn signIn() {
		// Drops activities started earlier, so Harness.next sees only this flow's screens.
		shadowOf(app).clearNextStartedActivities(); // e.g. Homescreen's location permission request
		// Marked as never launched, so FirstActivity opens SignIn.
		Prefs.getInstance().isApplicationLaunched = false;
		Prefs.getInstance().savePrefs(app);
		SignIn signIn = (SignIn) Harness.next(Harness.launch(FirstActivity.class, null));
		// SignUp's onCreate reads the cities, so the flows that go on to it need them loaded
		// first.
		Harness.waitFor(() -> CouponApplication.getInstance().citiesResponse != null);
		return signIn;
	}

	private SignUp signUp() {
		SignIn signIn = signIn();
		signIn.findViewById(R.id.signuptextlink).performClick();
		return (SignUp) Harness.next(signIn);
	}

	/**
	 * Reached through SignUp's social sign-up button.
	 */
	private Activity facebookSignUp() {
		SignUp signUp = signUp();
		Harness.click(signUp, R.string.signupfacebook);
		return Harness.next(signUp);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

}
