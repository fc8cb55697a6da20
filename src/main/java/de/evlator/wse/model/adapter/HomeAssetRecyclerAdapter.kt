/*
 * Shows the broadcast assets of one row from DataVault in a RecyclerView and inserts slider ads
 * between them at a fixed interval. updateData builds a fresh mixed list of ItemAsset and ItemAd
 * entries. It then brings aItems in line with that list: the tail is trimmed or extended first,
 * and positions present in both lists are replaced in place, each step with a matching notify
 * call. When the first RecyclerView attaches, the adapter registers a DataVault observer that
 * triggers reloads, and it unregisters it when the last one detaches. All attached views share one
 * ItemDecoration. View holders bind an item through update and are reset when recycled, and asset
 * images arrive through an ImageTarget that calls back into updateDrawable.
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
import com.squareup.picasso.Target
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.Row
import de.evlator.wse.data.Settings
import de.evlator.wse.data.SimpleAd
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.openLinkExternal
import de.evlator.wse.utils.updateTimeStringTile

internal class HomeAssetRecyclerAdapter(
  private val parentTag: String,
): RecyclerView.Adapter<HomeAssetRecyclerAdapter.ViewHolderBase>() {

  companion object {
    const val TAG                 = "ThemeRecyclerAdapter"
    /**
     * View type ids returned by getItemViewType; any other value, including the 0 returned for an
     * out-of-range position, makes onCreateViewHolder throw.
     */
    private const val TYPE_ASSET  = 1
    private const val TYPE_AD     = 2
  }

  /**
   * Set only while at least one RecyclerView is attached, so DataVault events reach the adapter
   * only while it is on screen.
   */
  private var aDataObserver: IDataVaultObserver?          = null
  private var itemDecoration: ItemDecoration?             = null
  /**
   * The attached RecyclerViews; its size decides when the observer and the shared decoration are
   * created and dropped.
   */
  private val aRecyclerViews: ArrayList<RecyclerView>     = ArrayList<RecyclerView>()
  /**
   * The list the RecyclerView currently sees; it is changed only together with the matching notify
   * call, so counts stay consistent.
   */
  private val aItems: MutableList<ItemBase>                 = ArrayList<HomeAssetRecyclerAdapter.ItemBase>()
  private var rowId: Long                                 = 0

  /**
   * Calling again with the same row does nothing unless force is set. Switching rows first empties
   * the list with a full refresh, so the old row's items are never reconciled position by position
   * against the new row's.
   */
  internal fun updateData(rowId: Long, force: Boolean) {
    if (rowId != this.rowId || force) {
      if (rowId != this.rowId) {
        this.rowId  = rowId
        if (!aItems.isEmpty()) {
          aItems.clear()
          notifyDataSetChanged()
        }
      }
      updateData()
    }
  }

  /**
   * Rebuilds the list for the current row and reports the difference as range removals, range
   * insertions and per-item changes instead of a full refresh.
   */
  private fun updateData() {
    val rowId   = this.rowId
    val data    = DataVault.getFilteredAssetsForRow(rowId)
    val prev    = aItems.size

    // With no assets, existing items are removed as one range; if the list was already empty, a
    // full refresh is still sent.
    if (data.isEmpty()) {
      if (prev != 0) {
        aItems.clear()
        notifyItemRangeRemoved(0, prev)
      } else {
        notifyDataSetChanged()
      }
      return
    }

    // mix assets and ads
    val list    = ArrayList<ItemBase>()
    // An ad goes before every index that is a nonzero multiple of repeat. For example, with repeat
    // 3 and 7 assets the result is A0 A1 A2 Ad0 A3 A4 A5 Ad1 A6, 9 items. adPos advances only when
    // an ad is returned, so a missing ad leaves the same slot to be asked for at the next
    // boundary.
    val repeat  = DataVault.sliderAdRepeatAfter
    var adPos   = 0
    data.forEachIndexed { index, asset ->
      if (index != 0 && (index % repeat) == 0) {
        DataVault.getAdSliderForAdPos(adPos)?.also {
          list.add(ItemAd(it))
          adPos++
        }
      }
      list.add(ItemAsset(asset))
    }

    // The length difference is applied at the end of the list. For example, with prev 5 and curr
    // 9, entries 5 to 8 are appended and reported as 4 inserted at 5; with prev 9 and curr 5, the
    // last 4 are dropped and reported as removed at 5.
    val curr  = list.size
    if (prev != curr) {
      if (prev > curr) {
        while(aItems.size > curr) {
          aItems.removeAt(aItems.size - 1)
        }
        notifyItemRangeRemoved(curr, prev - curr)
      } else if (curr > prev) {
        for(i in prev..<curr) {
          aItems.add(i, list[i])
        }
        notifyItemRangeInserted(prev, curr - prev)
      }
    }

    // Positions 0 to min(prev, curr)-1 exist in both lists; any entry that compares unequal is
    // swapped for the new one and reported as changed.
    val count = prev.coerceAtMost(curr)
    for(i in 0..<count) {
      val oldItem = aItems[i]
      val newItem = list[i]
      if (oldItem != newItem) {
        aItems.removeAt(i)
        aItems.add(i, newItem)
        notifyItemChanged(i)
      }
    }
  }

  override fun getItemCount(): Int {
    return aItems.size
  }

  override fun getItemViewType(position: Int): Int {
    return aItems.getOrNull(position)?.type ?: 0
  }

  /**
   * A view is registered and decorated only once, even if it is attached again, and the decoration
   * is created lazily and shared.
   */
  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    val recyclerViews = this.aRecyclerViews
    if (!recyclerViews.contains(recyclerView)) {
      recyclerViews.add(recyclerView)
      val itemDecoration  = this.itemDecoration ?: run {
        ItemDecoration().also {
          itemDecoration    = it
        }
      }
      recyclerView.addItemDecoration(itemDecoration)
    }

    val observer          = this.aDataObserver
    // Only the first attached view registers the observer and reloads. aItems is cleared without a
    // notify so that updateData sees prev 0 and reports the whole list as one insertion.
    if (recyclerViews.size == 1) {
      if (observer == null) {
        this.aDataObserver  = object: IDataVaultObserver {

          // Events for other rows are ignored.
          override fun onRowDataChanged(rowId: Long) {
            if (rowId == this@HomeAssetRecyclerAdapter.rowId) {
              updateData()
            }
          }

          // A failed load for the current row clears everything, and no error is shown here.
          override fun onRowDataFailed(rowId: Long, error: String?) {
            if (rowId == this@HomeAssetRecyclerAdapter.rowId) {
              aItems.clear()
              notifyDataSetChanged()
            }
          }
          // These two events reload the current row without any row filter.
          override fun onSportTypesChanged() {
            updateData()
          }

          override fun onSourcesChanged() {
            updateData()
          }
        }.also { DataVault.sDataVaultObservable.registerObserver(it) }
      }

      if (this.rowId != Row.NO_ID) {
        aItems.clear()
        updateData()
      }
    }
  }

  /**
   * When the last view detaches, the observer is unregistered and the decoration is forgotten, so
   * the next attach builds both again.
   */
  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    val recyclerViews = this.aRecyclerViews
    if (recyclerViews.contains(recyclerView)) {
      recyclerViews.remove(recyclerView)
      itemDecoration?.also { itemDecoration ->
        recyclerView.removeItemDecoration(itemDecoration)
      }
      val observer      = this.aDataObserver
      if (recyclerViews.isEmpty() && observer != null) {
        DataVault.sDataVaultObservable.unregisterObserver(observer)
        this.aDataObserver  = null
      }

      if (recyclerViews.isEmpty()) {
        itemDecoration  = null
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
    val inflater    = LayoutInflater.from(parent.context)
    return when(viewType) {
      TYPE_ASSET  -> ViewHolderAsset(inflater.inflate(R.layout.layout_home_item_broadcast_asset, parent, false), parentTag)
      TYPE_AD     -> ViewHolderAd(inflater.inflate(R.layout.layout_home_item_broadcast_ad, parent, false))
      else        -> throw IllegalStateException("Unknown viewType found")
    }
  }

  /**
   * Resetting cancels the holder's Picasso requests and clears its views, so a recycled holder
   * never shows the previous item's data.
   */
  override fun onViewRecycled(holder: ViewHolderBase) {
    holder.reset()
  }

  override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
    holder.update(aItems.getOrNull(position))
  }

  /**
   * Binds one BroadcastAsset; a tap opens its details only when the view's context is an
   * ActivityCore and an asset is bound.
   */
  internal class ViewHolderAsset(itemView: View, private val parentTag: String): ViewHolderBase(itemView) {

    private val aViewTitle: TextView?                 = itemView.findViewById(R.id.title)
    private val aViewTime: TextView?                  = itemView.findViewById(R.id.time)
    private val aViewImage: ImageView?                = itemView.findViewById(R.id.image)
    private val viewChannelImage: ImageView?          = itemView.findViewById<View>(R.id.channel_image) as? ImageView
    private val viewChannelName: TextView?            = itemView.findViewById<View>(R.id.channel_name) as? TextView
    private val viewCompetition: TextView?            = itemView.findViewById<View>(R.id.competition) as? TextView
    private var aBroadcastAsset: BroadcastAsset?      = null
    private var aImageTarget: ImageTarget?            = null

    init {
      itemView.setOnClickListener {
        aBroadcastAsset?.also { bc ->
          (itemView.context as? ActivityCore)?.also { core ->
            core.onShowDetails(bc, parentTag)
          }
        }
      }
    }

    override fun update(item: ItemBase?) {
      if (item is ItemAsset) {
        update(item.asset)
      } else {
        reset()
      }
    }

    /**
     * If the source has a logo URL, the logo is shown and the channel name is hidden (name is
     * null); otherwise the logo is hidden and the source name is shown instead.
     */
    private fun update(bc: BroadcastAsset?) {
      aBroadcastAsset = bc
      if (bc == null) {
        reset()
      } else {
        aViewTitle?.text  = bc.title
        loadImage()
        val source  = Settings.getSourceById(bc.sourceId)
        val logoUrl = source?.imageUrl
        val name    = when {
          !logoUrl.isNullOrEmpty() -> {
            viewChannelImage?.apply {
              // The logo URL is kept in the view tag, so binding the same source again does not
              // restart the load or blank the logo.
              if (!TextUtils.equals(tag as? String, logoUrl)) {
                Picasso.get()?.cancelRequest(this)

                setImageDrawable(null)
                tag = logoUrl

                Picasso.get()?.load(logoUrl)?.into(this, object: Callback {
                  override fun onSuccess() {
                    // NOP
                  }

                  // If the logo fails to load, onChannelLogoFailed falls back to the text name.
                  override fun onError(e: Exception?) {
                    onChannelLogoFailed()
                  }
                })

                visibility  = View.VISIBLE
              }
            }
            null
          }
          else  -> {
            viewChannelImage?.apply {
              Picasso.get()?.cancelRequest(this)
              setImageDrawable(null)
              tag         = null
              visibility  = View.GONE
            }
            source?.name
          }
        }

        viewChannelName?.apply {
          text        = name
          visibility  = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        aViewTime?.also { view ->
          updateTimeStringTile(bc, view)
      }

        viewCompetition?.apply {
          text        = bc.competitionStringSortOf
          visibility  = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
        }
      }
    }

    private fun onChannelLogoFailed() {
      viewChannelImage?.apply {
        Picasso.get()?.cancelRequest(this)
        setImageDrawable(null)
        tag               = null
        visibility        = View.GONE
      }
      viewChannelName?.apply {
        val source      = Settings.getSourceById(aBroadcastAsset?.sourceId)
        val name        = source?.name
        text            = name
        visibility      = if (!text.isNullOrEmpty()) View.VISIBLE else View.GONE
      }
    }

    override fun updateSelf() {
      update(aBroadcastAsset)
    }

    /**
     * The ImageTarget is reused while the URL stays the same. If it has finished, its cached
     * bitmap is shown at once; if it is still loading, nothing is done here, because its callback
     * will call updateDrawable. A different URL cancels the old target and starts a new one.
     */
    override fun loadImage() {
      val asset = this.aBroadcastAsset
      if (asset == null || asset.imageUrl.isNullOrEmpty()) {
        clearImage()
        return
      }
      aViewImage?.also { imageView ->
        var request = this.aImageTarget
        val picasso = Picasso.get()
        val url     = asset.imageUrl
        if (request != null && !TextUtils.equals(url, request.url)) {
          picasso.cancelRequest(request)
          request = null
        }
        if (request == null) {
          // The early return above guarantees imageUrl is non-empty here.
          request         = ImageTarget(url!!)
          aImageTarget    = request
          request.triggerLoad()
        } else if (request.finished) {
          request.bitmap?.also {
            imageView.setImageBitmap(it)
          }
        }
      }
    }

    /**
     * Cancels any pending load and drops the target, so a late callback cannot put an old bitmap
     * on the view.
     */
    override fun clearImage() {
      val target  = this.aImageTarget
      if (target != null) {
        Picasso.get()?.cancelRequest(target)
        this.aImageTarget = null
      }
      aImageTarget  = null

      aViewImage?.also {
        it.setImageDrawable(null)
        it.tag  = null
      }
    }

    /**
     * Clears every view and cancels both Picasso loads; the next update binds from scratch.
     */
    override fun reset() {
      aBroadcastAsset         = null
      aViewTitle?.text        = null
      aViewTime?.text         = null
      viewChannelImage?.also { imageView ->
        Picasso.get()?.cancelRequest(imageView)
        imageView.setImageDrawable(null)
        imageView.tag     = null
      }
      viewChannelName?.also { textView ->
        textView.text       = null
        textView.visibility = View.GONE
      }
      clearImage()
      viewCompetition?.text = null
    }

    /**
     * Runs when the ImageTarget finishes. It shows the bitmap, or the empty drawable when the load
     * failed (finished is true but bitmap is null).
     */
    override fun updateDrawable() {
      val imageView   = aViewImage ?: return

      val request = aImageTarget
      if (request != null && request.finished && request.bitmap != null) {
        imageView.setImageBitmap(request.bitmap)
      } else {
        imageView.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, R.drawable.empty, null))
      }
    }
  }

  /**
   * Binds one SimpleAd; a tap opens its clickUrl externally, and the view viewPh is shown whenever
   * no ad image is set.
   */
  internal class ViewHolderAd(itemView: View): ViewHolderBase(itemView) {

    private val viewImage: ImageView?             = itemView.findViewById<View>(R.id.image) as? ImageView
    internal val viewPh: View?                    = itemView.findViewById(R.id.text_ph)
    private var ad: SimpleAd?                     = null

    init {
      itemView.setOnClickListener { view ->
        ad?.clickUrl?.also { url ->
          openLinkExternal(view.context, url)
        }
      }
    }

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

        viewImage?.also { imageView ->
          val url     = ad.imageUrl
          // The view tag holds the URL now loading or shown, so rebinding the same ad keeps its
          // image.
          if (!TextUtils.equals(url, imageView.tag as? String)) {
            Picasso.get()?.cancelRequest(imageView)

            imageView.tag               = null
            imageView.setImageDrawable(null)

            if (url != null) {
              imageView.visibility      = View.VISIBLE
              imageView.tag             = url
              Picasso.get()?.load(url)?.apply {
                into(imageView, object: Callback {
                  override fun onSuccess() {
                  }
                  override fun onError(e: Exception?) {
                    // On error, the image is hidden and the placeholder is shown; the work is
                    // posted to the view's thread before it touches the views.
                    imageView.post {
                      imageView.tag         = null
                      imageView.setImageDrawable(null)
                      imageView.visibility  = View.GONE
                      viewPh?.apply {
                        visibility  = View.VISIBLE
                      }
                    }
                  }

                })
              }
            } else {
              imageView.visibility      = View.GONE
            }
          }
        }

        // The tag is non-null only while a URL is loading or loaded, so the placeholder shows for
        // ads without an image URL.
        viewPh?.apply {
          visibility  = if (viewImage?.tag == null) View.VISIBLE else View.GONE
        }
      }
    }

    override fun updateSelf() {
      update(ad)
    }

    override fun reset() {
      this.ad         = null
      viewImage?.also { imageView ->
        Picasso.get()?.cancelRequest(imageView)

        imageView.tag               = null
        imageView.setImageDrawable(null)
        imageView.visibility        = View.GONE
      }
      viewPh?.visibility            = View.VISIBLE
    }
  }

  /**
   * All hooks default to no-ops, so each subclass overrides only what it uses.
   */
  internal abstract class ViewHolderBase(itemView: View): RecyclerView.ViewHolder(itemView) {

    internal open fun update(item: ItemBase?): Unit = Unit

    internal open fun updateSelf(): Unit = Unit

    internal open fun loadImage(): Unit = Unit

    internal open fun clearImage(): Unit = Unit

    internal open fun reset(): Unit = Unit

    internal open fun updateDrawable(): Unit = Unit

    /**
     * An inner class so that its callbacks can call the owning holder's updateDrawable. The holder
     * keeps it in aImageTarget so it stays reachable while the load runs.
     */
    inner class ImageTarget(val url: String): Target {

      var bitmap:Bitmap?          = null
      var finished: Boolean       = false

      fun triggerLoad() {
        Picasso.get().load(url).into(this)
      }

      /**
       * A successful load stores the bitmap for later rebinds through loadImage before it is
       * shown.
       */
      override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        this.bitmap     = bitmap
        finished        = true
        this@ViewHolderBase.updateDrawable()
      }

      /**
       * finished with a null bitmap means failure, and updateDrawable then shows the empty
       * drawable.
       */
      override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
        finished        = true
        this@ViewHolderBase.updateDrawable()
      }

      override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        // NOP
      }
    }
  }

  internal sealed class ItemBase(internal val type: Int)

  internal class ItemAsset(internal val asset: BroadcastAsset): ItemBase(TYPE_ASSET)

  internal class ItemAd(internal val ad: SimpleAd): ItemBase(TYPE_AD)

  /**
   * Puts a 10 dp gap to the left of every item except the first; for example, with a density of
   * 2.75 the gap is 27 px.
   */
  class ItemDecoration: RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val pos   = parent.getChildAdapterPosition(view)
      val spacing = (parent.resources.displayMetrics.density * 10).toInt()
      // pos > 0 also skips views with no adapter position (-1).
      if (pos > 0) {
        // Kotlin turns this into Rect.set(left = spacing, top = 0, right = 0, bottom = 0).
        outRect[spacing, 0, 0] = 0
      }
    }
  }
}
