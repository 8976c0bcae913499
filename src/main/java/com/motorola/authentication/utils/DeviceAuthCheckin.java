/*
 * Records a manual-lock event through CheckinEventWrapper. logManualLock builds a single locknow=1
 * pair and hands it to logEvent, which fills and publishes the event on a new low-priority thread
 * so the caller does not wait.
 */
package com.motorola.authentication.utils;

import android.content.Context;
import android.util.Log;

import com.motorola.authentication.utils.reflect.CheckinEventWrapper;

public class DeviceAuthCheckin {
    private static final String TAG = " DeviceAuthCheckin";

    private static final String TAG_L2 = "DEVICE_AUTH_STATS_L2";
    private static final String VERSION = "1.0";
    private static final String SEG_LOCKNOW = "DEVAUTH_LOCKNOW";
    private static final String KEY_LOCKNOW = "locknow";
    private static final String VAL_LOCKNOW = "1";

    private static DeviceAuthCheckin mInstance;

    private DeviceAuthCheckin() {
    }

    /**
     * Created on the first call and reused afterwards; the instance holds no state.
     */
    public static DeviceAuthCheckin getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceAuthCheckin();
        }
        return mInstance;
    }

    private void logEvent(final Context context, final String segName, final EventPair pairArray[]) {
        // When the wrapper is not initialized, the event is dropped without any log.
        if (!CheckinEventWrapper.isInitialized()) {
            return;
        }

        Thread logThread = new Thread("logEventThread") {
            @Override
            public void run() {
                CheckinEventWrapper event = new CheckinEventWrapper();
                // Values are set and the event is published only if the header is accepted;
                // otherwise the thread ends with nothing sent.
                if (event.setHeader(TAG_L2, segName, VERSION, System.currentTimeMillis())) {
                    if (pairArray != null) {
                        for (int i = 0; i < pairArray.length; i++) {
                            event.setValue(pairArray[i].mName, pairArray[i].mValue);
                        }
                    }
                    event.publish(context.getContentResolver());
                }
            }
        };
        logThread.setPriority(Thread.MIN_PRIORITY);
        logThread.start();
    }

    public void logManualLock(Context context) {
        // A null context is logged as a warning, and no event is sent.
        if(context == null) {
            Log.w(TAG,  "bad context, aborting checkin");
            return;
        }

        logEvent(context, SEG_LOCKNOW, new EventPair[] { new EventPair(KEY_LOCKNOW, VAL_LOCKNOW) });
    }

    private class EventPair {
        String mName;
        String mValue;

        private EventPair(String name, String value) {
            this.mName = name;
            this.mValue = value;
        }
    }
}
