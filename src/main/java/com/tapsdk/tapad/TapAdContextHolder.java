/*
 * Keeps one shared Context in a public static field that any code may assign or read.
 */
package com.tapsdk.tapad;

import android.content.Context;

public class TapAdContextHolder {

    public static Context applicationContext;
}
