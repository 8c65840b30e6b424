/*
 * Keeps ArrayAdapter's default way of putting each string into a spinner_text_view row, then
 * restyles the views it returns: dropdown entries are centred both ways, and the view for the
 * selected item gets 16sp black text.
 */
package com.gardenia.adp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardenia.R;

public class SpinnerAdapter extends ArrayAdapter<String> {

	Context ctx;
	String[] arr;
	boolean b = false;

	public SpinnerAdapter(Context ctx, String[] arr) {
		super(ctx, R.layout.spinner_text_view,arr);
		this.ctx  = ctx;
		this.arr = arr;
	}



	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = super.getDropDownView(position, convertView, parent);
		// The cast requires the root of spinner_text_view to be a TextView.
		TextView tv = (TextView) v;
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		
		return v;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		TextView tv = (TextView) v;
		// setTextSize with one argument takes scaled pixels.
		tv.setTextSize(16);
		tv.setTextColor(Color.BLACK);
		return v;
	}

}
