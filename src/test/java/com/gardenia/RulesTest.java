/*
 * Checks three parts of the app against fixed inputs. Robolectric runs it so Android classes such
 * as Location work on the JVM. The first part is how CouponApplication sorts parsed coupons into
 * categories and a nearby list. The second is what ResponseParser takes out of each kind of server
 * reply, and the third is how Util.getExpireTime splits a timestamp into the time left. Inputs are
 * written with single quotes and turned into JSON by json, and all flattens the results into one
 * space-separated string, so each case is a single assertEquals.
 */
package com.gardenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.gardenia.Util.Util;
import com.gardenia.model.CouponAvailable;
import com.gardenia.model.CouponDetail;
import com.gardenia.model.CredomaticModel;
import com.gardenia.model.Deal;
import com.gardenia.model.PaypalModel;
import com.gardenia.model.ProfileInfo;
import com.gardenia.net.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void couponsByCategoryAndDistance() {
		// The test writes cAvailable and loc straight onto the application singleton, so any later
		// code using that instance sees these coupons and this location.
		CouponApplication app = CouponApplication.getInstance();
		// coupon n has the category numbered n; 13.6987 is about 500 m north of 13.6942, 13.7032 about 1 km
		app.cAvailable = ResponseParser.parseMyCouponListResponse(json("{'Coupons':[" + coupon(0, "Available", 13.6942) + ","
				+ coupon(1, "Used", 13.6942) + "," + coupon(2, "Pending", 13.6987) + "," + coupon(4, "Returned", 13.6942) + ","
				+ coupon(6, "Canceled", 13.6942) + "," + coupon(7, "Expired", 13.7032) + "]}"));
		// Each numbered category returns only its own coupon: category 4 matches the one Returned
		// coupon, so codes gives C4.
		for (int category : new int[] { 0, 1, 2, 4, 6, 7 }) {
			assertEquals("C" + category, codes(app.getCoupons(category)));
		}
		// The nearby list stays empty while this test has not yet set app.loc, even for coupons
		// that lie at distance zero.
		assertEquals("", codes(app.getCoupons(CouponApplication.COUPON_CATEGORY_NEARBY)));
		app.loc = new Location("gps");
		app.loc.setLatitude(13.6942);
		app.loc.setLongitude(-89.2386);
		// The device sits on C0's spot, and C2 at about 500 m is in. C1, C4 and C6 lie on the same
		// spot yet are left out, so their categories keep them off the nearby list. This case does
		// not tell whether C7 drops out for its 1 km or for being Expired.
		assertEquals("C0 C2", codes(app.getCoupons(CouponApplication.COUPON_CATEGORY_NEARBY)));
	}

	@Test
	public void responseParser() {
		ProfileInfo p = ResponseParser.parseProfileResponse(json("{'result':'success','available_balance_amount':100.5,"
				+ "'bonus_points':5000,'wallet_currency':'$','deal_notify_city_slug':'San-salvador','masked_cc':['XXXX-1111'],"
				+ "'city':'San Salvador','bonusDiscount':2.5,'cybersource_masked_cc':[]}"));
		// json turns the expected text into double quotes too, so the masked card list must print
		// as the JSON array ["XXXX-1111"] and the empty CyberSource list as [].
		assertEquals(json("100.5 5000 $ San-salvador ['XXXX-1111'] San Salvador 2.5 []"), all(p.balanceAmount, p.bonusPoint,
				p.walletCurrency, p.dealNotifyCitySlug, p.maskedCC, p.cityProfile, p.bonusDiscount, p.maskedCyberSourceCC));
		// A reply with no result key still yields the balance. The unparsable bonus_points becomes
		// 0, and cityProfile stays null even though city is given.
		p = ResponseParser.parseProfileResponse(json("{'available_balance_amount':12.5,'bonus_points':'muchos','city':'Guatemala'}"));
		assertEquals("12.5 0 null", all(p.balanceAmount, p.bonusPoint, p.cityProfile));

		assertEquals("Guatemala guatemala-city", ResponseParser.parseCitiesListResponse(json("{'Cities':[{'name':'Guatemala',"
				+ "'slug':'guatemala-city'}]}")).cities.stream().map(c -> all(c.profileCityName, c.profileSlugName)).findFirst().get());
		// A body that is not JSON, here an HTML error page, gives an empty city list rather than
		// null or an exception.
		assertTrue(ResponseParser.parseCitiesListResponse("<html>502</html>").cities.isEmpty());

		// the second deal has no Company: the first is kept
		List<Deal> deals = ResponseParser.parseFeaturedListResponse(json("{'Deals':[{'imageUrl':'/img/1.png','slug':'pupusas',"
				+ "'short_name':'Pupusas','id':1,'end_date':'2030-12-31 23:59:59','discounted_price':'7.50','original_price':'15.00',"
				+ "'currency_symbol':'$','currency_code':'USD','Company':{'latitude':13.69,'longitude':-89.23}},{'id':2}]}")).deals;
		// Prices stay as text, so 7.50 keeps its trailing zero.
		assertEquals("1 Pupusas 7.50 15.00 13.69 -89.23", all(deals.size(), deals.get(0).shortName, deals.get(0).discountedPrice,
				deals.get(0).originalPrice, deals.get(0).companyLati, deals.get(0).companyLong));

		// The text is left unclosed so each case below can add its own tail: one with userinfo,
		// one without.
		String view = "{'result':'success','Deal':{'name':'Pupusas','id':1,'discounted_price':'7.50','original_price':'15.00',"
				+ "'slug':'pupusas','end_date':'2030-12-31 23:59:59','coupon_expiry_date':'2031-03-31 23:59:59','coupon_highlights':'4',"
				+ "'coupon_condition':'Lunes','description':'Ricas','buy_min_quantity_per_user':1,'buy_max_quantity_per_user':5,"
				+ "'currency_code':'USD','currency_symbol':'$','gateways':'1,4,6'},'imageUrl':'/img/1.png','Company':{'name':'La Ceiba',"
				+ "'latitude':13.69,'longitude':-89.23,'survey_responses':24,'half_stars':9,'percent_to_return':92}";
		CouponDetail d = ResponseParser.parseFeaturedCouponDetailResponse(json(view + ",'userinfo':{'available_balance_amount':100,"
				+ "'bonus_points':5000,'masked_cc':[],'cybersource_masked_cc':[],'wallet_currency':'$','bonusDiscount':0}}"));
		// The integer balance 100 comes back as 100.0, so it is read as a floating-point number,
		// while gateways stays the raw text 1,4,6.
		assertEquals("Pupusas 1,4,6 5 La Ceiba 9 100.0 5000", all(d.name, d.paymentGateway, d.buyMaxquantity, d.company_name,
				d.half_stars, d.dealBalanceAmount, d.dealBonusPoint));
		d = ResponseParser.parseFeaturedCouponDetailResponse(json(view + "}"));
		// Without userinfo, the deal and company fields are still filled and dealBalanceAmount
		// stays null.
		assertEquals("La Ceiba 92 null 5", all(d.company_name, d.percent_to_return, d.dealBalanceAmount, d.buyMaxquantity));

		CouponAvailable c = ResponseParser.parseMyCouponListResponse(json("{'Coupons':[" + coupon(101, "Available", 13.69)
				+ "]}")).availables.get(0);
		// myCouponCompanyNumber holds company_phone, and markCouponId holds the coupon_id text
		// 101.
		assertEquals("Pupusas 2031-03-31 2263-4512 C101 U101 101 Available 13.69", all(c.myCouponName, c.myCouponExpires,
				c.myCouponCompanyNumber, c.myCouponCode, c.myCouponUniqueCode, c.markCouponId, c.category, c.lat));

		CredomaticModel cr = ResponseParser.parseCredomaticResponse(json("{'result':'success','type':'sale','key_id':'demo',"
				+ "'hash':'9f86','redirect':'/return','time':'1767225600','orderid':'ORD1001','amount':'125.00',"
				+ "'merchant_defined_field_1':'ana','merchant_defined_field_2':'4','merchant_defined_field_3':'1',"
				+ "'merchant_defined_field_4':'guatemala-city','merchant_defined_field_5':'android',"
				+ "'form_action':'https://credomatic.example/api/transact.php','form_exp_time':'600000'}"));
		assertEquals("sale ORD1001 125.00 android https://credomatic.example/api/transact.php", all(cr.typeCredomatic,
				cr.orderIdCredomatic, cr.amountCredomatic, cr.merchantfield5Credomatic, cr.formActionCredomatic));

		PaypalModel pp = ResponseParser.parsePayPalResponse(json("{'result':'success','form_exp_time':'600000',"
				+ "'receiver_email':'pagos@deals.example','environment':'sandbox','ipn_url':'/paypal?key=ab12',"
				+ "'system_defined':{'currency_code':'USD'},'user_defined':{'quantity':'2'}}"));
		// currencyCode comes from the nested system_defined object and paypalQuantity from
		// user_defined.
		assertEquals("pagos@deals.example /paypal?key=ab12 USD 2", all(pp.receiverEmail, pp.paypalIPNUrl, pp.currencyCode,
				pp.paypalQuantity));
	}

	@Test
	public void expireTime() {
		// 2 days, 3 hours, 4 minutes and 30 seconds: (51 × 60 + 4) × 60 + 30 = 183870 seconds.
		long left = ((2 * 24 + 3) * 60 + 4) * 60 + 30;
		int[] time = Util.getExpireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + left * 1000)));
		assertEquals("2 3 4", all(time[0], time[1], time[2]));
		// The formatted date drops its milliseconds, and time passes before getExpireTime reads
		// the clock, so the seconds may come out a little under 30.
		assertTrue(time[3] >= 28 && time[3] <= 30);
		// A date already past gives four zeros, not negative values.
		assertArrayEquals(new int[4], Util.getExpireTime("2020-06-30 23:59:59"));
	}

	private static String json(String singleQuoted) {
		// Every apostrophe becomes a double quote, so no test value may contain one.
		return singleQuoted.replace('\'', '"');
	}

	private static String all(Object... values) {
		// A null value prints as null, which the asserts above use to check fields that are
		// absent.
		return Stream.of(values).map(String::valueOf).collect(Collectors.joining(" "));
	}

	private static String coupon(int id, String category, double lat) {
		// Longitude is fixed at the test location's -89.2386, so only lat sets a coupon's
		// distance. id fills coupon_code as C plus id, unique_coupon_code as U plus id, and
		// coupon_id.
		return "{'deal_id':1,'deal_name':'Pupusas','coupon_expiry_date':'2031-03-31','imageUrl':'/img/1.png','coupon_condition':'Lunes',"
				+ "'coupon_highlights':'4','company_name':'La Ceiba','company_address1':'Zona Rosa','company_phone':'2263-4512',"
				+ "'coupon_code':'C" + id + "','unique_coupon_code':'U" + id + "','qr_code':'/img/qr/" + id + ".png','coupon_id':'"
				+ id + "','category':'" + category + "','company_latitude':" + lat + ",'company_longitude':-89.2386}";
	}

	private static String codes(List<CouponAvailable> coupons) {
		// Only the coupon codes are joined, so an empty list gives the empty string.
		return coupons.stream().map(c -> c.myCouponCode).collect(Collectors.joining(" "));
	}
}
