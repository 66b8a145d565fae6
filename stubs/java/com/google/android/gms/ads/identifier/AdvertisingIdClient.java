// Stand-in for the ad service's library, which no registry here serves (see README).
// The advertising id: made once for this install and kept.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ads_stand_in", Context.MODE_PRIVATE);
        if (!preferences.contains("advertising_id")) {
            preferences.edit().putString("advertising_id", UUID.randomUUID().toString()).commit();
        }
        return new Info(preferences.getString("advertising_id", ""));
    }
}
