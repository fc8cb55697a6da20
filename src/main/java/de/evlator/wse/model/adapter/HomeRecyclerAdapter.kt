/*
 * Builds a home-screen list from DataVault: a promotion carousel when promotions exist, then a
 * sport filter row, then a title and a horizontal asset strip for each row that has filtered
 * assets. Ads are placed between rows at fixed intervals, and a placeholder item appears when no
 * row has assets. updateData rebuilds the item list and merges it into aItems, sending range and
 * change notifications. A DataVault observer is registered when the first RecyclerView attaches
 * and removed when the last one detaches. Each item carries a view-type id that onCreateViewHolder
 * maps to a layout and a holder, and each holder fills or resets itself from its item.
 */
package de.evlator.wse.model.adapter

import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.app.ActivityCore
import de.evlator.wse.app.FragmentHome
import de.evlator.wse.data.DataVault
import de.evlator.wse.data.SimpleAd
import de.evlator.wse.model.listener.IDataVaultObserver
import de.evlator.wse.utils.openLinkExternal

/**
 * parentTag is passed to every ViewHolderTheme, which hands it on to its HomeAssetRecyclerAdapter.
 */
class HomeRecyclerAdapter(private val parentTag: String) : RecyclerView.Adapter<HomeRecyclerAdapter.ViewHolderBase>() {

	/**
	 * Every RecyclerView this adapter is attached to. The observer stays registered while this
	 * list is not empty.
	 */
	private val aRecyclerViews = ArrayList<RecyclerView>()
	/**
	 * Created and registered on the first attach, and unregistered and cleared after the last
	 * detach.
	 */
	private var aDataObserver: IDataVaultObserver? = null
	/**
	 * One decoration instance is shared by all attached RecyclerViews, so each of them can remove
	 * the same object.
	 */
	private var itemDecoration: ItemDecoration? = null

	/**
	 * The list that RecyclerView reads through getItemCount and getItem. updateData is the only
	 * code that changes it.
	 */
	private val aItems = ArrayList<ItemBase>()

	/**
	 * Recomputes the full item list from DataVault and merges it into aItems, so RecyclerView gets
	 * range and change events instead of a full reset.
	 */
	private fun updateData() {
		val oldCount = itemCount

		val items = ArrayList<ItemBase>()
		// Each non-empty row advances idx by 2, so an ad slot comes before every
		// sliderAdRepeatAfter-th non-empty row. For example, with sliderAdRepeatAfter 3, cnt is 6,
		// and ads are tried before the rows where idx is 6, 12 and so on, which are the 4th, 7th
		// and so on.
		val cnt = DataVault.sliderAdRepeatAfter*2
		var emptyData = true

		if (DataVault.promotions.isNotEmpty()) {
			items.add(ItemPromotion())
		}
		// The filter row is always added, so items holds at least one entry.
		items.add(ItemFilter())

		var idx = 0
		var adPos = 0
		var id: Long = 0
		var title: String?
		var ad: SimpleAd?
		for (row in DataVault.rows) {
			// Rows with no assets left after filtering get neither a title nor a strip, and they
			// do not advance the ad counter.
			if (DataVault.getFilteredAssetsForRow(row.id).isEmpty()) {
				continue
			}
			emptyData = false
			// idx != 0 keeps any ad off the top of the list, ahead of the first row.
			if (idx != 0 && idx % cnt == 0) {
				ad = DataVault.getAdListingForAdPos(adPos)
				if (ad != null) {
					items += ItemAd(ad)
					// adPos advances only when an ad was found, so an empty slot retries the same
					// ad position at the next slot.
					++adPos
				}
			}
			idx += 2

			id = row.id
			title = row.title
			items += ItemTitle(title, id)
			items += ItemTheme(id)
		}

		if (emptyData) {
			items += ItemNoThemeData()
		}

		// First the length of aItems is matched to the new size, with a removal or insertion event
		// for the tail. Then every position the two lists share is compared.
		val size = items.size
		when {
			size == 0 -> {
				if (oldCount != 0) {
					aItems.clear()
					notifyItemRangeRemoved(0, oldCount)
				}
				return
			}
			oldCount != size -> {
				when {
					size == 0 -> {
						if (oldCount > 0) {
							aItems.clear()
							notifyItemRangeRemoved(0, oldCount)
						}
					}
					// Shrinking drops entries from the end. For example, going from 10 to 7 items
					// removes positions 7, 8 and 9 and reports the range (7, 3).
					oldCount > size -> {
						while (aItems.size > size) {
							aItems.removeAt(aItems.size-1)
						}

						notifyItemRangeRemoved(size, oldCount-size)
					}
					// Growing appends the new tail items directly. Those positions are at or
					// beyond oldCount, so the comparison loop below does not visit them again.
					size > oldCount -> {
						for (i in oldCount until size) {
							aItems.add(i, items[i])
						}

						notifyItemRangeInserted(oldCount, size-oldCount)
					}
				}
			}
		}

		// The item classes do not override equals, so comparison is by identity. Every item here
		// is a new instance, so every shared position is replaced and reported as changed on each
		// refresh.
		for (i in 0 until Math.min(oldCount, size)) {
			val oldItem = aItems[i]
			val newItem = items[i]
			if (oldItem != newItem) {
				aItems.removeAt(i)
				aItems.add(i, items[i])
				notifyItemChanged(i)
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	override fun onAttachedToRecyclerView(recycler: RecyclerView) {
		val aRecyclerViews = this.aRecyclerViews
		if (!aRecyclerViews.contains(recycler)) {
			aRecyclerViews.add(recycler)
			var decor = itemDecoration
			if (decor == null) {
				decor = ItemDecoration()
				itemDecoration = decor
			}
			recycler.addItemDecoration(decor)
		}

		val count = aRecyclerViews.size

		var observer = aDataObserver
		// Registration and the initial load happen only while exactly one RecyclerView is
		// attached. A second attached view reuses the items that are already loaded.
		if (count == 1) {
			if (observer == null) {
				observer = object : IDataVaultObserver {
					override fun onAppConfigSuccess() {
						updateData()
					}

					override fun onRowDataChanged(id: Long) {
						updateData()
					}

					// A failed config load leaves the current items in place.
					override fun onAppConfigFailure(error: String?) {
						// intentionally left blank
					}
				}
				aDataObserver = observer
				DataVault.sDataVaultObservable.registerObserver(observer)
			}
			updateData()
		}
	}

	/**
	 * The observer and the decoration reference are dropped only when no RecyclerView is left, so
	 * a later attach creates both again.
	 */
	override fun onDetachedFromRecyclerView(recycler: RecyclerView) {
		val aRecyclerViews = this.aRecyclerViews
		if (aRecyclerViews.contains(recycler)) {
			aRecyclerViews.remove(recycler)

			val decor = itemDecoration
			if (decor != null) {
				recycler.removeItemDecoration(decor)
			}

			val count = aRecyclerViews.size
			val observer = aDataObserver

			if (count == 0 && observer != null) {
				DataVault.sDataVaultObservable.unregisterObserver(observer)

				aDataObserver = null
				itemDecoration = null
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
		val inflater = LayoutInflater.from(parent.context)

		// Any type not listed throws. That includes the -1 that getItemViewType returns for a
		// position outside aItems.
		return when (viewType) {
			VIEW_TYPE_TITLE -> {
				val view = inflater.inflate(R.layout.layout_home_title, parent, false)
				ViewHolderTitle(view)
			}
			VIEW_TYPE_AD -> {
				val view = inflater.inflate(R.layout.layout_home_item_ad, parent, false)
				ViewHolderAd(view)
			}
			VIEW_TYPE_THEME_RV -> {
				val view = inflater.inflate(R.layout.layout_recyclerview_theme, parent, false)
				ViewHolderTheme(view, parentTag)
			}
			VIEW_TYPE_PROMOTION_RV -> {
				val view = inflater.inflate(R.layout.layout_recyclerview_promo, parent, false)
				ViewHolderPromotion(view)
			}
			VIEW_TYPE_FILTER -> {
				val view = inflater.inflate(R.layout.layout_home_row_filter, parent, false)
				ViewHolderFilter(view)
			}
			VIEW_TYPE_NO_THEME_DATA -> {
				val view = inflater.inflate(R.layout.layout_home_no_theme_data, parent, false)
				ViewHolderNoThemeData(view)
			}
			else -> throw IllegalStateException()
		}
	}

	override fun getItemViewType(position: Int): Int = getItem(position)?.aType ?: -1

	override fun getItemCount(): Int = aItems.size

	/**
	 * Returns null instead of throwing for a position at or past the end of aItems.
	 */
	private fun getItem(pos: Int): ItemBase? {
		val items = aItems
		if (items.size > pos) {
			return aItems[pos]
		}

		return null
	}

	override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
		holder.update(getItem(position))
	}

	/////////////////////////////////////////////////////////////////////////////

	abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {

		internal open fun update(item: ItemBase?) {
			// intentionally left blank
		}

		internal open fun updateSelf() {
			// intentionally left blank
		}

		internal open fun reset() {
			// intentionally left blank
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	class ViewHolderAd(itemView: View): ViewHolderBase(itemView) {

		/**
		 * The image's tag holds the URL currently requested for it, so a rebind with the same URL
		 * starts no new load.
		 */
		private val viewImage = itemView.findViewById<View>(R.id.image) as? ImageView
		internal val viewPh = itemView.findViewById<View>(R.id.text_ph)

		private var ad: SimpleAd? = null

		init {
			// A click opens the bound ad's clickUrl outside the app, and does nothing once reset
			// has cleared the ad.
			itemView.setOnClickListener {
				val url = ad?.clickUrl
				if (url != null) {
					openLinkExternal(it.context, url)
				}
			}
		}

		override fun update(item: ItemBase?) {
			when {
				item is ItemAd -> {
					update(item.ad)
				}
				else -> {
					reset()
				}
			}
		}

		private fun update(ad: SimpleAd?) {
			if (ad == null) {
				reset()
			} else {
				this.ad = ad

				val viewImage = this.viewImage
				if (viewImage != null) {
					val imageUrl = ad.imageUrl
					if (!TextUtils.equals(imageUrl, viewImage.tag as? String)) {
						// Cancels any request still in flight for the old URL before the view is
						// cleared, so a late result cannot land on the new ad.
						Picasso.get()?.cancelRequest(viewImage)
						viewImage.tag = null
						viewImage.setImageDrawable(null)

						if (imageUrl != null) {
							viewImage.visibility = View.VISIBLE
							viewImage.tag = imageUrl
							val creator: RequestCreator? = Picasso.get()?.load(imageUrl)
							creator?.into(viewImage, object : Callback {
								override fun onSuccess() {
									// intentionally left blank
								}

								// On failure, the tag, image and visibility are cleared inside a
								// post to the view, and the placeholder is shown instead.
								override fun onError(e: Exception?) {
									viewImage.post {
										viewImage.tag = null
										viewImage.setImageDrawable(null)
										viewImage.visibility = View.GONE

										viewPh?.visibility = View.VISIBLE
									}
								}
							})
						} else {
							viewImage.visibility = View.GONE
						}
					}
				}

				// The placeholder is hidden while a URL is loading or loaded, and shown when no
				// image URL is set.
				viewPh?.visibility = if (viewImage?.tag == null) View.VISIBLE else View.GONE
			}
		}

		override fun updateSelf() {
			update(ad)
		}

		override fun reset() {
			ad = null

			viewImage?.let { imgView ->
				Picasso.get()?.cancelRequest(imgView)
				imgView.tag = null
				imgView.setImageDrawable(null)
				imgView.visibility = View.GONE
			}

			viewPh?.visibility = View.VISIBLE
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	class ViewHolderFilter(itemView: View): ViewHolderBase(itemView) {
		/**
		 * The nested list shows the sport-type filter chips. Its adapter is set once in init and
		 * not replaced on bind.
		 */
		private val recyclerView = itemView.findViewById<View>(R.id.recycler_view) as? RecyclerView
		private val btnSports = itemView.findViewById<View?>(R.id.btn_sports)

		init {
			btnSports?.setOnClickListener {
				val context = itemView.context
				val activityCore: ActivityCore? = context as? ActivityCore
				activityCore?.onShowSettings()
			}

			recyclerView?.let { recycler ->
				recycler.adapter = FilterSportTypeRecyclerAdapter(FragmentHome.TAG)
				recycler.setHasFixedSize(true)
			}
		}

		/**
		 * The nested adapter is detached 2 seconds later, not right away.
		 */
		override fun reset() {
			recyclerView?.let { recycler ->
				recycler.postDelayed({
					recycler.adapter = null
				}, 2000L)
			}
		}
	}

	class ViewHolderNoThemeData(itemView: View): ViewHolderBase(itemView)

	/////////////////////////////////////////////////////////////////////////////

	class ViewHolderPromotion(itemView: View): ViewHolderBase(itemView) {
		/**
		 * The carousel list. On first bind it gets its adapter, a PagerSnapHelper, a scroll
		 * listener and a data observer.
		 */
		private val aRecyclerView = itemView.findViewById<RecyclerView>(R.id.recycler_view)
		/**
		 * Holds one indicator dot per promotion page, and the dot for the visible page is
		 * selected.
		 */
		private val viewIndicatorPromo = itemView.findViewById<View>(R.id.container_promo_indicator) as? ViewGroup

		private var aAdapter: PromotionRecyclerAdapter? = null

		private var aItem: ItemPromotion? = null

		init {
			aRecyclerView?.setHasFixedSize(false)
			aRecyclerView?.isNestedScrollingEnabled = false
		}

		override fun update(item: ItemBase?) {
			if (item !is ItemPromotion) {
				reset()
			} else {
				this.aItem = item

				val aRecyclerView = this.aRecyclerView
				if (aRecyclerView != null) {
					val adapter = aRecyclerView.adapter
					// On later binds the existing adapter is only refreshed, so the snap helper
					// and the listeners are not attached a second time.
					if (adapter is PromotionRecyclerAdapter) {
						adapter.updateData()
					} else {
						val newAdapter = PromotionRecyclerAdapter()
						newAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY

						PagerSnapHelper().attachToRecyclerView(aRecyclerView)

						aRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
							override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
								when (newState) {
									// The selected dot is updated only once scrolling stops, when
									// the snapped page is settled.
									RecyclerView.SCROLL_STATE_IDLE -> {
										refreshIndicatorContainer()
									}
								}
							}
						})

						this.aAdapter = newAdapter

						// Every kind of change to the promotion data is routed to
						// setupIndicatorContainer, so the number of dots follows the item count.
						newAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
							override fun onChanged() {
								setupIndicatorContainer()
							}

							override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
								onChanged()
							}

							override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
								onChanged()
							}

							override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
								onChanged()
							}

							override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
								onChanged()
							}
						})

						aRecyclerView.adapter = newAdapter
					}
				}
			}
		}

		/**
		 * Hides the dots when there are zero or one pages. It rebuilds them only when the page
		 * count differs from the current number of dots, and then refreshes which dot is selected.
		 */
		private fun setupIndicatorContainer() {
			viewIndicatorPromo?.let { container ->
				aAdapter?.let { adapter ->
					when {
						// hide indicator
						adapter.itemCount <= 1 -> {
							container.removeAllViews()
							container.visibility = View.GONE
						}
						adapter.itemCount != container.childCount -> {
							container.removeAllViews()
							container.visibility = View.VISIBLE
							val inflater = LayoutInflater.from(container.context)
							for (i in 0 until adapter.itemCount) {
								inflater.inflate(R.layout.layout_indicator_promo, container, false)?.let { indicator ->
									container.addView(indicator)
								}
							}
						}
					}
				}

				refreshIndicatorContainer()
			}
		}

		/**
		 * Picks the dot matching the first visible page, clamped to the range 0..count-1. For
		 * example, with 3 dots a position of -1 gives 0 and a position of 5 gives 2. With no dots
		 * the bounds check skips the loop.
		 */
		private fun refreshIndicatorContainer() {
			viewIndicatorPromo?.let { container ->
				if (container.visibility == View.VISIBLE) {
					val layoutManager = aRecyclerView.layoutManager
					(layoutManager as? LinearLayoutManager)?.let { layoutManagerLinear ->
						val firstVisiblePosition = layoutManagerLinear.findFirstVisibleItemPosition()
						val cntChilds = container.childCount
						val cntMax = cntChilds-1
						val newSelected = 0.coerceAtLeast(firstVisiblePosition.coerceAtMost(cntMax))
						if (container.childCount > newSelected) {
							for (i in 0 until container.childCount) {
								container.getChildAt(i)?.let { childAt ->
									childAt.isSelected = when (i) {
										newSelected -> true
										else -> false
									}
								}
							}
						}
					}
				}
			}
		}

		override fun updateSelf() {
			update(aItem)
		}

		/**
		 * aAdapter is cleared right away, while the RecyclerView keeps its adapter for another 2
		 * seconds.
		 */
		override fun reset() {
			aItem = null

			val aRecyclerView = this.aRecyclerView
			if (aRecyclerView != null) {
				aRecyclerView.postDelayed({
					aRecyclerView.adapter = null
				}, 2000L)
			}

			aAdapter = null
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	class ViewHolderTheme(itemView: View, private val parentTag: String): ViewHolderBase(itemView) {
		/**
		 * Horizontal strip of assets for a single DataVault row.
		 */
		private val aRecyclerView = itemView.findViewById<RecyclerView>(R.id.recycler_view)
		private var aAdapter: HomeAssetRecyclerAdapter? = null

		private var aItem: ItemTheme? = null

		override fun update(item: ItemBase?) {
			if (item !is ItemTheme) {
				reset()
			} else {
				this.aItem = item

				val aRecyclerView = this.aRecyclerView
				if (aRecyclerView != null) {
					var adapter: RecyclerView.Adapter<*>? = aRecyclerView.adapter
					// A HomeAssetRecyclerAdapter is created only when the list has none yet. Later
					// binds reuse it and only change the row id.
					if (adapter !is HomeAssetRecyclerAdapter) {
						adapter = HomeAssetRecyclerAdapter(parentTag)
						aRecyclerView.adapter = adapter
						adapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY

						this.aAdapter = adapter
					}

					adapter.updateData(item.rowId, false)
				}
			}
		}

		override fun updateSelf() {
			update(aItem)
		}

		/**
		 * The strip's adapter is removed from the list with a 2-second delay, the same as in the
		 * promotion holder.
		 */
		override fun reset() {
			aItem = null

			val aRecyclerView = this.aRecyclerView
			if (aRecyclerView != null) {
				aRecyclerView.postDelayed({
					aRecyclerView.adapter = null
				}, 2000L)
			}

			aAdapter = null
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	class ViewHolderTitle(itemView: View): ViewHolderBase(itemView) {
		private val aViewTitle = itemView.findViewById<View>(R.id.title) as? TextView
		private val aViewMore = itemView.findViewById<View>(R.id.show_all) as? TextView
		private var aItem: ItemTitle? = null

		init {
			// A click on the title opens the topic screen only when the row has more than one
			// filtered asset. That is the same condition that shows the "show all" view.
			itemView.setOnClickListener {
				val item = aItem
				if (item != null) {
					val assets = DataVault.getFilteredAssetsForRow(item.rowId)
					if (assets.size > 1) {
						val context = itemView.context
						val activityCore: ActivityCore? = context as? ActivityCore
						activityCore?.onShowTopicFragment(item.rowId)
					}
				}
			}
		}

		override fun update(item: ItemBase?) {
			if (item is ItemTitle) {
				// A title that is null or empty is treated as invalid, and the holder falls
				// through to reset.
				if (!TextUtils.isEmpty(item.aTitle)) {
					aItem = item

					aViewTitle?.text = item.aTitle

					aViewMore?.let { view ->
						val assets = DataVault.getFilteredAssetsForRow(item.rowId)
						when {
							assets.size <= 1 -> view.visibility = View.GONE
							else -> {
								view.visibility = View.VISIBLE
							}
						}
					}

					return
				}
			}

			reset()
		}

		override fun updateSelf() {
			update(aItem)
		}

		/**
		 * Only the item and the title text are cleared. The visibility of the "show all" view
		 * stays as it was last set.
		 */
		override fun reset() {
			aItem = null
			aViewTitle?.text = null
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	class ItemDecoration: RecyclerView.ItemDecoration() {

		/////////////////////////////////////////////////////////////////////////

		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
			val defaultOffset = view.resources.getDimensionPixelOffset(R.dimen.fragment_home_decoration_offset)
			val pos = parent.getChildAdapterPosition(view)

			if (pos > 0) {
				val type = parent.adapter?.getItemViewType(pos)
				val offset = if (VIEW_TYPE_THEME_RV == type) defaultOffset/2 else defaultOffset
				outRect.set(0, offset, 0, 0)
			}
		}

		/////////////////////////////////////////////////////////////////////////
	}

	/////////////////////////////////////////////////////////////////////////////

	abstract class ItemBase(internal val aType: Int) {
	}

	/**
	 * Wraps one ad returned by DataVault.getAdListingForAdPos.
	 */
	class ItemAd(internal val ad: SimpleAd): ItemBase(VIEW_TYPE_AD) {
	}

	class ItemTheme(internal val rowId: Long): ItemBase(VIEW_TYPE_THEME_RV) {
	}

	/**
	 * The title text and the row id. The row id is used to count filtered assets and to open the
	 * topic screen.
	 */
	class ItemTitle(internal val aTitle: String?, internal val rowId: Long): ItemBase(VIEW_TYPE_TITLE) {
	}

	class ItemPromotion: ItemBase(VIEW_TYPE_PROMOTION_RV) {
	}

	class ItemFilter: ItemBase(VIEW_TYPE_FILTER) {
	}

	class ItemNoThemeData: ItemBase(VIEW_TYPE_NO_THEME_DATA) {
	}

	/////////////////////////////////////////////////////////////////////////////

	companion object {
		/**
		 * View-type ids that link each item class to its layout in onCreateViewHolder and to the
		 * half-offset check in ItemDecoration.
		 */
		const val TAG = "HomeRecyclerAdapter"

		private const val VIEW_TYPE_TITLE              = 1
		private const val VIEW_TYPE_PROMOTION_RV       = 2
		private const val VIEW_TYPE_THEME_RV           = 3
		private const val VIEW_TYPE_AD                 = 4
		private const val VIEW_TYPE_NO_THEME_DATA      = 5
		private const val VIEW_TYPE_FILTER             = 6
	}
}
