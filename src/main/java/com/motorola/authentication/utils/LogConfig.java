/*
 * Holds a shared log tag and a debug flag fixed at false.
 */
package com.motorola.authentication.utils;

public class LogConfig {
    public static final String TAG = "MotAuth";
    public static final boolean DEBUG = false;
}
