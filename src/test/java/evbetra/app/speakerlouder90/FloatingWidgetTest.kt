/*
 * Tests the overlay widget service: that the main screen starts it, that it hides while an
 * excluded app is in front, and that the settings switch removes and restores it. Overlay drawing
 * and the app's accessibility service are granted before each test. Shown windows are counted from
 * Robolectric's window manager, keeping only the application-overlay type.
 */
package evbetra.app.speakerlouder90

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.model.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.service.WidgetAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class FloatingWidgetTest : AppTest() {

    @Before
    fun grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, WidgetAccessibilityService::class.java).flattenToString())
    }

    private fun startedWidget(): Intent? =
        generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == FloatingWidgetService::class.java.name }

    /** The windows over other apps; the screens' own windows are left out. */
    private fun views(service: FloatingWidgetService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun widget(): ServiceController<FloatingWidgetService> =
        Robolectric.buildService(FloatingWidgetService::class.java).create().startCommand(0, 1)

    @Test
    fun mainScreenStartsTheWidgetWhichOpensTheApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val intent = startedWidget()!!
        // The widget is started with the intent the screen sent and should show exactly one
        // overlay.
        val service = Robolectric.buildService(FloatingWidgetService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(1, views(service).size)
        views(service).single().performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun hidesWhileAnExcludedAppIsInFront() {
        session.putString("remote_config_apps_list", "com.example.dialer,com.example.camera")
        val controller = widget()
        val accessibility = Robolectric.buildService(WidgetAccessibilityService::class.java).create().get()
        fun shownOver(front: String): Int {
            // The accessibility service is told which package came to the front. The widget is
            // then given the next widget start intent found, with start id 2.
            accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = front })
            controller.withIntent(startedWidget()!!).startCommand(0, 2)
            return views(controller.get()).size
        }
        // nothing stored yet: the remote list decides, as on the excluded-apps screen
        assertEquals(0, shownOver("com.example.camera"))
        // the user's own choices win
        session.putList("exclude_list", listOf(InstalledApps("Camera", "com.example.camera", false, true),
            InstalledApps("Notes", "com.example.notes", true, true)))
        // Once choices are stored, camera's entry lets the widget show over it while notes' entry
        // hides it.
        assertEquals(1, shownOver("com.example.camera"))
        assertEquals(0, shownOver("com.example.notes"))
    }

    @Test
    fun settingsSwitchRemovesAndShowsIt() {
        val service = widget().get()
        session.putString("maximumBoost2", "100")
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val row = settings.findViewById<View>(R.id.rl_floating_widget)
        // Each tap on the switch row flips the widget; idle lets the change reach the running
        // service.
        row.performClick()
        idle()
        assertEquals(0, views(service).size)
        row.performClick()
        idle()
        assertEquals(1, views(service).size)
    }
}
