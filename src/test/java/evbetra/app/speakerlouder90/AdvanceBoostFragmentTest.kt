package evbetra.app.speakerlouder90

import android.content.ComponentName
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Binder
import java.lang.reflect.Proxy
import android.media.session.MediaSessionManager
import android.provider.Settings
import evbetra.app.speakerlouder90.service.NotificationListener
import org.robolectric.Shadows.shadowOf
import android.view.MotionEvent
import android.widget.TextView
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.ui.AnalogController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import kotlin.math.cos
import kotlin.math.sin

class AdvanceBoostFragmentTest : AppTest() {

    private fun start(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    private fun text(main: MainActivity, id: Int) = main.advanceFragment.requireView().findViewById<TextView>(id)

    @Test
    fun volumeKnobSetsTheMusicStream() {
        val main = start()
        turn(main.advanceFragment.volumeKnob!!, 26)
        val audio = app.getSystemService(AudioManager::class.java)
        // Progress 26 on the dial sets the music stream to 7 and the label to 50.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 50", main.advanceFragment.volumeText!!.text.toString())
    }

    @Test
    fun muteLabelsSwitchTheStream() {
        val main = start()
        val audio = app.getSystemService(AudioManager::class.java)
        text(main, R.id.tv_volume_off).performClick()
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertFalse(session.getBoolean("volume_state"))
        text(main, R.id.tv_volume_on).performClick()
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(session.getBoolean("volume_state"))
    }

    @Test
    fun boosterKnobStoresLevelWithinTheMaximum() {
        val main = start()
        val knob = main.advanceFragment.boosterKnob!!
        turn(knob, 21)
        // Progress 21 stores 20 as the level and 600 under boost2.
        assertEquals(20, session.getInt("boostVAlue"))
        assertEquals(600, session.getInt("boost2"))

        // With a lower stored maximum, neither of the next turns may move the knob from 21 or
        // change the stored level.
        session.putString("maximumBoost2", "40")
        turn(knob, 10)
        turn(knob, 30)
        assertEquals(21, knob.progress)
        assertEquals(20, session.getInt("boostVAlue"))
        assertEquals("Booster 40", main.advanceFragment.boosterText!!.text.toString())
    }

    @Test
    fun boosterNeedsTheVolumeOn() {
        val main = start()
        text(main, R.id.tv_booster_off).performClick()
        assertFalse(session.getBoolean("booster_state", true))
        text(main, R.id.tv_volume_off).performClick()
        // With the volume muted, turning the booster on is refused with a toast and the switch
        // stays off.
        text(main, R.id.tv_booster_on).performClick()
        assertEquals(app.getString(R.string.e_volume_off), ShadowToast.getTextOfLatestToast())
        assertFalse(session.getBoolean("booster_state", true))
    }

    @Test
    fun equalizerBarsAreLabelledAndStoreTheirLevel() {
        val main = start()
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3.6KHz", "14KHz"),
            listOf(R.id.tv_eq_1, R.id.tv_eq_2, R.id.tv_eq_3, R.id.tv_eq_4, R.id.tv_eq_5).map { text(main, it).text.toString() })
        val bar = main.advanceFragment.eqBar3!!
        // Band index 2 starts at level 0, and bars are offset by the -1500 mB floor, so level 0
        // becomes progress 1500.
        assertEquals(1500, bar.progress)
        slide(bar, 0.75f)
        assertTrue(bar.progress > 1500)
        // The stored level is the progress minus 1500, the inverse of that offset.
        assertEquals(-1500 + bar.progress, session.getInt("equ_3"))
    }

    @Test
    fun equalizerOffRestoresTheDefaults() {
        val main = start()
        session.putInt("equ_2", -900)
        text(main, R.id.tv_eq_off).performClick()
        assertFalse(session.getBoolean("eq_state"))
        // Turning the equalizer off writes back each band's starting level. Band index 1 started
        // at 150, so -900 is replaced by 150 and the bar shows 150 + 1500 = 1650.
        assertEquals(150, session.getInt("equ_2"))
        assertEquals(1650, main.advanceFragment.eqBar2!!.progress)
        text(main, R.id.tv_eq_on).performClick()
        assertTrue(session.getBoolean("eq_state"))
    }

    @Test
    fun mediaControlsReachTheActiveSession() {
        // The app's listener is recorded as enabled before the screen starts looking for media
        // sessions.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString())
        // The player's session: its controller's calls are recorded, as the player would receive them.
        val calls = mutableListOf<String>()
        val binder = Binder()
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, method, _ ->
            when (method.name) {
                "asBinder" -> binder
                "play", "pause", "next", "previous" -> { calls += method.name; null }
                else -> mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0, java.lang.Long.TYPE to 0L)[method.returnType]
            }
        } as ISessionController
        // Wraps the proxy in a session token, so the MediaController forwards its transport calls
        // to it.
        val player = MediaController(app, MediaSession.Token(0, session))
        // Robolectric's controller keeps the metadata a test gives it
        shadowOf(player).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song A").build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(player)
        val main = start()
        assertEquals("Song A", text(main, R.id.tv_song_title).text.toString())
        // Play/pause, forward and back are tapped in turn, with an idle after each so the posted
        // work completes before the next tap.
        for (id in listOf(R.id.iv_play_pause, R.id.iv_fwd, R.id.iv_bwd)) {
            main.advanceFragment.requireView().findViewById<android.view.View>(id).performClick()
            idle()
        }
        assertEquals(listOf("play", "next", "previous"), calls)
    }
}

/** Slides an equalizer bar from its middle to the given share of its length (upwards past 0.5). */
fun slide(bar: android.widget.SeekBar, to: Float) {
    // Down at the middle, then move and up at the target share of the width, all at half height.
    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.5f, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * x, bar.height / 2f, 0))
    }
}

/** Drags the knob to the point of the dial that stands for the given progress. */
fun turn(knob: AnalogController, progress: Int) {
    // Dial angles are degrees from straight up: -150 at progress 0, plus 5.8 per step, so 26 gives
    // 0.8 and 21 gives -28.2.
    val angle = Math.toRadians((-150 + progress * 5.8).toDouble())
    val cx = knob.width / 2f
    val cy = knob.height / 2f
    // The touch point lies on a circle at 80% of the half-size; y subtracts the cosine because
    // screen y grows downward.
    val x = cx + (cx * 0.8 * sin(angle)).toFloat()
    val y = cy - (cy * 0.8 * cos(angle)).toFloat()
    // The knob is sent one move event only; no down or up event comes before or after it.
    val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)
    knob.dispatchTouchEvent(down)
}
