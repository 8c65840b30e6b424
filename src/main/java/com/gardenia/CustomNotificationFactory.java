/*
 * An empty holder whose only constructor ignores the given Context.
 */
package com.gardenia;

import android.content.Context;

public class CustomNotificationFactory {

    public CustomNotificationFactory(Context context) {
    }

}
