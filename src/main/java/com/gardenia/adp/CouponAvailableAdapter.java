/*
 * Shows each of the user's available coupons as a list row with its image, name and a Spanish
 * sentence giving the last day of use, built from the coupon's expiry string. The image is handed
 * to DownloadImagesTask as the ImageView alone, with the image URL stored in the view's tag.
 * Tapping a row sends the coupon code to the hosting screen, so the context given to the
 * constructor must be a MyCoupon, because the click handler casts it.
 */
package com.gardenia.adp;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenia.MyCoupon;
import com.gardenia.R;
import com.gardenia.Util.DownloadImagesTask;
import com.gardenia.model.CouponAvailable;

import java.util.ArrayList;

public class CouponAvailableAdapter extends ArrayAdapter<CouponAvailable> {
	  Context context;
	  /**
	   * These view fields are overwritten on every getView call, so afterwards they refer only to
	   * the row built most recently.
	   */
	  ImageView availableRowImage;
	  TextView availableRowNameText;
	  TextView availableDateText;
	  ArrayList<CouponAvailable> availables;
	  
	  public CouponAvailableAdapter(Context context, ArrayList<CouponAvailable> availables) {
	    super(context, R.layout.my_coupon_available_row, availables);
	    this.context = context;
	    this.availables = availables;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // convertView is ignored, so each call inflates and fills a brand new row.
	    View rowView = inflater.inflate(R.layout.my_coupon_available_row, null);
	    final CouponAvailable couponAvailable = availables.get(position);
	    String couponImageUrl = couponAvailable.couponImageUrl;
	    String myCouponName = couponAvailable.myCouponName;
	    String myCouponExpires = couponAvailable.myCouponExpires;
	    availableRowImage = (ImageView) rowView.findViewById(R.id.availableRowImage);
	    availableRowNameText = (TextView) rowView.findViewById(R.id.availableRowNameText);
	    availableDateText = (TextView) rowView.findViewById(R.id.availableDateText);
	    // The URL travels in the view's tag because the task receives only the ImageView.
	    availableRowImage.setTag(couponImageUrl);
	    new DownloadImagesTask(context).execute(availableRowImage);
	    availableRowNameText.setText(myCouponName);
	    // The expiry date starts with yyyy-MM-dd
	    String[] dateParts = myCouponExpires.split(" ");
	    // Precondition: myCouponExpires must begin with a yyyy-MM-dd date before any space, or the
	    // substring and charAt calls below throw.
	    String date = dateParts[0];
	    // The last two characters of the date are the day, and the switch drops a leading zero for
	    // 01 to 09 only, so "2015-03-07 23:59:59" gives "7" while "10" to "31" stay as they are.
	    String day1 = date.substring(date.length() - 2);
	    switch (day1) {
		case "01":
			day1 = "1";
			break;
		case "02":
			day1 = "2";
			break;
		case "03":
			day1 = "3";
			break;
		case "04":
			day1 = "4";
			break;
		case "05":
			day1 = "5";
			break;
		case "06":
			day1 = "6";
			break;
		case "07":
			day1 = "7";
			break;
		case "08":
			day1 = "8";
			break;
		case "09":
			day1 = "9";
			break;
		}
	    // Characters 5 and 6 are the month digits; the switch maps "01" to "12" to Spanish month
	    // names, and any other value is left as digits.
	    String month1 = (Character.toString(date.charAt(5))) + (Character.toString(date.charAt(6)));
	    String year1 = date.substring(0, 4);
	    switch (month1) {
		case "01":
			month1 = "enero";
			break;
		case "02":
			month1 = "febrero";
			break;
		case "03":
			month1 = "marzo";
			break;
		case "04":
			month1 = "abril";
			break;
		case "05":
			month1 = "mayo";
			break;
		case "06":
			month1 = "junio";
			break;
		case "07":
			month1 = "julio";
			break;
		case "08":
			month1 = "agosto";
			break;
		case "09":
			month1 = "septiembre";
			break;
		case "10":
			month1 = "octubre";
			break;
		case "11":
			month1 = "noviembre";
			break;
		case "12":
			month1 = "diciembre";
			break;
		}
	    // Html.fromHtml decodes the accented entities, and the concatenation turns the result into
	    // plain text, so "2015-03-07" shows as "Último día para usar el cupón: 7 de marzo de
	    // 2015.".
	    availableDateText.setText(Html.fromHtml("&Uacute;ltimo d&iacute;a para usar el cup&oacute;n: ") + day1 + " de " + month1 + " de " + year1 +".");

	    rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Categories "used", "Returned" and "Canceled", compared without case, make the
				// row unclickable after the first tap; every other category forwards the coupon
				// code.
				if(couponAvailable.category.equalsIgnoreCase("used") || couponAvailable.category.equalsIgnoreCase("Returned")
						|| couponAvailable.category.equalsIgnoreCase("Canceled")) {
					v.setClickable(false);
				} else {
					((MyCoupon)context).performMyCouponSelection(couponAvailable.myCouponCode);
				}
			}
		});
	    return rowView;
	  }
	}
