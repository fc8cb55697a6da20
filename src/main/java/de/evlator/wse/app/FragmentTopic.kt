/*
 * Shows the entries of one DataVault row in two linked lists, a day list and an asset list, and
 * shows an empty view while the asset list has no items. The row id comes from the fragment
 * arguments and passes through the rowId setter, which pushes it into both adapters and the header
 * title. Scrolling the asset list marks the date of its first visible item in the day adapter. The
 * day adapter gets this fragment as its callback, through which a day can be centred, the month
 * label set or the asset list moved to that day. Dates move between the parts as Int seconds since
 * the epoch.
 */
package de.evlator.wse.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.data.DataVault
import de.evlator.wse.model.adapter.TopicAssetRecyclerAdapter
import de.evlator.wse.model.adapter.TopicDayRecyclerAdapter
import de.evlator.wse.model.listener.ICalendarDaySelectedCallback
import de.evlator.wse.utils.Log
import java.text.SimpleDateFormat
import java.util.Locale

class FragmentTopic : AbstractFragment(), ICalendarDaySelectedCallback {

    /**
     * Starts at -1 so that the first assignment in onViewCreated, 0 or a real id, counts as a
     * change.
     */
    internal var rowId: Long = -1L
        set(value) {
            // Only a new id sends the asset list back to the top, but every assignment, even of
            // the same value, forwards the id to both adapters and refreshes the title.
            if (value != field) {
                field = value
                rvTopicAsset?.scrollToPosition(0)
            }
            (rvTopicDay?.adapter as? TopicDayRecyclerAdapter)?.rowId = value
            (rvTopicAsset?.adapter as? TopicAssetRecyclerAdapter)?.rowId = value
            updateHeaderBarTitle()
        }

    private var rvTopicDay: RecyclerView? = null
    private var rvTopicAsset: RecyclerView? = null

    private var viewEmpty: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // TAG_TRACKING is an AbstractFragment property; it is set here before the layout is
        // inflated.
        TAG_TRACKING = "Topic"
        return inflater.inflate(R.layout.fragment_topic, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        viewEmpty = layout.findViewById(R.id.empty)

        (layout.findViewById<View>(R.id.rv_calendar_day) as? RecyclerView)?.apply {
            // The day adapter keeps this fragment as its callback, which ties the day list to the
            // asset list through the onCalendarDaySelected* methods below.
            adapter = TopicDayRecyclerAdapter().apply {
                daySelectCallback = this@FragmentTopic
            }
            rvTopicDay = this
        }

        (layout.findViewById<View>(R.id.rv_calendar_asset) as? RecyclerView)?.apply {
            adapter = TopicAssetRecyclerAdapter(TAG)

            // Every data change in the asset adapter re-runs checkEmpty through
            // adapterDataObserver.
            adapter?.registerAdapterDataObserver(adapterDataObserver)
            // Saved scroll state is only restored once the asset adapter has items, so a list that
            // fills late still gets its old position.
            adapter?.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            rvTopicAsset = this
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    (recyclerView.layoutManager as? LinearLayoutManager)?.let { manager ->
                        val posFirst = manager.findFirstVisibleItemPosition()
                        // findFirstVisibleItemPosition returns a negative value when nothing is
                        // laid out, so no date is sent then.
                        if (posFirst >= 0) {
                            (recyclerView.adapter as? TopicAssetRecyclerAdapter)?.let { assetAdapter ->
                                assetAdapter.getDateOfItemAtPos(posFirst)?.let { date ->
                                    Log.e(TAG, "date: $date")
                                    (rvTopicDay?.adapter as? TopicDayRecyclerAdapter)?.apply {
                                        // The Date's milliseconds are divided by 1000 to give the
                                        // Int seconds that the day adapter works with.
                                        setSelectedDateFromExtern((date.time / 1000L).toInt())
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }

        // Assigned last so that the setter finds both adapters and can hand them the id. If there
        // are no arguments, the id is 0.
        rowId = arguments?.getLong(ARG_ROW_ID) ?: 0L
    }

    override fun onResume() {
        super.onResume()
        updateHeaderBarTitle()
        checkEmpty()
    }

    private fun updateHeaderBarTitle() {
        coreActivity?.run {
            // A row that DataVault cannot find gives a null title.
            setHeaderBarTitle(DataVault.getRowById(rowId)?.title)
        }
    }

    override fun onDestroyView() {
        // The posted lambdas keep their own RecyclerView, so they still run after the fields below
        // are set to null.
        rvTopicDay?.apply {
            // Release the adapter delayed
            postDelayed({ adapter = null }, 2000L)
        }
        rvTopicAsset?.apply {
            // Release the adapter delayed
            postDelayed({ adapter?.unregisterAdapterDataObserver(adapterDataObserver); adapter = null }, 2000L)
        }
        // From here on checkEmpty sees no adapter and counts 0 items.
        rvTopicDay = null
        rvTopicAsset = null
        super.onDestroyView()
    }

    private fun checkEmpty() {
        viewEmpty?.apply {
            // A missing list or adapter counts as 0 items, so the empty view is shown.
            val size = rvTopicAsset?.adapter?.itemCount ?: 0
            visibility = if (size > 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * All kinds of change, whether whole, range, insert, remove or move, end up in one checkEmpty
     * call.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = checkEmpty()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onChanged()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onChanged()
    }

    /**
     * Herausfinden, ob ein Monats TextView vorhanden ist und dann den Monat entweder setzen oder leeren
     */
    private fun updateMonth(dateInSec: Int) {
        val root = view ?: return
        // A value of 0 or less clears the month label, otherwise it shows the full German month
        // name of that second.
        if (dateInSec > 0) {
            (root.findViewById<View>(R.id.calendar_month) as? TextView)?.apply {
                text = SimpleDateFormat("MMMM", Locale.GERMAN).format(dateInSec * 1000L)
            }
        } else {
            (root.findViewById<View>(R.id.calendar_month) as? TextView)?.apply {
                text = null
            }
        }
    }

    override fun onCalendarDaySelectedScrollDay(dateInSec: Int) {
        // getItemIdxForDate gives the day's position in the day list, and a negative result skips
        // both the month update and the scroll.
        val posToScroll = (rvTopicDay?.adapter as? TopicDayRecyclerAdapter)?.getItemIdxForDate(dateInSec) as Int
        if (posToScroll >= 0) {
            updateMonth(dateInSec)

            // Scroll day calendar
            val screenCenter = (rvTopicDay?.width ?: 0).times(0.5F)
            val decorationOffset = resources.getDimensionPixelOffset(R.dimen.fragment_calendar_day_decoration_offset)
            val elementSize = resources.getDimensionPixelOffset(R.dimen.fragment_calendar_day_element_size)
            val elementHalf = (elementSize * 0.5F).toInt()

            // Count the decoration gaps left of the centred day
            var offset = screenCenter.toInt() - decorationOffset - elementHalf
            // Counts the day slots and decoration gaps that fit left of centre, so that
            // decorationCount gaps are subtracted below. With a 1080 px list, an 8 px gap and 100
            // px days: 540-8-50=482 leaves 5 gaps, so the offset is 540-40-50=450.
            var decorationCount = 1
            while (offset > 0) {
                offset -= elementSize
                // Stops before subtracting a gap that no longer fits, so decorationCount counts
                // only the gaps that lie fully left of the centre.
                if (offset < decorationOffset) break
                offset -= decorationOffset
                decorationCount++
            }
            // The result is the pixel offset from the list's start at which the chosen day is
            // placed, roughly centred.
            offset = screenCenter.toInt() - (decorationCount * decorationOffset) - elementHalf

            (rvTopicDay?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(posToScroll, offset)
        }
    }

    override fun onCalendarDaySelectedScrollAsset(dateInSec: Int) {
        // The asset list scrolls so that the first item of that day sits at the top edge, with
        // offset 0. A negative position leaves the list where it is.
        val posToSet = (rvTopicAsset?.adapter as? TopicAssetRecyclerAdapter)?.getPositionForFirstItemOnDay(dateInSec) as Int
        if (posToSet >= 0) {
            (rvTopicAsset?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(posToSet, 0)
        }
    }

    /**
     * Plain selection needs no action here, since scrolling is done by the two methods above.
     */
    override fun onCalendarDaySelected(dateInSec: Int) {}

    // ==============================================================================================
    // Instance Creation
    // ==============================================================================================

    companion object {

        /**
         * Bundle key under which newInstance stores the row id that onViewCreated reads.
         */
        private const val ARG_ROW_ID = "arg_row_id"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of [FragmentTopic].
         */
        fun newInstance(rowId: Long) = FragmentTopic().apply {
            // The id goes into the arguments and not into a field, so that onViewCreated can read
            // it back from there.
            arguments = Bundle().apply {
                putLong(ARG_ROW_ID, rowId)
            }
        }

        const val TAG = "FragmentTopic"

    }

}
