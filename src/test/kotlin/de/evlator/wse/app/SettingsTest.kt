/*
 * Tests the settings screen and its two pages, sport types and sources. openSettings() starts the
 * app, taps the settings item and keeps the activity in core. page() switches the pager and
 * returns that page's list, and row() and title() read laid-out items. The tests check the listed
 * data and that switches, saved when the page pauses, filter the vault and the home row. They also
 * cover the rule that one source must stay on, the forced calendar behind show-all, a stored state
 * read at start, and the feedback row.
 */
package de.evlator.wse.app

import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import de.evlator.wse.AppDriver
import de.evlator.wse.data.DataVault
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = AppDriver()
    private lateinit var core: ActivityCore

    @After
    fun stop() = app.stop()

    private fun openSettings(): FragmentSettings {
        core = app.startToCore()
        core.findViewById<android.view.View>(R.id.nav_id_settings).performClick()
        app.pump(500)
        return core.supportFragmentManager.findFragmentById(R.id.main) as FragmentSettings
    }

    /** The list of settings page [page] ("f0" sport types, "f1" sources), shown first. */
    private fun page(settings: FragmentSettings, page: Int): RecyclerView {
        settings.requireView().findViewById<ViewPager2>(R.id.view_pager).currentItem = page
        app.pump(500)
        // FragmentStateAdapter tags each page fragment f plus its item id, here the position; the
        // pump first lets the pager create that page.
        return settings.childFragmentManager.findFragmentByTag("f$page")!!.requireView() as RecyclerView
    }

    /**
     * Only items laid out on screen have a holder; any other index makes the !! fail.
     */
    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

    private fun title(list: RecyclerView, i: Int) = row(list, i).findViewById<TextView>(R.id.title).text.toString()

    private fun leaveToHome() {
        core.findViewById<android.view.View>(R.id.nav_id_home).performClick()
        app.pump(500)
    }

    @Test
    fun bothTabsListTheConfigsSportTypesAndSources() {
        val settings = openSettings()
        val tabs = settings.requireView().findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Sportarten", "Anbieter"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val sports = page(settings, 0)
        // Each list has one item more than its entries; for sources that extra item is the
        // feedback row used in the last test.
        assertEquals(3 + 1, sports.adapter!!.itemCount)
        assertEquals(listOf("Fußball", "Tennis", "Handball"), (0..2).map { title(sports, it) })
        val sources = page(settings, 1)
        assertEquals(3 + 1, sources.adapter!!.itemCount)
        assertEquals(listOf("Sportkanal Eins", "Sportkanal Zwei", "Regio Sport"), (0..2).map { title(sources, it) })
        assertTrue((0..2).all { row(sources, it).findViewById<CompoundButton>(R.id.checkbox).isChecked })
    }

    @Test
    fun switchingOffAndOnIsSavedAndFiltersHomeAndCalendar() {
        val sports = page(openSettings(), 0)
        row(sports, 0).performClick() // Fußball off
        assertFalse(row(sports, 0).findViewById<CompoundButton>(R.id.checkbox).isChecked)
        leaveToHome() // the page saves when it pauses

        val prefs = core.getSharedPreferences("de.lorvanix.wsesportapp_preferences_settings", 0)
        // The stored value maps each sport id to its switch, so turning off the first row stores
        // false for id 1.
        assertEquals("""{"1":false,"2":true,"3":true}""", prefs.getString("de.lorvanix.wsesportapp_sport_types", null))
        assertTrue(DataVault.getUnfilteredCalendarAssets().any { it.hasSportTypeBySportId(1) })
        assertTrue(DataVault.getFilteredCalendarAssets().isNotEmpty())
        assertFalse(DataVault.getFilteredCalendarAssets().any { it.hasSportTypeBySportId(1) })
        // Sport 1 is still in the unfiltered data but gone from the filtered calendar and from
        // every row, so the filtering comes from the switch.
        DataVault.getAvailableRowIds().forEach { id -> assertFalse(DataVault.getFilteredAssetsForRow(id).any { it.hasSportTypeBySportId(1) }) }
        // the home sport-type row no longer offers it
        val home = core.supportFragmentManager.findFragmentById(R.id.main)!!.requireView() as RecyclerView
        // first() takes the laid-out home item that has the sports button and throws if that item
        // is not on screen.
        val filterRow = (0 until home.childCount).map { home.getChildAt(it) }.first { it.findViewById<android.view.View>(R.id.btn_sports) != null }
            .findViewById<RecyclerView>(R.id.recycler_view)
        val names = (0 until filterRow.childCount).map { filterRow.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        assertEquals(listOf("Tennis", "Handball"), names)

        core.findViewById<android.view.View>(R.id.nav_id_settings).performClick()
        app.pump(500)
        // Settings is opened anew from home, so the off state below is read back, not kept from
        // the old view.
        val again = page(core.supportFragmentManager.findFragmentById(R.id.main) as FragmentSettings, 0)
        assertFalse(row(again, 0).findViewById<CompoundButton>(R.id.checkbox).isChecked)
        row(again, 0).performClick() // on again
        leaveToHome()
        assertEquals("""{"1":true,"2":true,"3":true}""", prefs.getString("de.lorvanix.wsesportapp_sport_types", null))
        assertTrue(DataVault.getFilteredCalendarAssets().any { it.hasSportTypeBySportId(1) })
    }

    @Test
    fun switchingOffTheLastSourceShowsTheMustStayOnDialog() {
        val sources = page(openSettings(), 1)
        // Turning two sources off is allowed; only the click that would leave none brings up the
        // dialog, and that switch stays on.
        row(sources, 0).performClick()
        row(sources, 1).performClick()
        assertNull(core.supportFragmentManager.findFragmentByTag(DialogFragmentSimpleText.TAG))
        row(sources, 2).performClick() // the last one on
        app.pump(300)

        val dialog = core.supportFragmentManager.findFragmentByTag(DialogFragmentSimpleText.TAG) as DialogFragmentSimpleText
        assertEquals(core.getString(R.string.text_dialog_no_setting_changes_allowed_message),
            dialog.requireView().findViewById<TextView>(R.id.text_message).text.toString())
        assertTrue(row(sources, 2).findViewById<CompoundButton>(R.id.checkbox).isChecked)
    }

    @Test
    fun showAllOpensTheCalendarForcedToThatItemEvenWhenSwitchedOff() {
        val sports = page(openSettings(), 0)
        // Tennis is row 1 and sport id 2.
        row(sports, 1).performClick() // Tennis off
        row(sports, 1).findViewById<android.view.View>(R.id.btn_show_all).performClick()
        app.pump(500)

        // Show-all forces the calendar to that sport: the header shows its name and the sport
        // filter strip is hidden.
        assertTrue(core.supportFragmentManager.findFragmentById(R.id.main) is FragmentCalendar)
        assertEquals("Tennis", core.findViewById<TextView>(R.id.navigation_bar_title).text.toString())
        assertEquals(android.view.View.GONE, core.findViewById<android.view.View>(R.id.rv_calendar_sport_types).visibility)
        // the forced calendar ignores the user's switches
        assertFalse(DataVault.getFilteredCalendarAssets().any { it.hasSportTypeBySportId(2) })
        val list = core.findViewById<RecyclerView>(R.id.rv_calendar_asset)
        // The filtered calendar lacks id 2 because the switch is off, yet the list holds at least
        // as many items as there are not-done assets of id 2, and such assets must exist.
        assertTrue(list.adapter!!.itemCount >= DataVault.getFilteredCalendarAssetsNotDoneBySportTypeId(2).size)
        assertTrue(DataVault.getFilteredCalendarAssetsNotDoneBySportTypeId(2).isNotEmpty())

        core.onBackPressed() // back on the settings, Tennis still off
        app.pump(500)
        val back = page(core.supportFragmentManager.findFragmentById(R.id.main) as FragmentSettings, 0)
        // Back on settings, the switches are unchanged, with only the second one off.
        assertEquals(listOf(true, false, true), (0..2).map { row(back, it).findViewById<CompoundButton>(R.id.checkbox).isChecked })
    }

    @Test
    fun storedSwitchesAreReadAtStartAndABrokenStoreIsDropped() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("de.lorvanix.wsesportapp_preferences_settings", 0)
        // commit() writes at once, before the app starts; the sources entry is not valid JSON, and
        // the sport entry turns off id 2 and names an id 99 that no sport has.
        prefs.edit().putString("de.lorvanix.wsesportapp_sources", "{broken").putString("de.lorvanix.wsesportapp_sport_types", """{"2":false,"99":false}""").commit()
        val sports = page(openSettings(), 0)

        // Traced: id 2 is the second sport, so only its switch is off, and id 99 adds no row; the
        // broken sources entry is removed and all sources show on.
        assertEquals(listOf(true, false, true), (0..2).map { row(sports, it).findViewById<CompoundButton>(R.id.checkbox).isChecked })
        assertFalse(prefs.contains("de.lorvanix.wsesportapp_sources"))
        val sources = page(core.supportFragmentManager.findFragmentById(R.id.main) as FragmentSettings, 1)
        assertTrue((0..2).all { row(sources, it).findViewById<CompoundButton>(R.id.checkbox).isChecked })
    }

    @Test
    fun feedbackRowOpensTheContactPage() {
        val sources = page(openSettings(), 1)
        // Row 3 is the item after the three sources; its text view takes the click, not the row.
        row(sources, 3).findViewById<android.view.View>(R.id.text).performClick()
        app.pump(500)

        val html = core.supportFragmentManager.findFragmentById(R.id.main) as FragmentHtml
        val url = shadowOf(html.requireView().findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl
        // The contact page loads with feedback data in its query, and the header shows the
        // feedback title.
        assertTrue(url, url.startsWith("http://localhost:8765/html/contact.html?feedbackData="))
        assertEquals(core.getString(R.string.more_feedback), core.findViewById<TextView>(R.id.navigation_bar_title).text.toString())
    }
}
