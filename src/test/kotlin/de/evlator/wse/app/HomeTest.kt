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
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    private fun home(core: ActivityCore) = core.findViewById<ViewGroup>(R.id.main).getChildAt(0) as RecyclerView

    /** The item view at [pos] of [list], scrolled into view. */
    private fun item(list: RecyclerView, pos: Int): View {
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

        assertEquals(DataVault.promotions.size, indicator.childCount)
        assertEquals(listOf(true, false), (0 until indicator.childCount).map { indicator.getChildAt(it).isSelected })
        slider.smoothScrollToPosition(1)
        app.pump(1500)
        assertEquals(listOf(false, true), (0 until indicator.childCount).map { indicator.getChildAt(it).isSelected })

        item(slider, 0).findViewById<View>(R.id.glass_plane).performClick()
        app.pump(200)
        assertEquals("https://example.org/topspiel", app.externalIntents.single().dataString)
    }

    @Test
    fun sportTypeTapOpensCalendarOnThatSportAndSettingsButtonOpensSettings() {
        val core = app.startToCore()
        val row = item(home(core), 1)
        val sports = row.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, sports.adapter!!.itemCount)
        item(sports, 1).performClick()
        app.pump(500)
        assertTrue(shown(core) is FragmentCalendar)
        assertEquals(2, DataVault.prioritySportTypeId)

        core.onBackPressedDispatcher.onBackPressed()
        app.pump(500)
        item(home(core), 1).findViewById<View>(R.id.btn_sports).performClick()
        app.pump(500)
        assertTrue(shown(core) is FragmentSettings)
    }
}
