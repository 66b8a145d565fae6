// Stand-in for the ad service's library, which no registry here serves (see README).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final RewardedAdLoadCallback loadCallback) {
        whenLoaded(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    /**
     * Rewards and dismisses at once within show, whereas the real ad waits for the user.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(activity, rewardListener);
    }
}
