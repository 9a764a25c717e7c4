/*
 * Loads MainActivity's banner and rewarded ads unless the session's premium pass flag is set, in
 * which case the banner is hidden instead.
 */
package evbetra.app.speakerlouder90.helpers

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import evbetra.app.speakerlouder90.activities.MainActivity

/** The main screen's banner and rewarded ads, none for users with the premium pass. */
object AdsHelper {

    fun loadRewardedAd(activity: MainActivity) {
        if (activity.sessionManager.getBoolean("premiumpass")) return
        val ad = RewardedAd(activity, "ca-app-pub-0000000000000000/0000000000")
        ad.loadAd(AdRequest.Builder().build(), object : RewardedAd.LoadCallback() {
            override fun onRewardedAdLoaded() {
                // The ad is stored only once it has loaded, so the premium popup can offer it only
                // from then on.
                activity.rewardedAd = ad
            }
        })
    }

    fun updateBannerAd(activity: MainActivity) {
        // If the activity has no banner view, nothing is done.
        val adView = activity.adView ?: return
        if (activity.sessionManager.getBoolean("premiumpass")) {
            adView.visibility = View.GONE
            return
        }
        adView.visibility = View.VISIBLE
        // The listener is set before loadAd, so a failed first load is also logged.
        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                activity.logError("banner: $error")
            }
        })
        adView.loadAd(AdRequest.Builder().build())
    }
}
