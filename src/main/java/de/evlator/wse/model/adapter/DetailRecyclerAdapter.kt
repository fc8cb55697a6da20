/*
 * Shows the detail page of one BroadcastAsset as a RecyclerView list of typed rows: image, title
 * block, provider button, subtitle, description, an optional ad and a nested list of more
 * broadcasts. setAsset or the first attach to a RecyclerView rebuilds the row list in updateData
 * and turns the difference from the old list into precise notify calls. onCreateViewHolder picks a
 * holder class by the row's view type, and onBindViewHolder passes the row to that holder's
 * update. The holders keep the URL of their current image request in the view's tag, so a rebind
 * with the same URL neither cancels nor reloads the image.
 */
package de.evlator.wse.model.adapter

import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.app.FragmentDetail
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Settings
import de.evlator.wse.data.SimpleAd
import de.evlator.wse.data.StreamProvider
import de.evlator.wse.utils.openLinkExternal

/**
 * parentTag is handed on to the more-broadcasts row and then to ActivityCore.onShowDetails;
 * fragment is the FragmentDetail that shows the stream provider popup for the button row.
 */
class DetailRecyclerAdapter(private val parentTag: String, private val fragment: FragmentDetail) :
    RecyclerView.Adapter<DetailRecyclerAdapter.ViewHolderBase>() {
    /**
     * Rows as currently reported to RecyclerView; updateData must keep this list and the notify
     * calls in step, or RecyclerView will get inconsistent positions.
     */
    private val aItems = ArrayList<ItemBase?>()
    /**
     * Every RecyclerView this adapter is attached to, so one decoration can be added to each and
     * removed again on detach.
     */
    private val recyclerViews = ArrayList<RecyclerView?>()

    /**
     * One decoration instance shared by all attached RecyclerViews; it is created lazily on attach
     * and dropped once the last one detaches.
     */
    private var itemDecoration: ItemDecoration? = null

    private var assetDetail: BroadcastAsset? = null

    /**
     * Adds only bottom spacing: Kotlin's indexed set on Rect maps to set(left, top, right,
     * bottom), so left, top and right are 0 and bottom is the dimension resource.
     */
    class ItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect[0, 0, 0] =
                view.resources.getDimensionPixelOffset(R.dimen.fragment_detail_item_element_margin)
        }
    }

    /**
     * Rebuilds the rows only when the asset differs by equality from the current one, so setting
     * the same asset again sends no notify calls.
     */
    fun setAsset(asset: BroadcastAsset?) {
        if (asset != assetDetail) {
            assetDetail = asset
            updateData()
        }
    }

    val asset: BroadcastAsset?
        get() = assetDetail

    /**
     * Builds the new row list, then patches aItems toward it: the tail is trimmed or extended with
     * range notifications, and then every position the old and new lists share is compared and
     * replaced.
     */
    private fun updateData() {
        val iSize = aItems.size
        val aNew = ArrayList<ItemBase?>()
        if (assetDetail != null) {
            // Row order is fixed here: image, title, then button, subtitle, description, ad and
            // more broadcasts only when their data is present, so the view type numbers have no
            // effect on order.
            aNew.add(ItemAsset(assetDetail, VIEW_TYPE_IMAGE))
            aNew.add(ItemAsset(assetDetail, VIEW_TYPE_TITLE))
            // The button row is added only when the asset reports a deep link or stream provider,
            // so ViewHolderButton always gets an asset that has something to open.
            if (assetDetail!!.hasDeepLinkSortOf() || assetDetail!!.hasStreamProviderSortOf()) {
                aNew.add(ItemAsset(assetDetail, VIEW_TYPE_BUTTON))
            }
            if (!assetDetail!!.subTitle.isNullOrBlank()) {
                aNew.add(ItemAsset(assetDetail, VIEW_TYPE_SUBTITLE))
            }
            if (!TextUtils.isEmpty(assetDetail!!.description)) {
                aNew.add(ItemAsset(assetDetail, VIEW_TYPE_DESCRIPTION))
            }
            // The ad comes from ad slot 0 of DataVault and sits after the description; when
            // DataVault returns null, no ad row is added.
            DataVault.getAdSliderForAdPos(0)?.let { aNew.add(ItemAd(it)) }
            // The nested list row is added only when DataVault has other broadcasts for this
            // asset; the holder asks DataVault again for the same list when it binds.
            if (DataVault.getMoreBroadcastsFor(assetDetail!!).isNotEmpty()) {
                aNew.add(ItemAsset(assetDetail, VIEW_TYPE_MORE_BROADCAST))
            }
        }
        val iNewSize = aNew.size
        // A null asset gives an empty list, which removes every old row in one range notification.
        if (aNew.size == 0) {
            if (iSize != 0) {
                aItems.clear()
                notifyItemRangeRemoved(0, iSize)
            }
        } else {
            if (iSize != iNewSize) {
                if (iNewSize == 0) {
                    if (iSize > 0) {
                        aItems.clear()
                        notifyItemRangeRemoved(0, iSize)
                    }
                } else if (iSize > iNewSize) {
                    // Shrinking: e.g. old size 7 and new size 4 drops positions 6, 5 and 4 from
                    // the end, then notifies removal of the range starting at 4 with count 3.
                    while (aItems.size > iNewSize) {
                        aItems.removeAt(aItems.size - 1)
                    }
                    notifyItemRangeRemoved(iNewSize, iSize - iNewSize)
                } else if (iNewSize > iSize) {
                    // Growing: e.g. old size 5 and new size 7 appends aNew[5] and aNew[6], then
                    // notifies insertion of the range starting at 5 with count 2; those rows are
                    // already the new ones.
                    for (x in iSize..iNewSize - 1) {
                        aItems.add(x, aNew[x])
                    }
                    notifyItemRangeInserted(iSize, iNewSize - iSize)
                }
            }
            // Only the positions both lists had are left to compare; with 5 old and 7 new that is
            // positions 0 to 4.
            val iReducedSize = Math.min(iSize, iNewSize)
            for (x in 0 until iReducedSize) {
                val iOld = aItems[x]
                val iNew = aNew[x]
                // ItemAsset and ItemAd do not override equals, so this compares identity; rows
                // built by this call are always new objects, so each shared position is replaced
                // and reported changed.
                if (iOld != iNew) {
                    aItems.removeAt(x)
                    aItems.add(x, aNew[x])
                    notifyItemChanged(x)
                }
            }
        }
    }

    /**
     * The decoration is added once per RecyclerView, and the rows are built when the first
     * RecyclerView is attached, so an asset set before attaching shows up then.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
            var itemDecoration = this.itemDecoration
            if (itemDecoration == null) {
                itemDecoration = ItemDecoration().also { this.itemDecoration = it }
            }
            recyclerView.addItemDecoration(itemDecoration)
        }
        if (recyclerViews.size == 1) {
            updateData()
        }
    }

    /**
     * Removes the shared decoration from the detaching RecyclerView; after the last detach, the
     * next attach creates a new decoration.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (recyclerViews.contains(recyclerView)) {
            recyclerViews.remove(recyclerView)
            itemDecoration?.run { recyclerView.removeItemDecoration(this) }
            if (recyclerViews.isEmpty()) {
                itemDecoration = null
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolderBase {
        val inflater = LayoutInflater.from(parent.context)
        // Each view type inflates its own layout; any other value, such as the -1 from
        // getItemViewType, throws IllegalStateException.
        return when (viewType) {
            VIEW_TYPE_IMAGE -> {
                val view = inflater.inflate(R.layout.layout_detail_item_image, parent, false)
                ViewHolderImage(view)
            }
            VIEW_TYPE_TITLE -> {
                val view = inflater.inflate(R.layout.layout_detail_item_title, parent, false)
                ViewHolderTitle(view)
            }
            VIEW_TYPE_SUBTITLE -> {
                val view = inflater.inflate(R.layout.layout_detail_item_subtitle, parent, false)
                ViewHolderSubTitle(view)
            }
            VIEW_TYPE_BUTTON -> {
                val view =
                    inflater.inflate(R.layout.layout_detail_item_btn_provider, parent, false)
                ViewHolderButton(view, fragment)
            }
            VIEW_TYPE_DESCRIPTION -> {
                val view =
                    inflater.inflate(R.layout.layout_detail_item_description, parent, false)
                ViewHolderDescription(view)
            }
            VIEW_TYPE_AD -> {
                val view = inflater.inflate(R.layout.layout_detail_item_ad, parent, false)
                ViewHolderAd(view)
            }
            VIEW_TYPE_MORE_BROADCAST -> {
                val view =
                    inflater.inflate(R.layout.layout_detail_item_rv_more_broadcasts, parent, false)
                ViewHolderMoreBroadcast(view, parentTag)
            }
            else -> throw IllegalStateException()
        }
    }

    /**
     * A position past the end or a null row gives -1, which onCreateViewHolder rejects.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item?.aType ?: -1
    }

    override fun getItemCount(): Int {
        return aItems.size
    }

    /**
     * Returns null instead of throwing for positions at or past the end of aItems; a negative
     * position still throws.
     */
    private fun getItem(pos: Int): ItemBase? {
        return if (aItems.size > pos) {
            aItems[pos]
        } else null
    }

    /**
     * Binding is delegated to the holder, which checks the row type itself and ignores or resets
     * rows it cannot show.
     */
    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        holder.update(getItem(position))
    }

    /**
     * Base of all holders: update binds a row, updateSelf rebinds the data the holder keeps, and
     * reset clears the views; all three do nothing by default.
     */
    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal open fun update(item: ItemBase?) {}

        internal open fun updateSelf() {}

        internal open fun reset() {}
    }

    /**
     * Shows the asset's main image through Picasso and keeps the requested URL in the ImageView
     * tag.
     */
    class ViewHolderImage(itemView: View) : ViewHolderAsset(itemView) {
        private val viewImage = itemView.findViewById<View?>(R.id.image) as? ImageView
        override fun update(asset: BroadcastAsset?) {
            item = asset
            if (asset == null) {
                reset()
            } else {
                viewImage?.run {
                    Picasso.get()?.run {
                        val iUrl = asset.imageUrl
                        // A rebind with the URL already in the tag keeps the current image; a new
                        // URL cancels the old request and clears the bitmap first, so the old
                        // image is never shown for the new asset.
                        if (!TextUtils.equals(viewImage.tag as? String, iUrl)) {
                            cancelRequest(viewImage)
                            viewImage.tag = iUrl
                            viewImage.setImageBitmap(null)
                            load(iUrl)
                                .noFade()
                                .placeholder(R.drawable.empty)
                                .into(viewImage)
                        }
                    }
                }
            }
        }

        override fun reset() {
            super.reset()
            viewImage?.run {
                Picasso.get()?.cancelRequest(viewImage)
                viewImage.setImageDrawable(null)
                viewImage.tag = null
            }
        }
    }

    /**
     * Binds the title, the competition text, the channel logo or channel name, and the time range
     * line.
     */
    class ViewHolderTitle(itemView: View) : ViewHolderAsset(itemView) {
        private val viewTitle =
            itemView.findViewById<View?>(R.id.title) as? TextView
        private val viewChannelImage =
            itemView.findViewById<View?>(R.id.channel_image) as? ImageView
        private val viewDateTime =
            itemView.findViewById<View?>(R.id.date_time) as? TextView
        private val viewSubTitle =
            itemView.findViewById<View?>(R.id.subTitle) as? TextView

        override fun update(asset: BroadcastAsset?) {
            item = asset
            if (asset == null) {
                reset()
            } else {
                viewTitle?.run {
                    if (!TextUtils.equals(asset.title, text)) {
                        text = asset.title
                    }
                }
                // This subtitle view shows the competition text, not asset.subTitle, which has its
                // own row and holder.
                viewSubTitle?.text = asset.competitionStringSortOf
                val source = Settings.getSourceById(asset.sourceId)
                val channelName: String?
                val channelImageUrl = source?.imageUrl
                // With a logo URL, the channel name is left out of the time line because the logo
                // stands for it; without one, the logo is hidden and the source name is appended
                // instead.
                if (channelImageUrl?.isNotEmpty() == true) {
                    channelName = null
                    // As with the main image, the URL in the tag prevents a reload; if it matches,
                    // the logo's visibility is left as it was.
                    viewChannelImage?.let { view ->
                        val lastTag = view.tag as? String?
                        if (!TextUtils.equals(lastTag, channelImageUrl)) {
                            Picasso.get()?.cancelRequest(view)
                            view.setImageDrawable(null)
                            view.tag = channelImageUrl
                            Picasso.get()?.load(channelImageUrl)?.into(
                                view,
                                object : Callback {
                                    override fun onSuccess() {}
                                    override fun onError(e: Exception?) {
                                        onChannelLogoFailed()
                                    }
                                })
                            view.visibility = View.VISIBLE
                        }
                    }
                } else {
                    viewChannelImage?.let { view ->
                        Picasso.get()?.cancelRequest(view)
                        view.setImageDrawable(null)
                        view.tag = null
                        view.visibility = View.GONE
                    }
                    channelName = source?.name
                }

                // The line reads start text, " bis ca. ", end text, and when a channel name is
                // set, " • " and the name; with a logo URL the name is always null here.
                val builder = StringBuilder().append(asset.startTimeFmtDetail)
                    .append(" bis ca. ").append(asset.endTimeFmt)
                if (TextUtils.isEmpty(channelName).not()) {
                    builder.append(" \u2022 ")
                    builder.append(channelName)
                }
                viewDateTime?.text = builder.toString()
            }
        }

        /**
         * Called from the Picasso error callback: hides the logo and rebuilds the time line with
         * the source name, so the channel is still named when its logo cannot load.
         */
        private fun onChannelLogoFailed() {
            viewChannelImage?.run {
                setImageDrawable(null)
                visibility = View.GONE
                tag = null
            }
            viewDateTime?.run {
                text = StringBuilder().append(item?.startTimeFmtDetail)
                    .append(" bis ca. ")
                    .append(item?.endTimeFmt)
                    .append(" \u2022 ")
                    .append(Settings.getSourceById(item?.sourceId)?.name)
                    .toString()
            }
        }

        override fun reset() {
            super.reset()
            viewTitle?.text = null
            viewSubTitle?.text = null
            viewDateTime?.text = null
            viewChannelImage?.run {
                Picasso.get()?.cancelRequest(this)
                setImageBitmap(null)
                tag = null
            }
        }
    }

    class ViewHolderDescription(itemView: View) : ViewHolderAsset(itemView) {
        private val viewDescription = itemView.findViewById<View?>(
            R.id.text
        ) as? TextView

        override fun update(asset: BroadcastAsset?) {
            item = asset
            if (asset == null) {
                reset()
            } else {
                viewDescription?.run {
                    if (!TextUtils.equals(asset.description, this.text)) {
                        this.text = asset.description
                    }
                }
            }
        }

        override fun reset() {
            super.reset()
            viewDescription?.text = null
        }
    }

    /**
     * Button that opens the asset's stream: the label names the source, and the view tag holds the
     * click target chosen in update.
     */
    class ViewHolderButton(itemView: View, private val fragment: FragmentDetail) :
        ViewHolderAsset(itemView) {
        private val viewBtn = itemView.findViewById<View?>(
            R.id.text
        ) as? TextView

        override fun update(asset: BroadcastAsset?) {
            item = asset
            if (asset == null) {
                reset()
            } else {
                viewBtn?.run {
                    val source = Settings.getSourceById(asset.sourceId)
                    // A source id with no match in Settings gives the label "bei Unbekannt
                    // ansehen".
                    val text = Settings.getSourceById(asset.sourceId)?.name ?: "Unbekannt"
                    setText("bei $text ansehen")

                    // Click target priority: the asset's own stream provider, then its media
                    // content URL, then the source's stream provider list, then the source's deep
                    // link.
                    if (asset.streamProvider.isNotEmpty()) {
                        tag = asset.streamProvider
                    } else if (!asset.mediaContentUrl.isNullOrEmpty()) {
                        tag = asset.mediaContentUrl
                    } else if (source?.streamProviders?.isNotEmpty() == true) {
                        tag = source.streamProviders
                    } else if (source?.deepLink.isNullOrBlank().not()) {
                        tag = source?.deepLink
                    }
                }
            }
        }

        override fun reset() {
            super.reset()
            viewBtn?.text = null
            viewBtn?.tag = null
        }

        /**
         * The listener acts on the tag's runtime type: a String opens as an external link, a List
         * is filtered to StreamProvider entries and shown in the fragment's popup, and any other
         * tag or null does nothing.
         */
        init {
            viewBtn?.setOnClickListener { view ->
                view.tag?.let {
                    if (it is String) {
                        openLinkExternal(view.context, it)
                    } else if (it is List<*>) {
                        fragment.showPopupList(it.filterIsInstance<StreamProvider>(), view)
                    }
                }
            }
        }
    }

    /**
     * Shows one ad image with a placeholder view, and opens the ad's click URL when the row is
     * tapped.
     */
    class ViewHolderAd(itemView: View) : ViewHolderBase(itemView) {
        private val viewImage = itemView.findViewById<View?>(R.id.image) as? ImageView
        val viewPh: View? = itemView.findViewById<View?>(R.id.text_ph)
        private var ad: SimpleAd? = null

        /**
         * Only an ItemAd row is shown here; any other row clears the holder.
         */
        override fun update(item: ItemBase?) {
            if (item is ItemAd) {
                update(item.ad)
            } else {
                reset()
            }
        }

        private fun update(ad: SimpleAd?) {
            if (ad == null) {
                reset()
            } else {
                this.ad = ad
                viewImage?.run {
                    val imageUrl = ad.imageUrl
                    // The tag holds the URL of the image being shown or loaded, so a rebind with
                    // the same URL keeps the image and skips a new request.
                    if (!TextUtils.equals(imageUrl, tag as? String)) {
                        Picasso.get()?.cancelRequest(this)
                        tag = null
                        setImageDrawable(null)
                        if (imageUrl != null) {
                            visibility = View.VISIBLE
                            tag = imageUrl
                            Picasso.get()?.load(imageUrl)?.into(this, object : Callback {
                                override fun onError(e: Exception?) {
                                    // The error callback is posted to the view, and it hides the
                                    // image and shows the placeholder; clearing the tag lets a
                                    // later bind try the same URL again.
                                    post {
                                        tag = null
                                        setImageDrawable(null)
                                        visibility = View.GONE
                                        viewPh?.visibility = View.VISIBLE
                                    }
                                }

                                override fun onSuccess() {

                                }
                            })
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
                viewPh?.run {
                    // The placeholder is shown exactly when no image URL is in the tag: e.g. for a
                    // null image URL or after reset, but not while a load is running.
                    visibility = if (viewImage?.tag == null) View.VISIBLE else View.GONE
                }
            }
        }

        /**
         * Rebinds the kept ad, which after reset is null and so resets again.
         */
        override fun updateSelf() {
            update(ad)
        }

        override fun reset() {
            ad = null
            viewImage?.run {
                Picasso.get()?.cancelRequest(this)
                tag = null
                setImageDrawable(null)
                visibility = View.GONE
            }
            viewPh?.run { visibility = View.VISIBLE }
        }

        init {
            // The listener reads the ad field on each tap, so it always uses the ad from the
            // latest bind and does nothing after reset.
            itemView.setOnClickListener(View.OnClickListener {
                ad?.clickUrl?.let { url -> openLinkExternal(it.context, url) }
            })
        }
    }

    /**
     * Row with a nested RecyclerView listing more broadcasts; tapping the row opens the details of
     * the bound asset.
     */
    class ViewHolderMoreBroadcast(itemView: View, private val tagParent: String) :
        ViewHolderAsset(itemView) {
        private val viewRecyclerView = itemView.findViewById<View?>(
            R.id.recycler_view
        ) as? RecyclerView

        override fun update(asset: BroadcastAsset?) {
            item = asset
            if (asset == null) {
                reset()
            } else {
                // The nested adapter gets DataVault's list for this asset on each bind; if the
                // adapter is missing or has another type, nothing is updated.
                viewRecyclerView?.run {
                    (adapter as? DetailMoreBroadcastsRecyclerAdapter)?.updateData(
                        DataVault.getMoreBroadcastsFor(asset)
                    )
                }
            }
        }

        override fun reset() {
            super.reset()
            // The nested adapter is set to null two seconds after reset, through the view's
            // message queue.
            viewRecyclerView?.run { postDelayed({ adapter = null }, 2000) }
        }

        init {
            // Opens the details only when the holder has a bound asset and its context is an
            // ActivityCore; tagParent is passed on as the parent tag.
            itemView.setOnClickListener {
                item?.let { item ->
                    (itemView.context as? ActivityCore)?.let {
                        it.onShowDetails(item, tagParent)
                    }
                }
            }
            viewRecyclerView?.run {
                adapter = DetailMoreBroadcastsRecyclerAdapter(tagParent)
                // PREVENT_WHEN_EMPTY makes the nested RecyclerView wait with restoring its saved
                // scroll state until the adapter has items.
                adapter?.stateRestorationPolicy =
                    RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            }
        }
    }

    /**
     * Shows asset.subTitle; updateData adds this row only when that text is not blank.
     */
    class ViewHolderSubTitle(itemView: View) :
        ViewHolderAsset(itemView) {
        private val viewSubTitle = itemView.findViewById<View?>(R.id.subTitle) as? TextView
        override fun update(asset: BroadcastAsset?) {
            item = asset
            if (asset == null) {
                reset()
            } else {
                viewSubTitle?.run {
                    text = asset.subTitle
                }
            }
        }

        override fun reset() {
            super.reset()
            viewSubTitle?.run {
                text = null
            }
        }
    }

    /**
     * Base for holders that show a BroadcastAsset: it unwraps ItemAsset rows and keeps the bound
     * asset in item for updateSelf and click handlers.
     */
    abstract class ViewHolderAsset(itemView: View) :
        ViewHolderBase(itemView) {
        internal var item: BroadcastAsset? = null
        /**
         * A row that is not an ItemAsset is ignored here, so the views keep what they showed
         * before.
         */
        override fun update(item: ItemBase?) {
            if (item is ItemAsset) {
                update(item.asset)
            }
        }

        internal open fun update(asset: BroadcastAsset?) {
        }

        override fun updateSelf() {
            update(item)
        }

        override fun reset() {
            item = null
        }
    }

    /**
     * aType is the view type returned by getItemViewType.
     */
    abstract class ItemBase(internal val aType: Int)
    class ItemAsset(val asset: BroadcastAsset?, type: Int) : ItemBase(
        type
    )

    class ItemAd(internal val ad: SimpleAd?) : ItemBase(
        VIEW_TYPE_AD
    )

    /**
     * The view type constants only need to be distinct; the order of rows comes from updateData.
     */
    companion object {
        const val TAG = "DetailRecyclerAdapter"
        private const val VIEW_TYPE_IMAGE = 1
        private const val VIEW_TYPE_TITLE = 2
        private const val VIEW_TYPE_BUTTON = 3
        private const val VIEW_TYPE_DESCRIPTION = 4
        private const val VIEW_TYPE_AD = 5
        private const val VIEW_TYPE_MORE_BROADCAST = 6
        private const val VIEW_TYPE_SUBTITLE = 7
    }
}
