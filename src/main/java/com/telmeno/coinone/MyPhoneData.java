/*
 * Static helpers: sha256 gives the 64-digit lowercase hex SHA-256 of a string's UTF-8 bytes, and
 * clearApplicationCache empties a directory tree, which is the app's cache directory when dir is
 * null.
 */
package com.telmeno.coinone;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;

public class MyPhoneData {
    public static String sha256(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(str.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void clearApplicationCache(Context context, File dir) {
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                clearApplicationCache(context, child);
            }
            // Subdirectories are emptied first because File.delete fails on a non-empty directory;
            // failed deletes are ignored, and dir itself is never deleted.
            child.delete();
        }
    }
}
