/* Stand-in for Google Mobile Ads (an ad service): the callbacks an ad reports to. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdImpression() {}

    public void onAdClicked() {}

    public void onAdLeftApplication() {}

    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
