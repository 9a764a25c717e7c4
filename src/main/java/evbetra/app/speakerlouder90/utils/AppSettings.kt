/*
 * Gathers helpers used by several screens: checks and requests for accessibility, overlay and
 * notification access, small dialogs, the excluded-app rule shared with the floating widget, the
 * time-pass expiry check, and the count of user actions that paces interstitials. Lasting state
 * lives in the session; the two flags here are kept in memory only for the running process.
 */
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.model.InstalledApps
import evbetra.app.speakerlouder90.service.WidgetAccessibilityService
import io.intercom.android.sdk.Intercom

/** What every screen shares: permissions, dialogs, the user-action count and the time pass. */
object AppSettings {

    /** An interstitial is asked for at every this many user actions. */
    private const val ACTIONS_PER_AD = 5

    /** Set when the system volume changed; the next VolumeController.getVolumeLevel re-reads it. */
    @JvmStatic
    var isVolumeSyncPending = false

    private var defaultsApplied = false

    /**
     * Lets Java callers reach the object as AppSettings.getInstance().
     */
    @JvmStatic
    val instance: AppSettings
        get() = this

    fun setDefaultsApplied(applied: Boolean) {
        defaultsApplied = applied
    }

    /** A dialog with the message, not yet shown. */
    fun createLoadingDialog(context: Context, message: String): AlertDialog =
        AlertDialog.Builder(context).setMessage(message).setCancelable(false).create()

    /**
     * Before Android M, overlay access comes with the install, so it counts as granted.
     */
    fun hasOverlayPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    /** Whether this app's accessibility service is among the enabled ones. */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val service = ComponentName(context, WidgetAccessibilityService::class.java)
        // The setting is a colon-separated list of flattened component names. Comparing parsed
        // ComponentNames also matches the short ".Class" form.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }

    /** Opens the accessibility settings (request 102), or once that is on, the overlay permission screen (103). */
    fun requestRequiredPermissions(activity: Activity) {
        // Only one screen is opened per call, and the overlay screen comes up on a later call once
        // accessibility is on.
        if (!isAccessibilityServiceEnabled(activity)) {
            activity.startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 102)
        } else if (!hasOverlayPermission(activity)) {
            activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.packageName)), 103)
        }
    }

    /**
     * Notification access is granted per package, so the app's package name is looked up among the
     * enabled listeners.
     */
    fun hasNotificationAccess(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    fun showPermissionDialog(activity: Activity, message: String, callback: (Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.allow) { _, _ -> callback(true) }
            .setNegativeButton(R.string.cancel) { _, _ -> callback(false) }
            .show()
    }

    fun setUpRecyclerView(context: Context, recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /** Hides the soft keyboard; the tap that asks for it counts as a user action. */
    fun hideKeyboard(activity: Activity, session: SessionManager?, ads: AdManager) {
        // With nothing focused, the token of a new view is used.
        val view = activity.currentFocus ?: View(activity)
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
        onUserAction(activity, session, ads)
    }

    /** A row's starting state: the stored one once the user has edited it, else whether the remote list names the package. */
    fun isAppExcluded(packageName: String, storedList: ArrayList<InstalledApps>, remoteList: String): Boolean {
        // For example, a stored row for the package that the user edited with state false keeps
        // that package not excluded, even when the remote list names it.
        storedList.firstOrNull { it.packageName == packageName && it.isUserEdited }?.let { return it.state }
        // The remote list is comma-separated and its entries are trimmed, so "a.b, c.d" excludes
        // "c.d".
        return remoteList.split(',').any { it.trim() == packageName }
    }

    /** Ends a time pass whose expiry has passed. */
    fun checkPass(session: SessionManager) {
        // A missing or unreadable expiry counts as 0, which has always passed, so both flags are
        // cleared.
        val expiry = session.getString("pass_expiry").toLongOrNull() ?: 0L
        if (System.currentTimeMillis() >= expiry) {
            session.putBoolean("premiumpass", false)
            session.putBoolean("pass_type", false)
        }
    }

    /** Counts the user's actions in "count" and asks for an interstitial every few of them. */
    @JvmStatic
    fun onUserAction(context: Context, session: SessionManager?, ads: AdManager) {
        if (session == null) return
        val count = session.getInt("count") + 1
        session.putInt("count", count)
        // Counts 5, 10, 15 and so on ask for an ad. With (false, false), a loaded ad is shown;
        // otherwise one is only loaded.
        if (count % ACTIONS_PER_AD == 0) ads.showInterstitialAd(false, false)
    }

    fun showInterstitial(activity: Activity, session: SessionManager, ads: AdManager) {
        // Goes through the shared action count, so no ad is asked for unless the count reaches a
        // multiple of five.
        onUserAction(activity, session, ads)
    }

    fun showSupportDialog(activity: Activity) {
        // The contact button opens the Intercom conversation list.
        AlertDialog.Builder(activity)
            .setMessage(R.string.support_message)
            .setPositiveButton(R.string.contact_support) { _, _ -> Intercom.client().displayConversationsList() }
            .setNegativeButton(R.string.close, null)
            .show()
    }
}
