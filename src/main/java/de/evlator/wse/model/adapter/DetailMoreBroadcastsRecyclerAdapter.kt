/*
 * Shows broadcast assets as clickable cards and opens an asset's details when a card is tapped.
 * The adapter keeps its own copy of the assets, and updateData patches that copy in place with
 * fine-grained change notifications. One ItemDecoration is shared by every RecyclerView the
 * adapter is attached to and is dropped when the last one detaches. Each ViewHolderAsset binds an
 * asset's text and Picasso images, storing the requested image URL in the ImageView tag. That tag
 * lets a rebind tell whether the image changed, and reset clears it along with the views when a
 * holder is recycled.
 */
package de.evlator.wse.model.adapter

import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.Settings
import de.evlator.wse.data.Source

import kotlin.math.min

class DetailMoreBroadcastsRecyclerAdapter(
    private val parentTag: String
) : RecyclerView.Adapter<DetailMoreBroadcastsRecyclerAdapter.ViewHolderAsset>() {
    /**
     * The adapter's own copy of the assets, changed only by updateData so that the notifications
     * it sends match the stored contents.
     */
    private val items: MutableList<BroadcastAsset> = mutableListOf()
    private var itemDecoration: ItemDecoration? = null
    /**
     * RecyclerViews the adapter is attached to, so the shared decoration is added once per view
     * and released when none are left.
     */
    private val aRecyclerViews = ArrayList<RecyclerView>()


    companion object {
        const val TAG = "ThemeRecyclerAdapter"
        private const val TYPE_ASSET = 1
    }


    /**
     * Changes the size first, then replaces changed entries in the shared prefix, compared with
     * BroadcastAsset equality. For example, going from 5 to 3 items removes indices 4 and 3, sends
     * removed(3, 2), then checks indices 0 to 2. Going from 2 to 4 appends list[2] and list[3],
     * sends inserted(2, 2), then checks indices 0 and 1. An empty list with nothing stored sends
     * only notifyDataSetChanged.
     */
    internal fun updateData(list: List<BroadcastAsset>) {
        val oldSize = items.size
        val newSize = list.size
        val common = min(oldSize, newSize)

        if (list.isEmpty()) {
            if (items.isNotEmpty()) {
                items.clear()
                notifyItemRangeRemoved(0, oldSize)
            } else {
                notifyDataSetChanged()
            }
        } else {
            if (oldSize != newSize) {
                if (oldSize > newSize) {
                    // Items are trimmed from the end, so the indices of the kept items match the
                    // range that the removal notice reports.
                    while (items.size > newSize) {
                        items.removeAt(items.size - 1)
                    }
                    notifyItemRangeRemoved(newSize, oldSize - newSize)
                } else if (newSize > oldSize) {
                    for (i in oldSize until newSize) {
                        items.add(i, list[i])
                    }
                    notifyItemRangeInserted(oldSize, newSize - oldSize)
                }
            }
            // replace entries that changed within the range both lists had in common
            for (i in 0 until common) {
                if (items[i] != list[i]) {
                    // Removing and adding at the same index swaps the entry in place, so a change
                    // notice fits where a remove and insert notice would not.
                    items.removeAt(i)
                    items.add(i, list[i])
                    notifyItemChanged(i)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * The contains check stops a second attach to the same view from adding the decoration twice.
     * The decoration is created lazily and reused for every attached view.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        if (!aRecyclerViews.contains(rv)) {
            aRecyclerViews.add(rv)
            var decoration = itemDecoration
            if (decoration == null) {
                decoration = ItemDecoration()
                itemDecoration = decoration
            }

            rv.addItemDecoration(decoration)
        }
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        if (aRecyclerViews.contains(rv)) {
            aRecyclerViews.remove(rv)
            itemDecoration?.let { decoration ->
                rv.removeItemDecoration(decoration)
            }
            // With no views left, the decoration is dropped, and the next attach makes a new one.
            if (aRecyclerViews.size == 0) {
                itemDecoration = null
            }
        }
    }

    /**
     * All items use the same layout, so viewType is not checked.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolderAsset(
        LayoutInflater.from(parent.context).inflate(
            R.layout.layout_home_item_broadcast_asset, parent, false),
        parentTag
    )

    /**
     * Clears the recycled holder's views and pending Picasso requests, so a late-loading image
     * cannot show up in the holder's next item.
     */
    override fun onViewRecycled(holder: ViewHolderAsset) {
        holder.reset()
    }

    override fun onBindViewHolder(holder: ViewHolderAsset, position: Int) {
        // A position past the end binds null, which resets the holder instead of throwing.
        holder.update(items.getOrNull(position))
    }


    class ItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Every item after the first gets a 10 dp left gap, converted to pixels; at density
            // 2.0 that is 20 px. Position 0 and a missing position (-1) get no offset.
            when (val position = parent.getChildAdapterPosition(view)) {
                else -> {
                    val spacing = (10F * parent.resources.displayMetrics.density).toInt()
                    if (position > 0) {
                        outRect.set(spacing, 0, 0, 0)
                    }
                }
            }
        }

    }

    class ViewHolderAsset(
        itemView: View,
        private val parentTag: String
    ) : RecyclerView.ViewHolder(itemView) {

        private val aViewTitle = itemView.findViewById<TextView>(R.id.title)

        private val aViewTime = itemView.findViewById<TextView>(R.id.time)
        private val aViewImage = itemView.findViewById<ImageView>(R.id.image)

        /**
         * The safe casts leave these as null when the layout lacks the view or it has another
         * type, and every use checks for null.
         */
        private val viewChannelImage = itemView.findViewById<View>(R.id.channel_image) as? ImageView?
        private val viewChannelName = itemView.findViewById<View>(R.id.channel_name) as? TextView?
        private val viewCompetition = itemView.findViewById<View>(R.id.competition) as? TextView?

        private var aBroadcastAsset: BroadcastAsset? = null

        init {
            // The listener reads the asset current at tap time, so it does nothing after reset. It
            // also acts only when the context is an ActivityCore.
            itemView.setOnClickListener {
                val asset = aBroadcastAsset ?: return@setOnClickListener
                val context = itemView.context
                if (context is ActivityCore) {
                    context.onShowDetails(
                        asset,
                        parentTag
                    )
                }
            }
        }

        internal fun update(bc: BroadcastAsset?) {
            aBroadcastAsset = bc
            if (bc == null) {
                reset()
            } else {
                aViewTitle?.text = bc.title

                val view = aViewImage
                if (view != null) {
                    val picasso = Picasso.get()
                    if (picasso != null) {
                        val newUrl = bc.imageUrl
                        // The tag holds the last requested URL. Only a different URL clears the
                        // image first, so rebinding the same URL keeps the shown image while the
                        // request is sent again.
                        if (!TextUtils.equals(newUrl, view.tag as? String)) {
                            picasso.cancelRequest(view)
                            view.setImageDrawable(null)
                            view.tag = null
                        }
                        if (!TextUtils.isEmpty(newUrl)) {
                            view.tag = newUrl
                            picasso.load(newUrl)
                                .noFade()
                                .into(view)
                        }
                    }
                }

                // An unknown source gives a null channel, so neither a logo nor a name is shown.
                val channel: Source? = Settings.getSourceById(bc.sourceId)
                val channelImageUrl = channel?.imageUrl
                var channelName: String? = null

                // the channel name is only shown when there is no channel logo
                if (TextUtils.isEmpty(channelImageUrl)) {
                    viewChannelImage?.let { view ->
                        Picasso.get()
                            ?.cancelRequest(view)
                        view.setImageDrawable(null)
                        view.tag = null
                        view.visibility = View.GONE
                    }
                    channelName = channel?.name
                } else if (!TextUtils.equals(viewChannelImage?.tag as? String?, channelImageUrl)) {
                    viewChannelImage?.let { view ->
                        Picasso.get()
                            ?.cancelRequest(view)
                        view.setImageDrawable(null)
                        view.tag = channelImageUrl
                        Picasso.get()
                            ?.load(channelImageUrl)
                            ?.into(view)
                        view.visibility = View.VISIBLE
                    }
                }

                // channelName stays null whenever a logo URL exists, which hides the name view.
                viewChannelName?.let { view ->
                    view.text = channelName
                    view.visibility = if (TextUtils.isEmpty(channelName)) View.GONE else View.VISIBLE
                }
                aViewTime?.text = bc.startTimeFmt
                viewCompetition?.let { view ->
                    view.text = bc.competitionStringSortOf
                    // The view is hidden when the text is null or empty.
                    view.visibility = if (TextUtils.isEmpty(view.text)) View.GONE else View.VISIBLE
                }
            }
        }

        /**
         * Rebinds the asset already held; if none is held, this works the same as reset.
         */
        internal fun updateSelf() {
            update(aBroadcastAsset)
        }

        /**
         * Clearing the asset makes taps do nothing, and clearing the tags forces the next update
         * to reload both images. The channel logo's visibility is left as it was.
         */
        internal fun reset() {
            aBroadcastAsset = null

            aViewTitle?.text = null
            aViewTime?.text = null
            viewChannelImage?.let { view ->
                Picasso.get()
                    ?.cancelRequest(view)
                view.setImageDrawable(null)
                view.tag = null
            }
            aViewImage?.let { view ->
                Picasso.get()
                    ?.also {
                        it.cancelRequest(view)
                        view.tag = null
                    }
                view.setImageDrawable(null)
            }
            viewCompetition?.text = null
            viewChannelName?.let { view ->
                view.text = null
                view.visibility = View.GONE
            }
        }

    }
}
