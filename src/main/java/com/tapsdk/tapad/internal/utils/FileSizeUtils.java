/*
 * Checks that a display size string is a number followed by an optional unit letter and B,
 * ignoring case and outer spaces.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.regex.Pattern;

public class FileSizeUtils {

    private static final Pattern SIZE_PATTERN = Pattern.compile("\\d+(\\.\\d+)?\\s*[KMGT]?B", Pattern.CASE_INSENSITIVE);

    /**
     * 展示用的大小是否形如 "25.3MB"、"800 KB"
     */
    public static boolean isValidSize(String size) {
        return size != null && SIZE_PATTERN.matcher(size.trim()).matches();
    }
}
