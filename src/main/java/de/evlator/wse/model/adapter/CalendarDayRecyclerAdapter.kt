/*
 * Lists one item per calendar day between the DataVault's minimum and maximum calendar dates, each
 * set to noon, and tracks one selected day as seconds since the epoch. The adapter registers a
 * DataVault observer when it is attached to its first RecyclerView and drops it after the last one
 * detaches. Each data change rebuilds the day list and notifies only the ranges that changed. Day
 * holders reach their adapter through the parent RecyclerView, both to read the selection while
 * binding and to report clicks. A selection change redraws the visible holders in every attached
 * RecyclerView and may notify the day-select callback.
 */
package de.evlator.wse.model.adapter

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.data.DataVault
import de.evlator.wse.model.listener.ICalendarDaySelectedCallback
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.Helper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The optional asset adapter is handed to every holder and decides which days are enabled. Without
 * it, every bound day is disabled.
 */
class CalendarDayRecyclerAdapter internal constructor(private val calendarAssetAdapter: CalendarAssetRecyclerAdapter?) : RecyclerView.Adapter<CalendarDayRecyclerAdapter.ViewHolderBase>() {
    abstract class ViewHolderBase internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        internal open fun update(item: ItemBase?) {}

        internal open fun updateSelf() {}

        internal open fun reset() {}
    }

    class ViewHolderDay internal constructor(v: View, val assetAdapter: CalendarAssetRecyclerAdapter?) : ViewHolderBase(v) {
        private val textDay = v.findViewById<View>(R.id.text_day) as? TextView

        private val textDate = v.findViewById<View>(R.id.text_date) as? TextView

        private var inDate: Date? = null

        /**
         * A click counts only while the view is enabled, that is, while the asset adapter has data
         * for the bound day.
         */
        init {
            v.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (view.isEnabled) {
                        var parent = v.parent
                        val rv = if (parent is RecyclerView) parent else null
                        val rva = if (null != rv) rv.adapter else null
                        val adapter = if (rva is CalendarDayRecyclerAdapter) rva else null

                        if (null != adapter) {
                            val inDate = inDate
                            // An unbound holder sends -1000 / 1000 = -1, which is the same value
                            // the adapter uses for "nothing selected".
                            adapter.setSelectedDateFromIntern(((if (null != inDate) inDate.time else -1000L) / 1000).toInt())
                        }
                    }
                }
            })
        }

        override fun update(item: CalendarDayRecyclerAdapter.ItemBase?) {
            if (null != item) {
                update(item.date)
            } else {
                reset()
            }
        }

        private fun update(date: Date?) {
            if (null != date) {
                inDate = date
                // The enabled state is recomputed on every bind because holders are reused for
                // other days.
                itemView.setEnabled(if (null != assetAdapter) assetAdapter.hasCalendarDataDay(date) else false)

                val parent = itemView.parent
                val rv = if (parent is RecyclerView) parent else null
                val rva = if (null != rv) rv.adapter else null
                val adapter = if (rva is CalendarDayRecyclerAdapter) rva else null

                // The adapter's selectedDate is compared in whole seconds with the item date, and
                // item dates are always noon. A selection taken at any other time of day therefore
                // highlights nothing.
                itemView.setSelected(if (null != adapter) adapter.selectedDate == (date.time / 1000).toInt() else false)

                if (null != textDate) {
                    // Shows the two-digit day of the month, for example "07".
                    textDate.setText(SimpleDateFormat("dd", Locale.GERMAN).format(date))
                }

                if (null != textDay) {
                    textDay.setText(formatDayText(date))
                }
            } else {
                reset()
            }
        }

        private fun formatDayText(date: Date): String {
            val calDate = Helper.getCalendarInstance()
            calDate.setTime(date)

            val calNow = Helper.getCalendarInstance()
            calNow.setTimeInMillis(System.currentTimeMillis())

            // A difference of 0 from the Helper gives "Heute" and 1 gives "Morgen". Any other
            // value shows the full German weekday name, for example "Donnerstag".
            when (Helper.getDaysDiff(calNow, calDate)) {
                0 -> return "Heute"
                1 -> return "Morgen"
                else -> return SimpleDateFormat("EEEE", Locale.GERMAN).format(date)
            }
        }

        /**
         * Rebinds the same date so that the enabled and selected states are re-evaluated after the
         * selection changes.
         */
        override fun updateSelf() {
            update(inDate)
        }

        override fun reset() {
            inDate = null

            if (null != textDate) {
                textDate.setText(null)
            }

            if (null != textDay) {
                textDay.setText(null)
            }

            // A cleared holder is left enabled and unselected until its next bind.
            itemView.setEnabled(true)
            itemView.setSelected(false)
        }
    }

    /**
     * Plain class, not a data class, so two items are equal only when they are the same instance.
     */
    class ItemBase internal constructor(internal val date: Date)

    class ItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(out: Rect, v: View, rv: RecyclerView, s: RecyclerView.State) {
            // Position within the adapter
            val pos = rv.getChildAdapterPosition(v)

            // Obtain proper offset
            val offset = rv.getResources().getDimensionPixelOffset(R.dimen.fragment_calendar_day_decoration_offset)

            // The first adapter position gets no offset. Every later item is shifted left by the
            // dimension, which spaces the days apart.
            if (pos > 0) {
                out.set(offset, 0, 0, 0)
            }
        }
    }

    /**
     * The day list currently shown. It is kept in step with notify calls inside updateData.
     */
    private val aItems: ArrayList<ItemBase> = ArrayList()

    /**
     * Every RecyclerView this adapter is attached to. refreshHolders walks them, and their count
     * controls the observer's lifetime.
     */
    private val recyclerViews: ArrayList<RecyclerView> = ArrayList()

    /**
     * Non-null only while at least one RecyclerView is attached.
     */
    private var aDataObserver: IDataVaultObserver? = null

    /**
     * The selected day in epoch seconds. -1 means nothing is selected yet.
     */
    private var selectedDate = -1

    var daySelectCallback: ICalendarDaySelectedCallback? = null
        internal set

    /**
     * One decoration instance is shared by all attached RecyclerViews.
     */
    private var itemDecoration: ItemDecoration? = null

    private fun setSelectedDate(dateInSec: Int) {
        // Setting the same value again is ignored, so no redraw happens.
        if (dateInSec != selectedDate) {
            // Silently update date model
            selectedDate = dateInSec

            // Update all registered recycler views
            this.refreshHolders()
        }
    }

    fun onSaveInstanceState(out: Bundle) {
        out.putInt(ARG_SELECTED_DATE, selectedDate)
    }

    /**
     * If the bundle is null or lacks the key, the current selection is kept.
     */
    fun onViewStateRestored(s: Bundle?) {
        setSelectedDate((if (null != s) s.getInt(ARG_SELECTED_DATE, selectedDate) else selectedDate))
    }

    internal fun setSelectedDateFromIntern(dateInSec: Int) {
        // Remember current selection
        val prevDate = selectedDate

        // Try to update current selection
        setSelectedDate(dateInSec)

        // Both scroll callbacks fire only when the selection really changed. The asset side is
        // told first.
        if (prevDate != dateInSec) {
            // Inform the asset adapter so it knows it has to change its year / month if neccessary
            daySelectCallback?.onCalendarDaySelectedScrollAsset(dateInSec)

            daySelectCallback?.onCalendarDaySelectedScrollDay(dateInSec)
        }
    }

    internal fun setSelectedDateFromExtern(dateInSec: Int) {
        // Remember current selection
        val prevDate = selectedDate

        // Normalize date
        val dateCal = Helper.getCalendarInstance()
        // Multiplying by 1000L widens to Long first, because seconds times 1000 would overflow Int
        // for present-day times.
        dateCal.setTimeInMillis(dateInSec * 1000L)

        // Set without clipping
        dateCal.set(Calendar.MINUTE, 0)
        dateCal.set(Calendar.MILLISECOND, 0)
        dateCal.set(Calendar.SECOND, 0)

        // Avoid DST problems while counting backwards or forwards in time
        dateCal.set(Calendar.HOUR_OF_DAY, 12)

        // Update to the normalized day
        setSelectedDate((dateCal.getTimeInMillis() / 1000).toInt())

        // The check and the callback use the raw seconds passed in, not the noon-normalized value
        // that was stored.
        if (prevDate != dateInSec) {
            daySelectCallback?.onCalendarDaySelectedScrollDay(dateInSec)
        }
    }

    /**
     * Lookup for the item within LISTED calendar data model which has a date which takes place within the same day as the given day in seconds.
     *
     * @param dateInSec The needle date in seconds.
     *
     * @return Idx of the item that corresponds with the given date if available, otherwise -1.
     */
    internal fun getItemIdxForDate(dateInSec: Int): Int {
        // Listed items to analyse
        val aItems = this@CalendarDayRecyclerAdapter.aItems

        // Convert given date reference into a calendar object
        val targetCal = Helper.getCalendarInstance()
        // The target time is not normalized. Only its year and day-of-year are compared below.
        targetCal.setTimeInMillis(dateInSec * 1000L)

        // Convert item date into a calendar object
        val itemCal = Helper.getCalendarInstance()

        // Analyse day of year and year by compare item date (exact to-day) with the given date (not clipped)
        aItems.forEachIndexed { idx, item ->
            itemCal.setTime(item.date)

            // Both year and day-of-year must match. Matching only the day-of-year would confuse
            // the same date in different years.
            if (itemCal.get(Calendar.DAY_OF_YEAR) == targetCal.get(Calendar.DAY_OF_YEAR) && itemCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)) {
                return idx
            }
        }

        return -1
    }

    /**
     * Let all currently shown view holders of the registered recycler views update themselves.
     */
    private fun refreshHolders() {
        for (view in recyclerViews) {
            val childCount = view.childCount

            if (childCount > 0) {
                // The range includes childCount itself. The null check below skips any index that
                // returns no child.
                for (i in 0..childCount) {
                    val child = view.getChildAt(i)

                    if (null != child) {
                        (view.getChildViewHolder(child) as? ViewHolderBase)?.updateSelf()
                    }
                }
            }
        }
    }

    /**
     * Calculate the full item range of all days between the maximal date range provided by the [DataVault].
     */
    private fun updateData() {
        // The list is rebuilt in full from the vault on each call. Only the notifications are
        // incremental.
        val minDate = DataVault.getCalendarDateMin()
        val maxDate = DataVault.getCalendarDateMax()
        val itemCount = aItems.size
        val newItemCount: Int
        val newItems: ArrayList<ItemBase> = ArrayList()

        // If either bound is missing, the new list is empty and all current items are removed
        // below.
        if (null != minDate && null != maxDate) {
            val calMin = Helper.getCalendarInstance()
            calMin.setTime(minDate)

            // Set without clipping
            calMin.set(Calendar.MINUTE, 0)
            calMin.set(Calendar.MILLISECOND, 0)
            calMin.set(Calendar.SECOND, 0)

            // Avoid DST problems while counting backwards or forwards in time
            calMin.set(Calendar.HOUR_OF_DAY, 12)

            val calMax = Helper.getCalendarInstance()
            calMax.setTime(maxDate)

            // Set without clipping
            calMax.set(Calendar.MINUTE, 0)
            calMax.set(Calendar.MILLISECOND, 0)
            calMax.set(Calendar.SECOND, 0)

            // Avoid DST problems while counting backwards or forwards in time
            calMax.set(Calendar.HOUR_OF_DAY, 12)

            // Example: a minimum of Mon 08:30 and a maximum of Wed 23:00 both become noon, giving
            // Mon, Tue and Wed as three items. Staying at noon keeps the one-day steps on the
            // correct date across DST shifts.
            while (calMin.getTimeInMillis() <= calMax.getTimeInMillis()) {
                newItems.add(ItemBase(calMin.getTime()))
                calMin.add(Calendar.DAY_OF_YEAR, 1)
            }

            newItemCount = newItems.size
        } else {
            newItemCount = 0
        }

        if (itemCount != newItemCount) {
            if (itemCount > newItemCount) {
                // Trims from the end so that the removed range starts at newItemCount and matches
                // the notify call.
                while (aItems.size > newItemCount) {
                    aItems.removeAt(aItems.size - 1)
                }

                this.notifyItemRangeRemoved(newItemCount, itemCount - newItemCount)
            } else if (newItemCount > itemCount) {
                // Example: going from 3 to 5 items adds new indices 3 and 4, then reports an
                // insertion of 2 items at position 3.
                for (idx in itemCount..(newItemCount - 1)) {
                    aItems.add(idx, newItems.get(idx))
                }

                this.notifyItemRangeInserted(itemCount, newItemCount - itemCount)
            }
        }

        // This covers the indices present in both lists; when either count is 0 the range is
        // empty. New ItemBase instances never equal the old ones, so each index here is replaced
        // and reported as changed.
        for (idx in 0..Math.min(itemCount, newItemCount) - 1) {
            if (aItems.get(idx) != newItems.get(idx)) {
                aItems.removeAt(idx)
                aItems.add(idx, newItems.get(idx))
                this.notifyItemChanged(idx)
            }
        }

        // The first listed day is selected automatically when there is no selection, for example
        // on the first load.
        if (selectedDate == -1 && !aItems.isEmpty()) {
            setSelectedDate((aItems.get(0).date.getTime() / 1000).toInt())
        }
    }

    override fun getItemCount(): Int {
        return aItems.size
    }

    private fun getItem(pos: Int): ItemBase? {
        // A position past the end returns null, which makes the holder reset itself.
        return if (aItems.size > pos) aItems.get(pos) else null
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // Check for update to the recycler view set
        if (!recyclerViews.contains(rv)) {
            recyclerViews.add(rv)

            if (null == itemDecoration) {
                itemDecoration = ItemDecoration()
            }

            // The decoration is added only on the first attach of each RecyclerView, so offsets
            // are never doubled.
            rv.addItemDecoration(itemDecoration!!)
        }

        val dataObserver = aDataObserver

        // Only the first attached RecyclerView triggers the observer registration and the initial
        // data build.
        if (recyclerViews.size == 1) {
            if (null == dataObserver) {
                aDataObserver = object : IDataVaultObserver {
                    override fun onCalendarDataChanged(date: Int) {
                        updateData()
                    }
                }

                DataVault.sDataVaultObservable.registerObserver(aDataObserver!!)
            }

            updateData()
        }
    }

    override fun onDetachedFromRecyclerView(view: RecyclerView) {
        // Check for update to the recycler view set
        if (recyclerViews.contains(view)) {
            recyclerViews.remove(view)

            if (null != itemDecoration) {
                view.removeItemDecoration(itemDecoration!!)
            }

            val dataObserver = aDataObserver

            // The vault observer is unregistered only after the last RecyclerView detaches.
            if (recyclerViews.size == 0 && null != dataObserver) {
                DataVault.sDataVaultObservable.unregisterObserver(dataObserver)
                aDataObserver = null
            }

            if (recyclerViews.size == 0) {
                itemDecoration = null
            }
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolderBase) {
        if (holder is ViewHolderDay) {
            // Rebinding on attach picks up selection or enabled changes made while the view was
            // off screen.
            val adapterPos = holder.getAbsoluteAdapterPosition()

            if (adapterPos != RecyclerView.NO_POSITION) {
                holder.update(aItems.get(adapterPos))
            }
        }
    }

    /**
     * Every view type gets a day holder inflated without attaching it to the parent, as
     * RecyclerView requires.
     */
    override fun onCreateViewHolder(p: ViewGroup, pos: Int): ViewHolderBase {
        val holder = ViewHolderDay(
            LayoutInflater.from(p.context).inflate(
                R.layout.layout_calendar_item_day,
                p,
                false
            ),
            calendarAssetAdapter
        )
        return holder
    }

    override fun onViewRecycled(holder: ViewHolderBase) {
        // Recycled holders drop their date and texts so that stale content never shows when they
        // are reused.
        holder.reset()
    }

    override fun onBindViewHolder(holder: ViewHolderBase, pos: Int) {
        holder.update(getItem(pos))
    }

    companion object {
        const val TAG = "CalendarDayRecyclerAdapter"

        private const val ARG_SELECTED_DATE = "selected_date"
    }
}
