/*
 * Reports the package of each new front window to FloatingWidgetService by starting the service
 * with that package as an extra.
 */
package evbetra.app.speakerlouder90.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** Tells the floating widget which app has come to the front. */
class WidgetAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val packageName = event.packageName ?: return
        // Only window state changes, such as a new activity or dialog coming to the front, are
        // passed on.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // Each such start makes the service re-check exclusion for the new package.
        startService(Intent(this, FloatingWidgetService::class.java)
            .putExtra(FloatingWidgetService.EXTRA_FRONT_PACKAGE, packageName.toString()))
    }

    override fun onInterrupt() {}
}
