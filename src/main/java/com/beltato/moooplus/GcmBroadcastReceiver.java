/*
 * Broadcast receiver whose handling reads the incoming intent's extras Bundle and takes no further
 * action on it.
 */
package com.beltato.moooplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras.isEmpty()) {  // has effect of unparcelling Bundle
        }
    }
}
