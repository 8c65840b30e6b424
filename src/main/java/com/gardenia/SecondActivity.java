/*
 * Activity that never shows a screen: as soon as it is created, it hands its caller RESULT_OK with
 * one string extra and finishes.
 */
package com.gardenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SecondActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("This is SecondActivity1","This is coming from SecondActivity.java.");

        Intent i = new Intent();
        i.putExtra("NAME OF THE PARAMETER", "valueOfParameter");
        // The result is set before finish() so that the caller's onActivityResult receives it.
        setResult(RESULT_OK, i);
        finish();

        Log.d("This is SecondActivity2","This is coming from SecondActivity.java.");
        super.onCreate(savedInstanceState);
    }
}
