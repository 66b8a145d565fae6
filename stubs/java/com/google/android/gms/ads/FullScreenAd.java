// Stand-in for the ad service's library, which no registry here serves (see README).
// What the interstitial and the rewarded stand-ins share: loaded on the main thread, then shown
// as an ad that opens and is closed, logged under the tag "Ads"; it cannot show on a closing screen.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback = new FullScreenContentCallback();

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static void whenLoaded(Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(onLoaded);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError());
            return;
        }
        Log.i("Ads", getClass().getSimpleName() + " shown: " + adUnitId);
        // These fire before show returns; the real ad waits for the user.
        callback.onAdShowedFullScreenContent();
        if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem());
        callback.onAdDismissedFullScreenContent();
    }
}
