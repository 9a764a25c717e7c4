/*
 * Runs the app's main boost screen. onCreate binds views, starts the ad SDKs and builds the audio,
 * equalizer, volume and boost controllers, in that order, because each later step needs the
 * SessionManager made in initialize. It then applies stored defaults, builds a tutorial sequence
 * and adds both boost fragments to one frame, showing only the style saved under "is_basic". Saved
 * SessionManager keys such as "is_basic", "floating_widget_state", "volume_state" and
 * "show_permission" carry state across launches. On each resume it either binds to the running
 * service and sends it a message, or calls updateService with the equalizer's boost state. Volume
 * keys go through the AudioManager and are then synced into both fragments.
 */
package evbetra.app.speakerlouder90.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.control.BoostController
import evbetra.app.speakerlouder90.control.EqualizerManager
import evbetra.app.speakerlouder90.control.VolumeController
import evbetra.app.speakerlouder90.control.ViewUpdatesKt.updateVol
import evbetra.app.speakerlouder90.helpers.AdsHelper
import evbetra.app.speakerlouder90.helpers.BillingHelper
import evbetra.app.speakerlouder90.helpers.bind
import evbetra.app.speakerlouder90.helpers.isMyServiceRunning
import evbetra.app.speakerlouder90.helpers.sendMessage
import evbetra.app.speakerlouder90.helpers.updateNotification
import evbetra.app.speakerlouder90.helpers.updateService
import evbetra.app.speakerlouder90.fragments.AdvanceBoostFragment
import evbetra.app.speakerlouder90.fragments.SimpleBoostFragment
import evbetra.app.speakerlouder90.billing.BillingClientWrapper
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.utils.AdManager
import evbetra.app.speakerlouder90.utils.AppSettings
import evbetra.app.speakerlouder90.utils.DebugLog
import evbetra.app.speakerlouder90.utils.SessionManager
import io.intercom.android.sdk.Intercom
import java.text.SimpleDateFormat
import java.util.Locale
import startup.StartupHook
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

/**
 * The activity is its own ServiceConnection: onServiceConnected wraps the binder in messenger, and
 * onServiceDisconnected or onDestroy set it back to null. A null messenger therefore means this
 * activity holds no known binding.
 */
class MainActivity : AppCompatActivity(), ServiceConnection {

    /**
     * Set in initialize, which onCreate runs before any key can reach onKeyDown, so onKeyDown can
     * use it without a check.
     */
    private lateinit var am: AudioManager
    lateinit var mediaSessionManager: MediaSessionManager

    /** Intercom support entry */
    var contactSupportIcon: ImageView? = null
        private set
    var optionsIcon: ImageView? = null
        private set
    private var floatingWidgetIcon: ImageView? = null
    private var appStyleButton: Button? = null

    //    Basic and Advance Boost Style
    val basicFragment = SimpleBoostFragment()
    /**
     * Both fragments are created once with the activity and added to the same frame in onCreate.
     * They are switched only with show and hide, never replaced, so changeAppStyle reads isHidden
     * to tell which one is on screen.
     */
    val advanceFragment = AdvanceBoostFragment()
    lateinit var sessionManager: SessionManager
    lateinit var googleAds: AdManager

    var messenger: Messenger? = null
    var adView: AdView? = null
        private set
    lateinit var settings: EqualizerManager
    lateinit var systemVol: VolumeController
    lateinit var systemBoost: BoostController

    var ready = false
    var billingClient: com.android.billingclient.api.BillingClient? = null
    var iapUtil: BillingClientWrapper? = null

    var pendingToken: String? = null

    var rewardedAd: com.google.android.gms.ads.rewarded.RewardedAd? = null
    var versionCode: Int = 0
        private set

    var dateFormat: SimpleDateFormat? = null
        private set

    var showcaseView: MaterialShowcaseSequence? = null
        private set

    val tag: String = "MainActivity"

    /**
     * Starts true, so the first onStart after creation shows no interstitial. Each onStart then
     * resets it to false, so later starts show one unless onActivityResult has set it true again,
     * through an "on_back" extra or request code 101 or 102.
     */
    private var showOnBack = true

    /**
     * Attached in initialize. A successful result is ignored; only a failed task is logged,
     * together with its exception.
     */
    private object InstanceIdListener : OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            if (!task.isSuccessful) {
                Log.w("TAG", "getInstanceId failed", task.exception)
            }
        }
    }

    /**
     * Order matters here: sessionManager must exist before AdManager and both controller factories
     * receive it, and settings is initialized before BoostController is given it. Setting
     * volumeControlStream to STREAM_MUSIC makes hardware volume changes while this activity is in
     * front act on media volume.
     */
    private fun initialize() {
        volumeControlStream = AudioManager.STREAM_MUSIC
        am = getSystemService(AUDIO_SERVICE) as AudioManager
        mediaSessionManager = getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        sessionManager = SessionManager.getInstance(this)
        googleAds = AdManager.getInstance(this, sessionManager)
        googleAds.showInterstitialAd(false, true)
        googleAds.showInterstitialAdWithCallback(false, true, null)
        // Kotlin reads EqualizerManager.Companion as the nested class, so the creating getter is
        // reached through a Companion of its own.
        settings = EqualizerManager.Companion(null).getInstance()
        settings.initialize(true)
        systemVol = VolumeController.factory.getOrCreate(am, sessionManager)
        systemBoost = BoostController.factory.getOrCreate(settings, sessionManager)
        // Raised here and again after every volume key handled in onKeyDown.
        AppSettings.isVolumeSyncPending = true

        // date format
        dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)

        // get instance id
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(InstanceIdListener)
    }

    /**
     * Runs on every onCreate. So "volume_state" and "eq_state" are forced true and "count" is
     * reset to 0 on each launch. "maximumBoost2" and "notification" are written only when their
     * stored string is empty, so values the user already set are kept.
     */
    private fun applyDefaultPreferences() {
        sessionManager.putBoolean("volume_state", true)
        sessionManager.putInt("count", 0)
        if (sessionManager.getString("maximumBoost2") == "") {
            sessionManager.putString("maximumBoost2", "100")
        }
        if (sessionManager.getString(
                "notification"
            ) == ""
        ) {
            sessionManager.putString("notification", "1")
        }

        if (sessionManager.getBoolean("premiumpass")) {
            BillingHelper.enablePremiumPass(this, "1")
        }

        AppSettings.setDefaultsApplied(true)
        sessionManager.putBoolean("eq_state", true)
    }

    /**
     * The icon shows the gradient only when the overlay permission and the accessibility service
     * are both present and the saved state (default true) is on; otherwise it is grey. onResume
     * calls this last, so the icon picks up permission changes made in system settings while the
     * app was away.
     */
    private fun updateFloatingServiceButton() {
        logError("updateFloatingServiceButton")
        var status = (AppSettings.hasOverlayPermission(this) && AppSettings.isAccessibilityServiceEnabled(this))
        if (status) {
            status = sessionManager.getBoolean("floating_widget_state", true)
        }

        if (!isFinishing)
            floatingWidgetIcon?.background = ContextCompat.getDrawable(this,
                if (status) R.drawable.bg_circle_gradient
                else R.drawable.bg_circle_grey)
    }

    /**
     * Writes "show_permission" false at its end, whichever branch ran. After that, any later call,
     * including the one from request code 101 in onActivityResult, returns at the first check
     * until the key is set true again.
     */
    @SuppressLint("InlinedApi")
    private fun requestNotificationPermission() {
        if (!sessionManager.getBoolean("show_permission", true)) return

        if (!AppSettings.hasNotificationAccess(this)) {
            // If the user agrees, the notification listener settings screen opens with request
            // code 101, and onActivityResult checks access again when it returns. If the user
            // declines, the flow moves straight on to requestRequiredPermissions.
            AppSettings.showPermissionDialog(this,
                resources.getString(R.string.pm_notification)) { granted ->
                    // Open notification access
                    if (granted) {
                        val i = Intent(
                            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
                        )
                        startActivityForResult(i, 101)
                    } else {
                        AppSettings.requestRequiredPermissions(this);
                    }
                }
        } else {
            AppSettings.requestRequiredPermissions(this);
        }

        sessionManager.putBoolean("show_permission", false)
    }

    /**
     * On API 28 and up, the long version code is cut to an Int, which keeps only its low 32 bits.
     * For example, (1L shl 32) + 5 becomes 5.
     */
    private fun loadVersionCode() {
        versionCode = packageManager.getPackageInfo(packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.longVersionCode.toInt()
            } else it.versionCode
        }
    }

    /**
     * Must run after setContentView, or every lookup returns null. Below API 22 the floating
     * widget icon is set to GONE, and showTutorial checks that visibility to skip the widget step.
     */
    private fun bindViews() {
        adView = findViewById(R.id.adView)
        appStyleButton = findViewById(R.id.bt_app_style)
        contactSupportIcon = findViewById(R.id.iv_contact_support)
        floatingWidgetIcon = findViewById(R.id.iv_floating_widget)
        optionsIcon = findViewById(R.id.iv_options)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            floatingWidgetIcon?.visibility = View.GONE
        }
    }

    /**
     * Builds a sequence of up to two steps: a rectangle highlight sized from the style button's
     * current width and height, then the floating widget icon, but only when it is visible. The !!
     * uses mean appStyleButton and floatingWidgetIcon must have been found by bindViews first.
     */
    private fun showTutorial() {
        val config = ShowcaseConfig()
        config.setDelay(200L)
        showcaseView = MaterialShowcaseSequence(this, "SHOWCASE_ID_22")
        showcaseView!!.setConfig(config)
        val builder = MaterialShowcaseView.Builder(this)
        builder.setTarget(appStyleButton)
        builder.setDismissText(getString(R.string.next))
        builder.setContentText(getString(R.string.um_basic_advance))
        builder.setShape(
            RectangleShape(
                appStyleButton!!.width,
                appStyleButton!!.height
            )
        )
        showcaseView!!.addSequenceItem(builder.build())
        if (floatingWidgetIcon!!.visibility == View.VISIBLE)
            showcaseView!!.addSequenceItem(
                floatingWidgetIcon, getString(R.string.um_floating_widget),
                getString(R.string.next)
            )
    }

    /**
     * Used for lifecycle tracing as well as for errors. Each call writes to logcat at error level
     * and also adds a Crashlytics log line.
     */
    fun logError(msg: String, e: Throwable? = null) {
        Log.e("MainActivity", msg, e)
        FirebaseCrashlytics.getInstance().log("E/MainActivity: $msg")
    }

    /**
     * After onCreate exactly one fragment is hidden, so this shows the hidden one and hides the
     * other. It also saves the choice under "is_basic", so the next onCreate restores it. The
     * button's label names the style the next tap will switch to. If neither fragment is hidden,
     * it returns and the transaction is never committed.
     */
    fun changeAppStyle(view: View) {
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()

        if (basicFragment.isHidden) {
            // showing basic fragment type
            googleAds.showInterstitialAd(false, false)
            //            Basic Boost Type
            sessionManager.putBoolean("is_basic", true)
            appStyleButton?.text = resources.getString(R.string.advance)
            transaction.show(basicFragment)
            transaction.hide(advanceFragment)
        } else if (advanceFragment.isHidden) {
            googleAds.showInterstitialAd(false, false)
            //            Advance Boost Type
            sessionManager.putBoolean("is_basic", false)
            appStyleButton?.text = resources.getString(R.string.basic)
            transaction.hide(basicFragment)
            transaction.show(advanceFragment)
        } else {
            return
        }

        transaction.commit()
    }

    /**
     * Hides the tip only in this activity instance. Nothing is saved, so the tip comes back on the
     * next onCreate.
     */
    fun closeTip(view: View) {
        val tipView = findViewById<ScrollView>(R.id.tipScrollView)
        tipView.visibility = View.GONE
    }

    fun fabContactSupport(view: View) {
        Intercom.client().displayConversationsList()
    }

    /**
     * Without both permissions, it hands off to requestRequiredPermissions and leaves the saved
     * state unchanged. Otherwise it flips "floating_widget_state" and recolors the icon. Because
     * the key defaults to true, the first tap on a fresh install turns it off.
     */
    fun floatingWidgetSwitch(view: View) {
        val meetRequirement = (AppSettings.hasOverlayPermission(this) && AppSettings.isAccessibilityServiceEnabled(this))

        if (!meetRequirement) {
            AppSettings.requestRequiredPermissions(this)
        } else {
            val status = !sessionManager.getBoolean("floating_widget_state", true)

            sessionManager.putBoolean("floating_widget_state", status)
            if (!isFinishing)
                floatingWidgetIcon?.background = ContextCompat.getDrawable(this,
                    if (status) R.drawable.bg_circle_gradient
                    else R.drawable.bg_circle_grey)
        }
    }

    /**
     * The billing wrapper gets the first chance at every result. Whether or not it handles the
     * result, execution goes on to the "on_back" read and the request-code switch below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val iap = iapUtil
        if (iap == null || !iap.handleActivityResult(requestCode, resultCode, data)) {
            // no billing helper, or not handled by it
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logError("onActivityResult handled by IAPUtil.")
        }

        // onBack value
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Read from any OK result that carries data, including SettingActivity's (request 11).
            // The 101, 102 and 103 branches below then override it.
            showOnBack = data.getBooleanExtra("on_back", true)
        }

        logError("onActivityResult : requestCode = $requestCode")
        when (requestCode) {
            103 -> {
                showOnBack = false
                val meetRequirement = (AppSettings.hasOverlayPermission(this) && AppSettings.isAccessibilityServiceEnabled(this))
                if (meetRequirement) {
                    sessionManager.putBoolean("floating_widget_state", true)
                    if (!isFinishing)
                        floatingWidgetIcon?.background = ContextCompat.getDrawable(this, R.drawable.bg_circle_gradient)
                    // Only below Android O is FloatingWidgetService started directly from here. On
                    // O and above this branch starts nothing and only turns the saved state and
                    // the icon on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        val intent = Intent(this, FloatingWidgetService::class.java)
                        startService(intent)
                    }
                } else {
                    AppSettings.requestRequiredPermissions(this)
                }
            }
            102 -> {
                showOnBack = true
                AppSettings.requestRequiredPermissions(this);
            }
            101 -> {
                showOnBack = true
                if (AppSettings.hasNotificationAccess(this)) {
                    AppSettings.requestRequiredPermissions(this);
                } else {
                    requestNotificationPermission();
                }
            }
            else -> {
            }
        }
    }

    /**
     * setContentView must come before bindViews. initialize must come before
     * applyDefaultPreferences, which needs sessionManager. showTutorial needs the views bindViews
     * found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        logError("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        DebugLog.log(this, tag, "onCreate", "1");
        bindViews()

        // Google Mobile Ads: AdSDK Initialization
        MobileAds.initialize(this) { }

        // Facebook Audience Network
        AudienceNetworkAds.initialize(this)

        initialize()
        applyDefaultPreferences()
        loadVersionCode()
        showTutorial()

        // "is_basic" defaults to false, so a first launch shows the advance fragment and labels
        // the button with the basic style. Both fragments are added under their class names as
        // tags.
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.frame, basicFragment, basicFragment.javaClass.name)
        transaction.add(R.id.frame, advanceFragment, advanceFragment.javaClass.name)
        if (sessionManager.getBoolean("is_basic", false)) {
            appStyleButton?.text = resources.getString(R.string.advance)
            transaction.show(basicFragment)
            transaction.hide(advanceFragment)
        } else {
            appStyleButton?.text = resources.getString(R.string.basic)
            transaction.show(advanceFragment)
            transaction.hide(basicFragment)
        }
        transaction.commit()

        StartupHook.onCreate(this)

        AdsHelper.loadRewardedAd(this)

        requestNotificationPermission(); // get Notification Access
    }

    override fun onDestroy() {
        // Clears the same counter that applyDefaultPreferences zeroes on creation.
        sessionManager.putInt("count", 0)
        // The binding made in onResume or restartService is released here; the service keeps
        // running.
        if (messenger != null) {
            unbindService(this)
            messenger = null
        }
        super.onDestroy()
        // Dispose failures of either caught type are only printed. iapUtil is then cleared either
        // way, so any later onActivityResult goes straight to the superclass.
        val iap = iapUtil
        if (iap != null) {
            try {
                iap.dispose()
            } catch (e: BillingClientWrapper.BillingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        iapUtil = null
    }

    /**
     * Both volume keys are consumed here, so the system never handles them itself. The system
     * volume panel appears unless the basic fragment is resumed. If "volume_state" is off, the
     * advance fragment's label is clicked first to switch it back on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (!sessionManager.getBoolean("volume_state")) {
                    advanceFragment.volumeOnLabel?.performClick()
                }
                am.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, if (basicFragment.isResumedState) 0 else AudioManager.FLAG_SHOW_UI
                )
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (!sessionManager.getBoolean("volume_state")) {
                    advanceFragment.volumeOnLabel?.performClick()
                }
                am.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, if (basicFragment.isResumedState) 0 else AudioManager.FLAG_SHOW_UI
                )
            }
            else -> return super.onKeyDown(keyCode, event)
        }

        // Runs only for the two volume keys, after the stream has been adjusted. The basic
        // fragment re-reads the system volume, and updateVol refreshes the advance fragment, so
        // both show the new level.
        AppSettings.isVolumeSyncPending = true
        basicFragment.syncVolumeFromSystem()
        updateVol(advanceFragment)
        return true
    }

    override fun onResume() {
        logError("onResume")
        super.onResume()

        // Billing setup and the banner refresh run on every resume, not just once.
        BillingHelper.setupBilling(this);

        // Google Mobile Ads: Loading an AdView
        AdsHelper.updateBannerAd(this);

        // When "pass_type" is set, the stored pass is checked instead of loading a rewarded ad.
        if (sessionManager.getBoolean("pass_type")) {
            AppSettings.checkPass(sessionManager);
        } else {
            AdsHelper.loadRewardedAd(this)
        }

        // bind() is called only while messenger is null, so repeated resumes don't stack bindings
        // while one is held. The message with what = 2 and the notification update are sent on
        // every resume while the service is running.
        if (isMyServiceRunning()) {
            DebugLog.log(this, tag, "onResume", "sendMessage");
            if (messenger == null) {
                bind()
            }
            sendMessage(2, 0, 0)
            updateNotification()

        } else {
            val msg = StringBuilder()
            msg.append("UpdateService ").append(settings.hasBoost())
            DebugLog.log(this, tag, "onResume", msg.toString());
            // The equalizer's current hasBoost() result is both logged and passed to
            // updateService.
            updateService(settings.hasBoost())
        }
        updateFloatingServiceButton()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        logError("connected")
        messenger = Messenger(binder)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logError("disconnected")
        messenger = null
    }

    override fun onStart() {
        super.onStart()
        if (!showOnBack) googleAds.showInterstitialAd(false, false)
        showOnBack = false

        // The flag is written before the dialog is shown, so the support dialog appears once
        // across launches unless the key is cleared.
        if (!sessionManager.getBoolean("support_dialog")) {
            sessionManager.putBoolean("support_dialog", true)
            AppSettings.showSupportDialog(this)
        }
    }

    /**
     * Request code 11 matches no branch in onActivityResult, but an OK result with data still sets
     * showOnBack from its "on_back" extra.
     */
    fun optionsClick(view: View) {
        val intent = Intent(this, SettingActivity::class.java)
        startActivityForResult(intent, 11)
    }
}
