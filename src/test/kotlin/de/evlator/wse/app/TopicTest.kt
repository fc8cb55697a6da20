package de.evlator.wse.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.evlator.wse.AppDriver
import de.evlator.wse.data.DataVault
import de.evlator.wse.model.adapter.HomeRecyclerAdapter
import de.evlator.wse.utils.Helper
import de.lorvanix.wsesportapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TopicTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun rowTitleOpensItsBroadcastsByDay() {
        val core = app.startToCore()
        val home = core.findViewById<ViewGroup>(R.id.main).getChildAt(0) as RecyclerView
        val title = (0 until home.adapter!!.itemCount).firstNotNullOf { holderAt(home, it) as? HomeRecyclerAdapter.ViewHolderTitle }
        val rowId = DataVault.getAvailableRowIds()[0]
        val assets = DataVault.getFilteredAssetsForRow(rowId)
        assertTrue(assets.size > 1)

        title.itemView.performClick()
        assertTrue(app.waitFor { core.supportFragmentManager.findFragmentById(R.id.main) is FragmentTopic })
        app.pump(500)
        val topic = core.supportFragmentManager.findFragmentById(R.id.main)!!.requireView()
        assertEquals(DataVault.getRowById(rowId)!!.title, core.findViewById<TextView>(R.id.navigation_bar_title).text.toString())
        assertTrue(core.findViewById<View>(R.id.nav_id_home).isSelected)

        // the month of the first broadcast while its day is in the strip (from today on; none before),
        // and one day header per day before the row's broadcasts
        val first = assets.minByOrNull { it.startDate!! }!!.startDate!!
        val today = Helper.getCalendarInstance().time
        if (Helper.isSameDay(first, today) || first.after(today)) assertEquals(SimpleDateFormat("MMMM", Locale.GERMAN).format(first), topic.findViewById<TextView>(R.id.calendar_month).text.toString())
        val list = topic.findViewById<RecyclerView>(R.id.rv_calendar_asset)
        val days = assets.map { SimpleDateFormat("yyyyMMdd", Locale.GERMAN).apply { timeZone = Helper.getCalendarInstance().timeZone }.format(it.startDate!!) }.distinct()
        val types = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }
        assertEquals(assets.size, types.count { it == 1 })
        assertEquals(days.size, types.count { it == 3 })
        assertEquals(3, types[0])

        // the day strip runs from today over ten days; only days with broadcasts of the row are enabled
        val strip = topic.findViewById<RecyclerView>(R.id.rv_calendar_day)
        assertEquals(10, strip.adapter!!.itemCount)
        val day = Helper.getCalendarInstance()
        val enabled = (0 until 10).map { i ->
            holderAt(strip, i).itemView.isEnabled.also {
                assertEquals(DataVault.hasDataForRowOnDay(rowId, day.time), it)
                day.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        assertEquals("Heute", holderAt(strip, 0).itemView.findViewById<TextView>(R.id.text_day).text.toString())
        assertTrue(enabled.contains(false))
    }

    private fun holderAt(list: RecyclerView, pos: Int): RecyclerView.ViewHolder {
        list.scrollToPosition(pos)
        app.pump(150)
        return list.findViewHolderForAdapterPosition(pos)!!
    }
}
