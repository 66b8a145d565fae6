// Stand-in for the ad service's library, which no registry here serves (see README).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
