// Stand-in for the ad service's library, which no registry here serves (see README).
package com.google.android.gms.ads.rewarded;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
