package com.gardenia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.DealsServer;

/**
 * The start (README): the stand-in deals server on 127.0.0.1, then the app as Android launches it -
 * CouponApplication from the manifest, the launcher FirstActivity, and the screen it leads to, whose
 * activity and visible texts are printed and whose picture is saved as target/start.png. With
 * -Dgardenia.signin=user:password it signs in there and goes on to the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		DealsServer server = Harness.startServer();
		Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		Activity screen = Harness.next(first);
		Harness.waitFor(() -> CouponApplication.getInstance().citiesResponse != null);
		String signIn = System.getProperty("gardenia.signin");
		if (signIn != null && screen instanceof SignIn) {
			((EditText) screen.findViewById(R.id.emailLoginText)).setText(signIn.substring(0, signIn.indexOf(':')));
			((EditText) screen.findViewById(R.id.passwordLoginText)).setText(signIn.substring(signIn.indexOf(':') + 1));
			screen.findViewById(R.id.LoginSignInButton).performClick();
			screen = Harness.next(screen);
			ListView deals = (ListView) screen.findViewById(R.id.featuredHomescreenListView);
			Harness.waitFor(() -> deals.getAdapter() != null);
		}

		View root = screen.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		Harness.visibleTexts(root, texts);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : texts) {
			System.out.println("  " + text);
		}
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
		server.stop();
	}
}
