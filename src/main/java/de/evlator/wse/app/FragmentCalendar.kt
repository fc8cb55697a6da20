/*
 * Shows a calendar made of three lists: an optional sport-type filter list, a list of calendar
 * assets, and a day strip. A forced sport type id or source id comes from the saved state or the
 * arguments. When one is set, it hides the filter list, is handed to the asset adapter and picks
 * the header title. Scrolling the asset list moves the day strip's selection to the date of the
 * first visible asset. Day-strip callbacks either centre the chosen day in the strip or scroll the
 * asset list to that day's first item. An adapter observer keeps the empty view in step with the
 * asset count.
 */
package de.evlator.wse.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.data.Settings
import de.evlator.wse.model.adapter.CalendarAssetRecyclerAdapter
import de.evlator.wse.model.adapter.CalendarDayRecyclerAdapter
import de.evlator.wse.model.adapter.FilterSportTypeRecyclerAdapter
import de.evlator.wse.model.listener.ICalendarDaySelectedCallback
import java.text.SimpleDateFormat
import java.util.Locale

class FragmentCalendar : AbstractFragment(), ICalendarDaySelectedCallback {

    /**
     * A value of 0 means no sport type is forced. Any other value hides the filter list and sets
     * the header title.
     */
    private var forcedSportTypeId: Int = 0
    /**
     * The string "0" means no source is forced. It is compared with != as a string, not as a
     * number.
     */
    private var forcedSourceId: String = "0"
    private var viewEmpty: View? = null
    private var rvCalendarSportTypes: RecyclerView? = null
    private var rvCalendarAsset: RecyclerView? = null
    private var rvCalendarDay: RecyclerView? = null

    /**
     * Every kind of change is routed into onChanged, so any insert, remove, move or update on the
     * asset adapter recomputes the empty view.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            checkEmpty()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            onChanged()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            onChanged()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            onChanged()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            onChanged()
        }
    }

    /**
     * Saved state takes priority over arguments. With neither, both fields keep their defaults of
     * 0 and "0", because newInstance only writes arguments when something is forced.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            forcedSportTypeId = savedInstanceState.getInt(ARG_FORCED_SPORT_TYPE_ID, 0)
            forcedSourceId = savedInstanceState.getString(ARG_FORCED_SOURCE_ID, "0")
        } else {
            arguments?.let {
                forcedSportTypeId = it.getInt(ARG_FORCED_SPORT_TYPE_ID, 0)
                forcedSourceId = it.getString(ARG_FORCED_SOURCE_ID, "0")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        TAG_TRACKING = "Calendar"
        return inflater.inflate(
            R.layout.fragment_calendar_v2,
            container,
            false
        )
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        viewEmpty = layout.findViewById(R.id.empty)

        // The filter list is wired up only when nothing is forced. When it is hidden,
        // rvCalendarSportTypes stays null, so onDestroy skips it.
        layout.findViewById<View>(R.id.rv_calendar_sport_types)?.let {
            if (it is RecyclerView) {
                if ((forcedSportTypeId != 0) || (forcedSourceId != "0")) {
                    it.isVisible = false
                } else {
                    it.adapter = FilterSportTypeRecyclerAdapter(TAG)
                    it.setHasFixedSize(true)
                    rvCalendarSportTypes = it
                }
            }
        }

        layout.findViewById<View>(R.id.rv_calendar_asset)?.let {
            if (it is RecyclerView) {
                // The forced ids are copied into the adapter only once, when it is created.
                it.adapter = CalendarAssetRecyclerAdapter(TAG).apply {
                    forcedSportTypeId = this@FragmentCalendar.forcedSportTypeId
                    forcedSourceId = this@FragmentCalendar.forcedSourceId
                }
                it.adapter?.registerAdapterDataObserver(adapterDataObserver)
                // With PREVENT_WHEN_EMPTY, the RecyclerView holds back restoring its scroll
                // position until the asset adapter has items.
                it.adapter?.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                rvCalendarAsset = it
                // On every scroll, the first visible position is read. A negative value, meaning
                // nothing is visible, is ignored. The item's date is converted from milliseconds
                // to seconds before it is passed to the day strip.
                it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()?.let min@{ minPos ->
                            if (minPos < 0) return@min
                            (recyclerView.adapter as? CalendarAssetRecyclerAdapter)?.getDateOfItemAtPos(minPos)?.let { date ->
                                (rvCalendarDay?.adapter as? CalendarDayRecyclerAdapter)?.setSelectedDateFromExtern((date.time / 1000).toInt())
                            }
                        }
                    }
                })
            }
        }

        // This must run after the asset block, because the day adapter is built with the asset
        // adapter read from rvCalendarAsset. If the asset list was not found, it receives null.
        layout.findViewById<View>(R.id.rv_calendar_day)?.let {
            if (it is RecyclerView) {
                it.adapter = CalendarDayRecyclerAdapter(rvCalendarAsset?.adapter as? CalendarAssetRecyclerAdapter).apply {
                    daySelectCallback = this@FragmentCalendar
                }
                rvCalendarDay = it
            }
        }
    }

    /**
     * The state is stored under the same keys as the arguments, so onCreate and
     * onViewStateRestored read either source the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ARG_FORCED_SPORT_TYPE_ID, forcedSportTypeId)
        outState.putString(ARG_FORCED_SOURCE_ID, forcedSourceId)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            forcedSportTypeId = savedInstanceState.getInt(ARG_FORCED_SPORT_TYPE_ID, 0)
            forcedSourceId = savedInstanceState.getString(ARG_FORCED_SOURCE_ID, "0")
        }
    }

    /**
     * A forced sport type takes precedence over a forced source. If the lookup returns null, the
     * title is left unchanged. checkEmpty runs here because the observer only fires on data
     * changes.
     */
    override fun onResume() {
        super.onResume()
        when {
            forcedSportTypeId != 0 -> {
                Settings.getSportTypeBySportId(forcedSportTypeId)?.let {
                    coreActivity?.setHeaderBarTitle(it.name)
                }
            }
            forcedSourceId != "0" -> {
                Settings.getSourceById(forcedSourceId)?.let {
                    coreActivity?.setHeaderBarTitle(it.name)
                }
            }
            else -> {
                coreActivity?.setHeaderBarTitle(getString(R.string.nav_text_calendar))
            }
        }
        checkEmpty()
    }

    /**
     * The adapters are detached two seconds later through posted runnables, each of which keeps
     * its own view reference. The fields themselves are nulled at once. The asset adapter's
     * observer is unregistered before that adapter is dropped.
     */
    override fun onDestroy() {
        rvCalendarDay?.let {
            it.postDelayed({
                it.adapter = null
            }, 2000L)
        }
        rvCalendarAsset?.let {
            it.postDelayed({
                it.adapter?.unregisterAdapterDataObserver(adapterDataObserver)
                it.adapter = null
            }, 2000L)
        }
        rvCalendarSportTypes?.let {
            it.postDelayed({
                it.adapter = null
            }, 2000L)
        }
        rvCalendarAsset = null
        rvCalendarDay = null
        rvCalendarSportTypes = null
        super.onDestroy()
    }

    /**
     * The empty view is shown when the asset list or its adapter is missing, or when it has zero
     * items. Nothing happens if there is no empty view.
     */
    private fun checkEmpty() {
        viewEmpty?.let { empty ->
            val itemCount = rvCalendarAsset?.let {
                it.adapter?.itemCount ?: 0
            } ?: 0
            empty.isVisible = (itemCount <= 0)
        }
    }

    /**
     * dateInSec is in seconds. Multiplying by 1000L widens it to Long before conversion to
     * milliseconds, and the month name is formatted in German. Zero or negative values clear the
     * label.
     */
    private fun updateMonth(dateInSec: Int) {
        view?.let { it ->
            if (dateInSec > 0) {
                it.findViewById<View>(R.id.calendar_month)?.let {
                    if (it is TextView) {
                        it.text = SimpleDateFormat("MMMM", Locale.GERMAN).format(dateInSec * 1000L)
                    }
                }
            } else {
                it.findViewById<View>(R.id.calendar_month)?.let {
                    if (it is TextView) {
                        it.text = null
                    }
                }
            }
        }
    }

    override fun onCalendarDaySelected(dateInSec: Int) {
        // no callback
    }

    /**
     * Scrolls the day strip so the chosen day sits about in its centre. This requires the day
     * adapter to be set, because the as Int cast needs a non-null index. A negative index means
     * the date is not in the strip.
     */
    override fun onCalendarDaySelectedScrollDay(dateInSec: Int) {
        val itemIdx = (rvCalendarDay?.adapter as? CalendarDayRecyclerAdapter)?.getItemIdxForDate(dateInSec) as Int
        if (itemIdx >= 0) {
            updateMonth(dateInSec)
            // 1. Schritt: Zentrierung
            val screenCenterOffset = ((rvCalendarDay?.width ?: 0) * 0.5f).toInt()
            val decorationOffset = resources.getDimensionPixelOffset(R.dimen.fragment_calendar_day_decoration_offset)
            val elementSize = resources.getDimensionPixelOffset(R.dimen.fragment_calendar_day_element_size)
            val elementHalf = (elementSize * 0.5f).toInt()
            // 2. Schritt: Anzahl der Dekorierungen bis zur Mitte zählen
            var decorationCount = 1
            // Example: width 1000, decoration 10, element 100 gives a centre of 500, a
            // half-element of 50 and remaining = 440.
            var remaining = screenCenterOffset - decorationOffset - elementHalf
            // Each pass removes one element and one decoration. With 440, afterElement runs 340,
            // 230, 120, 10, so decorationCount grows from 1 to 5 and the loop stops when remaining
            // reaches 0.
            while (remaining > 0) {
                val afterElement = remaining - elementSize
                if (afterElement < decorationOffset) {
                    break
                }
                decorationCount++
                remaining = afterElement - decorationOffset
            }
            // Continuing the example: 500 - 5 × 10 - 50 = 400 pixels from the strip's start edge.
            val scrollOffset = screenCenterOffset - decorationCount * decorationOffset - elementHalf
            (rvCalendarDay?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(itemIdx, scrollOffset)
        }
    }

    /**
     * Puts the first asset of the given day at the top of the asset list. As with the day strip,
     * the as Int cast needs the asset adapter to be present. A negative position means that day
     * has no items.
     */
    override fun onCalendarDaySelectedScrollAsset(dateInSec: Int) {
        val itemIdx = (rvCalendarAsset?.adapter as? CalendarAssetRecyclerAdapter)?.getPositionForFirstItemOnDay(dateInSec) as Int
        if (itemIdx >= 0) {
            (rvCalendarAsset?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(itemIdx, 0)
        }
    }

    companion object {
        /**
         * These keys serve both as fragment argument keys and as saved-state keys.
         */
        const val ARG_FORCED_SPORT_TYPE_ID = "a"
        const val ARG_FORCED_SOURCE_ID = "b"
        const val TAG = "FragmentCalendar"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param forcedSportTypeId The SportTypeId forced to. Pass 0 for using no forced ID.
         * @param forcedSourceId The SourceId forced to. Pass "0" for using no forced ID.
         * @return A new instance of fragment FragmentCalendar.
         */
        fun newInstance(
            forcedSportTypeId: Int = 0,
            forcedSourceId: String = "0"
        ) =
            FragmentCalendar().apply {
                // Arguments are attached only when at least one value differs from its default.
                // Otherwise onCreate finds no arguments and keeps 0 and "0".
                if ((forcedSportTypeId != 0) || (forcedSourceId != "0")) {
                    arguments = Bundle().apply {
                        putInt(ARG_FORCED_SPORT_TYPE_ID, forcedSportTypeId)
                        putString(ARG_FORCED_SOURCE_ID, forcedSourceId)
                    }
                }
            }
    }
}
