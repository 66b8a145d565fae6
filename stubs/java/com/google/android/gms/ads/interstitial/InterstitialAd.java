// Stand-in for the ad service's library, which no registry here serves (see README).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        // Never fails and makes no network request, unlike the real load.
        whenLoaded(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
