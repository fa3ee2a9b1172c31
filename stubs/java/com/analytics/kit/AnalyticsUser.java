// Stand-in for com.analytics.kit.AnalyticsUser, the kit of an outside crash/analytics SDK (LoginActivity):
// it only logs the user it is told about.
package com.analytics.kit;

import android.util.Log;

public class AnalyticsUser {

    public AnalyticsUser() {
    }

    public static void identify(String name) {
        Log.i("AnalyticsUser", "identify: " + name);
    }
}
