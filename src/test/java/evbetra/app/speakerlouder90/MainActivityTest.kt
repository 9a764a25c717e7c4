/*
 * Tests the main screen on a fresh install and on a second start: style switching, the tip and
 * settings, permission prompts, the tutorial, the volume display and the floating widget's
 * permission order. Each second start builds a new activity against the same session. Whatever the
 * first start stored, such as the chosen style or prompts already seen, therefore decides what the
 * second one shows. Request codes of launched screens are checked through the shadow activity's
 * queue of activities started for a result.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.service.WidgetAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class MainActivityTest : AppTest() {

    private fun start(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    @Test
    fun opensOnAdvanceStyleAndSwapsStyles() {
        val main = start()
        assertTrue(main.basicFragment.isHidden)
        assertFalse(main.advanceFragment.isHidden)
        val style = main.findViewById<Button>(R.id.bt_app_style)
        // The button names the style it switches to, not the current one.
        assertEquals("Basic", style.text)
        style.performClick()
        idle()
        assertFalse(main.basicFragment.isHidden)
        assertTrue(main.advanceFragment.isHidden)
        assertEquals("Advance", style.text)

        // A new activity reads the stored choice and opens on the basic style.
        val again = start()
        assertFalse(again.basicFragment.isHidden)
        assertEquals("Advance", again.findViewById<Button>(R.id.bt_app_style).text)
    }

    @Test
    fun tipClosesAndOptionsOpenSettings() {
        val main = start()
        main.findViewById<View>(R.id.tv_close_tip).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.tipScrollView).visibility)
        main.findViewById<View>(R.id.iv_options).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingActivity::class.java.name, started.intent.component!!.className)
        // Settings opens for a result with request code 11.
        assertEquals(11, started.requestCode)

        // With no billing helper yet, results still reach the activity's own result callers.
        var result: ActivityResult? = null
        // A caller registered on the activity's result registry; the receiveResult call below must
        // still reach it.
        main.activityResultRegistry.register("settings", StartActivityForResult()) { result = it }
            .launch(Intent(main, SettingActivity::class.java))
        main.iapUtil = null
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(Activity.RESULT_OK, result!!.resultCode)
    }

    @Test
    fun notificationAccessIsAskedOnFirstStartOnly() {
        val main = start()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single {
            it.findViewById<TextView>(android.R.id.message)!!.text == app.getString(R.string.pm_notification)
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.intent.action)
        // The notification-access settings screen opens with request code 101.
        assertEquals(101, started.requestCode)

        ShadowDialog.reset()
        start()
        assertTrue(ShadowDialog.getShownDialogs().none {
            it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.pm_notification)
        })
    }

    @Test
    fun tutorialRunsOnce() {
        val main = start()
        val hints = mutableListOf<CharSequence>()
        // Each hint appears after a delay. The loop waits 300 ms, reads the text in the hint's
        // first child box, and taps that box's second child to move on, until no showcase remains.
        while (true) {
            idle(300)
            val hint = showcase(main) ?: break
            val box = hint.getChildAt(0) as ViewGroup
            hints += (box.getChildAt(0) as TextView).text
            box.getChildAt(1).performClick()
        }
        assertEquals(listOf(R.string.um_basic_advance, R.string.um_floating_widget, R.string.um_intercom,
            R.string.um_settings, R.string.um_premium).map { app.getString(it) }, hints.map { it.toString() })

        val again = start()
        idle(300)
        // The tutorial is remembered as shown, so the second start shows none.
        assertNull(showcase(again))
    }

    private fun showcase(main: MainActivity): MaterialShowcaseView? {
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        // Showcases are added as direct children of the content view, so only that level is
        // searched.
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MaterialShowcaseView>().firstOrNull()
    }

    @Test
    fun launchShowsTheStreamVolume() {
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // Here the label comes from the stream itself: stream 7 reads as 46, while the knob test's
        // progress 26 reads as 50 with the same stream value.
        assertEquals("Volume 46", start().advanceFragment.volumeText!!.text.toString())
    }

    @Test
    fun volumeKeysMoveTheStreamAndBothScreens() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val main = start()
        // A volume-up key raises the stream from 7 to 8, and both styles' labels follow to 52,
        // including the hidden basic one.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 52", main.advanceFragment.volumeText!!.text.toString())
        assertEquals("Volume 52", main.basicFragment.requireView().findViewById<TextView>(R.id.tv_volume).text.toString())
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun basicKnobsSetVolumeAndBoost() {
        // Opens on the basic style; its knobs take the same progress values as on the advanced
        // screen and give the same results.
        session.putBoolean("is_basic", true)
        val main = start()
        val view = main.basicFragment.requireView()
        turn(view.findViewById(R.id.analog_volume), 26)
        assertEquals(7, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))
        turn(view.findViewById(R.id.analog_booster), 21)
        assertEquals(20, session.getInt("boostVAlue"))
        assertEquals(600, session.getInt("boost2"))
        assertEquals("Booster 40", view.findViewById<TextView>(R.id.tv_booster).text.toString())
    }

    @Test
    fun floatingWidgetAsksForAccessibilityThenOverlay() {
        // Overlay drawing is denied and no accessibility service is listed, so both permissions
        // are missing.
        ShadowSettings.setCanDrawOverlays(false)
        val main = start()
        val widget = main.findViewById<View>(R.id.iv_floating_widget)
        widget.performClick()
        // Accessibility is asked for first, with request code 102.
        var started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.intent.action)
        assertEquals(102, started.requestCode)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, WidgetAccessibilityService::class.java).flattenToString())
        // Once accessibility is listed, the same tap asks for overlay drawing for this package,
        // with request code 103.
        widget.performClick()
        started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.action)
        assertEquals("package:" + app.packageName, started.intent.dataString)
        assertEquals(103, started.requestCode)
    }
}
