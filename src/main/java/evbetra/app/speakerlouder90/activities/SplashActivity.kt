/*
 * Runs the splash screen: it shows a loading dialog, fetches remote config, optionally loads an
 * interstitial ad, and opens MainActivity after a timer or an ad event. Three triggers can call
 * goNext: the delayed coroutine, an ad load failure, and an ad close. The isSplash and
 * interstitialAdShowing flags decide which trigger actually navigates, so navigation happens at
 * most once per screen. While an ad is showing, the timer is a no-op and navigation waits for
 * onAdClosed. onStop closes the screen without navigating if it is left before goNext has run and
 * no ad is showing.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.AppSettings
import evbetra.app.speakerlouder90.utils.BaseActivity
import evbetra.app.speakerlouder90.utils.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    /**
     * Obtained in initUtils before any other step reads it; the !! uses elsewhere depend on
     * onCreate or updateUI having set it.
     */
    private var sessionManager: SessionManager? = null
    private var loadingDialog: AlertDialog? = null

    private var interstitialAd: InterstitialAd? = null
    /**
     * Set when show() is called and cleared on ad close or load failure; while true, both goNext
     * and onStop do nothing.
     */
    private var interstitialAdShowing: Boolean = false
    private var navigationJob: Job? = null

    /**
     * Flipped to false only by goNext, which makes the later goNext triggers and the onStop
     * shutdown do nothing.
     */
    private var isSplash : Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        val method = "onCreate"

        log(method)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        initUtils()
        fetchRemoteConfig()
        setUpViews()

        loadInterstitialAd()


        // shorter wait once the tutorial flag has been stored
        val navDelay :Long = if (sessionManager!!.getBoolean("tutorial2", false))
            // For example, after one completed splash goNext has stored tutorial2 as true, so
            // later launches wait 4000 ms instead of 8000 ms.
            4000L
        else
            8000L

        // Cancelled in onStop while the splash is still showing and no ad is up, so a stopped
        // screen never navigates.
        navigationJob = GlobalScope.launch(Dispatchers.Main) {
            delay(navDelay)
            log("after $navDelay millis : goNext")
            goNext()
        }
    }



    override fun onStop() {
        val method = "onStop"

        log(method)
        super.onStop()
        // Leaving the screen before goNext closes it without opening MainActivity. After goNext,
        // isSplash is false, so the deferred finish below is left to run. An interstitial that is
        // showing also stops the splash; then it stays, and onAdClosed navigates.
        if (isSplash && !interstitialAdShowing) {
            navigationJob?.cancel()
            loadingDialog?.dismiss()
            finish()
        }
    }


    /**
     * Reloads the ad only when online and the premium flag is stored as false. An ad object must
     * already exist, and it must be neither loaded nor loading, so an ad in flight is never
     * requested twice.
     */
    override fun updateUI(methodCallOffline: Boolean) {
        super.updateUI(methodCallOffline)

        if (sessionManager == null)
            initUtils()


        if (loadingDialog == null)
            setUpViews()


        val log = "updateUI : methodCallOffline = $methodCallOffline " +
                "\n: contains.IS_PREMIUM = ${sessionManager!!.contains("premiumpass")} " +
                "\n: IS_PREMIUM = ${sessionManager!!.getBoolean("premiumpass")} " +
                "\n"

        log(log)



        if (!methodCallOffline) {

            // An absent flag skips the reload here, which matches loadInterstitialAd treating a
            // missing flag as premium.
            if (sessionManager!!.contains("premiumpass") && !sessionManager!!.getBoolean("premiumpass")) {

                if (interstitialAd != null
                    && !interstitialAd!!.isLoaded && !interstitialAd!!.isLoading) {

                    loadInterstitialAd()
                }
            }
        }
    }





    private fun loadInterstitialAd() {
        val method = "loadInterstitial"

        log(method)

        // a missing premium flag counts as premium, so no ad is loaded
        val isPremium = sessionManager?.getBoolean("premiumpass", true)!!

        if (isPremium) {
            return
        }

        // Each call builds a fresh ad object and listener, replacing any earlier one.
        interstitialAd = InterstitialAd(this)

        val listener = object : AdListener() {


            override fun onAdImpression() {
                log("$method : onAdImpression")
            }

            override fun onAdClicked() {
                log("$method : onAdClicked")
            }


            override fun onAdLeftApplication() {
                log("$method : onAdLeftApplication")
            }


            override fun onAdLoaded() {
                log("$method : onAdLoaded")
                // An ad that loads after goNext has run stays loaded but is never shown.
                if (isSplash && !interstitialAdShowing) {
                    interstitialAd?.show()
                    interstitialAdShowing = true
                }
            }

            // Failure navigates at once instead of waiting for the timer; a later timer call then
            // finds isSplash false and returns.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                log("$method : onAdFailedToLoad : loadAdError.message = ${loadAdError.message} : loadAdError.code = ${loadAdError.code}")

                interstitialAdShowing = false

                goNext()

            }

            override fun onAdOpened() {
                log("$method : onAdOpened")
            }

            // Closing the ad clears the flag first, so goNext can pass its guard and navigate.
            override fun onAdClosed() {
                log("$method : onAdClosed")
                interstitialAdShowing = false
                goNext()
            }

        }
        interstitialAd?.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        interstitialAd?.adListener = listener
        interstitialAd?.loadAd(AdRequest.Builder().build())
    }


    private fun setUpViews() {
        val method = "setUpViews"

        log(method)

        loadingDialog = AppSettings.createLoadingDialog(this, getString(R.string.loading_wait))
        loadingDialog?.show()
    }


    private fun fetchRemoteConfig() {
        val method = "getFirebaseRemoteConfig"

        log(method)

        val remoteConfig = Firebase.remoteConfig


        val configSettings = remoteConfigSettings {
            // The server is asked for new values at most once an hour; otherwise fetchAndActivate
            // serves cached values.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)

        // The bundled XML defaults answer getString until fetched values are activated.
        remoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults)


        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(object : OnCompleteListener<Boolean> {
                override fun onComplete(task: Task<Boolean>) {
                    log("$method : addOnCompleteListener : ${task.isSuccessful}" +
                            "\n\nfloating_widget_apps = ${remoteConfig.getString("floating_widget_apps")}")




                    // Stored whether or not the fetch succeeded, because the listener runs on both
                    // outcomes; the value is then the fetched, cached or default one. It is
                    // skipped if sessionManager is null.
                    sessionManager?.putString(/* key = */ "remote_config_apps_list",
                        /* value = */ remoteConfig.getString("floating_widget_apps"))

                }

            })



    }








    /**
     * For example, if the timer fires at 4000 ms while an ad is up, nothing happens; onAdClosed
     * later calls this and navigates.
     */
    private fun goNext() {
        val method = "goNext"

        log("$method : isSplash = $isSplash : isInterstitialAdShowing = $interstitialAdShowing")

        if (isSplash && !interstitialAdShowing) {
            isSplash = false

            // Recording this here makes the next launch use the shorter 4000 ms wait.
            sessionManager!!.putBoolean("tutorial2", true)

            // The dialog is dismissed only if it is showing and the activity is not finishing. The
            // catch handles the IllegalArgumentException that dismissing can throw.
            if (!isFinishing && loadingDialog != null && loadingDialog!!.isShowing) {
                try {
                    loadingDialog?.dismiss()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            startActivity(Intent(this, MainActivity::class.java))

            // finish is posted to the main thread with a 1 ms delay instead of being called
            // inline. Because isSplash is already false, onStop leaves this finish to happen.
            GlobalScope.launch(Dispatchers.Main) {
                delay(1)
                finish()
            }
        }
    }



    private fun initUtils() {
        val method = "initUtils"

        log(method)

        sessionManager = SessionManager.getInstance(this)
    }

    /**
     * Logcat gets the message and the throwable. Crashlytics gets only an "E/"-prefixed breadcrumb
     * string without the throwable.
     */
    override fun logError(error: String, t: Throwable?) {
        val TAG = "SplashActivity"

        Log.e(TAG, error, t)
        FirebaseCrashlytics.getInstance().log("E/$TAG: $error")
    }


}
