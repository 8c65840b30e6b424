/*
 * Sends a free-text message from the signed-in user to the contact service. An empty message gets
 * a toast instead of a request. Otherwise the wait dialog opens and a request goes out, built from
 * the stored username and password. The answer arrives on a worker thread and is posted to the
 * screen's Handler. The Handler closes the dialog, shows the server's message, and finishes the
 * screen when the result is "success".
 */
package com.gardenia;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardenia.Util.Util;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.prefs.Prefs;

import org.json.JSONObject;

public class ContactUs extends BaseActivity implements ResponseListener {

	EditText messageContactUsText;
	Handler h = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		messageContactUsText = (EditText) findViewById(R.id.messageContactUsText);
	}

	public void performSendContactUs(View v) {
		String message = messageContactUsText.getEditableText().toString();
		if (message.equals("")) {
			Toast.makeText(this, getString(R.string.contactusentermessage), Toast.LENGTH_LONG).show();
		} else {
			showDialog(0);
			Util.requestGetData(Util.getContactUsUrl(Prefs.getInstance().username,
					Prefs.getInstance().userPassword, message), this, REQUEST_CONTACT_US);
		}
	}

	public void performBackContactUs(View v) {
		finish();
	}

	@Override
	public void onResponse(final Response response, int rid) {
		h.post(new Runnable() {

			public void run() {
				closeDialog(0);
				try {
					JSONObject json = new JSONObject(response.getData());
					Util.showToast(ContactUs.this, json.getString("message"), getString(R.string.message), true, false);
					if (json.getString("result").equalsIgnoreCase("success"))
						finish();
				} catch (Exception e) {
					// Reached by unparseable data, including the error text of a failed request,
					// and by a missing key.
					showConnectionError();
				}
			}
		});
	}
}
