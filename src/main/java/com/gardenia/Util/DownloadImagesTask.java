package com.gardenia.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.gardenia.CouponApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the image at the view's tag (its url) into the view, through the application's bitmap cache.
 */
public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

	ImageView imageView;
	String url;

	public DownloadImagesTask(Context context) {
	}

	@Override
	protected Bitmap doInBackground(ImageView... views) {
		imageView = views[0];
		url = (String) imageView.getTag();
		Bitmap bitmap = null;
		try {
			bitmap = CouponApplication.getInstance().bitmapCache.get(url);
			if (bitmap == null) {
				HttpURLConnection c = (HttpURLConnection) new URL(Util.toServer(url)).openConnection();
				InputStream in = c.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null)
					CouponApplication.getInstance().bitmapCache.put(url, bitmap);
			}
		} catch (Exception e) {
			// the view keeps what it shows
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// a recycled row may show another url by now
		if (bitmap != null && url.equals(imageView.getTag()))
			imageView.setImageBitmap(bitmap);
	}
}
