/*
 * Fills the voucher screen from its intent extras and starts loading the QR image. On request it
 * sends the mark-reviewed call with the stored credentials. The answer comes back on a worker
 * thread and is posted to the Handler. The Handler closes the wait dialog and shows the server's
 * message, and the screen stays open either way.
 */
package com.gardenia;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenia.Util.DownloadImagesTask;
import com.gardenia.Util.Util;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.prefs.Prefs;

import org.json.JSONObject;

/**
 * Shows a coupon's voucher (the extras CouponDetails.performViewVoucher puts) and marks it as reviewed.
 */
public class ViewVoucher extends BaseActivity implements ResponseListener {

	/**
	 * Sent as coupon_id when marking; it comes from its own extra, not from the displayed codes.
	 */
	String markCode;
	Handler h = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_voucher);

		markCode = getIntent().getStringExtra("markCode");
		((TextView) findViewById(R.id.nameViewVoucherText)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.codeViewVoucherText)).setText(getString(R.string.vouchercode) + " "
				+ getIntent().getStringExtra("code"));
		((TextView) findViewById(R.id.uniqueCodeViewVoucherText)).setText(getString(R.string.voucheruniquecode) + " "
				+ getIntent().getStringExtra("uniqueCode"));
		ImageView qrViewVoucherImage = (ImageView) findViewById(R.id.qrViewVoucherImage);
		// DownloadImagesTask reads the URL from this tag and sets the image only if the tag still
		// matches.
		qrViewVoucherImage.setTag(getIntent().getStringExtra("qrCode"));
		new DownloadImagesTask(this).execute(qrViewVoucherImage);
	}

	public void performMarkViewVoucher(View v) {
		showDialog(0);
		Util.requestGetData(Util.getMarkVoucherUrl(Prefs.getInstance().username,
				Prefs.getInstance().userPassword, markCode), this, REQUEST_MARK_REVIEW_VOUCHER);
	}

	public void performBackViewVoucher(View v) {
		finish();
	}

	@Override
	public void onResponse(final Response response, int rid) {
		h.post(new Runnable() {

			public void run() {
				closeDialog(0);
				try {
					JSONObject json = new JSONObject(response.getData());
					Util.showToast(ViewVoucher.this, json.getString("message"), getString(R.string.message), true, false);
				} catch (Exception e) {
					// Covers both an unparseable answer and a failed request.
					showConnectionError();
				}
			}
		});
	}
}
