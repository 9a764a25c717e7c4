/*
 * Checks ads, the premium pass and the first-start support prompt on a freshly built MainActivity.
 * Ad requests are observed only through the logcat lines that ShadowLog captures, and dialogs only
 * through ShadowDialog. The premium state is seeded in SessionManager before the activity starts.
 */
package evbetra.app.speakerlouder90

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class AdsAndPremiumTest : AppTest() {

    private fun start(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /**
     * Counts logged interstitial requests. The tests compare counts before and after taps rather
     * than absolute values, since the start itself may already log some.
     */
    private fun interstitialLoads() = ShadowLog.getLogsForTag("AdManager").count { it.msg.startsWith("interstitial") }

    /**
     * The safe call lets dialogs without a message view fail the match quietly instead of
     * throwing.
     */
    private fun dialogWith(message: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { it.findViewById<TextView>(android.R.id.message)?.text == app.getString(message) }

    @Test
    fun withoutPremiumBannerAndInterstitialsAreAskedFor() {
        val main = start()
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("banner: LoadAdError") })
        assertEquals(View.VISIBLE, main.advanceFragment.removeAdsButton!!.visibility)
        val before = interstitialLoads()
        val off = main.findViewById<View>(R.id.tv_volume_off)
        val on = main.findViewById<View>(R.id.tv_volume_on)
        // Taps alternate off, on, off, on. The fifth tap below is off again, so the value stored
        // under count reaches 5 and exactly one interstitial request follows, while the first four
        // add none.
        for (tap in 1..4) (if (tap % 2 == 1) off else on).performClick()
        idle()
        assertEquals(before, interstitialLoads())
        off.performClick()
        idle()
        assertEquals(5, session.getInt("count"))
        assertEquals(before + 1, interstitialLoads())
    }

    @Test
    fun lifetimePassWithoutPlayStoreLeavesUsersUnpaid() {
        val main = start()
        main.advanceFragment.removeAdsButton!!.performClick()
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast())
        // A failed purchase must not write the premium key at all, not even as false.
        assertFalse(session.contains("premiumpass"))
    }

    @Test
    fun premiumHidesEveryAd() {
        session.putBoolean("premiumpass", true)
        val main = start()
        assertEquals(View.GONE, main.adView!!.visibility)
        assertEquals(View.GONE, main.advanceFragment.removeAdsButton!!.visibility)
        assertEquals(0, interstitialLoads())
        assertTrue(ShadowLog.getLogsForTag("MainActivity").none { it.msg.startsWith("banner") })
    }

    @Test
    fun expiredTimePassEndsOnResume() {
        session.putBoolean("premiumpass", true)
        session.putBoolean("pass_type", true)
        // The expiry is one second in the past, so the pass has already lapsed when the activity
        // resumes.
        session.putString("pass_expiry", (System.currentTimeMillis() - 1000).toString())
        start()
        assertFalse(session.getBoolean("premiumpass"))
        assertFalse(session.getBoolean("pass_type"))
    }

    @Test
    fun supportDialogOnFirstStartOnly() {
        start()
        dialogWith(R.string.support_message).single().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { it.msg.contains("displayConversationsList") })
        // Clears the dialogs recorded so far, so the second start is judged on its own.
        ShadowDialog.reset()
        start()
        assertTrue(dialogWith(R.string.support_message).isEmpty())
    }
}
