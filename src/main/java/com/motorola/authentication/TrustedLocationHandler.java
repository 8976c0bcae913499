/*
 * Receives trusted-location enter and exit requests for MotAuthenticationService and answers each
 * one through the sender's replyTo Messenger. The sender checks run in sendMessageAtTime, on the
 * thread that posts the message, because that is where Binder.getCallingUid still names the remote
 * caller; handleMessage runs later on the handler's looper. For an enter request, the sender's
 * packages and any listed extra packages are added to the service's monitored set before the
 * message is queued. For an exit request, the result of the uid check is stored in arg1 for
 * handleMessage to read. The service is held weakly, so messages arriving after it has been
 * collected are dropped without a reply.
 */
package com.motorola.authentication;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class TrustedLocationHandler extends Handler {

    private static final String TAG = "TrustedLocationHandler";

    private final WeakReference<MotAuthenticationService> mServiceRef;

    protected TrustedLocationHandler(MotAuthenticationService service) {
        mServiceRef =  new WeakReference<MotAuthenticationService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        MotAuthenticationService parent = mServiceRef.get();

        if (parent != null) {
            switch (msg.what) {

                case Constants.MSG_TRUSTED_LOCATION_ENTERED:
                    // The request's Bundle is passed on unchanged, and the returned code becomes
                    // arg1 of the status reply.
                    int result = parent.handleTrustedLocationStateChange(MotAuthenticationService.TRUSTED_LOCATION_ON, msg.getData());
                    if (msg.replyTo != null) {
                        try {
                            msg.replyTo.send(Message.obtain(null, Constants.MSG_TRUSTED_LOCATION_ENTERED_STATUS, result, 0));
                        } catch (RemoteException e) {
                            if (Constants.DEBUG) {
                                Log.d(TAG, "Failed to send MSG_TRUSTED_LOCATION_ENTERED_STATUS", e);
                            }
                        }
                    } else {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "MSG_TRUSTED_LOCATION_ENTERED replyTo has not been set");
                        }
                    }
                    break;

                case Constants.MSG_TRUSTED_LOCATION_EXITED:
                    // Starts as failure so that a sender outside the application uid range still
                    // gets a reply, just with 0.
                    int resultExit = Constants.TRUSTED_LOCATION_STATE_CHANGE_FAILURE;
                    // Only process the message if it was sent from an application UID
                    if (msg.arg1 == 1) {
                        resultExit = parent.handleTrustedLocationStateChange(MotAuthenticationService.TRUSTED_LOCATION_OFF, null);
                    }

                    if (msg.replyTo != null) {
                        try {
                            msg.replyTo.send(Message.obtain(null, Constants.MSG_TRUSTED_LOCATION_EXITED_STATUS, resultExit, 0));
                        } catch (RemoteException e) {
                            if (Constants.DEBUG) {
                                Log.d(TAG, "Failed to send MSG_TRUSTED_LOCATION_EXITED_STATUS", e);
                            }
                        }
                    } else {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "MSG_TRUSTED_LOCATION_EXITED replyTo has not been set");
                        }
                    }
                    break;

                default:
                    if (Constants.DEBUG) {
                        Log.d(TAG, " Unsupported message received: " + msg.what);
                    }
            }
        }
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        MotAuthenticationService parent = mServiceRef.get();
        if (parent != null) {
            PackageManager pm = parent.getPackageManager();
            // For a call made within this process rather than over Binder, this is the service's
            // own uid.
            int uid = Binder.getCallingUid();
            if (msg.what == Constants.MSG_TRUSTED_LOCATION_ENTERED) {
                // if uid is within application uid range
                if ((uid >= Process.FIRST_APPLICATION_UID) && uid <= Process.LAST_APPLICATION_UID) {
                    // Every package that shares the uid is monitored. If the uid has no packages,
                    // extras in the Bundle are skipped too.
                    String packageNames[] = pm.getPackagesForUid(uid);
                    if (packageNames != null) {
                        Collection<String> packagesForUidList = Arrays.asList(packageNames);
                        parent.addMonitoredPackages(packagesForUidList);

                        addExtraPackagesToMonitor(msg);
                    }
                }
            } else if (msg.what == Constants.MSG_TRUSTED_LOCATION_EXITED) {
                // Store the valid flag for exiting trusted location in the message itself
                msg.arg1 = (uid >= Process.FIRST_APPLICATION_UID) && uid <= Process.LAST_APPLICATION_UID ? 1 : 0;
            }
        }

        // The message is queued whatever the checks found, including when the service is gone.
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    /**
     * Reads the optional PACKAGES_TO_MONITOR_KEY string list from the request's Bundle and adds it
     * to the service's monitored packages.
     */
    private void addExtraPackagesToMonitor(Message msg) {
        MotAuthenticationService parent = mServiceRef.get();
        if (parent != null) {
            Bundle b = msg.getData();
            // A missing Bundle, a missing key, or a null or empty list all mean nothing extra is
            // added.
            if (b != null && b.containsKey(Constants.PACKAGES_TO_MONITOR_KEY)) {

                ArrayList<String> extraPackages = b.getStringArrayList(Constants.PACKAGES_TO_MONITOR_KEY);
                if (extraPackages != null && !extraPackages.isEmpty()) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Adding " + extraPackages.size() + " extra packages to monitor");
                    }
                    parent.addMonitoredPackages(extraPackages);
                }
            }
        }
    }
}
