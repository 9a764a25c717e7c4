/* Stand-in for Facebook Audience Network (an ad service): nothing to set up without its servers. */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {}

    /**
     * Only logs, unlike the real SDK setup.
     */
    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialize: no ad network here");
    }
}
