/*
 * Feeds a RecyclerView with promotion rows taken from DataVault, or with a single placeholder row
 * when there are none. While at least one RecyclerView is attached, the adapter listens to
 * DataVault. On each successful config load it rebuilds its item list and sends range-level
 * insert, remove and change notifications. Promotion rows show a title and an image. For video
 * promotions the row also owns a player widget, which a tap on an overlay view starts, pauses or
 * rewinds. Recycling a holder clears it, which also destroys any player it holds.
 */
package de.evlator.wse.model.adapter

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.lorvanix.wsesportapp.R
import de.evlator.player_library.widget.IMediaPlayerEventListener
import de.evlator.player_library.widget.PlayerMaster
import de.evlator.player_library.widget.PlayerWidget
import de.evlator.player_library.widget.WidgetSettings
import de.evlator.widget.TextView
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Promotion
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.Helper
import de.evlator.wse.utils.Log
import de.evlator.wse.utils.openLinkExternal

import kotlin.math.min

internal class PromotionRecyclerAdapter : RecyclerView.Adapter<PromotionRecyclerAdapter.ViewHolderBase>() {

    /**
     * Non-null only while at least one RecyclerView is attached: it is created on the first attach
     * and unregistered after the last detach.
     */
    private var aDataObserver: IDataVaultObserver? = null
    /**
     * Distinct RecyclerViews this adapter is attached to; its size decides when the observer is
     * registered and removed.
     */
    private val aRecyclerViews = ArrayList<RecyclerView>()
    /**
     * Rows currently shown: either a single TYPE_EMPTY item or one TYPE_PROMOTION item per
     * promotion, in DataVault order.
     */
    private val aItems = ArrayList<Item>()

    /**
     * Syncs aItems with DataVault.promotions by changing the list in place and notifying only the
     * affected positions, so the RecyclerView can animate instead of rebinding everything.
     */
    internal fun updateData() {
        val lPromotions = DataVault.promotions
        val lExistingSize = aItems.size
        val lNewSize = lPromotions.size

        // With no promotions, collapse to one placeholder unless that is already the state; e.g. 3
        // promotion rows become the placeholder through a change at 0 and the removal of positions
        // 1 and 2.
        if (lNewSize == 0) {
            if (lExistingSize != 1 || aItems[0].type != TYPE_EMPTY) {
                aItems.clear()
                aItems.add(Item(TYPE_EMPTY))

                if (lExistingSize == 0) {
                    notifyItemInserted(0)
                } else {
                    notifyItemChanged(0)
                    if (lExistingSize > 1) {
                        notifyItemRangeRemoved(1, lExistingSize - 1)
                    }
                }
            }
        } else {
            // Wrapper items are built first, so the tail can be appended and the shared head
            // compared against them.
            val lNewItems = ArrayList<Item>()
            for (lPromotion in lPromotions) {
                lNewItems.add(Item(TYPE_PROMOTION, lPromotion))
            }

            if (lExistingSize != lNewSize) {
                // Trimming from the end keeps the indices of the surviving head; e.g. going from 5
                // rows to 3 removes positions 3 and 4 and reports one removed range starting at 3
                // with count 2.
                if (lExistingSize > lNewSize) {
                    while (aItems.size > lNewSize) {
                        aItems.removeAt(aItems.size - 1)
                    }
                    notifyItemRangeRemoved(lNewSize, lExistingSize - lNewSize)
                } else if (lNewSize > lExistingSize) {
                    // Only the tail is appended; e.g. going from 2 rows to 4 adds indices 2 and 3
                    // and reports an inserted range starting at 2 with count 2. The head is
                    // handled below.
                    for (lIndex in lExistingSize until lNewSize) {
                        aItems.add(lIndex, lNewItems[lIndex])
                    }
                    notifyItemRangeInserted(lExistingSize, lNewSize - lExistingSize)
                }
            }

            // Item does not override equals, so this compares references; freshly built items
            // never match, so every shared head position is replaced and reported as changed. This
            // also turns a former placeholder at 0 into a promotion row.
            for (lIndex in 0 until min(lExistingSize, lNewSize)) {
                if (aItems[lIndex] != lNewItems[lIndex]) {
                    aItems.removeAt(lIndex)
                    aItems.add(lIndex, lNewItems[lIndex])
                    notifyItemChanged(lIndex)
                }
            }
        }
    }

    // =====================================================================================================================
    // Adapter

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Repeated attaches of the same RecyclerView are ignored, so the list size counts distinct
        // views.
        if (!aRecyclerViews.contains(recyclerView)) {
            aRecyclerViews.add(recyclerView)
        }

        val aObs = aDataObserver
        val aSize = aRecyclerViews.size
        // Only the first attached view registers the observer and triggers the initial load; later
        // views share the existing items.
        if (aSize == 1) {
            if (aObs == null) {
                aDataObserver = object : IDataVaultObserver {
                    override fun onAppConfigSuccess() {
                        updateData()
                    }

                    override fun onAppConfigFailure(aError: String?) {
                        // Do nothing
                    }
                }
                DataVault.sDataVaultObservable.registerObserver(aDataObserver)
            }
            updateData()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (aRecyclerViews.contains(recyclerView)) {
            aRecyclerViews.remove(recyclerView)
            val aObs = aDataObserver
            val aSize = aRecyclerViews.size
            // When the last view detaches, listening stops; a later attach registers a new
            // observer and reloads.
            if (aSize == 0 && aObs != null) {
                DataVault.sDataVaultObservable.unregisterObserver(aObs)
                aDataObserver = null
            }
        }
    }

    /**
     * Any view type other than the two constants below throws, so getItemViewType must only ever
     * return those.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val lLayoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_PROMOTION -> ViewHolderPromotion(
                lLayoutInflater.inflate(R.layout.layout_home_item_promotion, parent, false)
            )
            TYPE_EMPTY -> ViewHolderEmpty(lLayoutInflater.inflate(R.layout.layout_promotion_empty, parent, false))
            else -> throw IllegalStateException("Unknown type found")
        }
    }

    override fun getItemViewType(aIndex: Int) = aItems[aIndex].type

    override fun getItemCount() = aItems.size

    /**
     * Returns null instead of throwing for an index past the end; a promotion holder then treats
     * the row as a reset.
     */
    private fun getItem(aIndex: Int) = if (aItems.size > aIndex) aItems[aIndex] else null

    override fun onBindViewHolder(holder: ViewHolderBase, aIndex: Int) {
        holder.update(getItem(aIndex))
    }

    /**
     * Recycling clears the holder, releasing its image request and any player before the holder is
     * reused.
     */
    override fun onViewRecycled(holder: ViewHolderBase) {
        holder.reset()
    }

    // =====================================================================================================================
    // Class

    internal class Item(internal val type: Int, internal val promotion: Promotion? = null)

    /**
     * update binds an item, reset clears it and updateSelf rebinds the current state; the defaults
     * do nothing, which is all the placeholder row needs.
     */
    internal abstract class ViewHolderBase constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal open fun updateSelf() {
            // Do nothing
        }

        internal open fun update(aItem: Item?) {
            // Do nothing
        }

        internal open fun reset() {
            // Do nothing
        }
    }

    internal class ViewHolderEmpty(itemView: View) : ViewHolderBase(itemView)

    /**
     * Row for one promotion: it remembers the bound promotion, its video URL and a lazily created
     * player, and reacts to player events by toggling the poster image and the play icon.
     */
    internal class ViewHolderPromotion constructor(itemView: View) : ViewHolderBase(itemView), IMediaPlayerEventListener {
        private var promotion: Promotion? = null
        private val viewTitle = itemView.findViewById(R.id.title) as? TextView
        private val viewImage = itemView.findViewById(R.id.image) as? ImageView
        private val viewPlayPause = itemView.findViewById(R.id.ic_play_pause) as? ImageView
        private val containerMedia = itemView.findViewById(R.id.media_container) as? ViewGroup

        private var playerInstance: PlayerWidget? = null
        private var mediaUrl: String? = null
        /**
         * True once the player has been given the media URI; the first tap sets the source and
         * later taps play.
         */
        private var mediaSet = false

        init {
            val lGlassPlane = itemView.findViewById(R.id.glass_plane) as? View
            // A tap acts on the currently bound promotion: an image opens its link externally, and
            // a video toggles playback only when a player exists. Unknown types are logged.
            lGlassPlane?.setOnClickListener {
                val lPromo = promotion
                if (lPromo != null) {
                    when (lPromo.type) {
                        "image" -> {
                            val lLink = lPromo.link
                            if (lLink != null) {
                                val lContext = itemView.context
                                openLinkExternal(lContext, lLink)
                            }
                        }
                        "video" -> {
                            val lPlayer = playerInstance
                            if (lPlayer != null) {
                                // A finished video counts as not playing here, so tapping it
                                // restarts it rather than pausing it.
                                if (!lPlayer.isPlaying || isMediaFinished()) {
                                    setOrPlay()
                                } else {
                                    doPause()
                                }
                            }
                        }
                        else -> {
                            Log.e("PromotionRecyclerAdapter", "Unknown promotion type '${lPromo.type}' found")
                        }
                    }
                }
            }
        }

        override fun update(aItem: Item?) {
            update(aItem?.promotion)
        }

        /**
         * Null unbinds the row; otherwise the title, image, play icon and player are brought in
         * line with the promotion.
         */
        private fun update(aPromotion: Promotion?) {
            val lPromotion = aPromotion

            if (lPromotion == null) {
                reset()
            } else {
                promotion = lPromotion

                viewTitle?.text = Helper.selectNotEmpty(lPromotion.title)

                viewImage?.let {
                    val lUrl = when (lPromotion.type) {
                        "image" -> lPromotion.imageUrl
                        "video" -> lPromotion.posterUrl
                        else -> null
                    }

                    // The image tag holds the last requested URL. Only when it differs is the
                    // pending load cancelled and the old picture cleared, so a rebind with the
                    // same URL does not flash an empty image.
                    val lImageUrl = it.tag as? String
                    if (!TextUtils.equals(lImageUrl, lUrl)) {
                        Picasso.get()?.cancelRequest(it)
                        it.tag = null
                        it.setImageDrawable(null)
                    }

                    it.tag = lUrl
                    Picasso.get()?.load(lUrl)?.into(it)
                }

                // Only video promotions show the play icon here; updatePlayIcon later changes it
                // only while a player exists.
                viewPlayPause?.visibility = if ("video" == lPromotion.type) View.VISIBLE else View.GONE

                containerMedia?.let {
                    val lMediaUrl = lPromotion.videoUrl
                    // Player setup runs only when the video URL changes. A non-empty URL creates a
                    // player if none exists, and the row's context must be an Activity for the
                    // cast to succeed. An empty or null URL destroys any existing player.
                    if (!TextUtils.equals(mediaUrl, lMediaUrl)) {
                        val lOldInstance = playerInstance

                        mediaUrl = lMediaUrl
                        if (!TextUtils.isEmpty(lMediaUrl)) {
                            if (lOldInstance == null) {
                                val lPlayerWidget = PlayerMaster.getPlayerInstance(
                                    WidgetSettings.Builder()
                                        .setActivity(itemView.context as Activity)
                                        .setWidgetContainer(it)
                                        .setVideoResizeMode(4)
                                        .build()
                                )
                                // This holder receives the player's callbacks, which hide the
                                // poster and refresh the play icon.
                                lPlayerWidget.setMediaPlayerEventListener(this, false)
                                playerInstance = lPlayerWidget
                            }
                        } else {
                            if (lOldInstance != null) {
                                clearPlayerInstance()
                            }
                        }
                    }
                }
            }
        }

        private fun doPause() {
            playerInstance?.pause()
            updatePlayIcon()
        }

        /**
         * The first call only passes the URI to the player and marks it as set. Later calls play,
         * first seeking to 0 if playback reached the end, e.g. at position 30000 with duration
         * 30000.
         */
        private fun setOrPlay() {
            if (mediaSet) {
                val lPosition = playerInstance?.currentPosition ?: -1L
                val lDuration = playerInstance?.duration ?: -1L
                if (1 <= lDuration && lDuration <= lPosition) {
                    playerInstance?.seekTo(0)
                }
                playerInstance?.play()
            } else {
                mediaUrl?.let { lUrl ->
                    playerInstance?.let { it.setupWithUri(Uri.parse(lUrl)); mediaSet = true }
                }
            }
            updatePlayIcon()
        }

        /**
         * Clearing mediaSet ensures that a new player is given its URI again.
         */
        private fun clearPlayerInstance() {
            playerInstance?.destroyAndClear()
            playerInstance = null
            mediaSet = false
        }

        override fun updateSelf() {
            update(promotion)
        }

        /**
         * Clearing mediaUrl matters: the next update compares against null, so even the same video
         * URL gets a fresh player. The image is made visible again after playback hid it.
         */
        override fun reset() {
            promotion = null
            viewImage?.let { Picasso.get()?.cancelRequest(it); it.setImageDrawable(null); it.visibility = View.VISIBLE }
            viewTitle?.text = null
            clearPlayerInstance()
            mediaUrl = null
        }

        companion object {
            const val STATE_UNKNOWN  = 0
            const val STATE_PLAYABLE = 1
            const val STATE_FINISHED = 2
        }

        /**
         * Requires a positive duration, so a missing player (both values -1) or an unknown or zero
         * duration never counts as finished.
         */
        private fun isMediaFinished(): Boolean {
            val lPosition = playerInstance?.currentPosition ?: -1L
            val lDuration = playerInstance?.duration ?: -1L
            return 1 <= lDuration && lDuration <= lPosition
        }

        /**
         * Shows the icon when paused or finished and hides it while playing; with no player it
         * leaves the visibility set by update unchanged.
         */
        private fun updatePlayIcon() {
            val lIsPlaying = playerInstance?.isPlaying ?: false
            val lState = if (isMediaFinished()) STATE_FINISHED else STATE_PLAYABLE
            viewPlayPause?.let {
                if (playerInstance != null) {
                    it.visibility = if (lState == STATE_FINISHED || !lIsPlaying) View.VISIBLE else View.GONE
                }
            }
        }

        /**
         * Starting or resuming playback hides the poster so the video in the media container
         * shows.
         */
        override fun onPlayerResume() {
            viewImage?.visibility = View.GONE
            updatePlayIcon()
        }

        override fun onPlayerStart() {
            viewImage?.visibility = View.GONE
            updatePlayIcon()
        }

        override fun onPlayerStop() {
            updatePlayIcon()
        }

        override fun onPlayerFinished() {
            updatePlayIcon()
        }

        override fun onErrorOccurred() {
            // idle
        }

        override fun onControllerVisibilityChanged(visibility: Int) {
            // idle
        }

        override fun onButtonMediaCloseClicked() {
        }

    }

    companion object {
        const val TAG = "PromotionRecyclerAdapter"

        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private const val TYPE_EMPTY     = 0x00000001
        private const val TYPE_PROMOTION = 0x00000002
    }
}
