// Stand-in for the ad service's library, which no registry here serves (see README).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing, unlike the real call, which starts the ads library.
     */
    public static void initialize(Context context) {
    }
}
