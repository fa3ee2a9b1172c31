package com.beltato.moooplus;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 25: a push message reaches GcmBroadcastReceiver through the manifest, which reads its extras. */
public class PushTest extends AppTestBase {

    @Test
    public void pushMessageReachesTheReceiver() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New video");
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the receiver through the manifest's intent filters, so this fails if no
        // receiver, or more than one, is registered for the action.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(1, receivers.size());
        // delivered as the system does: the receiver named in the manifest is made and handed the intent
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance();
        assertEquals(GcmBroadcastReceiver.class, receiver.getClass());
        receiver.onReceive(app, push);
    }
}
