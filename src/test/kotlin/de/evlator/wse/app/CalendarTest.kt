/*
 * Runs the whole app through AppDriver against the local data server. It opens the calendar tab
 * and checks the day strip, month label, broadcast list, sport filter and forced variants against
 * what DataVault returns. Each test instance starts its own driver in a field initialiser and
 * stops it after the test. core is set the first time open runs, or directly by a test. Holders
 * are read only after scrolling to their position and pumping, because a RecyclerView has holders
 * only for items it has bound.
 */
package de.evlator.wse.app

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.evlator.wse.AppDriver
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.model.adapter.CalendarAssetRecyclerAdapter
import de.evlator.wse.utils.Helper
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    /**
     * Binds the server port when the test instance is created; stop releases it.
     */
    private val app = AppDriver()
    private lateinit var core: ActivityCore

    @After
    fun stop() = app.stop()

    @Test
    fun dayStripMonthAndBroadcastsFollowEachOther() {
        val screen = open { core.findViewById<View>(R.id.nav_id_calendar).performClick() }
        assertEquals(core.getString(R.string.nav_text_calendar), header())
        assertTrue(core.findViewById<View>(R.id.nav_id_calendar).isSelected)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rv_calendar_sport_types).visibility)

        // broadcasts not over yet (the first may have begun the day before the strip's first day)
        val list = screen.findViewById<RecyclerView>(R.id.rv_calendar_asset)
        // Expected broadcasts are DataVault's filtered, not-done list cut at the calendar's end
        // date by shown.
        val shown = shown(DataVault.getFilteredCalendarAssetsNotDone())
        // Day keys use the app calendar's time zone, so broadcasts near midnight are grouped the
        // way the app groups them.
        val dayOf = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).apply { timeZone = Helper.getCalendarInstance().timeZone }
        val monthOf = SimpleDateFormat("MMMM", Locale.GERMAN)

        // today .. today+9, enabled where a broadcast starts that day, the first broadcast's day selected
        val strip = screen.findViewById<RecyclerView>(R.id.rv_calendar_day)
        // The strip holds ten days, each checked below.
        assertEquals(10, strip.adapter!!.itemCount)
        val days = (0 until 10).map(::stripDay)
        // Each day must be enabled exactly when hasCalendarDataDay says so. The flags are kept so
        // a target day can be picked later.
        val enabled = days.mapIndexed { i, day -> holderAt(strip, i).itemView.isEnabled.also { assertEquals(DataVault.hasCalendarDataDay(day), it) } }
        // This is -1 when the first broadcast began before today. Then no day is selected, which
        // selected also reports as -1, and the month check is skipped.
        val firstIdx = days.indexOfFirst { Helper.isSameDay(it, shown[0].startDate!!) }
        assertEquals(firstIdx, selected(strip))
        val month = screen.findViewById<TextView>(R.id.calendar_month)
        if (firstIdx >= 0) assertEquals(monthOf.format(shown[0].startDate!!), month.text.toString())

        // under a header per day, a listing ad after every third
        val types = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }
        assertEquals(shown.size, types.count { it == 1 })
        // For example, 10 broadcasts give (10 - 1) / 3 = 3 ads, after the 3rd, 6th and 9th. With 9
        // broadcasts there are 2 ads, so none follows the last one.
        assertEquals((shown.size - 1) / 3, types.count { it == 2 })
        assertEquals(shown.map { dayOf.format(it.startDate!!) }.distinct().size, types.count { it == 3 })
        // Item 0 is the first day header, and its text ends with that day's date.
        assertTrue((holderAt(list, 0).itemView.findViewById<TextView>(R.id.text).text).endsWith(dayOf.format(shown[0].startDate!!)))

        // tapping a later day scrolls the list to its first broadcast, selects it and shows its month
        val target = enabled.withIndex().first { it.index >= 2 && it.value }.index
        holderAt(strip, target).itemView.performClick()
        app.pump(300)
        val assets = list.adapter as CalendarAssetRecyclerAdapter
        // The first visible item, header or tile, must belong to the tapped day.
        val top = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        assertTrue(Helper.isSameDay(days[target], assets.getDateOfItemAtPos(top)!!))
        assertEquals(target, selected(strip))
        assertEquals(monthOf.format(days[target]), month.text.toString())

        // scrolling the list back to the top moves the selection back to the first broadcast's day
        list.scrollBy(0, -100_000)
        app.pump(300)
        assertEquals(firstIdx, selected(strip))

        // a broadcast tile opens its detail under the calendar tab
        holderAt(list, types.indexOf(1)).itemView.performClick()
        // The tapped tile is the first broadcast, at the first position of type 1, and its detail
        // replaces the calendar in R.id.main.
        assertTrue(app.waitFor { top() is FragmentDetail })
        assertEquals(shown[0].id, (top() as FragmentDetail).asset!!.id)
        // The calendar tab stays selected while its detail is shown.
        assertTrue(core.findViewById<View>(R.id.nav_id_calendar).isSelected)
    }

    @Test
    fun sportTypeFilterPrioritisesClearsAndOpensSettings() {
        val screen = open { core.findViewById<View>(R.id.nav_id_calendar).performClick() }
        val filter = screen.findViewById<RecyclerView>(R.id.rv_calendar_sport_types)
        // Reads each filter item's title in adapter order.
        val names = (0 until filter.adapter!!.itemCount).map { holderAt(filter, it).itemView.findViewById<TextView>(R.id.title).text.toString() }
        // "Alle" first, the three sport types of the server data, then the entry that opens
        // settings.
        assertEquals(listOf("Alle", "Fußball", "Tennis", "Handball", "Deine Sportarten auswählen"), names)
        // With no priority set, "Alle" is the activated item.
        assertTrue(holderAt(filter, 0).itemView.isActivated)

        val list = screen.findViewById<RecyclerView>(R.id.rv_calendar_asset)
        // The item count with no priority, compared again after the priority is cleared.
        val all = list.adapter!!.itemCount
        // Position 2 is Tennis, whose sport type id in this data is 2.
        holderAt(filter, 2).itemView.performClick()
        app.pump(300)
        assertEquals(2, DataVault.prioritySportTypeId)
        assertTrue(holderAt(filter, 2).itemView.isActivated)
        assertFalse(holderAt(filter, 0).itemView.isActivated)
        // Only Tennis broadcasts may remain as tiles.
        val tennis = shown(DataVault.getFilteredCalendarAssetsNotDone()).filter { it.hasSportTypeBySportId(2) }
        val types = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }
        assertEquals(tennis.size, types.count { it == 1 })

        // the selected sport again clears the priority
        holderAt(filter, 2).itemView.performClick()
        app.pump(300)
        // 0 means no priority, and the list returns to its full length.
        assertEquals(0, DataVault.prioritySportTypeId)
        assertEquals(all, list.adapter!!.itemCount)
        assertTrue(holderAt(filter, 0).itemView.isActivated)

        // The last entry opens settings.
        holderAt(filter, 4).itemView.performClick()
        assertTrue(app.waitFor { top() is FragmentSettings })
    }

    @Test
    fun calendarForcedToOneSportOrSourceHidesTheFilter() {
        // Started here because both show actions below call core directly.
        app.startToCore().also { core = it }
        // Each case gives the way to open the calendar, the expected header, and which broadcasts
        // should remain.
        for ((show, name, keep) in listOf(
            Triple({ core.onShowCalendar(forcedSportTypeId = 3) }, "Handball", { a: BroadcastAsset -> a.hasSportTypeBySportId(3) }),
            Triple({ core.onShowCalendar(forcedSource = "src-3") }, "Regio Sport", { a: BroadcastAsset -> a.sourceId == "src-3" }))) {
            val screen = open(show)
            assertEquals(name, header())
            assertEquals(View.GONE, screen.findViewById<View>(R.id.rv_calendar_sport_types).visibility)
            // Expected broadcasts start from the unfiltered list and are narrowed only by the
            // forced sport or source.
            val expected = shown(DataVault.getUnfilteredCalendarAssetsNotDone()).filter(keep)
            val list = screen.findViewById<RecyclerView>(R.id.rv_calendar_asset)
            assertEquals(expected.size, (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == 1 })
            val strip = screen.findViewById<RecyclerView>(R.id.rv_calendar_day)
            // A strip day is enabled exactly when an expected broadcast starts on it.
            for (i in 0 until 10) {
                assertEquals(expected.any { Helper.isSameDay(it.startDate!!, stripDay(i)) }, holderAt(strip, i).itemView.isEnabled)
            }
        }
    }

    @Test
    fun aBroadcastAWeekAfterThePreviousOneGetsItsOwnDayHeader() {
        // Stops the shared driver first, because the second driver binds the same port.
        app.stop()
        // two broadcasts on the same weekday, a week apart, none between them
        val dir = AppDriver.dataDir { name, text ->
            if (name != "broadcasts.json") text
            else listOf(60, 60 + 7 * 24 * 60).joinToString(",", "[", "]") {
                "{\"rows\": [10], \"start\": $it, \"end\": ${it + 90}, \"asset\": {\"assetId\": \"w$it\", \"sourceId\": \"src-1\", \"genreBroad\": [\"1001\"]}}"
            }
        }
        // startServer retries while the port is held, then binds it for this driver.
        val week = AppDriver(dir)
        try {
            core = week.startToCore()
            core.findViewById<View>(R.id.nav_id_calendar).performClick()
            assertTrue(week.waitFor { top() is FragmentCalendar })
            week.pump(800)
            val list = top()!!.requireView().findViewById<RecyclerView>(R.id.rv_calendar_asset)
            // Header, tile, header, tile: the two same-weekday broadcasts a week apart get two
            // separate day headers.
            assertEquals(listOf(3, 1, 3, 1), (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) })
        } finally {
            // In finally so the port is released even when an assertion fails.
            week.stop()
        }
    }

    /** Starts the app, does [action] and returns the calendar's view once it is on top. */
    private fun open(action: () -> Unit): View {
        // The first call starts the app; later calls reuse the running core.
        if (!::core.isInitialized) core = app.startToCore()
        // Kept so the wait below needs a new calendar fragment, not the one already on top.
        val before = top()
        action()
        assertTrue(app.waitFor { top() is FragmentCalendar && top() !== before })
        // Gives the lists time to bind before their views are read.
        app.pump(800)
        return top()!!.requireView()
    }

    /**
     * The fragment in the R.id.main container, or null if there is none.
     */
    private fun top(): Fragment? = core.supportFragmentManager.findFragmentById(R.id.main)

    private fun header() = core.findViewById<TextView>(R.id.navigation_bar_title).text.toString()

    /**
     * before is strict, so a broadcast starting exactly at getCalendarDateMax is left out.
     */
    private fun shown(assets: List<BroadcastAsset>) = assets.filter { it.startDate!!.before(DataVault.getCalendarDateMax()) }

    /** The strip's day [i] days after today. */
    private fun stripDay(i: Int) = Helper.getCalendarInstance().apply { add(Calendar.DAY_OF_YEAR, i) }.time

    /** The strip's selected day, -1 for none. */
    private fun selected(strip: RecyclerView) = (0 until 10).indexOfFirst { holderAt(strip, it).itemView.isSelected }

    /**
     * Scrolling first binds the item. Without it findViewHolderForAdapterPosition may return null,
     * and !! then throws.
     */
    private fun holderAt(list: RecyclerView, pos: Int): RecyclerView.ViewHolder {
        list.scrollToPosition(pos)
        app.pump(150)
        return list.findViewHolderForAdapterPosition(pos)!!
    }
}
