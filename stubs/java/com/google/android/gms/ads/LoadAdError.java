// Stand-in for the ad service's library, which no registry here serves (see README).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
