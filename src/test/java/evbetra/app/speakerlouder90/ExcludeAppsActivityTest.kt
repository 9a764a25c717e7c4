/*
 * Tests the screen that lists launchable apps with a checkbox each, fed by a shadow package
 * manager and a remote list stored in the session. Four packages are installed before each test;
 * one has no launcher entry and so is never listed. The remote list names camera and a package
 * that is not installed. Rows are read by laying out the RecyclerView large enough that every
 * position has a view holder. The user's choices are stored under exclude_list and read back
 * through SessionManager.getList.
 */
package evbetra.app.speakerlouder90

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.text.SpannedString
import android.widget.CheckBox
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.model.InstalledApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ExcludeAppsActivityTest : AppTest() {

    @Before
    fun installApps() {
        install("Camera", "com.example.camera", true)
        install("alarm", "com.example.clock", true)
        install("Zoom", "us.zoom.videomeetings", true)
        install("Hidden", "com.example.hidden", false)
        session.putString("remote_config_apps_list", "com.example.camera,com.example.other")
    }

    private fun install(label: CharSequence, pkg: String, launcher: Boolean) {
        val application = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = application })
        if (launcher) {
            // Only packages with a MAIN/LAUNCHER activity resolve here, and that is what makes an
            // app listable.
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = application } })
        }
    }

    private fun start(): ExcludeAppsActivity {
        val activity = Robolectric.buildActivity(ExcludeAppsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        // The list fills after the screen starts, so this polls up to 100 times, about two
        // seconds, idling the main looper between short sleeps.
        for (i in 0 until 100) {
            idle()
            if (list.adapter!!.itemCount > 0) break
            Thread.sleep(20)
        }
        idle()
        return activity
    }

    private fun rows(activity: ExcludeAppsActivity): List<Pair<String, Boolean>> {
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        // The list is laid out 5000 pixels tall so that every row is bound; an unbound position
        // would have no view holder.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.adapter!!.itemCount).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.tv_app_name).text.toString() to row.findViewById<CheckBox>(R.id.cb_app_state).isChecked
        }
    }

    private fun tap(activity: ExcludeAppsActivity, position: Int) {
        rows(activity)
        activity.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun menuView(activity: ExcludeAppsActivity, id: Int) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).actionView!!

    private fun stored() = session.getList("exclude_list", InstalledApps::class.java)

    @Test
    fun listsLaunchableAppsInOrderWithTheRemoteListChecked() {
        install(SpannedString("Bold"), "com.example.styled", true)
        val activity = start()
        // Labels sort case-sensitively, so the capitalized ones come before alarm. The styled
        // label shows as plain text, and Hidden has no launcher entry.
        assertEquals(listOf("Bold" to false, "Camera" to true, "Zoom" to false, "alarm" to false), rows(activity))
    }

    @Test
    fun searchMatchesLabelOrPackage() {
        val activity = start()
        val search = menuView(activity, R.id.item_search) as SearchView
        // Lowercase cam matches Camera, and videomeet matches Zoom only through its package name.
        search.setQuery("cam", false)
        assertEquals(listOf("Camera"), rows(activity).map { it.first })
        search.setQuery("videomeet", false)
        assertEquals(listOf("Zoom"), rows(activity).map { it.first })
        search.setQuery("", false)
        assertEquals(3, rows(activity).size)
    }

    @Test
    fun tapTogglesAndIsKept() {
        val activity = start()
        // Position 2 is alarm in the sorted list.
        tap(activity, 2)
        assertEquals("alarm" to true, rows(activity)[2])
        val alarm = stored().single { it.packageName == "com.example.clock" }
        assertTrue(alarm.state && alarm.isUserEdited)

        // A new activity reads the stored choice back, so alarm stays checked.
        val again = start()
        assertEquals(listOf("Camera" to true, "Zoom" to false, "alarm" to true), rows(again))
    }

    @Test
    fun tapWithMixedCaseSearchKeepsTheFilteredRows() {
        val activity = start()
        (menuView(activity, R.id.item_search) as SearchView).setQuery("Cam", false)
        // Camera, checked by the remote list, is unchecked by the tap, and the view stays filtered
        // afterwards.
        tap(activity, 0)
        assertEquals(listOf("Camera" to false), rows(activity))
    }

    @Test
    fun checkAllChecksAndStoresEveryRow() {
        val activity = start()
        val all = menuView(activity, R.id.item_check_all) as CheckBox
        // Pressed first, as it would be during a real touch.
        all.isPressed = true
        all.performClick()
        idle()
        assertTrue(rows(activity).all { it.second })
        assertTrue(stored().all { it.state && it.isUserEdited })
        // Three entries: only the listed, launchable apps are stored.
        assertEquals(3, stored().size)
    }
}
