/*
 * Holds one interstitial in the app-wide AdManager instance. Each call either shows a loaded ad,
 * loads one and waits for it, or only loads. The listener then shows an ad that is waited for. It
 * runs the stored callback once the ad closes or loading fails, and preloads the next ad after
 * each close.
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

/** Keeps one interstitial ad for the app; users with the premium pass get none. */
class AdManager private constructor(context: Context, private val session: SessionManager) {

    /**
     * The application context keeps the ad from holding on to an activity.
     */
    private val interstitialAd = InterstitialAd(context.applicationContext).apply {
        adUnitId = "ca-app-pub-0000000000000000/0000000000"
    }
    private var showWhenLoaded = false
    /**
     * At most one callback waits at a time, and a newer call replaces it.
     */
    private var callback: (() -> Unit)? = null

    init {
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The flag is cleared first, so the next load of this ad is not shown on its own.
                if (showWhenLoaded) {
                    showWhenLoaded = false
                    interstitialAd.show()
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.d("AdManager", "interstitial: $loadAdError")
                showWhenLoaded = false
                finish()
            }

            override fun onAdClosed() {
                finish()
                load()
            }
        }
    }

    private fun finish() {
        callback?.invoke()
        callback = null
    }

    private fun load() {
        // A load that is running or already done is not started again.
        if (!interstitialAd.isLoaded && !interstitialAd.isLoading) interstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * With loadOnly, an ad is only made ready. Otherwise a loaded ad is shown (and the next one
     * loaded when it closes), or, with showWhenLoaded, the one being loaded is shown once it arrives.
     */
    fun showInterstitialAd(showWhenLoaded: Boolean, loadOnly: Boolean) {
        showInterstitialAdWithCallback(showWhenLoaded, loadOnly, null)
    }

    /** The callback runs once no ad is showing any more: when it closes, or at once when none is shown. */
    fun showInterstitialAdWithCallback(showWhenLoaded: Boolean, loadOnly: Boolean, callback: (() -> Unit)?) {
        if (session.getBoolean("premiumpass")) {
            callback?.invoke()
            return
        }
        // A premium user never gets here, so for them the callback has already run and nothing is
        // loaded.
        this.callback = callback
        if (!loadOnly && interstitialAd.isLoaded) {
            interstitialAd.show()
            return
        }
        // loadOnly wins over showWhenLoaded: the arguments (true, true) only load.
        this.showWhenLoaded = showWhenLoaded && !loadOnly
        load()
        // A caller that is not waiting gets its callback at once; a waiting caller gets it on
        // close or failure.
        if (!this.showWhenLoaded) finish()
    }

    companion object {
        private var instance: AdManager? = null

        fun getInstance(context: Context, session: SessionManager): AdManager {
            val current = instance
            // A different session object builds a new manager, which replaces the stored one.
            if (current != null && current.session === session) return current
            return AdManager(context, session).also { instance = it }
        }
    }
}
