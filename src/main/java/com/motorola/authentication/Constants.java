/*
 * Holds the names and codes shared by the service, its handler and client apps: the permission
 * that guards receivers, the broadcast actions, the Bundle key for extra packages, and Message
 * codes. Each request code (100 enter, 102 exit) is answered with the next code, whose arg1 is 1
 * for success or 0 for failure.
 */
package com.motorola.authentication;

import android.os.Build;

public class Constants {

    public static final String AUTHENTICATION_PERMISSION = "com.motorola.permission.AUTHENTICATION_CONTROL";

    public static final String PACKAGES_TO_MONITOR_KEY = "PACKAGES_TO_MONITOR_KEY";

    public static final String ACTION_TRUSTED_STATE_CHANGE = "com.motorola.authentication.ACTION_TRUSTED_STATE_CHANGE";

    public static final String ACTION_REQUEST_LAST_TRUSTED_STATE_CHANGE = "com.motorola.authentication.ACTION_REQUEST_LAST_TRUSTED_STATE_CHANGE";

    // used to communicate with the service
    public static final int MSG_TRUSTED_LOCATION_ENTERED = 100;
    public static final int MSG_TRUSTED_LOCATION_ENTERED_STATUS = 101;
    public static final int TRUSTED_LOCATION_STATE_CHANGE_SUCCESS = 1;
    public static final int TRUSTED_LOCATION_STATE_CHANGE_FAILURE = 0;

    public static final int MSG_TRUSTED_LOCATION_EXITED = 102;
    public static final int MSG_TRUSTED_LOCATION_EXITED_STATUS = 103;

    /** Extra key for a pending intent (PendingIntent) */
    public static final String EXTRA_ASSIST_PENDING_INTENT = "extra_assist_pending_intent";

    /** Show debugging information */
    public static final boolean DEBUG = !"user".equals(Build.TYPE);

}
