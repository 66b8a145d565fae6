// Stand-in for the ad service's library, which no registry here serves (see README).
// The advertising id: made once for this install and kept; a test can make the lookup fail, as it
// does without the ad service on the device.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static boolean available = true;

    public static void setAvailableForTests(boolean isAvailable) {
        available = isAvailable;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // No main-thread check here; the real call throws there.
        if (!available) throw new IOException("advertising id unavailable");
        SharedPreferences preferences = context.getSharedPreferences("ads_stand_in", Context.MODE_PRIVATE);
        if (!preferences.contains("advertising_id")) {
            preferences.edit().putString("advertising_id", UUID.randomUUID().toString()).commit();
        }
        return new Info(preferences.getString("advertising_id", ""));
    }
}
