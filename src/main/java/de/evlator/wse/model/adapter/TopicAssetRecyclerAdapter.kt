package de.evlator.wse.model.adapter

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Settings
import de.evlator.wse.data.SimpleAd
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.Helper
import de.evlator.wse.utils.openLinkExternal
import de.evlator.wse.utils.updateTimeStringTile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Flat list of day headers, ads and assets for one row. It registers with DataVault while at least
 * one RecyclerView is attached and rebuilds the list on calendar, sport-type or source changes.
 */
internal class TopicAssetRecyclerAdapter(private val parentTag: String) :
    RecyclerView.Adapter<TopicAssetRecyclerAdapter.ViewHolderBase>() {
    private val items: MutableList<ItemBase> = ArrayList()
    private var dataObserver: IDataVaultObserver? = null

    internal var rowId: Long = 0
        set(value) {
            // Only a real change reloads, so setting the same row again never triggers a rebuild
            // or notifications.
            if (value != field) {
                field = value
                updateData()
            }
        }
    private val recyclerViews = mutableListOf<RecyclerView>()
    private var itemDecoration: ItemDecoration? = null

    internal fun updateData() {
        val broadcastAssets = DataVault.getFilteredAssetsForRow(rowId)
        // only assets starting before the calendar's max date are shown
        val maxCal = Helper.getCalendarInstance()
        maxCal.time = DataVault.getCalendarDateMax()
        val maxDate = maxCal.time
        val countOld = items.size
        // With nothing to show, the old items are removed as a range. An already empty list still
        // gets notifyDataSetChanged so the view refreshes.
        if (broadcastAssets.isEmpty()) {
            if (countOld != 0) {
                items.clear()
                notifyItemRangeRemoved(0, countOld)
            } else notifyDataSetChanged()
            return
        }
        val items = mutableListOf<ItemBase>()
        var previousDayOfYear = -1
        var numAssetsAdded = 0
        var numAdsAdded = 0
        val sliderAdRepeatAfter = DataVault.sliderAdRepeatAfter
        for (bc in broadcastAssets) {
            // The check is strictly before, so an asset starting exactly at the max date is left
            // out, as is one without a start date.
            if (bc.startDate != null && bc.startDate!!.before(maxDate)) {
                // get Calender for bc
                val calBc = Helper.getCalendarInstance()
                calBc.time = bc.startDate
                // An ad slot comes before every asset whose index is a multiple of
                // sliderAdRepeatAfter, except the first. With a value of 3, ads go before the 4th,
                // 7th, 10th asset. A value of 0 would make the modulo throw ArithmeticException.
                if ((numAssetsAdded != 0) && (numAssetsAdded % sliderAdRepeatAfter) == 0) {
                    val ad = DataVault.getAdListingForAdPos(numAdsAdded)
                    // If no ad exists for this position, numAdsAdded stays the same, so the next
                    // slot asks for the same ad position again. The ad is placed before the day
                    // header of the asset that follows it.
                    if (ad != null) {
                        items.add(ItemAd(ad))
                        numAdsAdded++
                    }
                }
                val dayOfYear = calBc[Calendar.DAY_OF_YEAR]
                // A header is added whenever the day-of-year differs from the previously shown
                // asset's. Only the day-of-year field is compared.
                if (previousDayOfYear != dayOfYear) {
                    items.add(ItemDayHeader(bc.startDate!!))
                    previousDayOfYear = dayOfYear
                }
                items.add(ItemAsset(bc))
                numAssetsAdded++
            }
        }
        val countNew = items.size
        // The size is adjusted first: a shrink drops the tail, a growth appends the new tail.
        // After this, both lists have the same length and the loop below only has to replace the
        // overlapping positions.
        if (countOld != countNew) {
            if (countOld > countNew) {
                while (this.items.size > countNew) {
                    this.items.removeAt(this.items.size - 1)
                }
                notifyItemRangeRemoved(countNew, countOld - countNew)
            } else if (countNew > countOld) {
                for (ii in countOld..<countNew) {
                    this.items.add(ii, items[ii])
                }
                notifyItemRangeInserted(
                    countOld, countNew - countOld
                )
            }
        }

        // ItemBase and its subclasses don't override equals, so this is an identity comparison.
        // Freshly built items never match the old ones, so every overlapping position is replaced
        // and reported as changed.
        val countCommon = min(countOld, countNew)
        for (ii in 0..<countCommon) {
            if (this.items[ii] != items[ii]) {
                this.items.removeAt(ii)
                this.items.add(ii, items[ii])
                notifyItemChanged(ii)
            }
        }
    }

    /**
     * Returns the index of the first asset item on that day, not of its day header, or NO_POSITION if
     * there is none. The seconds are widened to Long before multiplying so the millisecond value cannot
     * overflow Int.
     */
    internal fun getPositionForFirstItemOnDay(dateInSec: Int): Int {
        val items = items
        val targetCal = Helper.getCalendarInstance()
        targetCal.timeInMillis = dateInSec * 1000L
        val itemCal = Helper.getCalendarInstance()
        for (ii in items.indices) {
            val item = items[ii]
            if (item is ItemAsset && item.asset != null) {
                if (item.asset!!.startDate != null) {
                    itemCal.time = item.asset!!.startDate!!
                    if (itemCal[Calendar.DAY_OF_YEAR] == targetCal[Calendar.DAY_OF_YEAR]) {
                        return ii
                    }
                }
            }
        }
        return RecyclerView.NO_POSITION
    }

    internal fun getDateOfItemAtPos(pos: Int): Date? {
        // itemselection isn't always an asset item (could also be an ad).
        // therefore lets find the first asset at or after this position.
        var ii: Int
        var iBase: ItemBase?
        ii = pos
        iBase = null
        while (!(iBase is ItemAsset)) {
            // The walk goes forward past ads and headers. Running off the end of the list returns
            // null.
            iBase = getItem(ii++)
            if (iBase == null) return null
        }

        if (iBase.asset != null) return iBase.asset!!.startDate
        return null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItem(pos: Int): ItemBase? {
        if (items.size > pos) return items[pos]
        return null
    }

    override fun getItemViewType(position: Int): Int {
        val base = getItem(position)
        // 0 is not one of the TYPE_ constants, so a position outside the list makes
        // onCreateViewHolder throw.
        return base?.type ?: 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
            // One decoration instance is shared by all attached RecyclerViews. It is dropped when
            // the last one detaches and recreated on the next attach.
            if (itemDecoration == null) {
                itemDecoration = ItemDecoration()
            }
            recyclerView.addItemDecoration(itemDecoration!!)
        }
        val observer = dataObserver
        // The observer is registered and the data loaded only for the first attached view. Later
        // views reuse the same items.
        if (recyclerViews.size == 1) {
            if (observer == null) {
                val nObserver: IDataVaultObserver = object : IDataVaultObserver {
                    override fun onCalendarDataChanged(date: Int) {
                        updateData()
                    }

                    override fun onSportTypesChanged() {
                        updateData()
                    }

                    override fun onSourcesChanged() {
                        updateData()
                    }
                }
                dataObserver = nObserver
                DataVault.sDataVaultObservable.registerObserver(nObserver)
            }
            updateData()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (recyclerViews.contains(recyclerView)) {
            recyclerViews.remove(recyclerView)
            if (itemDecoration != null) recyclerView.removeItemDecoration(itemDecoration!!)
            // Unregistering when the last view detaches stops DataVault from calling updateData
            // while nothing shows the list. The observer is recreated on the next first attach.
            if ((recyclerViews.size == 0) && (dataObserver != null)) {
                DataVault.sDataVaultObservable.unregisterObserver(dataObserver!!)
                dataObserver = null
            }
            run { if (recyclerViews.size == 0) itemDecoration = null }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_ASSET -> {
                val itemView = inflater.inflate(
                    R.layout.layout_calendar_item_broadcast_asset, parent, false
                )
                ViewHolderAsset(itemView, parentTag)
            }

            TYPE_AD -> {
                val itemView = inflater.inflate(R.layout.layout_calendar_item_ad, parent, false)
                ViewHolderAd(itemView)
            }

            TYPE_DAY_HEADER -> {
                val itemView = inflater.inflate(
                    R.layout.layout_calendar_item_day_header, parent, false
                )
                ViewHolderDayHeader(itemView)
            }

            else -> throw IllegalStateException("Unknown viewType found")
        }
    }

    override fun onViewRecycled(holder: ViewHolderBase) {
        // Cancelling the pending image requests here keeps a late load from landing in a holder
        // that has been reused for another item.
        holder.reset()
    }

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        val item = getItem(position)
        holder.update(item)
    }

    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal open fun update(item: ItemBase?) {}
        internal open fun updateSelf() {}
        internal open fun reset() {}
        internal open fun loadImage() {}
        internal open fun clearImage() {}
        internal open fun updateDrawable() {}

        inner class ImageTarget(val url: String) : Target {
            var bitmap: Bitmap? = null
            var finished: Boolean = false
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                this.bitmap = bitmap
                finished = true
                updateDrawable()
            }

            /**
             * A failed load is also finished, but has no bitmap, so updateDrawable falls back to
             * the empty drawable.
             */
            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                finished = true
                updateDrawable()
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            fun triggerLoad() {
                Picasso.get().load(url).into(this)
            }
        }
    }

    class ViewHolderAd(itemView: View) : ViewHolderBase(itemView) {
        private val viewImage: ImageView? = itemView.findViewById<View>(R.id.image) as? ImageView
        private val viewPh: View? = itemView.findViewById(R.id.text_ph)
        private var ad: SimpleAd? = null

        init {
            itemView.setOnClickListener { v: View ->
                val clickUrl = ad?.clickUrl
                if (clickUrl != null) {
                    openLinkExternal(v.context, clickUrl)
                }
            }
        }

        override fun update(item: ItemBase?) {
            if (item is ItemAd) update(item.ad) else reset()
        }

        private fun update(ad: SimpleAd?) {
            if (ad == null) this.reset()
            else {
                this.ad = ad
                if (viewImage != null) { // we use the tag on the image view to store the url
                    val url = ad.imageUrl
                    // The URL kept in the view tag means the image is only cancelled and reloaded
                    // when it actually changes, so rebinding the same ad does not flicker.
                    if (!TextUtils.equals(url, viewImage.tag as? String)) {
                        val picasso = Picasso.get()
                        if (picasso != null) picasso.cancelRequest(viewImage)
                        viewImage.tag = null
                        viewImage.setImageDrawable(null)
                        if (url != null) {
                            viewImage.visibility = VISIBLE
                            viewImage.tag = url
                            if (picasso != null) picasso.load(url)?.into(viewImage)
                        } else viewImage.visibility = GONE
                    }
                }
                // The placeholder is shown exactly when no image URL is set.
                if (viewPh != null) viewPh.visibility = if ((viewImage?.tag == null)) VISIBLE
                else GONE
            }
        }

        override fun updateSelf() {
            update(ad)
        }

        override fun reset() {
            ad = null
            if (viewImage != null) {
                val picasso = Picasso.get()
                if (picasso != null) picasso.cancelRequest(viewImage)
                viewImage.tag = null
                viewImage.setImageDrawable(null)
                viewImage.visibility = GONE
            }
            if (viewPh != null) viewPh.visibility = VISIBLE
        }
    }

    class ViewHolderAsset(itemView: View, private val parentTag: String) :
        ViewHolderBase(itemView) {
        private val aViewTitle: TextView? = itemView.findViewById(R.id.title)
        private val aViewTime: TextView? = itemView.findViewById(R.id.time)
        private val aViewImage: ImageView? = itemView.findViewById(R.id.image)
        private val channelIcon: ImageView? = itemView.findViewById(R.id.channel_image)
        private val viewChannelName: TextView? =
            itemView.findViewById<View>(R.id.channel_name) as? TextView
        private val viewCompetition: TextView? =
            itemView.findViewById<View>(R.id.competition) as? TextView
        private var asset: BroadcastAsset? = null

        // Holds the url of the current image, so loads are only triggered when the image changes.
        private var aImageTarget: ImageTarget? = null

        init {
            itemView.setOnClickListener {
                val current = asset
                if (current != null) {
                    val act = itemView.context as? ActivityCore
                    act?.onShowDetails(current, parentTag)
                }
            }
        }

        override fun update(item: ItemBase?) {
            if (item is ItemAsset) update(item.asset) else reset()
        }

        private fun update(bc: BroadcastAsset?) {
            asset = bc
            if (bc == null) reset()
            else {
                if (aViewTitle != null) aViewTitle.text = bc.title
                loadImage()
                val source = Settings.getSourceById(bc.sourceId)
                var channelName: String? = null
                val channelUrl = source?.imageUrl
                if (!TextUtils.isEmpty(channelUrl)) { // use the tag on the image view to store the url
                    // The tag holds the logo URL that was last requested, so an unchanged logo is
                    // not reloaded on rebind.
                    if (channelIcon != null && !TextUtils.equals(
                            channelIcon.tag as? String, channelUrl
                        )
                    ) {
                        val picasso = Picasso.get()
                        if (picasso != null) picasso.cancelRequest(channelIcon)
                        channelIcon.setImageDrawable(null)
                        channelIcon.tag = channelUrl
                        if (picasso != null) picasso.load(channelUrl)?.into(
                            channelIcon, object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception) {
                                    // On a logo error the name fallback is applied after the fact,
                                    // because the name was left empty when the logo URL existed.
                                    onChannelLogoFailed()
                                }
                            })
                        channelIcon.visibility = VISIBLE
                    }
                } else {
                    if (channelIcon != null) {
                        val picasso = Picasso.get()
                        if (picasso != null) picasso.cancelRequest(channelIcon)
                        channelIcon.setImageDrawable(null)
                        channelIcon.tag = null
                        channelIcon.visibility = GONE
                    }
                    // without a channel logo the channel name is shown instead
                    channelName = source?.name
                }

                if (viewChannelName != null) {
                    viewChannelName.text = channelName
                    viewChannelName.visibility = if (TextUtils.isEmpty(channelName)) GONE
                    else VISIBLE
                }
                if (aViewTime != null) updateTimeStringTile(bc, aViewTime)
                if (viewCompetition != null) {
                    viewCompetition.text = bc.competitionStringSortOf
                    viewCompetition.visibility = if (TextUtils.isEmpty(viewCompetition.text)) GONE
                    else VISIBLE
                }
            }
        }

        private fun onChannelLogoFailed() {
            // fall back to the channel name when the logo can't be loaded
            if (channelIcon != null) {
                val picasso = Picasso.get()
                if (picasso != null) picasso.cancelRequest(channelIcon)
                channelIcon.setImageDrawable(null)
                channelIcon.tag = null
                channelIcon.visibility = GONE
            }
            if (viewChannelName != null) {
                // The name is read from the holder's current asset, which may already differ from
                // the one the failed request was started for.
                val source = Settings.getSourceById(asset?.sourceId)
                viewChannelName.text = source?.name
                viewChannelName.visibility = if (!TextUtils.isEmpty(viewChannelName.text)) VISIBLE
                else GONE
            }
        }

        override fun updateSelf() {
            update(asset)
        }

        override fun loadImage() {
            if ((asset == null) || TextUtils.isEmpty(asset!!.imageUrl)) {
                clearImage()
            } else {
                if (aViewImage != null) {
                    var imageTarget = aImageTarget
                    val url = asset!!.imageUrl
                    val picasso = Picasso.get()
                    // check for url.
                    if (imageTarget != null) {
                        // With the same URL the existing target is kept. If it has already
                        // finished, its bitmap is set right away. Otherwise nothing happens here
                        // and onBitmapLoaded/onBitmapFailed will update the view.
                        if (!TextUtils.equals(
                                url, imageTarget.url
                            )
                        ) { // the url changed, cancel imageTarget
                            picasso.cancelRequest(imageTarget)
                            imageTarget = null
                        }
                    }
                    if (imageTarget == null) {
                        imageTarget = ImageTarget(url!!)
                        // Picasso holds Target instances only weakly, so the holder keeps this
                        // strong reference until the load completes or is cancelled.
                        aImageTarget = imageTarget
                        imageTarget.triggerLoad()
                    } else if (imageTarget.finished && (imageTarget.bitmap != null)) {
                        aViewImage.setImageBitmap(imageTarget.bitmap)
                    }
                }
            }
        }

        override fun clearImage() {
            if (aImageTarget != null) {
                val picasso = Picasso.get()
                if (picasso != null) picasso.cancelRequest(aImageTarget!!)
                aImageTarget = null
            }
            aImageTarget = null
            if (aViewImage != null) {
                aViewImage.setImageDrawable(null)
                aViewImage.tag = null
            }
        }

        override fun reset() {
            asset = null
            if (aViewTitle != null) aViewTitle.text = null
            if (aViewTime != null) aViewTime.text = null
            if (channelIcon != null) {
                val picasso = Picasso.get()
                if (picasso != null) picasso.cancelRequest(channelIcon)
                channelIcon.setImageDrawable(null)
                channelIcon.tag = null
            }
            clearImage()
            if (viewCompetition != null) viewCompetition.text = null
            if (viewChannelName != null) {
                viewChannelName.text = null
                viewChannelName.visibility = GONE
            }
        }

        override fun updateDrawable() {
            if (aViewImage == null) return
            if ((aImageTarget != null) && aImageTarget!!.finished && (aImageTarget!!.bitmap != null)) {
                aViewImage.setImageBitmap(aImageTarget!!.bitmap)
            } else {
                aViewImage.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        itemView.resources, R.drawable.empty, null
                    )
                )
            }
        }
    }

    class ViewHolderDayHeader(itemView: View) : ViewHolderBase(itemView) {
        private val viewText: TextView? = itemView.findViewById<View>(R.id.text) as? TextView
        private var date: Date? = null

        override fun update(item: ItemBase?) {
            if (item is ItemDayHeader) update(item.date)
            else reset()
        }

        private fun update(date: Date?) {
            if (date == null) reset()
            else {
                this.date = date
                if (viewText != null) viewText.text = formatDayText(
                    date
                )
            }
        }

        override fun updateSelf() {
            update(date)
        }

        override fun reset() {
            date = null
            if (viewText != null) viewText.text = null
        }

        /**
         * Today and tomorrow get a "Heute, " or "Morgen, " prefix. Every other day shows the
         * German weekday name. Which day counts as tomorrow depends on the argument order given to
         * Helper.getDaysDiff.
         */
        private fun formatDayText(date: Date): String {
            val dateCal = Helper.getCalendarInstance()
            dateCal.time = date
            val nowCal = Helper.getCalendarInstance()
            nowCal.setTimeInMillis(System.currentTimeMillis())
            val diff = Helper.getDaysDiff(nowCal, dateCal)
            return when (diff) {
                0 -> "Heute, " + SimpleDateFormat(
                    "dd.MM.yyyy", Locale.GERMAN
                ).format(date)

                1 -> "Morgen, " + SimpleDateFormat(
                    "dd.MM.yyyy", Locale.GERMAN
                ).format(date)

                else -> SimpleDateFormat(
                    "EEEE, dd.MM.yyyy", Locale.GERMAN
                ).format(date)
            }
        }
    }

    class ItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            val index = parent.getChildAdapterPosition(view)
            val space = parent.resources.getDimensionPixelOffset(
                R.dimen.fragment_calendar_asset_list_item_vertical_space
            )
            var topOffsetFactor = 1f
            // The first item and positions without an adapter index (NO_POSITION is -1) get no
            // offset. Every other item is spaced from the one above it.
            if (index > 0) {
                val adapter = parent.adapter
                var curType: Int? = null
                if (adapter is TopicAssetRecyclerAdapter) {
                    curType = adapter.getItemViewType(index - 1)
                }
                // Directly under a day header only half the spacing is used. For example, a 16 px
                // dimension gives 8 px below a header and 16 px elsewhere.
                if ((curType != null) && (curType == TYPE_DAY_HEADER)) topOffsetFactor = 0.5f
                outRect[0, (topOffsetFactor * space).toInt(), 0] = 0
            }
        }
    }

    abstract class ItemBase(internal val type: Int)

    class ItemAsset(internal val asset: BroadcastAsset?) : ItemBase(TYPE_ASSET)
    class ItemAd(internal val ad: SimpleAd?) : ItemBase(TYPE_AD)
    class ItemDayHeader(internal val date: Date) : ItemBase(TYPE_DAY_HEADER)

    companion object {
        const val TAG: String = "TopicAssetRecyclerAdapter"
        /**
         * These values must stay non-zero, because 0 is what getItemViewType returns for a missing
         * item.
         */
        private const val TYPE_ASSET = 1
        private const val TYPE_AD = 2
        private const val TYPE_DAY_HEADER = 3
    }
}
