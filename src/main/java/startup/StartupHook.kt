/*
 * Starts FloatingWidgetService from an activity when the stored widget switch is on and overlay
 * drawing and the accessibility service are both allowed.
 */
package startup

import android.app.Activity
import android.content.Intent
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.utils.AppSettings
import evbetra.app.speakerlouder90.utils.SessionManager

/** Starts the floating widget with the main screen while it is on and both of its permissions are granted. */
object StartupHook {

    fun onCreate(activity: Activity) {
        // An absent key counts as on, so a fresh install starts the widget once both permissions
        // exist.
        if (SessionManager.getInstance(activity).getBoolean("floating_widget_state", true)
            && AppSettings.hasOverlayPermission(activity)
            && AppSettings.isAccessibilityServiceEnabled(activity)
        ) {
            activity.startService(Intent(activity, FloatingWidgetService::class.java))
        }
    }
}
