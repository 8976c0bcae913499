/*
 * Stand-in for the device maker's settings provider, which no registry serves. Each value is
 * kept in Android's own Settings.System table, so an observer registered on getUriFor(name)
 * hears every change. A string array is kept as one string, its items joined by ','; the trust
 * list is written as, for example, auth_device_list = "00:11:22:33:44:55,66:77:88:99:AA:BB".
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

public final class MotorolaSettings {

    private static final String ARRAY_SEPARATOR = ",";

    private MotorolaSettings() {
    }

    public static Uri getUriFor(String name) {
        return Settings.System.getUriFor(name);
    }

    public static int getInt(ContentResolver resolver, String name, int def) {
        return Settings.System.getInt(resolver, name, def);
    }

    /** @return whether the value was stored */
    public static boolean putInt(ContentResolver resolver, String name, int value) {
        return Settings.System.putInt(resolver, name, value);
    }

    /** @return the items of the array, or null when the setting is unset */
    public static String[] getStringArray(ContentResolver resolver, String name) {
        String value = Settings.System.getString(resolver, name);
        return value == null ? null : value.split(ARRAY_SEPARATOR);
    }
}
