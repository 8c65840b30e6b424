/*
 * Bridge object called from JavaScript with a data string, which it hands back to the hosting
 * activity before finishing it.
 */
package com.gardenia;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class JSImpl extends JSInterface {
    Activity activity;
    public JSImpl(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void processData(String data) {

        Intent i = new Intent();
        // Trims text around the outer braces. Input lacking braces throws, and is then passed on
        // unchanged.
        try {
            // Keep only the outermost JSON object
            data = data.substring(data.indexOf('{'), data.lastIndexOf('}') + 1);
        } catch (Exception e) {
        }

        i.putExtra("data", data);
        activity.setResult(Activity.RESULT_CANCELED, i);
        activity.finish();
    }
}
