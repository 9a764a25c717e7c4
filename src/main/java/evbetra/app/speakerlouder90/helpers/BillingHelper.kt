/*
 * Handles both ways to get the premium pass. setupBilling connects the activity's billing client,
 * which receives new purchases and acknowledges them. It also starts a BillingClientWrapper that
 * restores an owned lifetime pass at start. buyLifetimePass needs the activity's ready flag, which
 * only the connection sets. A rewarded ad watched from showPremiumPopup grants the time pass,
 * whose stored expiry AppSettings.checkPass enforces.
 */
package evbetra.app.speakerlouder90.helpers

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.billing.BillingClientWrapper
import evbetra.app.speakerlouder90.utils.SessionManager

/** The lifetime pass bought through Play Billing, and the time pass earned by watching a rewarded ad. */
object BillingHelper {

    const val LIFETIME_PASS = "com.smoothmobile.loudvolumeboost.lifetimepass"

    /** How long a pass earned by watching a rewarded ad lasts. */
    private const val TIME_PASS_MILLIS = 24 * 60 * 60 * 1000L

    fun setupBilling(activity: MainActivity) {
        // A second call keeps the existing connection instead of building another client.
        if (activity.billingClient != null) return
        val client = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Runs for purchases made through launchBillingFlow; a cancelled or failed
                    // flow has a non-OK code and is ignored.
                    purchases?.forEach { handlePurchase(activity, it) }
                }
            }
            .build()
        activity.billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Only an OK setup lets buyLifetimePass start a purchase, and a disconnect blocks
                // it again.
                activity.ready = result.responseCode == BillingClient.BillingResponseCode.OK
            }

            override fun onBillingServiceDisconnected() {
                activity.ready = false
            }
        })
        val wrapper = BillingClientWrapper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        activity.iapUtil = wrapper
        wrapper.startSetup(object : BillingClientWrapper.SetupFinishedListener {
            override fun onSetupFinished(result: evbetra.app.speakerlouder90.billing.IabResult) {
                if (!result.isSuccess) return
                // Restores premium when the store reports the lifetime SKU as owned, even though
                // this session never saw the purchase.
                wrapper.queryInventoryAsync { queried, inventory ->
                    if (queried.isSuccess && inventory.allPurchases.any { it.sku == LIFETIME_PASS }) {
                        enablePremiumPass(activity, "1")
                    }
                }
            }
        })
    }

    private fun handlePurchase(activity: MainActivity, purchase: Purchase) {
        // Pending purchases and other SKUs grant nothing.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || LIFETIME_PASS !in purchase.skus) return
        enablePremiumPass(activity, "1")
        // Play Billing refunds purchases left unacknowledged for three days, so each new purchase
        // is acknowledged once; the answer is not checked.
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            activity.billingClient?.acknowledgePurchase(params) { }
        }
    }

    /**
     * Type "1" is the lifetime pass; any other is the time pass, which ends when checkPass finds
     * its expiry passed.
     */
    fun enablePremiumPass(context: Context, type: String) {
        val session = SessionManager.getInstance(context)
        session.putBoolean("premiumpass", true)
        // The lifetime type writes neither "pass_type" nor "pass_expiry".
        if (type != "1") {
            session.putBoolean("pass_type", true)
            // The expiry is stored as a string of epoch milliseconds one day (86,400,000 ms)
            // ahead: a pass earned at 1,000,000 ms ends at 87,400,000 ms.
            session.putString("pass_expiry", (System.currentTimeMillis() + TIME_PASS_MILLIS).toString())
        }
    }

    /** Offers the lifetime pass, and a time pass for watching a rewarded ad when one is loaded. */
    @JvmStatic
    fun showPremiumPopup(activity: MainActivity) {
        // The stored price is put into the button text through the lifetime_pass format string.
        val price = activity.sessionManager.getString("passPrice")
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.remove_ads)
            .setPositiveButton(activity.getString(R.string.lifetime_pass, price)) { _, _ -> buyLifetimePass(activity) }
            .setNegativeButton(R.string.cancel, null)
        val rewardedAd = activity.rewardedAd
        // The neutral button appears only when a rewarded ad has finished loading.
        if (rewardedAd != null && rewardedAd.isLoaded) {
            // The time pass is granted only in the reward callback, when the ad reports that the
            // reward was earned.
            builder.setNeutralButton(R.string.watch_ad_pass) { _, _ ->
                rewardedAd.show(activity) { enablePremiumPass(activity, "2") }
            }
        }
        builder.show()
    }

    private fun buyLifetimePass(activity: MainActivity) {
        val client = activity.billingClient
        // With no ready connection, the user is told so instead of a flow being started.
        if (!activity.ready || client == null) {
            Toast.makeText(activity, R.string.billing_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(LIFETIME_PASS)).setType(BillingClient.SkuType.INAPP).build()
        client.querySkuDetailsAsync(params) { result, list ->
            val details = list?.firstOrNull()
            if (result.responseCode == BillingClient.BillingResponseCode.OK && details != null) {
                // The flow is launched on the UI thread, whatever thread delivered the details. A
                // non-OK code or a null or empty list does nothing.
                activity.runOnUiThread {
                    client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
                }
            }
        }
    }
}
