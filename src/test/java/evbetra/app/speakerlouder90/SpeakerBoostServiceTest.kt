/*
 * Tests SpeakerBoostService together with the EqualizerManager singleton that holds its audio
 * effects. hostService creates the service under Robolectric, hands its binder to bindService for
 * its component and lists it as running. Every test that starts MainActivity calls hostService
 * first, so the activity can bind and hold a messenger. The tests then move MainActivity's knob or
 * equalizer bar, or store values before creation, and read the LoudnessEnhancer and Equalizer back
 * from the manager's fields by name.
 */
package evbetra.app.speakerlouder90

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.control.EqualizerManager
import evbetra.app.speakerlouder90.helpers.updateNotification
import evbetra.app.speakerlouder90.helpers.updateService
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class SpeakerBoostServiceTest : AppTest() {

    /**
     * A getter, so each read calls getInstance afresh instead of keeping the first instance.
     */
    private val manager get() = EqualizerManager.getInstance()

    /**
     * Null once the named effect field is cleared, as stoppingReleasesTheEffects expects.
     */
    private fun effect(name: String): Any? = field(name).get(manager)

    /** Robolectric does the host's part: it builds the service, hands its binder to bindService and lists it as running. */
    private fun hostService(): ServiceController<SpeakerBoostService> {
        val controller = Robolectric.buildService(SpeakerBoostService::class.java).create()
        val component = ComponentName(app, SpeakerBoostService::class.java)
        // onBind gets a bare Intent, so the same binder serves every bind of this component.
        shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(Intent()))
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = component }))
        return controller
    }

    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    private fun smallIcon(): Int? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8)?.smallIcon?.resId

    @Test
    fun knobsReachTheBoundService() {
        val service = hostService().get()
        assertEquals(8, shadowOf(service).lastForegroundNotificationId)
        val main = startMain()
        assertNotNull(main.messenger)

        // Compare createReappliesTheStoredBoost: a stored boost2 of 300 gives 2250 mB, half the
        // 4500 mB reached here at knob position 21.
        turn(main.advanceFragment.boosterKnob!!, 21)
        idle()
        val enhancer = effect("loudnessEnhancer") as LoudnessEnhancer
        assertEquals(4500f, enhancer.targetGain, 0f)
        assertTrue(enhancer.enabled)

        val bar = main.advanceFragment.eqBar2!!
        // equ_2 is the bar's progress minus 1500, so a progress of 1800 stores 300, and that same
        // value goes to band index 1 of the Equalizer.
        slide(bar, 0.8f)
        idle()
        assertEquals(-1500 + bar.progress, session.getInt("equ_2"))
        assertEquals(session.getInt("equ_2").toShort(), (effect("equalizer") as Equalizer).getBandLevel(1))
        assertTrue(session.getInt("equ_2") > 150)
    }

    @Test
    fun createReappliesTheStoredBoost() {
        // Stored before creation: boost2 of 300 with booster_state on gives a 2250 mB gain without
        // any activity.
        session.putBoolean("booster_state", true)
        session.putInt("boost2", 300)
        hostService()
        assertEquals(2250f, (effect("loudnessEnhancer") as LoudnessEnhancer).targetGain, 0f)
    }

    @Test
    fun createReappliesTheStoredEqualizerWithNoBoost() {
        // No booster_state is stored, so the equalizer is enabled on its own, with equ_2 on band
        // index 1, while the enhancer stays off.
        session.putInt("default_eq_1", 0)
        session.putInt("equ_2", 1500)
        hostService()
        val equalizer = effect("equalizer") as Equalizer
        assertTrue(equalizer.enabled)
        assertEquals(1500.toShort(), equalizer.getBandLevel(1))
        assertFalse((effect("loudnessEnhancer") as LoudnessEnhancer).enabled)
    }

    @Test
    fun notificationFollowsTheChosenMode() {
        hostService()
        val main = startMain()
        session.putString("notification", "1")
        // In mode "1" the icon follows the knob: ic_equalizer_on at position 21, ic_equalizer_off
        // at position 1.
        turn(main.advanceFragment.boosterKnob!!, 21)
        main.updateNotification()
        assertEquals(R.drawable.ic_equalizer_on, smallIcon())
        turn(main.advanceFragment.boosterKnob!!, 1)
        main.updateNotification()
        assertEquals(R.drawable.ic_equalizer_off, smallIcon())

        // Mode "0" leaves no notification under id 8 at all, though the service posts one when it
        // is created.
        session.putString("notification", "0")
        main.updateNotification()
        assertNull(smallIcon())
    }

    @Test
    fun stoppingReleasesTheEffects() {
        val controller = hostService()
        val main = startMain()
        main.updateService(false)
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
        assertNull(main.messenger)
        // Robolectric only records the stop request, so the service is destroyed here by hand
        // before its effects are checked.
        controller.destroy()
        assertNull(effect("equalizer"))
        assertFalse(manager.isActive)
    }
}
