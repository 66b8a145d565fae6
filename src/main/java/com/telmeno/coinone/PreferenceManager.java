/*
 * Static get and set helpers over one private SharedPreferences file named coin_preference. Each
 * setter saves through apply, which updates the in-memory values at once and writes to disk in the
 * background, so a get right after a set sees the new value. Each getter returns a fixed default
 * for a missing key: an empty string, false or 0.
 */
package com.telmeno.coinone;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private static final String PREFERENCES_NAME = "coin_preference";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        // A stored 0 and a missing key both give 0, so callers cannot tell them apart.
        return getPreferences(context).getInt(key, 0);
    }
}
