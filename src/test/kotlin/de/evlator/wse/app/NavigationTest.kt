/*
 * Walks the bottom bar through all four screens and back. shows() asserts the fragment in the main
 * container, that only its nav item is selected, the header title and the hidden header icon.
 * click() taps an item and pumps. The back steps check the stack the bar builds.
 */
package de.evlator.wse.app

import android.view.View
import de.evlator.widget.TextView
import de.evlator.wse.AppDriver
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun bottomBarSwitchesScreensWithTheirHeaderAndBackReturns() {
        val core = app.startToCore()
        val title = core.findViewById<TextView>(R.id.navigation_bar_title)
        val icon = core.findViewById<View>(R.id.navigation_bar_icon)
        /** The shown screen, its selected nav item and its header title ("" = hidden). */
        fun shows(screen: Class<*>, navId: Int, header: String) {
            assertEquals(screen, core.supportFragmentManager.findFragmentById(R.id.main)!!.javaClass)
            assertEquals(listOf(navId), NAV.filter { core.findViewById<View>(it).isSelected })
            assertEquals(header, if (title.visibility == View.VISIBLE) title.text.toString() else "")
            assertEquals(View.GONE, icon.visibility)
        }
        fun click(navId: Int) = core.findViewById<View>(navId).performClick().also { app.pump(500) }

        shows(FragmentHome::class.java, R.id.nav_id_home, core.getString(R.string.header_text_home))
        click(R.id.nav_id_calendar)
        shows(FragmentCalendar::class.java, R.id.nav_id_calendar, core.getString(R.string.nav_text_calendar))
        click(R.id.nav_id_settings)
        shows(FragmentSettings::class.java, R.id.nav_id_settings, core.getString(R.string.nav_text_settings))
        click(R.id.nav_id_more)
        shows(FragmentMore::class.java, R.id.nav_id_more, "")

        // more replaced settings on the stack, so back leads to the calendar, then home, then out of the app
        core.onBackPressed().also { app.pump(500) }
        shows(FragmentCalendar::class.java, R.id.nav_id_calendar, core.getString(R.string.nav_text_calendar))
        // Going home empties the back stack, so the next back finishes the activity.
        click(R.id.nav_id_home)
        shows(FragmentHome::class.java, R.id.nav_id_home, core.getString(R.string.header_text_home))
        assertEquals(0, core.supportFragmentManager.backStackEntryCount)
        core.onBackPressed()
        assertTrue(core.isFinishing)
    }

    companion object {
        /**
         * The four bottom-bar item ids that shows() checks for selection.
         */
        private val NAV = listOf(R.id.nav_id_home, R.id.nav_id_calendar, R.id.nav_id_settings, R.id.nav_id_more)
    }
}
