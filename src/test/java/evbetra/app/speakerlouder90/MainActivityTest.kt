package evbetra.app.speakerlouder90

import android.view.View
import android.widget.Button
import evbetra.app.speakerlouder90.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {

    @Test
    fun opensOnAdvanceStyleAndSwapsStyles() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(main.basicFragment.isHidden)
        assertFalse(main.advanceFragment.isHidden)
        val style = main.findViewById<Button>(R.id.bt_app_style)
        assertEquals("Basic", style.text)
        style.performClick()
        idle()
        assertFalse(main.basicFragment.isHidden)
        assertTrue(main.advanceFragment.isHidden)
        assertEquals("Advance", style.text)
        assertTrue(session.getBoolean("is_basic"))
    }
}
