// Stand-in for the ad service's library, which no registry here serves (see README).
// The banner: a grey box of the banner's size that says it is an ad once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener adListener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setWidth((int) (adSize.width * density));
        setHeight((int) (adSize.height * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                // Always loads; the real view fetches over the network and may fail.
                setText("AD " + adUnitId);
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }
}
