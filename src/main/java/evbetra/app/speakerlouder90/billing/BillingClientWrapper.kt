/*
 * Connects a second Play Billing client and lists the in-app SKUs the user already owns.
 * startSetup must answer OK before queryInventoryAsync is called, or the query throws. Both
 * answers are posted to the main thread. After dispose, queries throw and the connection is
 * closed.
 */
package evbetra.app.speakerlouder90.billing

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * Sets up a Play Billing connection and asks it for the in-app purchases, answering on the main
 * thread. The public key is taken as the callers give it; Play Billing 4 checks purchases itself.
 */
class BillingClientWrapper(context: Context, base64PublicKey: String) {

    class BillingException(message: String) : Exception(message)

    class Purchased(val sku: String)

    class Inventory(val allPurchases: List<Purchased>)

    interface SetupFinishedListener {
        fun onSetupFinished(result: IabResult)
    }

    fun interface InventoryListener {
        fun onQueryInventoryFinished(result: IabResult, inventory: Inventory)
    }

    /**
     * Both listeners are called through this handler, so callers always get their answers on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The purchase-update listener does nothing, so this client reports only what is already
     * owned, not new purchases.
     */
    private val client = BillingClient.newBuilder(context).enablePendingPurchases().setListener { _, _ -> }.build()
    private var disposed = false

    /** Whether setup answered OK. */
    var isSupported = false
        private set

    /**
     * Set once a query answer has been handed to its listener.
     */
    var isQueried = false
        private set

    fun startSetup(listener: SetupFinishedListener) {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                mainHandler.post {
                    isSupported = result.responseCode == BillingClient.BillingResponseCode.OK
                    listener.onSetupFinished(IabResult(result))
                }
            }

            override fun onBillingServiceDisconnected() {
                // After a lost connection, queryInventoryAsync throws until a new setup answers
                // OK.
                isSupported = false
            }
        })
    }

    @Throws(BillingException::class)
    fun queryInventoryAsync(listener: InventoryListener) {
        if (disposed || !isSupported) throw BillingException("Billing is not set up")
        // A purchase may hold several SKUs, and each one becomes its own Purchased entry: a
        // purchase of two SKUs gives two entries.
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            val owned = purchases.flatMap { purchase -> purchase.skus.map { Purchased(it) } }
            mainHandler.post {
                isQueried = true
                listener.onQueryInventoryFinished(IabResult(result), Inventory(owned))
            }
        }
    }

    /** Play Billing 4 starts no activity of its own for a result, so no request is this wrapper's. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    @Throws(BillingException::class)
    fun dispose() {
        // A second call throws instead of ending the connection twice.
        if (disposed) throw BillingException("Already disposed")
        disposed = true
        client.endConnection()
    }
}
