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

class TopicDayRecyclerAdapter :
  RecyclerView.Adapter<TopicDayRecyclerAdapter.ViewHolderBase>() {
  /**
   * Observes DataVault for updates in our interesting rows
   */
  private var aDataObserver: IDataVaultObserver? = null
  /**
   * The row whose availablity days are shown
   */
  internal var rowId = 0L
    set(value) {
      // Assigning the same row does nothing. A new row re-evaluates the enabled state of the
      // visible holders.
      if (value != field) {
        field = value;
        refreshHolders()
      }
    }
  /**
   * Contains the available calendar days
   */
  private val aItems = ArrayList<ItemBase>()
  /**
   * Reference to our day selection callback.
   */
  var daySelectCallback: ICalendarDaySelectedCallback? = null
    internal set
  /**
   * All active RecyclerViews.
   */
  private val recyclerViews = ArrayList<RecyclerView>()
  /**
   * Instance of the item decoration instance used.
   */
  private var itemDecoration: ItemDecoration? = null
  /**
   * Date in seconds which is currently selected via UI
   */
  private var selectedDate = -1

  /**
   * Helper wapper for this.selectedDate so we can refresh on change.
   */
  private var selectedDateWithRefresh: Int
    get() {
      return selectedDate
    }
    set(value) {
      if (value != selectedDate) {
        selectedDate = value;
        refreshHolders()
      }
    }

  /**
   * Stores the selected date into the given state.
   */
  fun onSaveInstanceState(outState: Bundle) {
    outState.putInt("selected_date", this.selectedDate)
  }

  /**
   * Restores the selected date from the given state, if any.
   */
  fun onViewStateRestored(state: Bundle?) {
    // A missing key falls back to the current selection, and a null state keeps it. Assigning
    // through selectedDateWithRefresh refreshes holders only on change.
    this.selectedDateWithRefresh = state?.getInt("selected_date", this.selectedDate) ?: this.selectedDate
  }

  /**
   * Date selection due to user interaction
   */
  private fun setSelectedDateFromIntern(dateInSec: Int) {
    val oldDate = selectedDate;
    selectedDateWithRefresh = dateInSec
    // Callbacks fire only when the selection changed, so tapping the already selected day triggers
    // nothing. The asset callback runs before the day scroll.
    if (oldDate != dateInSec) {
      daySelectCallback?.onCalendarDaySelectedScrollAsset(dateInSec)
      daySelectCallback?.onCalendarDaySelectedScrollDay(dateInSec)
    }
  }

  /**
   * Selection date from external, will not trigger the resolve of a new asset, only the day scrolling will
   * take place.
   */
  internal fun setSelectedDateFromExtern(dateInSec: Int) {
    val oldDate = selectedDate;
    // The stored date is normalized to 12:00 of its day
    val cal = Helper.getCalendarInstance()
    // dateInSec is widened to Long before multiplying, so the millisecond value cannot overflow
    // Int. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
    cal.timeInMillis = dateInSec.toLong() * 1000L
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.MILLISECOND, 0)
    cal.set(Calendar.SECOND, 0)
    // Normalizing to 12:00 makes this value match the item dates built in updateData(), so the
    // isSelected comparison in ViewHolderDay.update() finds the day. Noon stays on the same
    // calendar day across a one-hour daylight-saving shift.
    cal.set(Calendar.HOUR_OF_DAY, 12)
    // The result is seconds since the epoch stored in an Int, which holds values up to
    // 2,147,483,647.
    selectedDateWithRefresh = (cal.timeInMillis / 1000L).toInt()
    if (oldDate != dateInSec) {
      // Only the day-scroll callback fires here. The asset callback is left to user taps in
      // setSelectedDateFromIntern().
      daySelectCallback?.onCalendarDaySelectedScrollDay(dateInSec)
    }
  }

  /**
   * Returns the index of the day having the same date as dateInSec from the actual items.
   * If not found in items -> -1
   */
  internal fun getItemIdxForDate(dateInSec: Int): Int {
    val items = aItems
    val dateCal = Helper.getCalendarInstance()
    dateCal.timeInMillis = dateInSec * 1000L
    val tmpCal = Helper.getCalendarInstance()
    var pos = 0
    for (item in items) {
      tmpCal.time = item.date
      if (tmpCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR) && tmpCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)) {
        return pos
      }
      pos ++
    }
    return -1
  }

  /**
   * Lets every visible holder of all attached RecyclerViews update itself.
   */
  private fun refreshHolders() {
    for (rv in recyclerViews) {
      val cnt = rv.childCount
      if (cnt > 0) {
        for (idx in 0..cnt) {
          (rv.getChildAt(idx)?.let {rv.getChildViewHolder(it) } as? ViewHolderBase)?.updateSelf()
        }
      }
    }
  }

  /**
   * Rebuilds the day items from the calendar range of the DataVault.
   */
  private fun updateData() {
    val minDate = DataVault.getCalendarDateMin()
    val maxDate = DataVault.getCalendarDateMax()
    val oldCount = aItems.size
    if ((minDate != null) && (maxDate != null)) {
      val nxtItems = ArrayList<ItemBase>()
      val startCal = Helper.getCalendarInstance()
      val endCal = Helper.getCalendarInstance()
      startCal.time = minDate;
      startCal.set(Calendar.MINUTE, 0)
      startCal.set(Calendar.MILLISECOND, 0)
      startCal.set(Calendar.SECOND, 0)
      startCal.set(Calendar.HOUR_OF_DAY, 12)
      endCal.time = maxDate;
      endCal.set(Calendar.MINUTE, 0)
      endCal.set(Calendar.MILLISECOND, 0)
      endCal.set(Calendar.SECOND, 0)
      endCal.set(Calendar.HOUR_OF_DAY, 12)
      // The bound is inclusive, so equal min and max dates give one item, and a max before the min
      // gives none.
      while (startCal.timeInMillis <= endCal.timeInMillis) {
        nxtItems.add(ItemBase(startCal.time))
        // Adding by DAY_OF_YEAR keeps the hour at 12 and rolls over into the next year.
        startCal.add(Calendar.DAY_OF_YEAR, 1)
      }
      val newCount = nxtItems.size
      // The list is first trimmed or extended at the tail so the remove and insert notifications
      // describe only those positions. Overlapping positions are replaced below.
      if (oldCount != newCount) {
        if (oldCount > newCount) {
          // Last are removed
          while (aItems.size > newCount) {
            aItems.removeAt(aItems.size - 1)
          }
          // TODO how to change values without whole reloading?
          notifyItemRangeRemoved(newCount, oldCount - newCount)
        } else if (newCount > oldCount) {
          // Last are added
          for (idx in oldCount..newCount - 1) {
            aItems.add(idx, nxtItems[idx])
            // TODO how to change values without whole reloading?
          }
          notifyItemRangeInserted(oldCount, newCount - oldCount)
        }
      }
      // Only positions that existed before and after are compared here. Appended positions were
      // already taken from nxtItems.
      val iterCnt = minOf(oldCount, newCount)
      for (idx in 0..iterCnt - 1) {
        if (aItems[idx] != nxtItems[idx]) {
          // Overwrite actual item
          aItems.removeAt(idx)
          aItems.add(idx, nxtItems[idx])
          notifyItemChanged(idx)
        }
      }
      // With no selection yet, the first day, at noon of the minimum date, becomes selected.
      if ((selectedDateWithRefresh == -1) && aItems.isNotEmpty()) {
        selectedDateWithRefresh = (aItems[0].date.time / 1000L).toInt()
      }
    } else {
      // If either bound is missing, the list is emptied.
      if (oldCount != 0) {
        aItems.clear()
        notifyItemRangeRemoved(0, oldCount)
      }
    }
  }

  /**
   * From class RecyclerView.Adapter<>.
   */
  override fun getItemCount(): Int {
    return aItems.size
  }

  /**
   * Returns the item at the given position or null, if there is none.
   */
  private fun getItem(pos: Int): ItemBase? {
    // An out-of-range position yields null, which makes the holder reset itself.
    return if (aItems.size > pos) aItems[pos] else null
  }

  /**
   * Takes note, if the first RecyclerView is attached to us. If so we register at the DataVault
   * for UI updates.
   */
  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    if (!recyclerViews.contains(recyclerView)) {
      recyclerViews.add(recyclerView)
      var decoration = itemDecoration;
      if (decoration == null) {
        decoration = ItemDecoration()
        itemDecoration = decoration
      }
      recyclerView.addItemDecoration(decoration)
    }
    var obs = aDataObserver
    // Observer registration and data loading happen only for the first attached RecyclerView.
    // Later ones share the list and the single decoration instance.
    if (recyclerViews.size == 1) {
      // Start observing DataVault & update our data
      if (obs == null) {
        obs = object : IDataVaultObserver {
          override fun onRowDataChanged(rowId: Long) {
            // Only notifications for the shown row refresh holders.
            if (rowId == this@TopicDayRecyclerAdapter.rowId) {
              refreshHolders()
            }
          }

          override fun onRowDataFailed(rowId: Long, errMsg: String?) {
            if (rowId == this@TopicDayRecyclerAdapter.rowId) {
              refreshHolders()
            }
          }
        }
        aDataObserver = obs
        DataVault.sDataVaultObservable.registerObserver(obs);
      }
      updateData()
    }
  }

  /**
   * Stops observing the DataVault, if the last attached RecyclerView is detached.
   */
  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    if (recyclerViews.contains(recyclerView)) {
      recyclerViews.remove(recyclerView)
      val decor = itemDecoration;
      if (decor != null) {
        recyclerView.removeItemDecoration(decor)
      }
      // Stop observing DataVault
      var obs = aDataObserver;
      // Unregistering here pairs with the registration on first attach in
      // onAttachedToRecyclerView().
      if ((recyclerViews.size == 0) && (obs != null)) {
        DataVault.sDataVaultObservable.unregisterObserver(obs);
        aDataObserver = null;
      }
      if (recyclerViews.size == 0) {
        itemDecoration = null;
      }
    }
  }

  /**
   * Every time a holder is attached to a window, it refreshes its data.
   */
  override fun onViewAttachedToWindow(holder: ViewHolderBase) {
    // Refreshing on attach picks up selection or data changes made while the view was detached.
    holder.updateSelf()
  }

  /**
   * From class RecyclerView.Adapter<>.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
    val ctx = parent.context
    val view = LayoutInflater.from(ctx).inflate(R.layout.layout_calendar_item_day, parent, false)
    return ViewHolderDay(view)
  }

  /**
   * We reset the viewholder, so no references or old values remain.
   */
  override fun onViewRecycled(holder: ViewHolderBase) {
    holder.reset()
  }

  /**
   * From class RecyclerView.Adapter<>.
   */
  override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
    val item = getItem(position)
    holder.update(item)
  }

  /**
   * Base class for all items and holders
   */
  abstract class ViewHolderBase(itemView: View)
    : RecyclerView.ViewHolder(itemView) {

    internal open fun update(item: ItemBase?) {
    }

    internal open fun reset() {
    }

    internal open fun updateSelf() {
    }

  }

  /**
   * ViewHolder for one day in calendar.
   */
  class ViewHolderDay(itemView: View)
    : ViewHolderBase(itemView) {

    private var inDate: Date? = null
    private val textDay = itemView.findViewById<View>(R.id.text_day) as? TextView
    private val textDate = itemView.findViewById<View>(R.id.text_date) as? TextView

    init {
      itemView.setOnClickListener(
        fun(view) {
          if (view.isEnabled()) {
            ((itemView.getParent() as? RecyclerView)?.getAdapter() as? TopicDayRecyclerAdapter)?.let {
              // Without a date, -1000 ms becomes -1, the same value used for "no selection".
              it.setSelectedDateFromIntern(((inDate?.time ?: -1000L) / 1000).toInt())
            }
          }
        })
    }

    override fun update(item: ItemBase?) {
      if (item != null) {
        update(item.date)
      } else {
        reset()
      }
    }

    private fun update(date: Date?) {
      if (date == null) {
        reset()
      } else {
        inDate = date
        // Days without data for the row are disabled, and the click handler ignores disabled
        // views. An unattached view checks row 0.
        itemView.isEnabled = DataVault.hasDataForRowOnDay(
          ((itemView.parent as? RecyclerView)?.adapter as? TopicDayRecyclerAdapter)?.rowId ?: 0L,
          date)
        itemView.isSelected = ((itemView.parent as? RecyclerView)?.adapter as? TopicDayRecyclerAdapter)
          ?.let { it.selectedDateWithRefresh == (date.time / 1000).toInt() } ?: false
        textDate?.text = SimpleDateFormat("dd", Locale.GERMAN).format(date)
        textDay?.text = formatDayText(date)
      }
    }

    private fun formatDayText(date: Date): String {
      val dateCal = Helper.getCalendarInstance()
      dateCal.time = date
      val nowCal = Helper.getCalendarInstance()
      nowCal.timeInMillis = System.currentTimeMillis()
      val daysDiff = Helper.getDaysDiff(nowCal, dateCal)
      // A difference of 0 or 1 day gets a fixed German label. Every other day shows its German
      // weekday name.
      return when (daysDiff) {
        0 -> "Heute"
        1 -> "Morgen"
        else -> SimpleDateFormat("EEEE", Locale.GERMAN).format(date)
      }
    }

    override fun updateSelf() {
      update(inDate);
    }

    override fun reset() {
      inDate = null
      textDate?.text = null
      textDay?.text = null
      // A reset holder is enabled and unselected, so a recycled view shows no stale state.
      itemView.isEnabled = true;
      itemView.isSelected = false;
    }

  }

  /**
   * Data holder for one item.
   */
  class ItemBase(
    internal val date: Date) {
  }

  /**
   * Handles the decoration offset for our items:
   * - No spacing at left & right
   * - Spacing between items, but consisten between all days
   */
  class ItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val pos = parent.getChildAdapterPosition(view)
      val halfDaySpace = parent.getResources().getDimensionPixelOffset(R.dimen.fragment_calendar_day_decoration_offset)
      // Only items after the first get a left offset, so the first day sits flush and every gap
      // between days has the same width.
      if (pos > 0) {
        outRect.set(halfDaySpace, 0, 0, 0)
      }
    }
  }

  companion object {
    /** Debug log tag for this class   */
    const val TAG = "TopicDayRecyclerAdapter"
    /** Settings for our instance state.  */
    private val ARG_SELECTED_DATE = "selected_date"
  }

}
