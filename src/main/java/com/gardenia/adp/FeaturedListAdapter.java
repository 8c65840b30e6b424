/*
 * Builds one row per featured deal for the home screen list, showing its image, short name,
 * original price struck through in red, discounted price and a countdown to the deal's end date.
 * Each call inflates a new row and overwrites the view fields, so they only refer to the latest
 * row. Tapping a row passes the deal id to the hosting screen, so the context must be a
 * Homescreen.
 */
package com.gardenia.adp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenia.Homescreen;
import com.gardenia.R;
import com.gardenia.Util.DownloadImagesTask;
import com.gardenia.Util.Util;
import com.gardenia.model.Deal;
import com.gardenia.model.ProfileInfo;

import java.util.ArrayList;

public class FeaturedListAdapter extends ArrayAdapter<Deal> {
	  Context context;
	  ImageView featuredRowImage;
	  TextView featuredTitleText;
	  TextView originalPrice;
	  TextView discountPrice;
	  TextView homescreenBuyLeftText;
	  TextView homescreenDollarText;
	  ArrayList<Deal> deals;
	  ProfileInfo profInfo;
	  long diff, days;
	  
	  public FeaturedListAdapter(Context context, ArrayList<Deal> deals) {
	    super(context, R.layout.homescreenlist_row, deals);
	    this.context = context;
	    this.deals = deals;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.homescreenlist_row, null);
	    final Deal deal = deals.get(position);
	    String imageUrl = deal.imageUrl;
	    String shortName = deal.shortName;
	    String discountedPrice = deal.discountedPrice;
	    // This local String shadows the originalPrice TextView field, which is why the view is
	    // always reached through this.originalPrice.
	    String originalPrice = deal.originalPrice;
	    String endDate = deal.endDate;
	    String currencySymbol = deal.currencySymbol;
	    featuredRowImage = (ImageView) rowView.findViewById(R.id.homescreenRowImage);
	    featuredTitleText = (TextView) rowView.findViewById(R.id.homescreenRowNameText);
	    this.originalPrice = (TextView) rowView.findViewById(R.id.homescreenOriginalPriceText);
	    this.discountPrice = (TextView) rowView.findViewById(R.id.homescreenDiscountPriceText);
	    homescreenBuyLeftText = (TextView) rowView.findViewById(R.id.homescreenBuyLeftText);
	    // setPaintFlags replaces every paint flag of the view with strike-through alone.
	    this.originalPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	    this.originalPrice.setTextColor(Color.RED);
	    
	    try {
	    	
        // days, hours, minutes, seconds left until the deal ends
        int[] timeLeft = Util.getExpireTime(endDate);
    	 // timeLeft holds days, hours, minutes and seconds; when all four are below 1 the deal is
    	 // shown as closed.
    	 if (timeLeft[0] < 1 && timeLeft[1] < 1 && timeLeft[2] < 1 && timeLeft[3] < 1) {
    		 homescreenBuyLeftText.setText(R.string.dealclosed);
    	} else if (timeLeft[0] > 0) {
            // The chain shows only the largest units still left: {2, 5, 0, 0} gives days and
            // hours, {0, 3, 40, 0} gives only "3" hours, and {0, 0, 12, 30} gives only "12"
            // minutes.
            homescreenBuyLeftText.setText(timeLeft[0] + " " + context.getResources().getString(R.string.daysend) + " " + timeLeft[1] + " " + context.getResources().getString(R.string.lefthour));
        } else if (timeLeft[0] < 1 && timeLeft[1] > 0) {
            homescreenBuyLeftText.setText(timeLeft[1] + " " + context.getResources().getString(R.string.lefthour));
        } else if (timeLeft[0] < 1 && timeLeft[1] < 1 && timeLeft[2] > 0) {
           homescreenBuyLeftText.setText(timeLeft[2] + " " + context.getResources().getString(R.string.leftmin));
       } else if (timeLeft[0] < 1 && timeLeft[1] < 1 && timeLeft[2] < 1 && timeLeft[3] > 0) {
           homescreenBuyLeftText.setText(timeLeft[3] + " " + context.getResources().getString(R.string.leftsec));
       }
       } catch (Exception e) {
       }
	    featuredRowImage.setTag(imageUrl);
	    new DownloadImagesTask(context).execute(featuredRowImage);
	    featuredTitleText.setText(shortName);
	    // The currency symbol is joined to the price with no space, so "$" and "25.00" show as
	    // "$25.00".
	    this.originalPrice.setText(currencySymbol + originalPrice);
	    discountPrice.setText(currencySymbol + discountedPrice);
	    rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Homescreen)context).performFeaturedSelection(deal.dealId);
			}
		});
	    
	    return rowView;
	  }
	}
