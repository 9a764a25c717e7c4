/*
 * Keeps a Play Billing response code and its debug message as one value. Only the OK code counts
 * as success; every other code, cancellations included, counts as failure.
 */
package evbetra.app.speakerlouder90.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/** A Play Billing answer: its response code and message. */
class IabResult(val response: Int, val message: String) {

    constructor(result: BillingResult) : this(result.responseCode, result.debugMessage)

    val isSuccess: Boolean
        get() = response == BillingClient.BillingResponseCode.OK

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String = "IabResult: $message (response: $response)"
}
