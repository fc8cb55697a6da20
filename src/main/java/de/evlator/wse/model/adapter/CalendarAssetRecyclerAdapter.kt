/*
 * Builds the list behind a calendar RecyclerView from DataVault. updateData picks a filtered asset
 * list, keeps only assets that start before the vault's maximum calendar date, and inserts an ad
 * slot every sliderAdRepeatAfter assets and a day header whenever the day changes. It then matches
 * the new list against the current one by trimming or appending at the tail and replacing
 * overlapping positions, sending the matching notify calls. Attaching the first RecyclerView
 * registers a DataVault observer that reruns updateData on every vault event, and detaching the
 * last one unregisters it. One of three view holders binds each item type, and asset holders load
 * images through Picasso into an ImageTarget that calls back into updateDrawable.
 */
package de.evlator.wse.model.adapter

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Settings
import de.evlator.wse.data.SimpleAd
import de.evlator.wse.data.Source
import de.evlator.wse.data.SportType
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.Helper
import de.evlator.wse.utils.openLinkExternal
import de.evlator.wse.utils.updateTimeStringTile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarAssetRecyclerAdapter(private val parentTag: String) : RecyclerView.Adapter<CalendarAssetRecyclerAdapter.ViewHolderBase>() {
    /**
     * Setting a different value rebuilds the list at once, and setting the same value does
     * nothing. When it differs from SportType.NO_SPORT_ID it takes precedence over every other
     * filter in updateData.
     */
    var forcedSportTypeId : Int = 0
        set(value) {
            if (value != field) {
                field = value
                updateData()
            }
        }
    /**
     * Only takes effect while forcedSportTypeId equals SportType.NO_SPORT_ID, because updateData
     * checks the sport filter first.
     */
    var forcedSourceId : String = "0"
        set(value) {
            if (value != field) {
                field = value
                updateData()
            }
        }
    /**
     * Created and registered in onAttachedToRecyclerView when the first RecyclerView attaches, and
     * unregistered and set to null when the last one detaches.
     */
    private var dataObserver: IDataVaultObserver? = null
    /**
     * One decoration instance is shared by all attached RecyclerViews. It is dropped after the
     * last detach and created again lazily on the next attach.
     */
    private var itemDecoration: ItemDecoration? = null
    /**
     * Its size decides when the data observer is registered and unregistered, so each RecyclerView
     * is added only once.
     */
    private val recyclerViews = ArrayList<RecyclerView?>()
    /**
     * The current model. Indices here are the adapter positions reported through the notify calls,
     * so it may only change together with a matching notification.
     */
    private val items = ArrayList<ItemBase?>()
    /**
     * Holds the start date of the first asset for each distinct day in list order.
     * hasCalendarDataDay reads it.
     */
    private val availableDays: MutableList<Date> = ArrayList()

    //
    // Interface
    //
    internal fun updateData() {
        // Read once into locals so the whole pass uses one snapshot of the settings.
        val forcedSportTypeId = forcedSportTypeId
        val forcedSourceId = forcedSourceId
        val priority = DataVault.prioritySportTypeId
        // The filters are checked in this order: forced sport, then forced source, then the
        // priority sport (ignored when it is the none or all id), and otherwise no filter.
        val assets: List<BroadcastAsset> = if (forcedSportTypeId != SportType.NO_SPORT_ID) {
            DataVault.getFilteredCalendarAssetsNotDoneBySportTypeId(forcedSportTypeId)
        } else if (Source.NO_SOURCE_ID != forcedSourceId) {
            DataVault.getFilteredCalendarAssetsNotDoneBySourceId(forcedSourceId)
        } else if (SportType.NO_SPORT_ID != priority && SportType.ALL_SPORT_ID != priority) {
            DataVault.getFilteredCalendarAssetsNotDoneBySportTypeIdAndSources(priority)
        } else {
            DataVault.getFilteredCalendarAssetsNotDone()
        }
        val calendar = Helper.getCalendarInstance()
        calendar.setTime(DataVault.getCalendarDateMax())
        val dateMax = calendar.time
        val oldItemCount = items.size
        val newItemCount: Int
        val removeCount: Int
        val updateCount: Int
        var i: Int

        // special handling for empty list
        if (assets.size == 0) {
            // If items existed, they are cleared and removed as one range. If the list was already
            // empty, a full data-set change is reported instead.
            if (oldItemCount != 0) {
                this.items.clear()
                availableDays.clear()
                notifyItemRangeRemoved(0, oldItemCount)
            } else {
                notifyDataSetChanged()
            }
            return
        }

        // process regular list and inject ads
        val newItems = ArrayList<ItemBase?>()
        // Worked example with a value of 3: assets 1 to 3 are shown, an ad slot comes before asset
        // 4 and another before asset 7. adPos advances only when an ad is returned, so an empty
        // slot retries the same ad index at the next slot.
        val adRepeatAfter = DataVault.sliderAdRepeatAfter
        var assetPos = 0
        var day: Date? = null
        var adPos = 0
        for (asset in assets) {
            val dateStart = asset.startDate
            // Assets with no start date, or starting at or after dateMax, are skipped. They do not
            // advance assetPos, so ad spacing counts shown assets only.
            if (dateStart == null || !dateStart.before(dateMax)) {
                continue
            }
            if (assetPos != 0 && assetPos % adRepeatAfter == 0) {
                val ad = DataVault.getAdListingForAdPos(adPos)
                if (ad != null) {
                    newItems.add(ItemAd(ad))
                    adPos++
                }
            }
            // The header is added after any ad, so an ad at a day change sits above that day's
            // header. A new header starts whenever the calendar day differs from the previous
            // shown asset's.
            if (day == null || !Helper.isSameDay(day, dateStart)) {
                newItems.add(ItemDayHeader(dateStart))
                day = dateStart
            }
            newItems.add( ItemAsset(asset))
            assetPos++
        }
        newItemCount = newItems.size

        // add or remove items at the end
        if (oldItemCount != newItemCount) {
            if (oldItemCount > newItemCount) {
                while (this.items.size > newItemCount) {
                    this.items.removeAt(this.items.size - 1)
                }
                removeCount = oldItemCount - newItemCount
                notifyItemRangeRemoved(newItemCount, removeCount)
            } else if (newItemCount > oldItemCount) {
                i = oldItemCount
                val lastNewIndex = newItemCount - 1
                while (i <= lastNewIndex) {
                    this.items.add(i, newItems[i])
                    ++i
                }
                notifyItemRangeInserted(oldItemCount, newItemCount - oldItemCount)
            }
        }

        // update the rest (just the items that can actually be overlapping)
        updateCount = Math.min(oldItemCount, newItemCount)
        i = 0
        while (i < updateCount) {
            if (this.items[i] != newItems[i]) {
                this.items.removeAt(i)
                this.items.add(i, newItems[i])
                notifyItemChanged(i)
            }
            i++
        }

        // remember what days we have data for
        val dayHeaderList = ArrayList<Date>()
        var lastDate: Date? = null
        for (item in newItems) {
            if (item is ItemAsset) {
                val asset = item.asset ?: continue
                val dateStart = asset.startDate ?: continue
                if (null == lastDate || !Helper.isSameDay(lastDate, dateStart)) {
                    dayHeaderList.add(dateStart)
                    lastDate = dateStart
                }
            }
        }
        availableDays.clear()
        availableDays.addAll(dayHeaderList)
    }

    /**
     * Runs a linear scan over the days from the last updateData. It returns false before the first
     * load and after an empty result.
     */
    internal fun hasCalendarDataDay(date: Date): Boolean {
        for (dateAvailable in availableDays) {
            if (Helper.isSameDay(date, dateAvailable)) {
                return true
            }
        }
        return false
    }

    /**
     * dateInSec is in seconds; multiplying by 1000L widens to Long, so the milliseconds do not
     * overflow Int. The method compares only the DAY_OF_YEAR field of the two calendars and
     * returns the index of the first asset item that matches, skipping headers and ads. It returns
     * NO_POSITION when nothing matches.
     */
    internal fun getPositionForFirstItemOnDay(dateInSec: Int): Int {
        val items = this.items
        val targetCal = Helper.getCalendarInstance()
        targetCal.setTimeInMillis(dateInSec * 1000L)
        val itemCal = Helper.getCalendarInstance()
        for (idx in items.indices) {
            val item = items[idx]
            if (item is ItemAsset) {
                val asset = item.asset ?: continue
                val dateStart = asset.startDate ?: continue
                itemCal.setTime(dateStart)
                if (itemCal.get(Calendar.DAY_OF_YEAR) == targetCal.get(Calendar.DAY_OF_YEAR)) {
                    return idx
                }
            }
        }
        return RecyclerView.NO_POSITION
    }

    /**
     * Walks forward from position until it reaches an asset item, so a header or ad position
     * yields the start date of the next asset. It returns null once getItem runs past the end.
     */
    internal fun getDateOfItemAtPos(position: Int): Date? {
        var item: ItemBase? = null
        var pos = position
        while (item !is ItemAsset) {
            item = getItem(pos++) ?: return null
        }
        val asset = item.asset
        return asset?.startDate
    }

    //
    // Overrides: RecyclerView.Adapter<ViewHolderBase>
    //
    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Checks only the upper bound. An index past the end gives null instead of throwing.
     */
    private fun getItem(pos: Int): ItemBase? {
        return if (this.items.size > pos) this.items[pos] else null
    }

    /**
     * Out-of-range positions give 0, which no view type uses, so onCreateViewHolder would throw
     * for it.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item?.type ?: 0
    }

    /**
     * On the first attach, the view gets the decoration, the observer is registered and the data
     * loads. A second, different RecyclerView only gets the decoration, because the size is then
     * 2. Re-attaching the same single view skips the add but still reloads the data.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val recyclerViews: ArrayList<RecyclerView?> = this.recyclerViews
        var dataObserver = this.dataObserver
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
            var decoration: ItemDecoration? = this.itemDecoration
            if (null == decoration) {
                decoration = ItemDecoration()
                itemDecoration = decoration
            }
            recyclerView.addItemDecoration(decoration)
        }
        if (recyclerViews.size == 1) {
            if (null == dataObserver) {
                // Every vault callback rebuilds the whole list. The event arguments such as
                // dateInSec, newId and msg are not used.
                dataObserver = object : IDataVaultObserver {
                    override fun onCalendarDataChanged(dateInSec: Int) { updateData() }
                    override fun onSportTypesChanged() { updateData() }
                    override fun onSourcesChanged() { updateData() }
                    override fun onPrioritySportTypeChanged(newId: Int) { updateData() }
                    override fun onCalendarDataFullDone(success: Boolean, msg: String?) { updateData() }
                }
                this.dataObserver = dataObserver
                DataVault.sDataVaultObservable.registerObserver(dataObserver)
            }
            updateData()
        }
    }

    /**
     * Only views tracked by onAttachedToRecyclerView are handled. Once none remain, the observer
     * is unregistered and the decoration is dropped, so the next attach starts fresh.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        val recyclerViews: ArrayList<RecyclerView?> = this.recyclerViews
        val dataObserver = this.dataObserver
        if (recyclerViews.contains(recyclerView)) {
            recyclerViews.remove(recyclerView)
            val itemDecoration = this.itemDecoration
            if (itemDecoration != null) {
                recyclerView.removeItemDecoration(itemDecoration)
            }
            if (recyclerViews.size == 0 && dataObserver != null) {
                DataVault.sDataVaultObservable.unregisterObserver(dataObserver)
                this.dataObserver = null
            }
            if (recyclerViews.size == 0) {
                this.itemDecoration = null
            }
        }
    }

    /**
     * viewType comes from getItemViewType. Any value other than the three constants ends in an
     * IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val inflater = LayoutInflater.from(parent.getContext())
        return when (viewType) {
            TYPE_ASSET -> {
                val view: View = inflater.inflate(R.layout.layout_calendar_item_broadcast_asset, parent, false)
                ViewHolderAsset(view, parentTag)
            }

            TYPE_AD -> {
                val view: View = inflater.inflate(R.layout.layout_calendar_item_ad, parent, false)
                ViewHolderAd(view)
            }

            TYPE_DAY_HEADER -> {
                val view: View = inflater.inflate(R.layout.layout_calendar_item_day_header, parent, false)
                ViewHolderDayHeader(view)
            }

            else -> throw IllegalStateException("Unknown viewType found")
        }
    }

    /**
     * reset cancels pending Picasso requests, so a recycled holder does not later receive an image
     * meant for its previous item.
     */
    override fun onViewRecycled(holder: ViewHolderBase) {
        holder.reset()
    }

    /**
     * getItem may return null here, and the holders treat null as a reset.
     */
    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        holder.update(getItem(position))
    }

    /**
     * data model for layout representation
     */
    abstract class ItemBase(internal val type: Int)

    /**
     * Model items are plain classes compared by reference. Each carries its view type constant to
     * the base class, and getItemViewType reads that constant.
     */
    class ItemAsset(internal val asset: BroadcastAsset?) : ItemBase(TYPE_ASSET)
    class ItemAd(internal val ad: SimpleAd?) : ItemBase(TYPE_AD)
    class ItemDayHeader(internal val date: Date) : ItemBase(TYPE_DAY_HEADER)

    /**
     * Adds top spacing between rows. With a dimension of 16px, position 0 gets none, a row right
     * after a day header gets 8px and every other row gets 16px. Views with NO_POSITION (-1) also
     * get none.
     */
    class ItemDecoration : RecyclerView.ItemDecoration() {
        //
        // Overrides: RecyclerView.ItemDecoration
        //

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            val spacing = parent.getResources().getDimensionPixelOffset(R.dimen.fragment_calendar_asset_list_item_vertical_space)

            // top item gets no space

            if (pos > 0) {
                val adapter = parent.getAdapter()
                // If the RecyclerView holds some other adapter, type stays null and the full
                // spacing applies.
                val calendarAdapter = if ((adapter is CalendarAssetRecyclerAdapter)) adapter else null
                val type = calendarAdapter?.getItemViewType(pos - 1)
                val multiplier = if ((null != type) && (type == TYPE_DAY_HEADER)) 0.5f else 1.0f
                outRect.set(0, (spacing * multiplier).toInt(), 0, 0)
            }
        }
    }

    /**
     * Binds a broadcast asset's title, time, competition, channel logo or name, and main image.
     * The current asset is kept so that click handling and updateSelf can use it.
     */
    class ViewHolderAsset(itemView: View, parentTag: String) : ViewHolderBase(itemView) {
        private val aViewTitle: TextView? = itemView.findViewById(R.id.title)
        private val aViewTime: TextView? = itemView.findViewById(R.id.time)
        private val aViewImage: ImageView? = itemView.findViewById(R.id.image)
        private val channelIcon: ImageView?
        private val viewChannelName: TextView?
        private val viewCompetition: TextView?
        private var asset: BroadcastAsset? = null
        private var aImageTarget: ImageTarget? = null
        private val parentTag: String

        init {
            this.channelIcon = itemView.findViewById(R.id.channel_image)
            this.viewChannelName = itemView.findViewById<View>(R.id.channel_name) as? TextView
            this.viewCompetition = itemView.findViewById<View>(R.id.competition) as? TextView
            this.parentTag = parentTag
            // Reads asset when the click happens, so the listener follows rebinding. After reset,
            // or when the context is not an ActivityCore, a click does nothing.
            itemView.setOnClickListener(View.OnClickListener {
                val currentAsset = asset
                val context = itemView.getContext()
                val activity = if (context is ActivityCore) context else null
                if (null != currentAsset && null != activity) {
                    activity.onShowDetails(currentAsset, parentTag)
                }
            })
        }

        /***
         * Overrides: ViewHolderBase
         */

        override fun update(item: ItemBase?) {
            if (item is ItemAsset) {
                update(item.asset)
            } else {
                reset()
            }
        }

        /**
         * A null asset resets the views. Otherwise the title is set first, then the image load
         * starts, then the channel, time and competition are updated.
         */
        private fun update(bc: BroadcastAsset?) {
            asset = bc
            if (null == bc) {
                reset()
                return
            }

            // update title and image
            aViewTitle?.setText(bc.title)
            loadImage()

            // update channel stuff
            val source: Source? = Settings.getSourceById(bc.sourceId)
            // The channel name is shown only when the source has no logo URL. With a URL the logo
            // is used, and if the logo fails onChannelLogoFailed falls back to the name.
            val url = if (null == source) null else source.imageUrl
            val channelName = if (TextUtils.isEmpty(url)) source?.name else null
            val tagChannelIcon = channelIcon
            if (!TextUtils.isEmpty(url)) {
                // The icon's tag holds the URL last requested. Rebinding to the same source leaves
                // a running or finished load untouched, and a different URL cancels the old
                // request before the new load.
                if ((tagChannelIcon != null) && (tagChannelIcon.getTag() != url)) {
                    // cancel running request
                    Picasso.get()?.cancelRequest(tagChannelIcon)

                    // set image
                    tagChannelIcon.setImageDrawable(null)
                    tagChannelIcon.setTag(url)
                    Picasso.get()?.load(url)
                            ?.into(tagChannelIcon, object : Callback {
                                override fun onSuccess() {}
                                // Triggered asynchronously by Picasso. It looks up the name for
                                // whatever asset is bound at that moment.
                                override fun onError(e: Exception) {
                                    onChannelLogoFailed()
                                }
                            })
                    tagChannelIcon.setVisibility(View.VISIBLE)
                }
            } else {
                if (tagChannelIcon != null) {
                    Picasso.get()?.cancelRequest(tagChannelIcon)
                    tagChannelIcon.setImageDrawable(null)
                    tagChannelIcon.setTag(null)
                    tagChannelIcon.setVisibility(View.GONE)
                }
            }
            viewChannelName?.setText(channelName)
            viewChannelName?.setVisibility(
                    if (TextUtils.isEmpty(channelName)) android.view.View.GONE else android.view.View.VISIBLE)

            // update time
            aViewTime?.let { updateTimeStringTile(bc, it) }

            // update misc stuff
            viewCompetition?.setText(bc.competitionStringSortOf)
            // Visibility follows the text that was actually set, so an empty competition string
            // hides the view.
            viewCompetition?.setVisibility(if (!TextUtils.isEmpty(viewCompetition.getText())) android.view.View.VISIBLE else android.view.View.GONE)
        }

        private fun onChannelLogoFailed() {
            val tagChannelIcon = channelIcon
            if (tagChannelIcon != null) {
                Picasso.get()?.cancelRequest(tagChannelIcon)
                tagChannelIcon.setImageDrawable(null)
                tagChannelIcon.setTag(null)
                tagChannelIcon.setVisibility(View.GONE)
            }
            // The name comes from the currently bound asset. If no source matches, the text is
            // empty and the view is hidden.
            viewChannelName?.setText(Settings.getSourceById(asset?.sourceId)?.name)
            viewChannelName?.setVisibility(
                    if (!TextUtils.isEmpty(viewChannelName.getText())) android.view.View.VISIBLE else android.view.View.GONE)
        }

        override fun updateSelf() {
            update(asset)
        }

        /**
         * Reuses the existing target when its URL still matches. A finished target with a bitmap
         * is applied at once, while a pending one sets the image later through updateDrawable.
         */
        override fun loadImage() {
            val asset = this.asset
            if (asset == null || TextUtils.isEmpty(asset.imageUrl)) {
                clearImage()
                return
            }
            val imageView = aViewImage
            if (null == imageView) {
                return
            }
            var target = aImageTarget
            val url = asset.imageUrl
            val picasso = Picasso.get()
            // A target for a different URL is cancelled and discarded. The aImageTarget field
            // keeps the active target strongly referenced; Picasso holds targets weakly, so
            // without this field the load could be dropped.
            if ((target != null) && !TextUtils.equals(url, target.url)) { // outdated
                picasso.cancelRequest(target)
                target = null
            }
            if (null == target) {
                // The non-null assertion holds because TextUtils.isEmpty returned false above,
                // which rules out null.
                target = ImageTarget(url!!)
                aImageTarget = target
                target.triggerLoad()
            } else if (target.finished && null != target.bitmap) {
                imageView.setImageBitmap(target.bitmap)
            }
        }

        /**
         * Cancels and forgets any target, so a late callback cannot set an image on this view, and
         * then blanks the view.
         */
        override fun clearImage() {
            val target = aImageTarget
            if (null != target) {
                Picasso.get()?.cancelRequest(target)
                aImageTarget = null
            }
            aImageTarget = null

            // clear image
            if (null != aViewImage) {
                aViewImage.setImageDrawable(null)
                aViewImage.setTag(null)
            }
        }

        /**
         * Clears all bound state and pending loads. The channel icon's visibility and the
         * competition view's visibility are left as they were.
         */
        override fun reset() {
            asset = null
            aViewTitle?.setText(null)
            aViewTime?.setText(null)
            channelIcon?.let {
                Picasso.get()?.cancelRequest(it)
                it.setImageDrawable(null)
                it.setTag(null)
            }
            clearImage()
            viewCompetition?.setText(null)
            viewChannelName?.setText(null)
            viewChannelName?.setVisibility(android.view.View.GONE)
        }

        /**
         * Called from ImageTarget callbacks once a load finishes. It shows the bitmap when one was
         * loaded, and otherwise shows the R.drawable.empty placeholder.
         */
        override fun updateDrawable() {
            if (null == aViewImage) {
                return
            }
            val aImageTarget = aImageTarget
            if (aImageTarget != null && aImageTarget.finished && null != aImageTarget.bitmap) {
                aViewImage.setImageBitmap(aImageTarget.bitmap)
            } else {
                aViewImage.setImageDrawable(ResourcesCompat.getDrawable(this.itemView.getResources(), R.drawable.empty, null))
            }
        }
    }

    /**
     * Shows an ad image, or a placeholder view while no image URL is set. A click opens the ad's
     * clickUrl externally.
     */
    class ViewHolderAd(itemView: View) : ViewHolderBase(itemView) {
        private val viewImage: ImageView? = itemView.findViewById<View>(R.id.image) as? ImageView
        private val viewPh: View? = itemView.findViewById(R.id.text_ph)
        private var ad: SimpleAd? = null

        init {
            // Reads the ad field when the click happens. Nothing opens after reset or when the ad
            // has no clickUrl.
            itemView.setOnClickListener(View.OnClickListener { view ->
                val ad = ad
                if (null != ad) {
                    ad.clickUrl?.let { openLinkExternal(view.getContext(), it) }
                }
            })
        }

        override fun update(item: ItemBase?) {
            if (item is ItemAd) {
                update(item.ad)
            } else {
                reset()
            }
        }

        private fun update(ad: SimpleAd?) {
            if (null == ad) {
                reset()
                return
            }
            this.ad = ad
            viewImage?.let { imageView ->
                val url = ad.imageUrl;
                // The image view's tag stores the URL last loaded. Rebinding the same ad keeps the
                // current image, and a new URL cancels the old request first.
                if (!TextUtils.equals(url, imageView.tag as? String)) { // new ad
                    // cancel running request
                    Picasso.get()?.cancelRequest(imageView)

                    // set image
                    imageView.setTag(null)
                    imageView.setImageDrawable(null)
                    if (null != url) {
                        imageView.setVisibility(android.view.View.VISIBLE)
                        imageView.tag = url
                        Picasso.get()?.load(url)
                                ?.into(imageView)
                    } else {
                        imageView.visibility = android.view.View.GONE
                    }
                }
            }
            // The placeholder is visible exactly when no URL tag is set, which means the ad has no
            // image.
            viewPh?.visibility = if (viewImage?.tag == null) android.view.View.VISIBLE else android.view.View.GONE
        }

        override fun updateSelf() {
            update(ad)
        }

        /**
         * Cancels any load, clears the tag and hides the image. The placeholder shows again until
         * the next ad is bound.
         */
        override fun reset() {
            ad = null
            viewImage?.apply {
                Picasso.get()?.cancelRequest(this)
                tag = null
                setImageDrawable(null)
                visibility = android.view.View.GONE
            }
            viewPh?.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * Shows the formatted day text for an ItemDayHeader and clears it for any other item.
     */
    class ViewHolderDayHeader(itemView: View) : ViewHolderBase(itemView) {
        private val viewText: TextView? = itemView.findViewById<View>(R.id.text) as? TextView
        private var date: Date? = null

        override fun update(item: ItemBase?) {
            if (item is ItemDayHeader) {
                update(item.date)
            } else {
                reset()
            }
        }

        private fun update(date: Date?) {
            if (null == date) {
                reset()
                return
            }
            viewText?.setText(formatDayText(date))
        }

        override fun updateSelf() {
            update(date)
        }

        override fun reset() {
            date = null
            viewText?.let { text -> text.setText(null) }
        }

        /**
         * Helper.getDaysDiff compares the current time with the header date. A result of 0 gives
         * "Heute, " and 1 gives "Morgen, ", each followed by dd.MM.yyyy. Any other value gives the
         * full German weekday name followed by the date.
         */
        private fun formatDayText(date: Date?): String {
            // calculate diff
            val dateCal = Helper.getCalendarInstance()
            dateCal.setTime(date)
            val nowCal = Helper.getCalendarInstance()
            nowCal.setTimeInMillis(System.currentTimeMillis())
            val daysDiff = Helper.getDaysDiff(nowCal, dateCal)
            val text: String = when (daysDiff) {
                0 -> "Heute, " + SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(date)
                1 -> "Morgen, " + SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(date)
                else -> SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN).format(date)
            }
            return text
        }
    }

    /**
     * All hooks default to no-ops, so each holder overrides only what it uses. The adapter calls
     * only update and reset directly.
     */
    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal open fun update(item: ItemBase?) {}
        internal open fun updateSelf() {}
        internal open fun loadImage() {}
        internal open fun clearImage() {}
        internal open fun updateDrawable() {}
        internal open fun reset() {}

        /**
         * Declared inner so that Picasso's callbacks can reach updateDrawable on the holder that
         * created the target.
         */
        inner class ImageTarget(val url: String) : com.squareup.picasso.Target {
            var bitmap: Bitmap? = null
            /**
             * Set true on success and on failure. On failure bitmap stays null, so updateDrawable
             * shows the placeholder.
             */
            var finished: Boolean = false

            fun triggerLoad() {
                // Starts the asynchronous load with this object as the receiver. Results arrive
                // only through the callbacks below.
                Picasso.get().load(url).into(this)
            }

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                finished = true
                updateDrawable()
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            /**
             * The bitmap is stored before updateDrawable runs, so it is drawn at once. loadImage
             * can also reuse it later for the same URL.
             */
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                this.bitmap = bitmap
                finished = true
                updateDrawable()
            }
        }
    }

    /**
     * The view types are 1 to 3, so 0, the value getItemViewType returns for missing items,
     * matches none of them.
     */
    companion object {
        const val TAG = "CalendarAssetRecyclerAdapter"
        private const val TYPE_ASSET = 1
        private const val TYPE_AD = 2
        private const val TYPE_DAY_HEADER = 3
    }
}
