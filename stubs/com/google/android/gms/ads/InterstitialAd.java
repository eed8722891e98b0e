// Stand-in for the ad service's interstitial (ad services are not rebuilt here): no ad network is
// reached, so no ad is ever loaded and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
