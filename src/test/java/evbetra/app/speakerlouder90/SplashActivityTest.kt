/*
 * Times SplashActivity's hand-off to MainActivity under Robolectric. A first run shows a dialog
 * right after setup, stores tutorial2 and starts MainActivity between 7.9 and 8.1 seconds of idle
 * time. With tutorial2 already stored, that window is 3.9 to 4.1 seconds, and premiumpass false
 * sends the splash on after a single idle. A splash that is paused and stopped early finishes and
 * never starts MainActivity.
 */
package evbetra.app.speakerlouder90

import android.content.Intent
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SplashActivityTest : AppTest() {

    @Test
    fun launchReachesMainActivity() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle()
        assertEquals("com.android.camera,com.android.camera2,com.android.dialer,com.google.android.dialer",
            session.getString("remote_config_apps_list"))
        idle(7900)
        // Checked through the application, so a start made from any context would show up here.
        assertNull(shadowOf(app).nextStartedActivity)
        idle(200)
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(session.getBoolean("tutorial2"))
        idle(10)
        assertTrue(splash.isFinishing)
        // Built from the very intent the splash sent, so whatever it carries reaches MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        assertTrue(main.basicFragment.isAdded && main.advanceFragment.isAdded)
        println("Started SplashActivity and reached " + next.component!!.className + " with both styles added")
    }

    /**
     * nextStartedActivity removes what it returns, so a second call sees only a later start; the
     * result is null when nothing started.
     */
    private fun started(splash: SplashActivity) = shadowOf(splash).nextStartedActivity?.component?.className

    @Test
    fun laterRunsWaitFourSeconds() {
        session.putBoolean("tutorial2", true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(3900)
        assertNull(started(splash))
        idle(200)
        assertEquals(MainActivity::class.java.name, started(splash))
    }

    @Test
    fun failedInterstitialOpensMainAtOnce() {
        session.putBoolean("premiumpass", false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The ad classes here answer every load with a no-fill error posted to the main looper, so
        // one idle is enough to reach MainActivity.
        idle()
        assertEquals(MainActivity::class.java.name, started(splash))
    }

    @Test
    fun stoppedEarlyFinishesWithoutMain() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controller.pause().stop()
        assertTrue(controller.get().isFinishing)
        // 9000 is past both waits, so any pending timed start would have fired by now.
        idle(9000)
        assertNull(started(controller.get()))
    }
}
