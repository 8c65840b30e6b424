// Stand-in for the deals server (cities, deals, users, coupons, payments) that the app talks to and that can't be had here.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DealsServer {

	static final String BASE = "https://www.deals.example";
	static final String[] DEAL_VIEW = { "name", "id", "discounted_price", "original_price", "slug", "end_date",
			"coupon_expiry_date", "coupon_highlights", "coupon_condition", "description", "buy_min_quantity_per_user",
			"buy_max_quantity_per_user", "currency_code", "currency_symbol", "gateways" };
	static final String[] USER_INFO = { "available_balance_amount", "bonus_points", "masked_cc",
			"cybersource_masked_cc", "wallet_currency", "bonusDiscount" };

	final JSONArray cities, deals, users, coupons;
	final Set<String> paypalKeys = new HashSet<>();
	final Map<String, Object[]> credomaticOrders = new HashMap<>();
	final Random random = new Random();
	final byte[] png;
	HttpServer http;
	boolean billingPaid;
	int nextId = 1000;

	public DealsServer(String dataFile) {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), UTF_8));
			cities = data.getJSONArray("cities");
			deals = data.getJSONArray("deals");
			users = data.getJSONArray("users");
			coupons = data.getJSONArray("coupons");
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(0x2E7D32));
			g.fillRect(0, 0, 16, 16);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad data file " + dataFile, e);
		}
	}

	public int start(int port) {
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this::handle);
		http.start();
		return getPort();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** For tests: when true, card, stored card, CyberSource, Credomatic and PayPal payments are approved. */
	public synchronized void setBillingPaid(boolean paid) {
		billingPaid = paid;
	}

	public static void main(String[] args) {
		DealsServer s = new DealsServer(args.length > 1 ? args[1] : "stubs/server/deals.json");
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
		System.out.println("Deals server at http://127.0.0.1:" + port);
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int code = 200;
		byte[] body;
		try {
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			if (path.startsWith("/img/") || path.endsWith(".png")) {
				type = "image/png";
				body = png;
			} else if (path.equals("/api/transact.php")) {
				type = "text/html; charset=utf-8";
				body = credomaticPage(q).getBytes(UTF_8);
			} else {
				String[] p = path.split("/");
				JSONObject r = p.length == 4 ? route(p[1], p[2] + "/" + p[3], q) : null;
				if (r == null) {
					code = 404;
					r = fail("Página no encontrada");
				}
				body = r.toString().getBytes(UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			body = fail("Error del servidor: " + e).toString().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	JSONObject route(String city, String action, Map<String, String> q) throws Exception {
		switch (action) {
		case "cities/json_index":
			JSONArray list = new JSONArray();
			for (int i = 0; i < cities.length(); i++)
				list.put(new JSONObject(cities.getJSONObject(i), new String[] { "name", "slug" }));
			return new JSONObject().put("Cities", list);
		case "deals/json_index":
			return dealList(city);
		case "deals/json_view":
			return view(city, q);
		case "deals/json_buy":
			return buy(q, false);
		case "deals/json_paypal_confirm":
			return buy(q, true);
		case "users/json_login":
			return login(q);
		case "users/json_register":
			return register(q);
		case "users/json_fb_login":
			return fbLogin(q);
		case "users/json_fb_register":
			return fbRegister(q);
		case "users/json_profile":
			return profile(q, false);
		case "users/json_update_profile":
			return profile(q, true);
		case "deal_users/json_index":
			return myCoupons(q);
		case "deal_users/json_mark_reviewed":
			return mark(q);
		case "contacts/json_add":
			return contact(q);
		}
		return null;
	}

	// ---- users

	JSONObject login(Map<String, String> q) {
		if (blank(q, "username") || blank(q, "password"))
			return fail("Ingresa tu correo y tu contraseña");
		JSONObject u = find(users, "username", q.get("username"));
		if (u == null)
			return fail("El usuario no existe");
		if (!q.get("password").equals(u.optString("password")))
			return fail("Usuario o contraseña incorrectos");
		return ok("Bienvenido", u);
	}

	JSONObject register(Map<String, String> q) throws JSONException {
		if (blank(q, "username") || blank(q, "password"))
			return fail("Ingresa tu correo y tu contraseña");
		if (find(users, "username", q.get("username")) != null)
			return fail("Ya existe una cuenta con ese correo");
		String name = blank(q, "name") ? q.get("username") : q.get("name");
		return ok("Tu cuenta fue creada", newUser(q.get("username"), name, q.get("city")).put("password", q.get("password")));
	}

	JSONObject fbLogin(Map<String, String> q) throws JSONException {
		if (blank(q, "fb_user_id"))
			return fail("Falta el usuario de Facebook");
		JSONObject u = find(users, "fb_user_id", q.get("fb_user_id"));
		if (u == null && blank(q, "city"))
			return fail("La cuenta de Facebook no está registrada");
		return ok("Bienvenido", u != null ? u : fbUser(q));
	}

	JSONObject fbRegister(Map<String, String> q) throws JSONException {
		if (blank(q, "fb_user_id"))
			return fail("Falta el usuario de Facebook");
		if (find(users, "fb_user_id", q.get("fb_user_id")) != null)
			return fail("La cuenta de Facebook ya está registrada");
		return ok("Tu cuenta fue creada", fbUser(q));
	}

	JSONObject fbUser(Map<String, String> q) throws JSONException {
		String username = blank(q, "email") ? "fb" + q.get("fb_user_id") + "@facebook.example" : q.get("email");
		String name = (q.getOrDefault("first_name", "") + " " + q.getOrDefault("last_name", "")).trim();
		JSONObject u = find(users, "username", username);
		if (u == null)
			u = newUser(username, name.isEmpty() ? q.getOrDefault("fb_username", username) : name, q.get("city"));
		return u.put("fb_user_id", q.get("fb_user_id"));
	}

	JSONObject newUser(String username, String name, String city) throws JSONException {
		JSONObject c = city(city);
		JSONObject u = new JSONObject().put("username", username).put("name", name).put("city", c.get("name"))
				.put("deal_notify_city_slug", c.get("slug")).put("wallet_currency", c.get("wallet_currency"))
				.put("available_balance_amount", 0.0).put("bonus_points", 0).put("bonusDiscount", 0.0)
				.put("masked_cc", new JSONArray()).put("cybersource_masked_cc", new JSONArray());
		users.put(u);
		return u;
	}

	/** The city with that name or slug; San Salvador when unknown. */
	JSONObject city(String nameOrSlug) throws JSONException {
		JSONObject c = find(cities, "slug", nameOrSlug);
		if (c == null)
			c = find(cities, "name", nameOrSlug);
		return c != null ? c : find(cities, "slug", "San-salvador");
	}

	JSONObject profile(Map<String, String> q, boolean update) throws JSONException {
		JSONObject u = user(q);
		if (u == null)
			return fail("Usuario o contraseña incorrectos");
		if (update) {
			if (!blank(q, "city_slug"))
				u.put("deal_notify_city_slug", city(q.get("city_slug")).get("slug"));
			u.put("device_type", q.get("device_type")).put("device_id", q.get("device_id"));
		}
		JSONObject r = ok(update ? "Tu perfil fue actualizado" : "Perfil", u);
		for (String k : new String[] { "available_balance_amount", "bonus_points", "wallet_currency",
				"deal_notify_city_slug", "masked_cc", "city", "bonusDiscount", "cybersource_masked_cc" })
			r.put(k, u.get(k));
		return r;
	}

	/** The user whose username and password (or fb_user_id) are in the request, or null. */
	JSONObject user(Map<String, String> q) {
		JSONObject u = find(users, "username", q.get("username"));
		if (u == null)
			return null;
		if (!blank(q, "password") && q.get("password").equals(u.optString("password")))
			return u;
		if (!blank(q, "fb_user_id") && q.get("fb_user_id").equals(u.optString("fb_user_id")))
			return u;
		return null;
	}

	// ---- deals

	JSONObject dealList(String city) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < deals.length(); i++) {
			JSONObject d = deals.getJSONObject(i);
			if (d.getString("city").equals(city))
				list.put(new JSONObject(d, new String[] { "slug", "short_name", "id", "end_date", "discounted_price",
						"original_price", "currency_symbol", "currency_code" }).put("imageUrl", image(d))
						.put("Company", new JSONObject(d.getJSONObject("Company"), new String[] { "latitude", "longitude" })));
		}
		return new JSONObject().put("Deals", list);
	}

	JSONObject view(String city, Map<String, String> q) throws JSONException {
		JSONObject d = find(deals, "id", q.get("id"));
		if (d == null || !d.getString("city").equals(city))
			return fail("La oferta no existe");
		JSONObject u = user(q);
		JSONObject info = u != null ? new JSONObject(u, USER_INFO) : new JSONObject().put("available_balance_amount", 0)
				.put("bonus_points", 0).put("masked_cc", new JSONArray()).put("cybersource_masked_cc", new JSONArray())
				.put("wallet_currency", "").put("bonusDiscount", 0);
		return new JSONObject().put("result", "success").put("Deal", new JSONObject(d, DEAL_VIEW))
				.put("imageUrl", image(d)).put("Company", new JSONObject(d.getJSONObject("Company"), new String[] { "name",
						"latitude", "longitude", "survey_responses", "half_stars", "percent_to_return" }))
				.put("userinfo", info);
	}

	JSONObject buy(Map<String, String> q, boolean paypalConfirm) throws Exception {
		JSONObject u = user(q), d = find(deals, "id", q.get("deal_id"));
		if (u == null)
			return fail("Usuario o contraseña incorrectos");
		if (d == null)
			return fail("La oferta no existe");
		int n, min = d.getInt("buy_min_quantity_per_user"), max = d.getInt("buy_max_quantity_per_user");
		try {
			n = Integer.parseInt(q.get("quantity"));
		} catch (NumberFormatException e) {
			return fail("Cantidad no válida");
		}
		if (n < Math.max(1, min) || max > 0 && n > max)
			return fail("La cantidad debe estar entre " + min + " y " + (max > 0 ? max : "ilimitado"));
		if (d.getString("end_date").compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) < 0)
			return fail("La oferta ya finalizó");
		String gw = q.getOrDefault("payment_gateway_id", "");
		if (!Arrays.asList(d.getString("gateways").replace(" ", "").split(",")).contains(gw))
			return fail("Forma de pago no disponible para esta oferta");
		double total = Math.round(Double.parseDouble(d.getString("discounted_price")) * n * 100) / 100.0;
		double amount = Math.max(0, total - u.getDouble("bonusDiscount"));
		if (paypalConfirm) {
			if (!paypalKeys.contains(q.get("key")))
				return fail("Pago de PayPal no encontrado");
			if (billingPaid)
				paypalKeys.remove(q.get("key"));
			return billed(u, d, n);
		}
		switch (gw) {
		case "1":
			if (u.getDouble("available_balance_amount") < amount)
				return fail("Saldo insuficiente");
			u.put("available_balance_amount", Math.round((u.getDouble("available_balance_amount") - amount) * 100) / 100.0);
			u.put("bonusDiscount", 0.0);
			return grant(u, d, n, "Compra realizada con tu saldo");
		case "6":
			int points = (int) (total * 100);
			if (u.getInt("bonus_points") < points)
				return fail("Puntos insuficientes");
			u.put("bonus_points", u.getInt("bonus_points") - points);
			return grant(u, d, n, "Compra realizada con tus puntos");
		case "4":
		case "7":
			return billed(u, d, n);
		case "3":
			String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			paypalKeys.add(key);
			return new JSONObject().put("result", "success").put("form_exp_time", "600000")
					.put("receiver_email", "pagos@deals.example").put("environment", "sandbox")
					.put("ipn_url", BASE + "/San-salvador/deals/processpayment/paypal?key=" + key)
					.put("system_defined", new JSONObject().put("currency_code", "USD"))
					.put("user_defined", new JSONObject().put("quantity", String.valueOf(n)));
		case "5": // Credomatic: the fields of the form the app posts to form_action
			String order = "ORD" + (++nextId), amt = String.format(Locale.US, "%.2f", amount);
			String time = String.valueOf(System.currentTimeMillis() / 1000);
			credomaticOrders.put(order, new Object[] { u, d, n });
			byte[] md5 = MessageDigest.getInstance("MD5").digest((order + "|" + amt + "|" + time + "|demo").getBytes(UTF_8));
			return new JSONObject().put("result", "success").put("type", "sale").put("key_id", "demo-key")
					.put("hash", String.format("%032x", new java.math.BigInteger(1, md5)))
					.put("redirect", BASE + "/" + d.getString("city") + "/deals/credomatic_return").put("time", time)
					.put("orderid", order).put("amount", amt).put("merchant_defined_field_1", u.getString("username"))
					.put("merchant_defined_field_2", d.getString("id")).put("merchant_defined_field_3", String.valueOf(n))
					.put("merchant_defined_field_4", d.getString("city")).put("merchant_defined_field_5", "android")
					.put("form_action", "https://credomatic.example/api/transact.php").put("form_exp_time", "600000");
		}
		return fail("Forma de pago no disponible para esta oferta");
	}

	/** The page the Credomatic form answers; the app's web view hands the JSON to Android.processData. */
	String credomaticPage(Map<String, String> q) throws JSONException {
		Object[] o = credomaticOrders.get(q.get("orderid"));
		JSONObject r = o == null ? fail("Orden no encontrada")
				: blank(q, "ccnumber") ? fail("Datos de tarjeta incompletos")
						: billed((JSONObject) o[0], (JSONObject) o[1], (Integer) o[2]);
		if (o != null && billingPaid)
			credomaticOrders.remove(q.get("orderid"));
		String json = r.toString();
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Credomatic</title><script>"
				+ "window.onload = function() { Android.processData(" + JSONObject.quote(json) + "); };</script></head>"
				+ "<body><pre>" + json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</pre></body></html>";
	}

	JSONObject billed(JSONObject u, JSONObject d, int n) throws JSONException {
		if (!billingPaid)
			return fail("Tu pago fue rechazado por el banco");
		u.put("bonusDiscount", 0.0);
		return grant(u, d, n, "Pago aprobado, gracias por tu compra");
	}

	/** Adds n new available coupons of the deal to the user. */
	JSONObject grant(JSONObject u, JSONObject d, int n, String message) throws JSONException {
		for (int i = 0; i < n; i++) {
			String id = String.valueOf(++nextId);
			coupons.put(new JSONObject().put("coupon_id", id).put("username", u.getString("username"))
					.put("deal_id", d.getInt("id")).put("coupon_code", "C" + id).put("category", "Available")
					.put("unique_coupon_code", String.format("%08X", random.nextInt())));
		}
		return new JSONObject().put("result", "success").put("message", message)
				.put("deal_url", BASE + "/" + d.getString("city") + "/deals/view/" + d.getString("slug"));
	}

	// ---- coupons and contact

	JSONObject myCoupons(Map<String, String> q) throws JSONException {
		JSONObject u = user(q);
		if (u == null)
			return fail("Usuario o contraseña incorrectos");
		JSONArray list = new JSONArray();
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			if (!c.getString("username").equals(u.getString("username")))
				continue;
			JSONObject d = find(deals, "id", c.getString("deal_id")), co = d.getJSONObject("Company");
			list.put(new JSONObject(c, new String[] { "deal_id", "coupon_code", "unique_coupon_code", "coupon_id", "category" })
					.put("deal_name", d.get("name")).put("coupon_expiry_date", d.get("coupon_expiry_date"))
					.put("imageUrl", image(d)).put("coupon_condition", d.get("coupon_condition"))
					.put("coupon_highlights", d.get("coupon_highlights")).put("company_name", co.get("name"))
					.put("company_address1", co.get("address1")).put("company_phone", co.get("phone"))
					.put("qr_code", BASE + "/img/qr/" + c.getString("unique_coupon_code") + ".png")
					.put("company_latitude", co.get("latitude")).put("company_longitude", co.get("longitude")));
		}
		return new JSONObject().put("Coupons", list);
	}

	JSONObject mark(Map<String, String> q) throws JSONException {
		JSONObject u = user(q);
		if (u == null)
			return fail("Usuario o contraseña incorrectos");
		JSONObject c = find(coupons, "coupon_id", q.get("coupon_id"));
		if (c == null || !c.getString("username").equals(u.getString("username")))
			return fail("El cupón no existe");
		c.put("reviewed", true);
		return ok("Cupón marcado", u);
	}

	JSONObject contact(Map<String, String> q) {
		JSONObject u = user(q);
		if (u == null)
			return fail("Usuario o contraseña incorrectos");
		if (blank(q, "message"))
			return fail("Escribe tu mensaje");
		System.out.println("contact from " + u.optString("username") + ": " + q.get("message"));
		return ok("Gracias, te responderemos pronto", u);
	}

	// ---- helpers

	static String image(JSONObject d) {
		return BASE + "/img/deals/" + d.optString("id") + ".png";
	}

	static JSONObject find(JSONArray a, String key, String value) {
		for (int i = 0; value != null && i < a.length(); i++)
			if (value.equals(a.optJSONObject(i).optString(key, null)))
				return a.optJSONObject(i);
		return null;
	}

	static boolean blank(Map<String, String> q, String key) {
		return q.get(key) == null || q.get(key).trim().isEmpty();
	}

	static JSONObject ok(String message, JSONObject u) {
		return new JSONObject(Map.of("result", "success", "message", message, "username", u.optString("username")));
	}

	static JSONObject fail(String message) {
		return new JSONObject(Map.of("result", "failed", "message", message));
	}

	static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}
}
