/*
 * Starts MotAuthenticationService when the boot-completed broadcast arrives; any other action is
 * only logged, and only on debug builds.
 */
package com.motorola.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MotAuthenticationReceiver extends BroadcastReceiver {

    private static final String TAG = "MotAuthenticationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constants.DEBUG)
            Log.d(TAG, "onReceive: " + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // start authentication service
            try {
                // Any exception from startService is caught and logged, so a refused start does
                // not crash the receiver.
                context.startService(new Intent(context, MotAuthenticationService.class));
            } catch (Exception e) {
                Log.e(TAG, "Failed to start MotAuthenticationService ", e);
            }
        }
    }
}
