/*
 * Builds a list of sport-type filter items from Settings and keeps it in sync with DataVault while
 * at least one RecyclerView is attached. Taps are sent either to the hosting ActivityCore or to
 * DataVault's priority sport id. Attaching the first RecyclerView registers the observer and fills
 * the list, and detaching the last one unregisters it. onSportTypesChanged rebuilds the items and
 * diffs them against the current list, then a delayed onPrioritySportTypeChanged refreshes the
 * visible holders and scrolls to the chosen sport. The type string selects calendar or home
 * behaviour for the layouts, the extra entries, the highlighting and the tap actions.
 */
package de.evlator.wse.model.adapter

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.wsesportapp.R
import de.evlator.widget.util.updateImageUrl
import de.evlator.widget.util.updateText
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.app.FragmentCalendar
import de.evlator.wse.app.FragmentHome
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Settings
import de.evlator.wse.data.SportType
import de.evlator.wse.model.listener.IDataVaultObserver

/**
 * RecyclerAdapter für die SportTypes.
 */

class FilterSportTypeRecyclerAdapter(private val type: String) : RecyclerView.Adapter<FilterSportTypeRecyclerAdapter.ViewHolderBase>(), IDataVaultObserver {

    companion object {

        private const val VIEW_TYPE_ALL = 1
        private const val VIEW_TYPE_SPORT_TYPE = 2
    }

    /**
     * Current items. The list object is kept and refilled in place by onSportTypesChanged.
     */
    private val mSportTypes: MutableList<FilterSportTypeRecyclerAdapter.ItemSportType> = ArrayList()
    /**
     * Every RecyclerView this adapter is attached to. Its size decides when the observer is
     * registered, and its entries are refreshed and scrolled on priority changes.
     */
    private val mRecyclerViews: MutableList<RecyclerView> = ArrayList()
    private val mItemDecoration = ItemDecoration()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (mRecyclerViews.add(recyclerView)) {
            recyclerView.addItemDecoration(mItemDecoration)
            // Only the first attach registers with DataVault, and it fills the list at once
            // instead of waiting for a change event.
            if (1 == mRecyclerViews.size) {
                DataVault.sDataVaultObservable.registerObserver(this)
                onSportTypesChanged()
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (mRecyclerViews.remove(recyclerView)) {
            recyclerView.removeItemDecoration(mItemDecoration)
            // The last detach unregisters, so DataVault stops calling an adapter that has no
            // views.
            if (mRecyclerViews.isEmpty()) {
                DataVault.sDataVaultObservable.unregisterObserver(this)
            }
        }
    }

    override fun getItemCount(): Int {
        return mSportTypes.size
    }

    /**
     * Returns the first position whose sport id matches, or NO_POSITION when none does.
     */
    private fun getItemPosition(sportTypeId: Int): Int {
        val length = mSportTypes.size
        for (index in 0 until length) {
            if (sportTypeId == mSportTypes[index].sportType.sportId) {
                return index
            }
        }
        return RecyclerView.NO_POSITION
    }

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position yields -1, which onCreateViewHolder rejects with an exception.
        return if (mSportTypes.size > position) mSportTypes[position].viewType else -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val inflater = LayoutInflater.from(parent.context)
        // Both known view types produce a ViewHolderSportType. Only the layout differs, and for
        // sport entries it is chosen by type.
        return if (FilterSportTypeRecyclerAdapter.VIEW_TYPE_ALL == viewType) {
            ViewHolderSportType(inflater.inflate(R.layout.layout_calendar_item_sport_type_all, parent, false), this)
        } else if (FilterSportTypeRecyclerAdapter.VIEW_TYPE_SPORT_TYPE == viewType) {
            ViewHolderSportType(inflater.inflate(when {
                FragmentCalendar.TAG == type -> R.layout.layout_calendar_item_sport_type
                else -> R.layout.layout_home_item_sport_type
            }, parent, false), this)
        } else {
            throw IllegalStateException("Missing ViewType Impl. for type $viewType")
        }
    }

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        if (holder is ViewHolderSportType) {
            holder.update(mSportTypes[position].sportType)
        }
    }

    /**
     * Rebinding on attach reapplies the title, image and highlight even when no bind happens.
     * NO_POSITION, for example during pending updates, is skipped.
     */
    override fun onViewAttachedToWindow(holder: ViewHolderBase) {
        if (holder is ViewHolderSportType) {
            val position = holder.absoluteAdapterPosition
            if (RecyclerView.NO_POSITION != position) {
                holder.update(mSportTypes[position].sportType)
            }
        }
    }

    /* IDataVaultObserver */

    override fun onSportTypesChanged() {
        // oldItems is the same list object as mSportTypes, not a copy.
        val oldItems = mSportTypes
        val newItems = ArrayList<ItemSportType>()
        val sportTypes = Settings.sSportTypes
        val settingsSportTypes = Settings.settingsSportTypes

        // Default Items
        if (FragmentCalendar.TAG == type) {
            newItems.add(ItemSportType(SportType.NO_SPORT_TYPE, FilterSportTypeRecyclerAdapter.VIEW_TYPE_ALL))
        }

        // Fill with enabled sport types
        for (sportType in sportTypes.values) {
            // A missing or null setting counts as disabled. The order follows the iteration of
            // sportTypes.values.
            if (true == settingsSportTypes[sportType.sportId]) {
                newItems.add(ItemSportType(sportType, FilterSportTypeRecyclerAdapter.VIEW_TYPE_SPORT_TYPE))
            }
        }

        // Default Items
        if (FragmentCalendar.TAG == type) {
            newItems.add(ItemSportType(SportType.ALL_SPORT_TYPE, FilterSportTypeRecyclerAdapter.VIEW_TYPE_SPORT_TYPE))
        }

        // Update?
        if (oldItems != newItems) {
            val callback = object : DiffUtil.Callback() {

                override fun getOldListSize(): Int = oldItems.size

                override fun getNewListSize(): Int = newItems.size

                // Items match by view type alone, so any two sport entries count as the same item,
                // and differences show up as content changes instead of moves.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        oldItems[oldItemPosition].viewType ==
                                newItems[newItemPosition].viewType

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        oldItems[oldItemPosition] == newItems[newItemPosition]
            }
            // The diff reads oldItems, which is mSportTypes itself, so it must be computed before
            // clear() empties that list.
            val result = DiffUtil.calculateDiff(callback)
            mSportTypes.clear()
            mSportTypes.addAll(newItems)
            // Updates are dispatched only after the list holds the new items, so any rebinds read
            // the new data.
            result.dispatchUpdatesTo(this)
        }
        if (mRecyclerViews.isNotEmpty()) {
            // This runs 500 ms later on the first view's queue, even when the list did not change.
            mRecyclerViews[0].postDelayed({ onPrioritySportTypeChanged(DataVault.prioritySportTypeId) }, 500)
        }
    }

    override fun onPrioritySportTypeChanged(sportTypeId: Int) {
        // Only calendar mode highlights and scrolls to the priority sport.
        if (FragmentCalendar.TAG != type) {
            return
        }
        val itemPosition = getItemPosition(sportTypeId)
        for (recyclerView in mRecyclerViews) {
            // Only children that are currently laid out are refreshed. Other holders catch up
            // through onBindViewHolder or onViewAttachedToWindow.
            for (index in 0 until recyclerView.childCount) {
                val viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index))
                if (viewHolder is FilterSportTypeRecyclerAdapter.ViewHolderBase) {
                    viewHolder.updateSelf()
                }
            }
            // Each attached view scrolls to the first matching position, if there is one.
            if (RecyclerView.NO_POSITION != itemPosition) {
                recyclerView.smoothScrollToPosition(itemPosition)
            }
        }
    }

    /**
     * Value equality over sport type, view type and selected drives both the list comparison and
     * areContentsTheSame. hashCode mixes the same three fields with the factor 31.
     */
    class ItemSportType(internal val sportType: SportType, internal val viewType: Int, private var selected: Boolean = false) {

        override fun equals(other: Any?): Boolean {
            if (other === this) {
                return true
            }
            return when (other) {
                !is ItemSportType -> false
                else -> sportType == other.sportType &&
                        viewType == other.viewType &&
                        selected == other.selected
            }
        }

        override fun hashCode(): Int {
            var result = viewType
            result = 31 * result + sportType.hashCode()
            result = 31 * result + if (selected) 1 else 0
            return result
        }
    }

    abstract class ViewHolderBase(itemView: View, internal val adapter: FilterSportTypeRecyclerAdapter) : RecyclerView.ViewHolder(itemView) {

        /**
         * No-op by default. Subclasses redraw from their stored state.
         */
        internal open fun updateSelf() {
        }
    }

    class ViewHolderSportType(itemView: View, adapter: FilterSportTypeRecyclerAdapter) : FilterSportTypeRecyclerAdapter.ViewHolderBase(itemView, adapter) {

        /**
         * The safe casts leave null when the layout lacks the view or it has another type, and
         * update then skips that part.
         */
        private val mImage = itemView.findViewById<View>(R.id.image) as? ImageView
        private val mTitle = itemView.findViewById<View>(R.id.title) as? TextView

        private var mSportType : SportType? = null

        init {
            // A tap does nothing if no sport is bound or the context is not an ActivityCore.
            // ALL_SPORT_ID opens the settings in either mode. Otherwise, calendar mode sets the
            // priority id and home mode opens the calendar for that sport.
            itemView.setOnClickListener {
                if (mSportType != null) {
                    val activity = itemView.context as? ActivityCore ?: return@setOnClickListener
                    if (SportType.ALL_SPORT_ID == mSportType!!.sportId) {
                        activity.onShowSettings()
                    } else if (FragmentCalendar.TAG == adapter.type) {
                        DataVault.prioritySportTypeId = mSportType!!.sportId
                    } else if (FragmentHome.TAG == adapter.type) {
                        activity.onShowCalendar(mSportType!!.sportId)
                    }
                }
            }
        }

        fun update(inSportType : SportType?) {
            mSportType = inSportType
            // A null sport clears the title and the image through reset.
            if (null == inSportType) {
                reset()
            } else {
                if (null != mTitle) {
                    mTitle.updateText(inSportType.name)
                }
                if (null != mImage) {
                    // A non-zero resourceId is shown as a drawable. Otherwise the image is first
                    // set to null and then to imageUrl.
                    if (0 != inSportType.resourceId) {
                        mImage.setImageResource(inSportType.resourceId)
                    } else {
                        updateImageUrl(mImage, null)
                        updateImageUrl(mImage, inSportType.imageUrl)
                    }
                }
                if (FragmentCalendar.TAG == adapter.type) {
                    // The activated state marks the priority sport. It is only set in calendar
                    // mode.
                    itemView.isActivated = DataVault.prioritySportTypeId == inSportType.sportId
                }
            }
        }

        override fun updateSelf() {
            // Rebinds the stored sport so that a changed priority id updates the activated state.
            update(mSportType)
        }

        private fun reset() {
            mSportType = null
            if (null != mTitle) {
                mTitle.updateText(null)
            }
            if (null != mImage) {
                updateImageUrl(mImage, null)
            }
        }
    }

    class ItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // A view without an adapter position yields -1, which is below lastPosition, so it
            // also gets spacing.
            val position = parent.getChildAdapterPosition(view)
            val lastPosition = (parent.adapter?.itemCount ?: 0) - 1
            val spacing = parent.resources.getDimensionPixelOffset(R.dimen.fragment_home_filter_sport_type_item_space)

            // Every item except the last gets trailing right spacing. With 4 items, positions 0 to
            // 2 get the spacing and position 3 gets none.
            if (position < lastPosition) {
                outRect.set(0, 0, spacing, 0)
            }
        }
    }
}
