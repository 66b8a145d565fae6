// Stand-in for the ad service's library, which no registry here serves (see README).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
