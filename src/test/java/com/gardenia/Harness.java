package com.gardenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.gardenia.prefs.Prefs;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.DealsServer;

/** Joins the tests to the app: the stand-in deals server on 127.0.0.1, and screens started as the app starts them. */
final class Harness {

	static final String USER = "cliente@example.com";
	static final String PASSWORD = "secreto1";

	private Harness() {
	}

	/** Starts the stand-in deals server on a free port and points the app at it. */
	static DealsServer startServer() {
		DealsServer server = new DealsServer("stubs/server/deals.json");
		server.start(0);
		System.setProperty("gardenia.server", "http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** The stand-in deals server for the length of a test: @Rule public final Harness.Server server. */
	static class Server extends ExternalResource {
		DealsServer deals;

		@Override
		protected void before() {
			deals = startServer();
		}

		@Override
		protected void after() {
			deals.stop();
		}
	}

	/** Signed in, location allowed: FirstActivity, then Homescreen once it lists deals. */
	static Homescreen signedIn() {
		Prefs p = Prefs.getInstance();
		p.username = USER;
		p.userPassword = "password:" + PASSWORD;
		p.isApplicationLaunched = true;
		p.isNewDealNoti = true;
		p.savePrefs(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Homescreen home = (Homescreen) next(Robolectric.buildActivity(FirstActivity.class).setup().get());
		waitFor(() -> home.featuredHomescreenListView.getAdapter() != null);
		return home;
	}

	/** Clicks the shown views whose text is exactly that (the buttons without an id). */
	static void clickText(View v, String text) {
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			clickText(((ViewGroup) v).getChildAt(i), text);
	}

	static void click(Activity screen, int text) {
		clickText(screen.getWindow().getDecorView(), screen.getString(text));
	}

	/** Runs the main looper until the condition holds: answers come from background threads. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the screen that the given one starts, and starts it the way Android does. */
	static Activity next(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			Class<? extends Activity> screen = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
			return launch(screen, started[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the views that a person sees. */
	static void visibleTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
