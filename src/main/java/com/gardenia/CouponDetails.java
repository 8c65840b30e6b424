/*
 * Shows one of the user's coupons, chosen by the ccode intent extra from the cAvailable list held
 * in CouponApplication, and offers a phone call and a voucher screen for it. A static _instance
 * keeps at most one such screen open: onCreate finishes the previous one, onDestroy clears the
 * reference only while it still points at this screen, and close lets other code finish it.
 * onCreate copies the chosen coupon's values into fields because the click handlers run later,
 * after the local coupon variable is gone.
 */
package com.gardenia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardenia.model.CouponAvailable;
import com.gardenia.model.CouponAvailableResponse;

/**
 * The Class CouponDetails.
 */
public class CouponDetails extends BaseActivity {

    /**
     * The text name coupon details.
     */
    TextView textNameCouponDetails;

    /**
     * The text name business detail.
     */
    TextView textNameBusinessDetail;

    /**
     * The text address business detail.
     */
    TextView textAddressBusinessDetail;

    /**
     * The text address telephone detail.
     */
    TextView textAddressTelephoneDetail;

    /**
     * The text coupon details.
     */
    TextView textCouponDetails;

    /**
     * The text highlights coupon details.
     */
    TextView textHighlightsCouponDetails;

    /**
     * The text coupon code button.
     */
    Button textCouponCodeButton;

    String coupon_code;
    String coupon_name;
    String coupon_phone_no;
    String coupon_unique_code;
    String coupon_qr_code;
    String mark_coupon_id;
    int coupon_id;

    static CouponDetails _instance;

    /* (non-Javadoc)
     * @see com.gardenia.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_detail);

        // Finishing the older screen here means opening a second coupon replaces the first instead
        // of stacking on top of it.
        if (_instance != null) {
            _instance.finish();
            _instance = null;
        }
        _instance = this;

        textNameCouponDetails = (TextView) findViewById(R.id.textNameCouponDetails);
        textNameBusinessDetail = (TextView) findViewById(R.id.textNameBusinessDetail);
        textAddressBusinessDetail = (TextView) findViewById(R.id.textAddressBusinessDetail);
        textAddressTelephoneDetail = (TextView) findViewById(R.id.textTelephoneBusinessDetail);
        textCouponDetails = (TextView) findViewById(R.id.textCouponDetails);
        textHighlightsCouponDetails = (TextView) findViewById(R.id.textHighlightsCouponDetails);
        textCouponCodeButton = (Button) findViewById(R.id.textCouponCodeButton);
        CouponAvailableResponse myCoupons = CouponApplication.getInstance().cAvailable;
        CouponAvailable cad = null;
        String couponCode = getIntent().getStringExtra("ccode");
        // The search is a linear scan by code. When nothing matches, cad is left on the last
        // coupon, or stays null for an empty list, which is why the code is checked again below; a
        // missing ccode extra matches nothing.
        for (int i = 0; i < myCoupons.availables.size(); i++) {
            cad = myCoupons.availables.get(i);
            if (cad.myCouponCode.equals(couponCode)) {
                break;
            }
        }
        // No coupon has that code: there is nothing to show.
        if (cad == null || !cad.myCouponCode.equals(couponCode)) {
            finish();
            return;
        }
        textNameCouponDetails.setText(cad.myCouponName);
        textNameBusinessDetail.setText(cad.myCouponCompanyName);
        textAddressBusinessDetail.setText(cad.myCouponCompanyAddress);
        // When the company number is the literal text "null", the telephone row is hidden instead
        // of showing that word.
        if(!"null".equals(cad.myCouponCompanyNumber)) {
            textAddressTelephoneDetail.setText(cad.myCouponCompanyNumber);
        }
        else{
            textAddressTelephoneDetail.setVisibility(View.GONE);
        }
        // Passing the text through fromHtml and then toString drops the markup, so only plain text
        // is shown.
        textCouponDetails.setText(Html.fromHtml(cad.myCouponDetails).toString());
        textHighlightsCouponDetails.setText(Html.fromHtml(cad.myCouponHighlights).toString());
        textCouponCodeButton.setText(cad.myCouponCompanyNumber);

        coupon_id = cad.myCouponId;
        coupon_code = cad.myCouponCode;
        coupon_name = cad.myCouponName;
        coupon_unique_code = cad.myCouponUniqueCode;
        coupon_phone_no = cad.myCouponCompanyNumber;
        coupon_qr_code = cad.couponQRCode;
        mark_coupon_id = cad.markCouponId;

    }

    /**
     * Perform back coupons details.
     *
     * @param view the view
     */
    public void performBackCouponsDetails(View view) {

        finish();
    }

    /**
     * Perform phone calling action.
     *
     * @param view the view
     */
    public void performPhoneCallingAction(View view) {


        Intent intent = new Intent(android.content.Intent.ACTION_CALL);
        // ACTION_CALL places the call at once instead of opening the dialler, and it requires the
        // CALL_PHONE permission.
        intent.setData(Uri.parse("tel:" + coupon_phone_no));
        startActivity(intent);

    }

    /**
     * Perform view voucher.
     *
     * @param view the view
     */
    public void performViewVoucher(View view) {

        // Every extra comes from the fields set in onCreate, so they all describe the coupon found
        // there.
        Intent i = new Intent(this, ViewVoucher.class);
        i.putExtra("name", coupon_name);
        i.putExtra("cId", coupon_id);
        i.putExtra("code", coupon_code);
        i.putExtra("uniqueCode", coupon_unique_code);
        i.putExtra("qrCode", coupon_qr_code);
        i.putExtra("markCode", mark_coupon_id);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check is needed because a newer screen's onCreate finishes this one, and this
        // onDestroy runs after the newer screen has already stored itself in _instance.
        if (_instance == this)
            _instance = null;
    }

    public static void close() {

        if (_instance != null) {
            _instance.finish();
            _instance = null;
        }
    }
}
