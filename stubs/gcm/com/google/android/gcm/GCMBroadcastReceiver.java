/*
 * Stand-in for the GCM client library (com.google.android.gcm; push delivery is not rebuilt here):
 * only what the app and its manifest use. The README lists it with the other stand-ins.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes GCM's intents on to the app's GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
