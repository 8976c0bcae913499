/*
 * Stand-in for the device's checkin event class, which CheckinEventWrapper reaches through
 * reflection. The checkin service itself is not rebuilt: publish writes the event as one line
 * to the Android log under the tag "CheckinEvent", as "tag segment version time name=value...".
 */
package com.motorola.android.checkin;

import android.content.ContentResolver;
import android.util.Log;

public class CheckinEvent {

    private static final String TAG = "CheckinEvent";

    private final StringBuilder mLine;

    public CheckinEvent(String tag, String segment, String version, long timestamp) {
        mLine = new StringBuilder(tag).append(' ').append(segment).append(' ').append(version)
                .append(' ').append(timestamp);
    }

    public void setValue(String name, String value) {
        mLine.append(' ').append(name).append('=').append(value);
    }

    public void publish(ContentResolver resolver) {
        Log.i(TAG, mLine.toString());
    }
}
