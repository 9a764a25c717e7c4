package evbetra.app.speakerlouder90

import android.app.Application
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

/** Each test starts as a fresh install: the process-wide controllers are dropped. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val session: SessionManager get() = SessionManager.getInstance(app)

    @Before
    fun resetProcess() {
        VolumeController.setInstance(null)
        BoostController.setInstance(null)
        EqualizerManager.setInstance(null)
        AppSettings.isVolumeSyncPending = false
    }

    fun idle(millis: Long = 0) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
