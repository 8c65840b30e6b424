/*
 * Tests buying a deal from its detail screen through each payment path: balance, club points,
 * stored and new cards, PayPal, and a gateway that answers through a web page. The helpers chain
 * screens: view opens a featured row's detail, click presses a button and launches whatever screen
 * it started, and dialog, toast and startedForResult each wait for the next dialog, toast or
 * result request, so every assertion sees the outcome of the click just before it. Tests call
 * server.deals.setBillingPaid(true) before payments meant to succeed, so the same call can be seen
 * refused and then approved. DealsTest reuses view.
 */
package com.gardenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.MEP.PayPalActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Rule
	public final Harness.Server server = new Harness.Server();

	/**
	 * Builds a fresh view for the row through the adapter and clicks it, relying on the row's own
	 * click listener; the cast fails if the click starts a screen other than DealDetail.
	 */
	static DealDetail view(Homescreen home, int row) {
		ListView list = home.featuredHomescreenListView;
		list.getAdapter().getView(row, null, list).performClick();
		return (DealDetail) Harness.next(home);
	}

	static Activity click(Activity a, int id) {
		a.findViewById(id).performClick();
		return Harness.next(a);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The plus button has no id, so it is found by its "+" text.
	 */
	static void plus(Activity cp) {
		Harness.clickText(cp.getWindow().getDecorView(), "+");
	}

	/** Clicks, waits for a new dialog (not a progress one) and returns its message; with ok, presses its positive button. */
	static String dialog(Activity a, int id, boolean ok) {
		// The latest dialog is remembered before the click, because getLatestAlertDialog keeps
		// returning the old one until a new dialog is shown.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		// The positive button is pressed before the message is read, but the message belongs to
		// the same dialog either way.
		AlertDialog d = next(before);
		if (ok)
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shadowOf(d).getMessage().toString();
	}

	static AlertDialog next(AlertDialog before) {
		// Progress dialogs shown while a request runs are skipped, so the wait ends only on the
		// answer dialog.
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String toast(Activity a, int id) {
		// Counting toasts before the click lets a toast with the same text as an earlier one still
		// count as new.
		int n = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		Harness.waitFor(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	static IntentForResult startedForResult(Activity a, int requestCode) {
		IntentForResult[] r = new IntentForResult[1];
		// Every poll takes one queued request; requests with another code are dropped until the
		// wanted one arrives.
		Harness.waitFor(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null && r[0].requestCode == requestCode);
		return r[0];
	}

	@Test
	public void saldoPurchaseLowersSaldoAndAddsCoupons() {
		Homescreen home = Harness.signedIn();
		// The quantity starts at 1, so one plus press gives 2 × $7.50 = $15.00.
		Activity cp = click(view(home, 0), R.id.buyDetailButton);
		plus(cp);
		assertEquals("Total: $15.00", text(cp, R.id.totalConfirmPurchase));
		assertEquals("Compra realizada con tu saldo", dialog(cp, R.id.saldoPaymentButton, true));
		assertEquals("https://www.deals.example/San-salvador/deals/view/pupusas-para-dos", text(Harness.next(cp), R.id.linkBuySuccessText));

		// Reopening the detail reloads the deal: a balance of 100 minus the 15 spent gives 85.
		view(home, 0);
		assertEquals(85.0, CouponApplication.getInstance().dDetail.dealBalanceAmount, 1e-9);
		home.findViewById(R.id.menuHomescreenButton).performClick();
		Harness.clickText(home.findViewById(R.id.menuButtonLayout), home.getString(R.string.lbl_mycoupons));
		Harness.next(home);
		Harness.waitFor(() -> CouponApplication.getInstance().cAvailable != null);
		// The one available coupon plus the two just bought makes 3.
		assertEquals(3, CouponApplication.getInstance().getCoupons(CouponApplication.COUPON_CATEGORY_AVAILABLE).size());
	}

	@Test
	public void quantityLimitsGatewaysAndBonusTotals() {
		DealDetail d = view(Harness.signedIn(), 0);
		Activity cp = click(d, R.id.buyDetailButton);
		String shown = "";
		// The first four gateway buttons are shown and the fifth is hidden for this city; the
		// PayPal button has no id, so it is found by its text.
		for (int id : new int[] { R.id.saldoPaymentButton, R.id.creditCardPaymentButton, R.id.clubPointsPaymentButton,
				R.id.cyberSourcePaymentButton, R.id.credomaticPaymentButton })
			shown += cp.findViewById(id).isShown() + " ";
		assertEquals("true true true true false ", shown);
		List<String> texts = new ArrayList<String>();
		Harness.visibleTexts(cp.getWindow().getDecorView(), texts);
		assertTrue(texts.contains("PayPal"));

		View minus = cp.findViewById(R.id.subtractMinusConfirmPurchase);
		// Six plus presses stop at 5, and 5 × $7.50 = $37.50; four minus presses bring it back to
		// 1, and one more leaves the minus button disabled.
		for (int i = 0; i < 6; i++)
			plus(cp);
		assertEquals("5 Total: $37.50", text(cp, R.id.minBuyNumberConfirmPurchase) + " " + text(cp, R.id.totalConfirmPurchase));
		for (int i = 0; i < 4; i++)
			minus.performClick();
		assertEquals("1", text(cp, R.id.minBuyNumberConfirmPurchase));
		minus.performClick();
		assertFalse(minus.isEnabled());

		// The confirm screen takes its deal from CouponApplication.dDetail, so this bonus applies
		// to the next screen opened: $7.50 minus $10.00 is floored at $0.00 and shown as free, and
		// at quantity 2 it becomes $15.00 - $10.00 = $5.00.
		CouponApplication.getInstance().dDetail.dealBonusDiscount = 10.0;
		Activity free = click(d, R.id.buyDetailButton);
		assertEquals("Total: $7.50 - descuento de $10.00 = $0.00 (GRATIS)", text(free, R.id.totalConfirmPurchase));
		assertEquals("Completa tu orden", text(free, R.id.saldoPaymentButton));
		assertFalse(free.findViewById(R.id.creditCardPaymentButton).isShown());
		plus(free);
		assertEquals("Total: $15.00 - descuento de $10.00 = $5.00", text(free, R.id.totalConfirmPurchase));
	}

	@Test
	public void clubPointsRefusalAndPaypalCancel() {
		Homescreen home = Harness.signedIn();
		Activity cp = click(view(home, 1), R.id.buyDetailButton);
		// Row 1 pays with club points: the first confirmation is dismissed with its negative
		// button, and the second is accepted and followed by a result dialog.
		assertEquals(cp.getString(R.string.dialogclubpnt), dialog(cp, R.id.clubPointsPaymentButton, false));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog(cp, R.id.clubPointsPaymentButton, true);
		assertEquals("Compra realizada con tus puntos", shadowOf(next(ShadowAlertDialog.getLatestAlertDialog())).getMessage().toString());

		cp = click(view(home, 1), R.id.buyDetailButton);
		// After that purchase the points balance reads 5000 - 3999 = 1001.
		assertEquals(5000 - 3999, CouponApplication.getInstance().dDetail.dealBonusPoint);
		plus(cp);
		// Raised to a quantity of 3, the order costs more than the balance, so the balance button
		// only shows a toast.
		plus(cp);
		assertEquals("Saldo insuficiente", toast(cp, R.id.saldoPaymentButton));

		server.deals.setBillingPaid(true);
		Harness.clickText(cp.getWindow().getDecorView(), "PayPal");
		// PayPal checkout is requested with code 1; the PayPalActivity is launched with that
		// intent and its result, with no user action taken, is handed back to the confirm screen.
		IntentForResult checkout = startedForResult(cp, 1);
		Activity paypal = Harness.launch(PayPalActivity.class, checkout.intent);
		int toasts = ShadowToast.shownToastCount();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(cp).receiveResult(checkout.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
		// Nothing may follow the result, and an absence cannot be waited for, so the looper is
		// pumped for a fixed 500 ms before checking that no toast or dialog appeared.
		long until = System.currentTimeMillis() + 500;
		Harness.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void storedCardsNewCardAndCyberSource() {
		Activity cp = click(view(Harness.signedIn(), 0), R.id.buyDetailButton);
		Activity card = click(cp, R.id.creditCardPaymentButton);
		// Two stored cards are shown masked, and the third slot is hidden.
		assertEquals("XXXX-XXXX-XXXX-1111 XXXX-XXXX-XXXX-2222 false", text(card, R.id.withMaskedPay) + " "
				+ text(card, R.id.withMaskedPay1) + " " + card.findViewById(R.id.withMaskedPay2).isShown());
		card.findViewById(R.id.withMaskedPay).performClick();
		// Billing is not yet paid here, so paying with the first stored card is refused.
		assertEquals("Tu pago fue rechazado por el banco", toast(card, R.id.completeCreditPaymentBuy));
		card.findViewById(R.id.withoutMaskedPay).performClick();
		// A new card submitted with no number is rejected with the toastcardnum message.
		assertEquals(card.getString(R.string.toastcardnum), toast(card, R.id.completeCreditPayment));

		// Both an empty JSON array and null leave no stored cards: the stored-card row is hidden
		// and the new-card form is shown.
		for (String noCards : new String[] { "[]", null }) {
			CouponApplication.getInstance().dDetail.dealMaskedCC = noCards;
			Activity none = click(cp, R.id.creditCardPaymentButton);
			assertEquals("false true", none.findViewById(R.id.withMaskedPay).isShown() + " " + none.findViewById(R.id.newCardPaymentLayout).isShown());
		}

		// This gateway lists a single stored card, and the second slot is hidden.
		Activity cyber = click(cp, R.id.cyberSourcePaymentButton);
		assertEquals("XXXX-XXXX-XXXX-3333 false", text(cyber, R.id.withMaskedPay) + " " + cyber.findViewById(R.id.withMaskedPay1).isShown());
		server.deals.setBillingPaid(true);
		cyber.findViewById(R.id.withMaskedPay).performClick();
		assertEquals("Pago aprobado, gracias por tu compra", dialog(cyber, R.id.completeCreditPaymentBuy, true));
		assertEquals(BuySuccess.class, Harness.next(cyber).getClass());
	}

	@Test
	public void credomaticPaysThroughTheWebPage() {
		Homescreen home = Harness.signedIn();
		((Spinner) home.findViewById(R.id.citySelectHomescreenSpinner)).setSelection(0);
		// Waits until spinner item 0's deals have loaded, since this city offers the web-page
		// gateway.
		Harness.waitFor(() -> DealsTest.names(home.featuredHomescreenListView).startsWith("Cena"));
		Activity card = click(click(view(home, 0), R.id.buyDetailButton), R.id.credomaticPaymentButton);
		int[] fields = { R.id.creditCardNumber, R.id.cvvNumber, R.id.firstNameCreditCard, R.id.lastNameCreditCard };
		String[] values = { "4111111111111111", "123", "Ana", "Cliente" };
		for (int i = 0; i < fields.length; i++)
			((TextView) card.findViewById(fields[i])).setText(values[i]);
		((Spinner) card.findViewById(R.id.spinnerCardType)).setSelection(1);
		// The same form first fails with the errorpayment toast while billing is unpaid, then
		// succeeds once billing is paid.
		assertEquals(card.getString(R.string.errorpayment), credomatic(card));
		server.deals.setBillingPaid(true);
		credomatic(card);
		assertEquals("Pago aprobado, gracias por tu compra", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Posts the card form, hands the page's JSON back the way the page's script does; returns the latest toast. */
	static String credomatic(Activity card) {
		// The web page is requested with code 25, and its URL and HTML come in the intent's "url"
		// and "content" extras.
		card.findViewById(R.id.completeCreditPayment).performClick();
		IntentForResult page = startedForResult(card, 25);
		assertEquals("https://www.deals.example/guatemala-city/deals/credomatic_return", page.intent.getStringExtra("url"));
		Activity web = Harness.launch(WebActivity.class, page.intent);
		String html = page.intent.getStringExtra("content");
		JSImpl js = (JSImpl) shadowOf((WebView) web.findViewById(R.id.webActivityWebView)).getJavascriptInterface("Android");
		// Passes the text between <pre> and </pre> (5 is the length of "<pre>") to the JavaScript
		// interface registered as "Android", then hands the web screen's result back to the card
		// screen.
		js.processData(html.substring(html.indexOf("<pre>") + 5, html.indexOf("</pre>")));
		shadowOf(card).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		return ShadowToast.getTextOfLatestToast();
	}
}
