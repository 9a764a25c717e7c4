/*
 * Runs the boost effects inside a bound service that clients reach through a Messenger. onCreate
 * first fills the companion's shared session and equalizer manager, then enters the foreground
 * with notification id 8 and reapplies the stored band levels and boost. Incoming messages run on
 * the main looper and read those same companion fields, so they depend on onCreate having run.
 * onDestroy reloads settings, releases the equalizer manager and removes the foreground
 * notification.
 */
package evbetra.app.speakerlouder90.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.control.EqualizerManager
import evbetra.app.speakerlouder90.utils.DebugLog
import evbetra.app.speakerlouder90.utils.SessionManager

class SpeakerBoostService: Service() {
    /**
     * One Messenger lives for the whole service lifetime; every client that binds gets its binder,
     * so all messages reach the same IncomingHandler.
     */
    private val messenger = Messenger(IncomingHandler())

    companion object {
        // These companion fields are shared by every service instance and by the nested handler.
        // They are reassigned on each onCreate, and reading them before that throws
        // UninitializedPropertyAccessException.
        private lateinit var sessionManager: SessionManager
        private lateinit var settings: EqualizerManager

        /** Message 3's work: reloads the stored band levels and applies them, turning both effects on. */
        private fun applyStoredBandLevels() {
            settings.loadBandLevels(sessionManager)
            settings.applyBandLevels()
        }
    }

    /**
     * Message 2 reloads the stored boost and applies it, so the enhancer is on exactly while the
     * gain is positive; message 3 reloads and applies the equalizer band levels.
     */
    private class IncomingHandler : Handler(Looper.getMainLooper()) {
        /**
         * The handler is built on the main looper, so this runs on the main thread and handles
         * messages one at a time in arrival order; unknown codes go to the base Handler.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                2 -> {
                    settings.loadSettings(sessionManager)
                    settings.applyBoost(true)
                }
                3 -> applyStoredBandLevels()
                else -> super.handleMessage(msg)
            }
        }
    }

    private fun initUtils() {
        logError("initUtils")
        sessionManager = SessionManager.getInstance(this, "app_session")
        // Kotlin reads EqualizerManager.Companion as the nested class, so the creating getter is
        // reached through a Companion of its own.
        settings = EqualizerManager.Companion(null).getInstance().also {
            it.initialize(true)
            it.loadSettings(sessionManager)
        }
    }

    /**
     * Only logcat receives the throwable; Crashlytics gets just the message text with an E/ prefix
     * as a custom log line.
     */
    private fun logError(message: String, e: Throwable? = null) {
        Log.e("SpeakerBoostService", message, e)
        FirebaseCrashlytics.getInstance().log("E/SpeakerBoostService: " + message)
    }

    private fun createChannel(): String {
        // The id and name match ServiceController's channel, so service and activity share one
        // channel; below Android O nothing is registered.
        val channel = "my_channel_01"
        val channelName = "Volume booster channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel = NotificationChannel(channel, channelName, importance)
            mChannel.run {
                description = "Volume booster loudness increasing"
                enableLights(true)
                lightColor = ContextCompat.getColor(this@SpeakerBoostService, R.color.colorPrimary)
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
        return channel
    }

    private fun startForegroundNotification() {
        logError("startServiceContent")
        val notificationIntent = Intent(this, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TOP brings an existing MainActivity forward and finishes
        // the activities above it, rather than stacking another copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        try {
            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = createChannel()
                Notification.Builder(this, channel)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_equalizer_on)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true).build()
            } else {
                Notification.Builder(this)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_equalizer_on)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true).build()
            }
            // ServiceController.showNotification also uses id 8, so its later notify calls replace
            // this notification. A failure here is only logged, and the effects below are applied
            // anyway.
            startForeground(8, notification)
        } catch (ex: Exception) {
            logError("ex--", ex)
        }
        // Reapplies the stored band levels, then the stored boost state, each time the service is
        // created; with no boost the enhancer is off and the equalizer stays on.
        applyStoredBandLevels()
        if (settings.hasBoost()) {
            settings.applyBoost(true)
        } else {
            settings.applyBoost(true)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // Every bind receives this same binder.
        return messenger.binder
    }

    override fun onCreate() {
        logError("onCreate")
        // initUtils has to run first because startForegroundNotification reads settings and
        // sessionManager.
        initUtils()
        startForegroundNotification()
    }

    override fun onDestroy() {
        DebugLog.log(this, "SpeakerBoostService", "onDestroy", "1")
        // The stored settings are loaded into the shared manager before release is called on it.
        settings.loadSettings(sessionManager)
        logError("disabling equalizer")
        settings.release()
        logError("Destroying service")
        // Passing true also removes the notification with id 8, including one that the activity
        // has replaced through notify.
        stopForeground(true)
        DebugLog.log(this, "SpeakerBoostService", "onDestroy", "2")
        super.onDestroy()
    }
}
