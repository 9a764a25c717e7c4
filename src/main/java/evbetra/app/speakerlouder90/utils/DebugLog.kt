/*
 * Writes debug and info lines to logcat under the given tag or DebugLog; for example log(null,
 * null, "play", "ok") logs "play : ok".
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.util.Log

/** One logcat line per call; the context is taken for the callers' convenience and may be null. */
object DebugLog {

    @JvmStatic
    fun log(context: Context?, tag: String?, method: String, message: String) {
        Log.d(tag ?: "DebugLog", "$method : $message")
    }

    @JvmStatic
    fun logEvent(context: Context?, tag: String?, event: String, value: String) {
        Log.i(tag ?: "DebugLog", "event $event = $value")
    }
}
