/*
 * Extension functions let MainActivity start, stop and message SpeakerBoostService, and keep its
 * status notification in step. restartService starts the service (as a foreground service on
 * Android O and later) and then binds to it, with the activity acting as the connection;
 * stopService unbinds first and clears messenger before stopping. Commands travel as Message codes
 * through the activity's messenger and are dropped while it is null. updateService ties these
 * together and always ends by redrawing the notification, which uses the same id 8 and channel
 * my_channel_01 as the service's own foreground notification.
 */
@file:JvmName("ServiceController")

package evbetra.app.speakerlouder90.helpers

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import androidx.core.content.ContextCompat
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.control.EqualizerManager
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.DebugLog
import evbetra.app.speakerlouder90.utils.SessionManager

fun MainActivity.bind() {
    DebugLog.log(this, tag, "bind", "")
    // Flags 0 leaves out BIND_AUTO_CREATE, so this binding never creates the service and connects
    // only once an instance is running; the activity itself gets the connection callbacks.
    bindService(Intent(this, SpeakerBoostService::class.java), this, 0)
}

fun MainActivity.isMyServiceRunning(): Boolean {
    (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { manager ->
        manager.getRunningServices(Integer.MAX_VALUE).forEach {
            // Matching is by substring, so any running service whose class name contains this text
            // counts; if the ActivityManager cast yields null, the result is false.
            if (it.service.className.contains("SpeakerBoostService")) {
                DebugLog.log(this, tag, "isMyServiceRunning", "true")
                return true
            }
        }
    }
    DebugLog.log(this, tag, "isMyServiceRunning", "false")
    return false
}

fun MainActivity.reloadSettings() {
    // The service's handler treats code 2 as: reload the stored settings and reapply the boost. It
    // ignores both zero arguments.
    sendMessage(2, 0, 0)
}

fun MainActivity.restartService() {
    val sdkInt = Build.VERSION.SDK_INT
    // Below Android O the service is stopped first, so the start that follows can create it again;
    // on O and later a running service is left as it is.
    if (sdkInt < Build.VERSION_CODES.O) {
        DebugLog.log(this, tag, "restartService", "stopService")
        stopService()
    }
    logError("starting service")
    try {
        val intent = Intent(this, SpeakerBoostService::class.java)
        if (sdkInt < Build.VERSION_CODES.O) {
            DebugLog.log(this, tag, "restartService", "startService")
            startService(intent)
        } else {
            DebugLog.log(this, tag, "restartService", "startForegroundService")
            // startForegroundService requires the service to call startForeground soon afterwards,
            // which it does from onCreate through startForegroundNotification.
            startForegroundService(intent)
        }
    } catch (e: Exception) {
        logError("restartService", e)
    }
    // bind runs even when the start threw, and with flags 0 it only connects if an instance
    // exists.
    bind()
}

fun MainActivity.sendMessage(what: Int, arg1: Int, arg2: Int) {
    // Message.obtain reuses a message from the global pool instead of allocating a new one.
    val obtain = Message.obtain()
    obtain.what = what
    obtain.arg1 = arg1
    obtain.arg2 = arg2
    logError("message $messenger $what $arg1 $arg2")
    DebugLog.log(this, tag, "sendMessage", "Messenger " + messenger)
    // With no messenger the message is silently not sent.
    messenger?.send(obtain)
}

private fun showNotification(context: Context, notificationManager: NotificationManager, equalizer: EqualizerManager) {
    val notificationIntent = Intent(context, MainActivity::class.java)
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)
    val icon = if (equalizer.hasBoost()) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off
    val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val createChannel = createNotificationChannel(context, notificationManager)
        Notification.Builder(context, createChannel)
                .setContentTitle(context.getString(R.string.app_name))
    } else {
        Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
    }
    val notification = build
            .setSmallIcon(icon)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
    // Id 8 matches the service's startForeground id, so this replaces the foreground notification
    // rather than adding a second one.
    notificationManager.notify(8, notification)
}

private fun createNotificationChannel(context: Context, notificationManager: NotificationManager): String {
    // This channel id and name match the service's createChannel, so both post to one channel;
    // registering an id that already exists keeps the importance it already has.
    val channel = "my_channel_01"
    val channelName = "Volume booster channel"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.description = "Volume booster loudness increasing"
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = ContextCompat.getColor(context, R.color.colorPrimary)
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = longArrayOf(100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L)
        notificationManager.createNotificationChannel(notificationChannel)
    }
    return channel
}

fun MainActivity.stopService() {
    try {
        // Unbinding only while messenger is set, and then clearing it, stops a repeated call from
        // unbinding a connection that is already gone.
        if (messenger != null) {
            DebugLog.log(this, tag, "stopService", "unbindService")
            unbindService(this)
            messenger = null
        }
        DebugLog.log(this, tag, "stopService", "")
        // Because it takes an Intent argument, this call resolves to Context.stopService and not
        // back to this extension.
        stopService(Intent(this, SpeakerBoostService::class.java))
    } catch (e: Exception) {
        logError("stopService", e)
    }
}

private fun refreshNotification(context: Context, session: SessionManager, notificationManager: NotificationManager, equalizer: EqualizerManager) {
    val showNotifications = Options.getNotificationMode(session)
    // Mode 0 and any unlisted mode always show the notification. Mode 1 shows it only while a
    // boost is set; for example, hasBoost false leads to cancelAll, which clears every
    // notification of the app, id 8 included.
    when (showNotifications) {
        0 -> showNotification(context, notificationManager, equalizer)
        1 -> if (!equalizer.hasBoost()) {
            notificationManager.cancelAll()
        } else {
            showNotification(context, notificationManager, equalizer)
        }
        else -> showNotification(context, notificationManager, equalizer)
    }
}

fun MainActivity.updateNotification() {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    refreshNotification(this, sessionManager, notificationManager, settings)
}

fun MainActivity.updateService(enabled: Boolean) {
    if (enabled) {
        DebugLog.log(this, tag, "updateService", "restartService")
        restartService()
    } else {
        DebugLog.log(this, tag, "updateService", "stopService")
        stopService()
    }
    // This runs after either branch so the icon matches the new state, although the asynchronous
    // start or stop may not have finished yet.
    updateNotification()
}
