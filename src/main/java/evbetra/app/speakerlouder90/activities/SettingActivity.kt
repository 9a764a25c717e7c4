/*
 * Runs the settings screen: it binds rows and switches, fills them from the shared SessionManager
 * preferences, and wires each row to write the user's choices back under the same keys. Most row
 * taps first call AppSettings.showInterstitial with the AdManager made in onCreate, so
 * sessionManager and googleAds must exist before setUpListeners runs. The restore row starts
 * setUpBilling, which saves the pass price and, through an inventory query, sets the premium flag
 * that loadAds reads. The Intercom unread listener lives between onResume and onPause, and the
 * billing helper is disposed in onDestroy.
 */
package evbetra.app.speakerlouder90.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.billing.BillingClientWrapper
import evbetra.app.speakerlouder90.billing.IabResult
import evbetra.app.speakerlouder90.utils.AdManager
import evbetra.app.speakerlouder90.utils.AppSettings
import evbetra.app.speakerlouder90.utils.DebugLog
import evbetra.app.speakerlouder90.utils.SessionManager

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener

class SettingActivity : AppCompatActivity() {
    /**
     * The views below are nullable and filled by bindViews. Each use checks for null because
     * findViewById returns null when an id is missing from the inflated layout.
     */
    private var notificationRow: RelativeLayout? = null
    private var softBoostRow: RelativeLayout? = null
    private var floatingWidgetRow: RelativeLayout? = null
    private var excludedAppsRow: RelativeLayout? = null
    private var maxBoostRow: RelativeLayout? = null
    private var contactSupportRow: RelativeLayout? = null
    private var restorePurchaseRow: RelativeLayout? = null

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private var softBoostSwitch: Switch? = null

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private var floatingWidgetSwitch: Switch? = null
    private var maxVolumeText: TextView? = null
    private var messageCountText: TextView? = null
    private var backButton: ImageView? = null

    private var adView: AdView? = null
    private lateinit var sessionManager: SessionManager
    private lateinit var googleAds: AdManager
    private var billingReady = false
    /**
     * Queries owned purchases for restore. setUpBilling sets it and onDestroy clears it, which is
     * why inventoryListener returns early when it is null.
     */
    private var billingHelper: BillingClientWrapper? = null
    /**
     * A separate Play Billing client, used here only to fetch the lifetime pass price.
     */
    private var billingClient: BillingClient? = null
    /**
     * Price of the pass from the latest SKU details reply, with commas turned into dots before it
     * is saved under passPrice.
     */
    private var passPrice: String? = null
    private val logTag: String? = SettingActivity::class.java.getSimpleName()
    /**
     * Gets the result of the wrapper's inventory query. A failed result is only logged. Otherwise
     * the owned purchases decide whether the premium flag is set and which toast the user sees.
     */
    private var inventoryListener = BillingClientWrapper.InventoryListener { result, inventory ->
            if (billingHelper == null) return@InventoryListener
            if (result.isFailure) {
                logError("History " + result)
            } else {
                // Any owned purchase whose SKU matches the lifetime pass sets premiumpass to true;
                // purchases of any other SKU are ignored.
                for (i in inventory.allPurchases) {
                    if (i.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                        DebugLog.logEvent(
                            applicationContext, logTag, "restoredPurchased",
                            "purchased restored"
                        )
                        Toast.makeText(this@SettingActivity, "purchased restored", Toast.LENGTH_SHORT)
                            .show()
                        sessionManager.putBoolean("premiumpass", true)
                    }
                }
                // The no-purchases message appears only when nothing at all is owned. If purchases
                // exist but none is the pass, no toast is shown.
                if (inventory.allPurchases.size == 0) {
                    DebugLog.logEvent(
                        applicationContext, logTag, "restoredPurchased",
                        "No previous purchases found."
                    )
                    Toast.makeText(this@SettingActivity, "No previous purchases found.", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    /**
     * Called with each new Intercom unread count while it is registered, between onResume and
     * onPause. It updates both the badge's visibility and its number.
     */
    private val unreadCountListener: UnreadConversationCountListener =
        UnreadConversationCountListener { unreadCount ->
            updateBadgeVisibility(unreadCount, messageCountText!!)
            if (messageCountText != null) {
                messageCountText!!.setText(unreadCount.toString() + "")
            }
        }

    /**
     * Logs at error level under logTag and returns the value from Log.e. error defaults to null,
     * so it also serves for ordinary progress messages.
     */
    private fun logError(message: String, error: Exception? = null): Int {
        return Log.e(logTag, message, error)
    }

    /**
     * Runs each time the restore row is tapped and makes a new BillingClient and
     * BillingClientWrapper each time. The two paths work independently. The client's asynchronous
     * setup leads to a price query, and the wrapper's setup leads to the inventory query that
     * restores the premium flag.
     */
    private fun setUpBilling() {
        val builder = BillingClient.newBuilder(this@SettingActivity)
        builder.enablePendingPurchases()
        // The empty listener drops any purchase updates sent to this client.
        builder.setListener { _, _ -> }
        billingClient = builder.build()
        if (billingClient != null) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                logError("" + billingResult.toString())
                    // Response code 0 is BillingResponseCode.OK. Any other code is only logged,
                    // and no price query is made.
                    if (billingResult.getResponseCode() == 0) {
                    logError("onBillingSetupFinished() response: " + billingResult.getResponseCode())
                        val skuList: MutableList<String> = ArrayList()
                        skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass")
                        val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
                        // Asks for the single in-app (non-subscription) lifetime pass product
                        // only.
                        params.setSkusList(skuList).setType("inapp")
                        billingClient?.querySkuDetailsAsync(params.build()) { result: BillingResult, list: List<SkuDetails>? ->
                            if (result.getResponseCode() == 0) {
                                if (list != null) {
                                    for (skudetails in list) {
                                        logError("Sku_Detail " + skudetails.price)
                                        skudetails.sku
                                        // Only one SKU is requested, so the loop runs at most
                                        // once. A reply with an error code or a null list leaves
                                        // the saved price as it was.
                                        passPrice = skudetails.price
                                        if (passPrice != null) {
                                            if (passPrice != null && passPrice!!
                                                    .contains(",")
                                            ) {
                                                // Example: a price string "1,99" becomes "1.99", so
                                                // readers of passPrice always see a dot, never a
                                                // comma.
                                                passPrice = passPrice!!.replace(",", ".")
                                            }
                                        }
                                        // Saved as an empty string when the SKU reported no price.
                                        sessionManager.putString(
                                            "passPrice",
                                            passPrice ?: ""
                                        )
                                    }
                                }


                            }
                        }

                    } else {
                    logError("onBillingSetupFinished() error code: " + billingResult.getResponseCode())
                    }
                }
            })
        }
        // The second billing path. Its setup result decides whether the restore inventory query
        // runs.
        billingHelper = BillingClientWrapper(
            this@SettingActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        )
        billingHelper?.startSetup(object : BillingClientWrapper.SetupFinishedListener {
            override fun onSetupFinished(result: IabResult) {
                // On failure, the account hint toast appears only when the wrapper also reports
                // billing as unsupported.
                if (!result.isSuccess) {
                    logError("In-app Billing setup failed: $result")
                    if (billingHelper != null && !billingHelper!!.isSupported
                    ) Toast.makeText(
                        applicationContext, "Doesn't have google account sign-in?",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                if (result.isSuccess) {
                    logError("In-app Billing is set up OK")
                    if (billingHelper == null) return
                    try {
                        billingReady = true

                        // The query is skipped if the wrapper is unsupported or already reports
                        // isQueried. The result is delivered to inventoryListener.
                        if (billingHelper != null && billingHelper!!.isSupported &&
                            !billingHelper!!.isQueried
                        )
                            if (billingHelper != null) billingHelper!!.queryInventoryAsync(
                                inventoryListener
                            )
                    } catch (e: BillingClientWrapper.BillingException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Must run after setContentView in onCreate. It only looks views up and adjusts visibility; it
     * attaches no listeners.
     */
    private fun bindViews() {
        adView = findViewById(R.id.adView)
        notificationRow = findViewById(R.id.rl_notification)
        restorePurchaseRow = findViewById(R.id.rl_restore_purchase)
        softBoostRow = findViewById(R.id.rl_soft_boost)
        floatingWidgetRow = findViewById(R.id.rl_floating_widget)
        excludedAppsRow = findViewById(R.id.rl_excluded_apps)
        maxBoostRow = findViewById(R.id.rl_max_boost)
        maxVolumeText = findViewById(R.id.tv_max_volume)
        softBoostSwitch = findViewById(R.id.switch_soft_boost)
        floatingWidgetSwitch = findViewById(R.id.switch_floating_widget)
        contactSupportRow = findViewById(R.id.rl_contact_support)
        messageCountText = findViewById(R.id.tv_msg_count)
        backButton = findViewById(R.id.iv_back)


        // Hide floating widget and excluded apps rows below Android 5.1
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (floatingWidgetRow != null) floatingWidgetRow!!.visibility = View.GONE
            if (excludedAppsRow != null) excludedAppsRow!!.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout, so the views around it
     * don't move when the count reaches zero.
     */
    private fun updateBadgeVisibility(unreadCount: Int, badge: TextView) {
        badge.visibility =
            if (unreadCount == 0) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Starts the banner load and then attaches handlers. It reads sessionManager and googleAds, so
     * onCreate calls it after both are set and after bindViews.
     */
    private fun setUpListeners() {
        loadAds()
        if (backButton != null) backButton!!.setOnClickListener {
            AppSettings.showInterstitial(this@SettingActivity, sessionManager, googleAds)
            DebugLog.logEvent(applicationContext, logTag, "iv_back", "")
            onBackPressed()
        }
        // The only place the soft boost choice is saved. Direct switch taps and the row's own
        // toggle both pass through here and write the key shape.
        if (softBoostSwitch != null) softBoostSwitch!!.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            sessionManager.putBoolean("shape", isChecked)
            DebugLog.logEvent(applicationContext, logTag, "switch_soft_boost", isChecked.toString())
        }
        if (softBoostRow != null) softBoostRow!!.setOnClickListener {
            AppSettings.showInterstitial(this@SettingActivity, sessionManager, googleAds)
            // Inverts the switch. setChecked fires the change listener above, which stores the
            // value, so the row does not write the preference itself.
            if (softBoostSwitch != null) softBoostSwitch!!.setChecked(
                softBoostSwitch == null || !softBoostSwitch!!.isChecked()
            )
            DebugLog.logEvent(
                applicationContext,
                logTag,
                "rl_soft_boost",
                (if (softBoostSwitch != null) softBoostSwitch!!.isChecked() else "null").toString()
            )
        }
        if (floatingWidgetRow != null) floatingWidgetRow!!.setOnClickListener {
                val appSettings = AppSettings.instance
                // The widget needs both overlay permission and the accessibility service. If
                // either is missing, the permission flow starts and the switch stays as it is;
                // that flow's results come back through onActivityResult.
                if (!appSettings.hasOverlayPermission(this@SettingActivity) ||
                    !appSettings.isAccessibilityServiceEnabled(this@SettingActivity)
                ) {
                    appSettings.requestRequiredPermissions(this@SettingActivity)
                    return@setOnClickListener
                }
                // This switch has no change listener, so its new state is saved right here in the
                // click handler.
                if (floatingWidgetSwitch != null) floatingWidgetSwitch!!.setChecked(!floatingWidgetSwitch!!.isChecked())

                // Store floating widget state in preferences
                sessionManager.putBoolean("floating_widget_state", floatingWidgetSwitch!!.isChecked())
            }
        if (excludedAppsRow != null)
            excludedAppsRow!!.setOnClickListener { v: View? ->
                startActivity(
                    Intent(
                        this@SettingActivity,
                        ExcludeAppsActivity::class.java
                    )
                )
            }
        if (notificationRow != null) notificationRow!!.setOnClickListener { v: View? ->
            AppSettings.showInterstitial(this@SettingActivity, sessionManager, googleAds)
            // The stored value is the choice index as a string: 0 for "during active mode", 1 for
            // "always". It must parse as an integer for the dialog to open.
            val checkedItem = sessionManager.getString("notification").toInt()
            val builder = AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(resources.getString(R.string.notification_bar))
            val items = arrayOf("during active mode", "always")
            builder.setSingleChoiceItems(
                items, checkedItem
            ) { dialog: DialogInterface, which: Int ->
                DebugLog.logEvent(
                    applicationContext, logTag, "notification",
                    which.toString()
                )
                // The index is saved as a string, matching how it is read back when the dialog
                // opens again.
                sessionManager.putString("notification", which.toString())
                dialog.dismiss()
            }
            builder.setNegativeButton(
                getString(R.string.cancel)
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            val alertDialog = builder.create()
            // Tapping outside does not close the dialog; only a choice or Cancel does.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }
        if (maxBoostRow != null) maxBoostRow!!.setOnClickListener { v: View? ->
            AppSettings.showInterstitial(this@SettingActivity, sessionManager, googleAds)
            // maximumBoost2 holds a percent string such as "50". Then 50 / 10 - 1 = 4, which
            // preselects "50%" in items.
            val checkedItem = sessionManager.getString("maximumBoost2").toInt() / 10 - 1
            val builder = AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(resources.getString(R.string.maximum_allowed_boost))
            val items = arrayOf("10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%")
            builder.setSingleChoiceItems(
                items, checkedItem
            ) { dialog: DialogInterface, which: Int ->
                val storedBoost = sessionManager.getInt("boostVAlue")
                val maximum: String
                // Only "100%" is longer than three characters, so it keeps three digits. Every
                // other entry keeps two, for example "30%" becomes "30".
                if (items[which].length > 3) {
                    maximum = items[which].substring(0, 3)
                    sessionManager.putString("maximumBoost2", maximum)
                    // Caps the stored boost at half the new maximum. Choosing 30 gives a cap of
                    // 15, so a stored 20 drops to 15 while 10 stays. For 100 the cap is 50.
                    if (storedBoost > maximum.toInt() / 2) {
                        sessionManager.putInt("boostVAlue", maximum.toInt() / 2)
                    }
                } else {
                    maximum = items[which].substring(0, 2)
                    sessionManager.putString("maximumBoost2", maximum)
                    if (storedBoost > maximum.toInt() / 2) {
                        sessionManager.putInt("boostVAlue", maximum.toInt() / 2)
                    }
                }
                dialog.dismiss()
                // Reads back the value just saved to refresh the label in the same format as
                // onCreate, for example "30 %".
                val maximumLabel = sessionManager.getString("maximumBoost2") + " %"
                if (maxVolumeText != null) {
                    maxVolumeText!!.setText(maximumLabel)
                }
            }
            builder.setNegativeButton(
                getString(R.string.cancel)
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            val alertDialog = builder.create()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
            // Logs the final maximum whenever the dialog closes. That includes Cancel, which logs
            // the unchanged value.
            alertDialog.setOnDismissListener {
                DebugLog.logEvent(applicationContext, logTag, "maxium_boost", sessionManager.getString("maximumBoost2"))
            }
        }
        if (restorePurchaseRow != null) restorePurchaseRow!!.setOnClickListener {
            AppSettings.showInterstitial(this@SettingActivity, sessionManager, googleAds)
            // Restore starts billing from scratch. The outcome arrives later, and asynchronously,
            // through inventoryListener.
            setUpBilling()



        }
        if (contactSupportRow != null) contactSupportRow!!.setOnClickListener(
            ConversationsClickListener
        )
    }

    private fun loadAds() {
        // Premium users get no banner load; the view keeps the visibility it has in the layout.
        if (!sessionManager.getBoolean("premiumpass")) {
            if (adView != null) adView!!.visibility = View.VISIBLE
            if (adView != null) adView!!.loadAd(AdRequest.Builder().build())
            if (adView != null) adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    logError("Ads--- $error")
                    // Hides the banner after a failed load so no empty space is left behind.
                    if (adView != null) adView!!.visibility = View.GONE
                    super.onAdFailedToLoad(error)
                }
            })
        }
    }


    ///Handling Billing Purchase
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass on the activity result to the helper for handling
        if (billingHelper == null || !billingHelper!!.handleActivityResult(
                requestCode,
                resultCode,
                data
            )
        ) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logError("onActivityResult handled by IAPUtil.")
        }
        logError("onActivityResult : requestCode = $requestCode")
        // Runs whether or not billing handled the result. Code 102 calls
        // requestRequiredPermissions again. Code 103, once the accessibility service is on,
        // replays a tap on the floating widget row so its handler checks permissions again and
        // toggles the switch.
        when (requestCode) {
            102 ->
                AppSettings.instance.requestRequiredPermissions(this@SettingActivity)
            103 -> {
                if (AppSettings.instance.isAccessibilityServiceEnabled(this@SettingActivity))
                    if (floatingWidgetRow != null) floatingWidgetRow!!.performClick()
            }
        }
    }

    ///Handling Billing Purchase end....



    override fun onBackPressed() {
        // Reuses the launching intent with on_back set to true and returns RESULT_OK, so the
        // caller can tell the screen was left with back.
        val returnIntent = intent
        returnIntent.putExtra("on_back", true)
        setResult(Activity.RESULT_OK, returnIntent)
        super.onBackPressed()
    }

    /**
     * The order matters. The layout is set first, then the ad SDKs and sessionManager, then
     * googleAds, which needs sessionManager. bindViews must come before setUpListeners, and the
     * saved states are applied only after the listeners are attached.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        MobileAds.initialize(
            this@SettingActivity
        ) { }
        AudienceNetworkAds.initialize(this)
        sessionManager = SessionManager.getInstance(this@SettingActivity, "app_session")
        googleAds = AdManager.getInstance(this, sessionManager)
        googleAds.showInterstitialAd(false,false)
        bindViews()
        setUpListeners()

        // Show remembered maximum boost value
        val maximumLabel = sessionManager.getString("maximumBoost2") + " %"
        if (maxVolumeText != null) maxVolumeText!!.setText(maximumLabel)


        // Show remembered soft boost mode
        if (softBoostSwitch != null) softBoostSwitch!!.setChecked(sessionManager.getBoolean("shape", true))

        // Show remembered floating widget state state
        if (floatingWidgetSwitch != null) {
            val appSettings = AppSettings.instance
            // Shown as on only when both permissions are granted and the saved state (default
            // true) is on. On a fresh install, granting the permissions alone turns it on.
            floatingWidgetSwitch!!.setChecked(
                appSettings.hasOverlayPermission(this@SettingActivity)
                && appSettings.isAccessibilityServiceEnabled(this@SettingActivity)
                && sessionManager.getBoolean("floating_widget_state", true)
            )
        }


        // Sets the starting badge count; later updates come from unreadCountListener once onResume
        // registers it.
        val unreadCount = Intercom.client().unreadConversationCount
        if (messageCountText != null) messageCountText!!.setText(unreadCount.toString() + "")
        updateBadgeVisibility(unreadCount, messageCountText!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (billingHelper != null) {
            try {
                // Dispose may throw either exception type; both are caught, so closing the screen
                // carries on.
                billingHelper!!.dispose()
            } catch (e: BillingClientWrapper.BillingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        // Cleared after dispose so that a late inventory callback returns early.
        billingHelper = null
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so no updates arrive while the screen is
        // paused.
        Intercom.client().removeUnreadConversationCountListener(unreadCountListener)
    }

    override fun onResume() {
        super.onResume()

        // Show remembered floating widget state state
        if (floatingWidgetSwitch != null) {
            val appSettings = AppSettings.instance
            // Checked again on every resume because the user may have changed overlay or
            // accessibility permission in system settings while away.
            floatingWidgetSwitch!!.isChecked = appSettings.hasOverlayPermission(this@SettingActivity)
                    && appSettings.isAccessibilityServiceEnabled(this@SettingActivity)
                    && sessionManager.getBoolean("floating_widget_state", true)
        }
        Intercom.client().addUnreadConversationCountListener(unreadCountListener)
        // Passes any pending push message to Intercom each time the screen resumes.
        Intercom.client().handlePushMessage()
    }

    
}
