/*
 * Base for the Robolectric tests. It exposes the test application and its session store, resets
 * process-wide singletons before each test, and sets up a flat equalizer device. SessionManager
 * caches per application context, so each test's new Robolectric application gets a fresh store.
 * idle drains the main looper so that posted UI work is finished before assertions.
 */
package evbetra.app.speakerlouder90

import android.app.Application
import android.provider.Settings
import evbetra.app.speakerlouder90.control.BoostController
import evbetra.app.speakerlouder90.control.EqualizerManager
import evbetra.app.speakerlouder90.control.VolumeController
import evbetra.app.speakerlouder90.utils.AppSettings
import evbetra.app.speakerlouder90.utils.SessionManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.media.audiofx.Equalizer

/** Each test starts as a fresh install: the process-wide controllers are dropped. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val session: SessionManager get() = SessionManager.getInstance(app)

    @Before
    fun resetProcess() {
        // Dropping the cached controllers makes the next getInstance build new ones against this
        // test's application.
        VolumeController.setInstance(null)
        BoostController.setInstance(null)
        EqualizerManager.setInstance(null)
        AppSettings.isVolumeSyncPending = false
        // androidx keeps the last non-null list of notification listeners in a static
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        prepareEqualizer()
    }

    /**
     * Robolectric's Equalizer answers only the levels that were set, and its level range is 0..0:
     * the device's part is played here by a flat-starting device, five bands at 0, 150, 0, -150 and -300 in a range
     * of -1500..1500 mB.
     */
    private fun prepareEqualizer() {
        // Builds the manager and its Equalizer through the same path the app uses, then reaches
        // into the private effect by reflection.
        val manager = EqualizerManager.Companion(null).getInstance()
        manager.initialize(true)
        val eq = field("equalizer").get(manager) as Equalizer
        for (band in 0 until 5) {
            eq.setBandLevel(band.toShort(), intArrayOf(0, 150, 0, -150, -300)[band].toShort())
            // The second array gives each band a value that the fragment later shows as its label,
            // 60000 as 60Hz and 14000000 as 14KHz.
            eq.setParameter(intArrayOf(3, band), intArrayOf(intArrayOf(60000, 230000, 910000, 3600000, 14000000)[band]))
        }
        for ((field, value) in listOf("minLevel" to (-1500).toShort(), "maxLevel" to 1500.toShort())) {
            // Writes straight into the manager's cached range, so the bars map levels -1500..1500
            // to progress 0..3000.
            field(field).setShort(manager, value)
        }
    }

    /** A private field of EqualizerManager, such as its effects. */
    protected fun field(name: String) = EqualizerManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    fun idle(millis: Long = 0) {
        // Runs the tasks due within millis, advancing the clock, then runs anything those tasks
        // posted that is due now.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
