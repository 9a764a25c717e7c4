/* Stand-in for Google Mobile Ads (an ad service): a rewarded ad that never fills, so no reward is earned. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public final class RewardedAd {

    public abstract static class LoadCallback {
        public void onRewardedAdLoaded() {}

        public void onRewardedAdFailedToLoad(LoadAdError error) {}
    }

    public interface RewardCallback {
        void onUserEarnedReward();
    }

    public RewardedAd(Context context, String adUnitId) {}

    /**
     * Always reports no fill on the main thread, where the real ad fetches one.
     */
    public void loadAd(AdRequest request, LoadCallback callback) {
        LoadAdError.postNoFill(callback::onRewardedAdFailedToLoad);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Only a loaded ad shows, and none ever loads. */
    public void show(Activity activity, RewardCallback callback) {}
}
