/*
 * Finds the Activity behind a possibly wrapped Context by peeling ContextWrapper layers, and tells
 * whether an Activity is missing, finishing or destroyed.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {

    /**
     * 从 Context 及其包装中找到 Activity，找不到返回 null
     */
    public static Activity getActivity(Context context) {
        // A null context, or one that is not a ContextWrapper, ends the loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
