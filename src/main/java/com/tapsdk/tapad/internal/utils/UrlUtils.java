/*
 * Gives bounds-checked access to a URL list, so callers can read a position without catching
 * exceptions.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.List;

public class UrlUtils {

    /**
     * 列表中 index 位置的地址，列表为空或越界时返回 null
     */
    public static String safeGet(List<String> urls, int index) {
        if (urls == null || index < 0 || index >= urls.size()) {
            return null;
        }
        return urls.get(index);
    }
}
