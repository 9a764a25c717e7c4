/*
 * Drives SettingActivity under Robolectric: each test builds it over stored preferences, clicks
 * one of its rows and checks what reaches the session store, the row's views, a dialog, a toast, a
 * log or the next started activity. The @Before method runs ahead of every test, so the max-boost
 * and notification rows always find stored strings. start sets the activity up and lets queued
 * work run through idle before returning. choose clicks a position in the newest alert dialog, so
 * it is only right straight after a click that opened one.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Switch
import android.widget.TextView
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class SettingActivityTest : AppTest() {

    @Before
    fun storedDefaults() {
        // as MainActivity stores them on its first start
        session.putString("maximumBoost2", "100")
        session.putString("notification", "1")
    }

    private fun start(): SettingActivity {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        idle()
        return settings
    }

    private fun choose(index: Int) {
        // The newest dialog is taken, so if the click opened none, an older dialog is used or the
        // cast fails on null.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.listView.performItemClick(dialog.listView, index, index.toLong())
        idle()
    }

    @Test
    fun rowsStoreTheirChoices() {
        // A stored boost of 40, which the max-boost choice below lowers to 25.
        session.putInt("boostVAlue", 40)
        val settings = start()
        val softBoost = settings.findViewById<Switch>(R.id.switch_soft_boost)
        assertTrue(softBoost.isChecked)
        // The click goes to the row, not the switch, and it turns the stored shape flag off.
        settings.findViewById<View>(R.id.rl_soft_boost).performClick()
        assertFalse(session.getBoolean("shape", true))

        settings.findViewById<View>(R.id.rl_max_boost).performClick()
        // The stored "100" opens the list at position 9, and position 4 stores "50", which fits
        // one step of 10 per position.
        assertEquals(9, (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView.checkedItemPosition)
        choose(4)
        assertEquals("50", session.getString("maximumBoost2"))
        assertEquals("50 %", settings.findViewById<TextView>(R.id.tv_max_volume).text.toString())
        assertEquals(25, session.getInt("boostVAlue"))

        // Position 0 stores "0", replacing the "1" from storedDefaults.
        settings.findViewById<View>(R.id.rl_notification).performClick()
        choose(0)
        assertEquals("0", session.getString("notification"))
    }

    @Test
    fun restorePurchaseWithoutPlayStore() {
        val settings = start()
        settings.findViewById<View>(R.id.rl_restore_purchase).performClick()
        // Polls up to 50 rounds of idle(100) plus a real 20 ms sleep and stops at the first toast,
        // so the answer may arrive from work running outside the test clock.
        for (i in 0 until 50) {
            idle(100)
            if (ShadowToast.getTextOfLatestToast() != null) break
            Thread.sleep(20)
        }
        assertEquals("Doesn't have google account sign-in?", ShadowToast.getTextOfLatestToast())
        assertFalse(session.getBoolean("premiumpass"))
    }

    @Test
    fun supportRowAndUnreadBadge() {
        val settings = start()
        // With no unread conversations the badge is INVISIBLE rather than GONE, so it keeps its
        // space.
        assertEquals(View.INVISIBLE, settings.findViewById<View>(R.id.tv_msg_count).visibility)
        settings.findViewById<View>(R.id.rl_contact_support).performClick()
        // The row is judged by the Intercom log line, since displayConversationsList leaves no
        // other trace here.
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { it.msg.contains("displayConversationsList") })
    }

    @Test
    fun excludedAppsRowAndBack() {
        val settings = start()
        settings.findViewById<View>(R.id.rl_excluded_apps).performClick()
        assertEquals(ExcludeAppsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(settings.isFinishing)
        // Back finishes with RESULT_OK and on_back true, and the false default makes a missing
        // extra fail the test.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(shadowOf(settings).resultIntent.getBooleanExtra("on_back", false))
    }
}
