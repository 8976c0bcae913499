/*
 * Finds the installed packages that may receive trusted-state broadcasts. It asks PackageManager
 * for every receiver of ACTION_TRUSTED_STATE_CHANGE. A package is kept only when that receiver is
 * guarded by AUTHENTICATION_PERMISSION, the package holds the permission, the device has
 * REQUIRED_FEATURE, and the package's manifest declares that feature as required.
 */
package com.motorola.authentication;

import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrustedDevices {

    private static final String TAG = "TrustedDevices";

    private static final String REQUIRED_FEATURE = "com.motorola.deviceauthenticator";

    public static Collection<String> getTrustedDevicesAppPackageNames(Context context) {
        PackageManager pm = context.getPackageManager();

        Collection<String> packagesNames  = new ArrayList<String>() ;

        Intent trustedDevicesIntent = new Intent(Constants.ACTION_TRUSTED_STATE_CHANGE);
        // Flags 0 means no extra match filtering; an empty result makes the method return an empty
        // list.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(trustedDevicesIntent, 0);
        if (Constants.DEBUG) {
            Log.d(TAG, "Number of Broadcast receivers found: " + receivers.size());
        }

        if (receivers.isEmpty()) {
            if (Constants.DEBUG) {
                Log.d(TAG, "No receivers resolving intent " + Constants.ACTION_TRUSTED_STATE_CHANGE);
            }
        } else {
            for (ResolveInfo info : receivers) {
                PackageInfo packageInfo;
                try {
                    // GET_CONFIGURATIONS is what fills reqFeatures. A package removed since the
                    // query throws NameNotFoundException and is skipped.
                    packageInfo = pm.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_RECEIVERS | PackageManager.GET_CONFIGURATIONS);
                    if (packageInfo == null) {
                        continue; // Should not happen but Whatever
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    if (Constants.DEBUG)
                        Log.e(TAG, "Package  not found ", e);
                    continue;
                }

                FeatureInfo reqFeatures[] = packageInfo.reqFeatures;

                // The receiver itself must declare this permission, so an app that merely holds
                // the permission but exposes an unguarded receiver is left out.
                if (Constants.AUTHENTICATION_PERMISSION.equals(info.activityInfo.permission)
                        && pm.checkPermission(Constants.AUTHENTICATION_PERMISSION, info.activityInfo.packageName) ==
                                PackageManager.PERMISSION_GRANTED
                        && (reqFeatures != null)
                        && pm.hasSystemFeature(REQUIRED_FEATURE)) {

                    // A package is added once per qualifying receiver, so two matching receivers
                    // in one package put its name in the list twice.
                    for (FeatureInfo reqFeature : reqFeatures) {
                        // Should always be set but let's make sure
                        if ((reqFeature.flags & FeatureInfo.FLAG_REQUIRED) != 0){
                            if (REQUIRED_FEATURE.equals(reqFeature.name)) {
                                packagesNames.add(info.activityInfo.packageName) ;
                                if (Constants.DEBUG)
                                    Log.d(TAG, "Add Trusted devices package:" + info.activityInfo.packageName);
                            }
                        }

                    }
                }
            }
        }
        return packagesNames ;
    }
}
