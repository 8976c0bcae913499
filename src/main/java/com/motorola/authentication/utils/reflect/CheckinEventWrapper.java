/*
 * Creates and fills one checkin event through members looked up by reflection, and logs any
 * failure instead of throwing it. The static block fills the three shared members once, when the
 * class loads. setHeader must succeed before setValue or publish, because invoke calls the method
 * on mEvent.
 */
package com.motorola.authentication.utils.reflect;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reaches the device's checkin event class through reflection, so that the service runs on
 * devices without it. The class and its methods are looked up once; isInitialized() tells
 * whether that worked. Each wrapper forwards to one event object of that class.
 */
public class CheckinEventWrapper {

    private static final String TAG = "CheckinEventWrapper";

    private static final String EVENT_CLASS = "com.motorola.android.checkin.CheckinEvent";

    /**
     * These are shared by every wrapper and set only in the static block. sConstructor is left
     * null when the lookup of any of the three members fails.
     */
    private static Constructor<?> sConstructor;
    private static Method sSetValue;
    private static Method sPublish;

    static {
        try {
            Class<?> eventClass = Class.forName(EVENT_CLASS);
            sConstructor = eventClass.getConstructor(String.class, String.class, String.class,
                    long.class);
            sSetValue = eventClass.getMethod("setValue", String.class, String.class);
            sPublish = eventClass.getMethod("publish", ContentResolver.class);
        } catch (ReflectiveOperationException e) {
            // The constructor may already have been found when a later getMethod throws. Clearing
            // it here is what makes isInitialized() report that failure.
            sConstructor = null;
            Log.w(TAG, "No checkin event class: " + e);
        }
    }

    /**
     * This is the event that setValue and publish act on; it stays null until a setHeader call
     * creates it.
     */
    private Object mEvent;

    public static boolean isInitialized() {
        return sConstructor != null;
    }

    /** Creates the event; @return false when it can't be created */
    public boolean setHeader(String tag, String segment, String version, long timestamp) {
        try {
            // The long timestamp is boxed into the varargs array, and newInstance unboxes it for
            // the constructor's long parameter.
            mEvent = sConstructor.newInstance(tag, segment, version, timestamp);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Failed to create checkin event: " + e);
        }
        return mEvent != null;
    }

    public void setValue(String name, String value) {
        invoke(sSetValue, name, value);
    }

    public void publish(ContentResolver resolver) {
        invoke(sPublish, resolver);
    }

    private void invoke(Method method, Object... args) {
        try {
            // An exception thrown inside the event method arrives wrapped in
            // InvocationTargetException, which is a ReflectiveOperationException. It is therefore
            // logged below and never reaches the caller.
            method.invoke(mEvent, args);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Failed to call " + method.getName() + ": " + e);
        }
    }
}
