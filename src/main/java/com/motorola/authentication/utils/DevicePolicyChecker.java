/*
 * Decides from device policy whether trusted devices may be used. A null context or a missing
 * DevicePolicyManager gives false.
 */
package com.motorola.authentication.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Log;

public class DevicePolicyChecker {

    private static final String TAG = "MotAuth";
    private static final boolean DEBUG = false;

    public static final String ACTION_POLICY_CHANGED =
        "com.motorola.authentication.ACTION_POLICY_CHANGED";

    public static boolean trustedDevicesAllowed(Context context) {
        boolean result = false;
        if (context != null) {
            DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                Log.e(TAG, "Unable to get device policy manager");
            } else {
                // Passing a null admin asks for the combined limit across all active admins. A
                // value of 0 means no limit is set, which allows trusted devices at once.
                long maxTime = dpm.getMaximumTimeToLock(null);
                if (maxTime == 0) {
                    result = true;
                } else {
                    int policy = dpm.getKeyguardDisabledFeatures(null);
                    // With a lock timeout in force, trusted devices stay allowed unless some
                    // policy disables trust agents.
                    if ((policy & DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS) == 0) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
}
