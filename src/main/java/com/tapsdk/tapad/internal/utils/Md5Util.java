/*
 * Hashes a file's bytes with MD5 in 8 KB reads and returns the 32-character lowercase hex digest.
 */
package com.tapsdk.tapad.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * 文件内容的 md5（小写十六进制），读取失败返回空串
     */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a" and every byte gives exactly
                // two characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and turned into the same empty
            // result.
            TapADLogger.e("file md5 fail:" + e.getMessage());
            return "";
        }
    }
}
