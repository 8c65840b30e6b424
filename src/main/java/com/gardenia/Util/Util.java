/*
 * Builds the service's request URLs and sends them. Each builder returns BASE plus a path and a
 * query whose values pass through enc. Builders that need the account add the stored password
 * through pw. request splits such a URL, posts the query as a form body to the path, and hands the
 * decoded text, or the error, to the listener from a worker thread. Small helpers for toasts,
 * remaining time and rounding sit alongside.
 */
package com.gardenia.Util;

import android.content.Context;
import android.widget.Toast;

import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class Util {

	/**
	 * Replaced at send time by toServer when the gardenia.server property is set.
	 */
	public static final String BASE = "https://www.deals.example";

	public static void requestGetData(String url, ResponseListener listener, int requestId) {
		request(url, null, listener, requestId);
	}

	public static void requestPostData(String url, List<NameValuePair> pairs, ResponseListener listener, int requestId) {
		request(url, pairs, listener, requestId);
	}

	/**
	 * Runs the request on its own thread; pairs null and no query means GET, else a form POST. A query carries
	 * the account's password or card, so it goes in the form body, never in the URL.
	 */
	private static void request(final String url, final List<NameValuePair> pairs,
			final ResponseListener listener, final int requestId) {
		new Thread(new Runnable() {
			public void run() {
				Response response;
				try {
					// Everything before '?' is the address; everything after it is the
					// already-encoded form body.
					int query = url.indexOf('?');
					HttpURLConnection c = (HttpURLConnection) new URL(toServer(query < 0 ? url : url.substring(0, query)))
							.openConnection();
					// With no pairs and no query, as with getListUrl, the connection stays a plain
					// GET.
					if (pairs != null || query >= 0) {
						StringBuilder body = new StringBuilder(query < 0 ? "" : url.substring(query + 1));
						// Only pairs are encoded here, because the builders already encoded the
						// query. Example: query "a=1" plus pair (b, "x y") gives "a=1&b=x+y".
						for (NameValuePair p : pairs != null ? pairs : Collections.<NameValuePair>emptyList()) {
							if (body.length() > 0)
								body.append('&');
							body.append(enc(p.getName())).append('=').append(enc(p.getValue()));
						}
						c.setRequestMethod("POST");
						c.setDoOutput(true);
						c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = c.getOutputStream();
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
					}
					// Reads the whole answer in 4096-byte chunks and decodes it as UTF-8 once the
					// stream ends.
					InputStream in = c.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) != -1;)
						data.write(buf, 0, n);
					in.close();
					response = new Response(data.toString("UTF-8"));
				} catch (Exception e) {
					// A failed request still yields a Response, flagged as an error and carrying
					// the exception message.
					response = new Response(e.getMessage(), true);
				}
				// Called once per request on this worker thread, so the screens post their UI work
				// to a Handler.
				listener.onResponse(response, requestId);
			}
		}).start();
	}

	/**
	 * With the system property gardenia.server set (e.g. http://127.0.0.1:8787), sends the url to
	 * that server, keeping its path and query.
	 */
	public static String toServer(String url) {
		String server = System.getProperty("gardenia.server");
		if (server == null)
			return url;
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	private static String enc(String s) {
		try {
			// Null becomes an empty value, so an absent field is still sent as "name=".
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * The stored password "password:<p>" or "fb_user_id:<id>" as its parameter.
	 */
	private static String pw(String stored) {
		// Splits at the first colon: "password:secreto1" gives "&password=secreto1", and
		// "fb_user_id:777" gives "&fb_user_id=777".
		int i = stored.indexOf(':');
		return "&" + stored.substring(0, i) + "=" + enc(stored.substring(i + 1));
	}

	/**
	 * Takes the raw password, unlike the builders that go through pw and take the stored prefixed
	 * form.
	 */
	public static String getLoginUrl(String email, String password, String city) {
		return BASE + "/San-salvador/users/json_login?username=" + enc(email) + "&password=" + enc(password)
				+ "&city=" + enc(city);
	}

	public static String getRegisterUrl(String name, String email, String password, String city) {
		return BASE + "/San-salvador/users/json_register?name=" + enc(name) + "&username=" + enc(email)
				+ "&password=" + enc(password) + "&city=" + enc(city);
	}

	public static String getLoginFBUrl(String userName, String fbId, String email, String city,
			String firstName, String lastName) {
		return BASE + "/San-salvador/users/json_fb_login?fb_username=" + enc(userName) + "&fb_user_id=" + enc(fbId)
				+ "&email=" + enc(email) + "&city=" + enc(city) + "&first_name=" + enc(firstName)
				+ "&last_name=" + enc(lastName);
	}

	public static String getFacebookRegisterUrl(String userName, String fbId, String email, String city,
			String agree, String firstName, String lastName) {
		return BASE + "/San-salvador/users/json_fb_register?fb_username=" + enc(userName) + "&fb_user_id=" + enc(fbId)
				+ "&email=" + enc(email) + "&city=" + enc(city) + "&is_agree_terms_conditions=" + enc(agree)
				+ "&first_name=" + enc(firstName) + "&last_name=" + enc(lastName);
	}

	public static String getProfileInfoUrl(String username, String password, String city) {
		// The city may be empty, which leaves a trailing "city=".
		return BASE + "/San-salvador/users/json_profile?username=" + enc(username) + pw(password) + "&city=" + enc(city);
	}

	public static String getUpdateProfileUrl(String username, String password, String citySlug,
			String deviceType, String deviceId) {
		return BASE + "/San-salvador/users/json_update_profile?username=" + enc(username) + pw(password)
				+ "&city_slug=" + enc(citySlug) + "&device_type=" + enc(deviceType) + "&device_id=" + enc(deviceId);
	}

	public static String getListUrl(String citySlug) {
		// Has no query, so request sends it as a GET.
		return BASE + "/" + citySlug + "/deals/json_index";
	}

	public static String getCouponDetailUrl(String citySlug, String username, String password, int dealId) {
		return BASE + "/" + citySlug + "/deals/json_view?id=" + dealId + "&username=" + enc(username) + pw(password);
	}

	public static String getMyCouponUrl(String username, String password) {
		return BASE + "/San-salvador/deal_users/json_index?username=" + enc(username) + pw(password);
	}

	public static String getPaymentGatewayUrl(String citySlug, int dealId, int quantity, int gatewayId,
			String username, String password) {
		return BASE + "/" + citySlug + "/deals/json_buy?deal_id=" + dealId + "&quantity=" + quantity
				+ "&payment_gateway_id=" + gatewayId + "&username=" + enc(username) + pw(password);
	}

	public static String getPaymentWithMaskKeyGatewayUrl(String citySlug, int dealId, int quantity, int gatewayId,
			String username, String password, String maskedCard) {
		// Both card variants append their fields to the base buy URL, so all of them reach the
		// form body.
		return getPaymentGatewayUrl(citySlug, dealId, quantity, gatewayId, username, password)
				+ "&masked_cc=" + enc(maskedCard);
	}

	public static String getCreditCardPaymentGatewayUrl(String citySlug, int dealId, int quantity, int gatewayId,
			String username, String password, String firstName, String lastName, String cardType,
			String cardNumber, String expYear, String expMonth, String cvv, String zip) {
		return getPaymentGatewayUrl(citySlug, dealId, quantity, gatewayId, username, password)
				+ "&first_name=" + enc(firstName) + "&last_name=" + enc(lastName) + "&card_type=" + enc(cardType)
				+ "&card_number=" + enc(cardNumber) + "&expiry_year=" + enc(expYear) + "&expiry_month=" + enc(expMonth)
				+ "&cvv=" + enc(cvv) + "&zip_code=" + enc(zip);
	}

	public static String getPaymentConfirmGatewayUrl(int dealId, int quantity, int gatewayId, String username,
			String password, String payKey, String key) {
		return BASE + "/San-salvador/deals/json_paypal_confirm?deal_id=" + dealId + "&quantity=" + quantity
				+ "&payment_gateway_id=" + gatewayId + "&username=" + enc(username) + pw(password)
				+ "&pay_key=" + enc(payKey) + "&key=" + enc(key);
	}

	/**
	 * The Credomatic form is posted to its own action.
	 */
	public static String postCredomaticUrl(String formAction) {
		return formAction;
	}

	public static String getContactUsUrl(String username, String password, String message) {
		return BASE + "/San-salvador/contacts/json_add?username=" + enc(username) + pw(password)
				+ "&message=" + enc(message);
	}

	public static String getMarkVoucherUrl(String username, String password, String couponId) {
		return BASE + "/San-salvador/deal_users/json_mark_reviewed?username=" + enc(username) + pw(password)
				+ "&coupon_id=" + enc(couponId);
	}

	public static void showToast(Context context, String message, String title, boolean longDuration,
			boolean withTitle) {
		// With withTitle the text becomes "title: message"; the screens here pass false, so only
		// the message shows.
		Toast.makeText(context, withTitle ? title + ": " + message : message,
				longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Days, hours, minutes and seconds left until end ("yyyy-MM-dd HH:mm:ss"); all 0 once it has passed.
	 */
	public static int[] getExpireTime(String end) {
		long left;
		try {
			// Parsed in the device's default time zone; an unparseable date counts as already
			// passed.
			left = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end).getTime() - System.currentTimeMillis();
		} catch (ParseException e) {
			left = 0;
		}
		if (left <= 0)
			return new int[4];
		long s = left / 1000;
		// Example: 90,061,000 ms left is 90,061 s, giving 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1
		// minute and 1 second.
		return new int[] { (int) (s / 86400), (int) (s / 3600 % 24), (int) (s / 60 % 60), (int) (s % 60) };
	}

	public static double roundToOneDecimal(double v) {
		// Math.round rounds halves up: 0.25 becomes 2.5, rounds to 3, and returns 0.3.
		return Math.round(v * 10) / 10.0;
	}
}
