/*
 * Gives activities a shared error log and a hook, updateUI, that subclasses override to react to
 * connectivity changes. One callback object is registered with ConnectivityManager in onStart,
 * limited to networks with internet capability, and the same object is unregistered in onStop. The
 * hook therefore fires only between those two calls. Callbacks are moved onto the main thread
 * before the hook runs, so overrides may touch views.
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

/** Calls updateUI(false) when the network becomes available and updateUI(true) when it is lost, while started. */
open class BaseActivity : AppCompatActivity() {

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread { updateUI(false) }
        }

        override fun onLost(network: Network) {
            runOnUiThread { updateUI(true) }
        }
    }

    fun log(message: String) {
        // Goes through logError so a subclass override also sees plain messages; the tag is the
        // runtime subclass's simple name.
        logError(message, null)
    }

    open fun logError(error: String, t: Throwable?) {
        Log.e(javaClass.simpleName, error, t)
    }

    open fun updateUI(methodCallOffline: Boolean) {}

    override fun onStart() {
        super.onStart()
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerNetworkCallback(request, networkCallback)
    }

    override fun onStop() {
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        super.onStop()
    }
}
