/* Stand-in for Google Mobile Ads (an ad service): initialization only reports that it is done. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    public interface OnInitializationCompleteListener {
        /**
         * Takes no argument, unlike the real listener's InitializationStatus.
         */
        void onInitializationComplete();
    }

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }
}
