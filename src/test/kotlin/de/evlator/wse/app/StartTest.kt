package de.evlator.wse.app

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
class StartTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun splashLoadsConfigRowsAndCalendarThenShowsHome() {
        val core = app.startToCore()

        // cold start: the first splash hands over to a fresh one, which loads everything
        assertEquals(listOf("ActivitySplash", "ActivitySplash", "ActivityCore"), app.activities.map { it.get().javaClass.simpleName })
        assertEquals(core.getString(R.string.header_text_home), core.findViewById<TextView>(R.id.navigation_bar_title).text.toString())
        assertTrue(DataVault.getFilteredCalendarAssets().isNotEmpty())
        DataVault.getAvailableRowIds().forEach { assertTrue(DataVault.getFilteredAssetsForRow(it).isNotEmpty()) }
        // promotions, sport types, and a title and list per row
        val home = core.findViewById<ViewGroup>(R.id.main).getChildAt(0) as RecyclerView
        assertTrue(home.adapter!!.itemCount >= 2 + 2 * DataVault.getAvailableRowIds().size)
    }
}
