/*
 * Drives the home screen end to end under Robolectric. Each test starts the app through an
 * AppDriver, finds the home list in the main container and scrolls items into view with item(). It
 * then clicks them and checks which fragment, external intent or vault state follows. Tests that
 * need other backend data stop the field driver and start a second one on a rewritten copy of the
 * data, stopping it in a finally block. A sport tap sets a priority in DataVault that outlives the
 * activities, so it is reset after every test.
 */
package de.evlator.wse.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.evlator.wse.AppDriver
import de.evlator.wse.data.DataVault
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver.
     */
    private val app = AppDriver()

    @After
    fun stop() {
        app.stop()
        // the sport priority outlives the activities, as in one app process: later tests start without it
        DataVault.prioritySportTypeId = 0
    }

    /**
     * Takes the first child of the main container as the home list; the cast fails while any other
     * screen is shown there.
     */
    private fun home(core: ActivityCore) = core.findViewById<ViewGroup>(R.id.main).getChildAt(0) as RecyclerView

    /** The item view at [pos] of [list], scrolled into view. */
    private fun item(list: RecyclerView, pos: Int): View {
        // scrollToPosition only requests a scroll and a holder exists once layout has run, so the
        // pump comes before the lookup; a position still not laid out gives null and the !! fails
        // the test.
        list.scrollToPosition(pos)
        app.pump(300)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun shown(core: ActivityCore) = core.supportFragmentManager.findFragmentById(R.id.main)

    @Test
    fun promotionSliderHasIndicatorAndImagePromotionOpensItsLink() {
        val core = app.startToCore()
        val promo = item(home(core), 0)
        val slider = promo.findViewById<RecyclerView>(R.id.recycler_view)
        val indicator = promo.findViewById<ViewGroup>(R.id.container_promo_indicator)

        // There is one indicator dot per promotion; the two expected states below mean the data
        // holds two promotions, with the first dot selected at start.
        assertEquals(DataVault.promotions.size, indicator.childCount)
        assertEquals(listOf(true, false), (0 until indicator.childCount).map { indicator.getChildAt(it).isSelected })
        // The smooth scroll is animated, so it gets a longer pump than a plain jump before the
        // selection moves to the second dot.
        slider.smoothScrollToPosition(1)
        app.pump(1500)
        assertEquals(listOf(false, true), (0 until indicator.childCount).map { indicator.getChildAt(it).isSelected })

        item(slider, 0).findViewById<View>(R.id.glass_plane).performClick()
        app.pump(200)
        // single() also fails if the click opened no intent or more than one.
        assertEquals("https://example.org/topspiel", app.externalIntents.single().dataString)
    }

    @Test
    fun promotionWhoseNameAndLinkAreNullShowsNoTitleAndOpensNothing() {
        app.stop()
        // The lambda gets each data file's name and text and returns the text to use; the
        // replacements only match the config's exact spacing, and a miss leaves the title set so
        // the check below fails.
        val dir = AppDriver.dataDir { name, text ->
            if (name != "config.json") text
            else text.replace("\"name\": \"Topspiel am Samstag\"", "\"name\": null").replace("\"link\": \"https://example.org/topspiel\"", "\"link\": null")
        }
        val other = AppDriver(dir)
        // The second driver is unknown to the @After method, so it is stopped here even when an
        // assertion fails.
        try {
            val slide = item(item(home(other.startToCore()), 0).findViewById(R.id.recycler_view), 0)
            assertEquals("", slide.findViewById<TextView>(R.id.title).text.toString())
            slide.findViewById<View>(R.id.glass_plane).performClick()
            other.pump(200)
            // An empty list is expected instead of single(), since a null link must open nothing
            // at all.
            assertEquals(listOf<String>(), other.externalIntents.map { it.dataString })
        } finally {
            other.stop()
        }
    }

    @Test
    fun sportTypeTapOpensCalendarOnThatSportAndSettingsButtonOpensSettings() {
        val core = app.startToCore()
        val row = item(home(core), 1)
        val sports = row.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Fußball", "Tennis", "Handball"), (0 until 3).map { item(sports, it).findViewById<TextView>(R.id.title).text.toString() })
        // the same sport tapped again after going back still opens the calendar on it
        repeat(2) {
            // The home list and sport row are looked up afresh each round instead of kept from
            // before the back press; tapping position 1, the second sport, must set priority id 2.
            item(item(home(core), 1).findViewById(R.id.recycler_view), 1).performClick()
            app.pump(500)
            assertTrue(shown(core) is FragmentCalendar)
            assertEquals(2, DataVault.prioritySportTypeId)
            core.onBackPressedDispatcher.onBackPressed()
            app.pump(500)
        }
        item(home(core), 1).findViewById<View>(R.id.btn_sports).performClick()
        app.pump(500)
        assertTrue(shown(core) is FragmentSettings)
    }

    @Test
    fun rowWhoseReloadFailsShowsNoBroadcasts() {
        val core = app.startToCore()
        // Position 3 is the broadcast list of row 10 (see the layout test below); it must show
        // items first, so that the drop to zero comes from the reported failure.
        val row = item(home(core), 3) as RecyclerView
        assertTrue(row.childCount > 0)
        // the vault reports that loading the shown row failed, and the user swipes along the row
        DataVault.sDataVaultObservable.onRowDataFailed(10L, null)
        row.scrollBy(row.width, 0)
        app.pump(300)
        assertEquals(0, row.childCount)
    }

    /** What each home item from the first row on shows: a row's title, "list" for its broadcasts, or "ad". */
    private fun shape(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { pos -> item(list, pos).let {
        when {
            it.findViewById<View>(R.id.show_all) != null -> it.findViewById<TextView>(R.id.title).text.toString()
            it.findViewById<View>(R.id.text_ph) != null -> "ad"
            it is RecyclerView -> "list"
            else -> "other"
        } }
    }

    @Test
    fun rowsShowTitlesSliderAdsEveryThreeAssetsListingAdsBetweenRowsAndShowAllOpensTopic() {
        val core = app.startToCore()
        val list = home(core)

        // Each row is a title item followed by its list; the one listing ad at position 8 sits
        // between the third and fourth rows.
        assertEquals(listOf("other", "other", "Heute live", "list", "Fußball", "list", "Tennis und Handball", "list", "ad",
            "Handball", "list"), shape(list))
        // row 10 holds 8 broadcasts: an ad after every third
        val row = item(list, 3) as RecyclerView
        // Traced: b0 b1 b2, ad, b3 b4 b5, ad, b6 b7 gives ten items with ads at 3 and 7; no ad
        // follows the last two broadcasts.
        assertEquals(10, row.adapter!!.itemCount)
        assertEquals(listOf(3, 7), (0 until 10).filter { item(row, it).findViewById<View>(R.id.text_ph) != null })

        assertEquals(View.VISIBLE, item(list, 2).findViewById<View>(R.id.show_all).visibility)
        // The whole header item is clicked, not its show-all view, and the topic opened is the row
        // listed below it, id 10.
        item(list, 2).performClick()
        app.pump(500)
        assertEquals(10L, (shown(core) as FragmentTopic).rowId)
    }

    @Test
    fun adsOpenTheirLinksInTheBrowser() {
        val core = app.startToCore()
        val list = home(core)
        val row = item(list, 3) as RecyclerView
        // the slider ads take turns along a row
        item(row, 3).performClick()
        // The three clicks share one pump and the intents are read in click order: the two in-row
        // ads, then the listing ad between rows.
        item(row, 7).performClick()
        item(list, 8).performClick()
        app.pump(200)
        assertEquals(listOf("https://example.org/ad/jersey", "https://example.org/ad/tickets", "https://example.org/ad/shop"),
            app.externalIntents.map { it.dataString })
    }

    @Test
    fun noDataItemWhenEveryRowIsEmpty() {
        app.stop()
        // a backend that lists no broadcasts at all, for rows of other ids than those loaded so far
        val dir = AppDriver.dataDir { name, text ->
            when (name) {
                "config.json" -> text.replace(Regex("\"id\": 1(\\d), \"position\""), "\"id\": 3$1, \"position\"")
                "broadcasts.json" -> "[]"
                else -> text
            }
        }
        val empty = AppDriver(dir)
        try {
            val core = empty.startToCore()
            val list = home(core)
            // Three items remain, and position 2 is a plain TextView with the no-data text, read
            // without scrolling.
            assertEquals(3, list.adapter!!.itemCount)
            assertEquals(core.getString(R.string.text_no_data), (list.findViewHolderForAdapterPosition(2)!!.itemView as TextView).text.toString())
        } finally {
            empty.stop()
        }
    }
}
