/*
 * Shows one BroadcastAsset in a RecyclerView through DetailRecyclerAdapter, and can open a
 * full-screen popup listing StreamProviders whose chosen URL is opened outside the app. The asset
 * comes from the arguments on first creation and from saved state on recreation. In both cases it
 * goes through the asset setter, which forwards changes to the adapter. The open popup is held in
 * popupWindow, and clearPopup is the single place that dismisses it. A back press closes the popup
 * first, and onResume pushes the asset title to the header and re-sends the asset.
 */
package de.evlator.wse.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.StreamProvider
import de.evlator.wse.model.adapter.DetailRecyclerAdapter
import de.evlator.wse.utils.openLinkExternal

class FragmentDetail : AbstractFragment() {

    private var aRecyclerView: RecyclerView? = null
    private var aAdapter: DetailRecyclerAdapter? = null

    private var popupWindow: PopupWindow? = null

    companion object {
        const val TAG = "FragmentDetail"

        private const val ARG_ASSET = "asset"
        private const val ARG_PARENT_TAG = "parent_tag"

        /**
         * The asset is stored as a parcelable under ARG_ASSET, the same key that onViewCreated and
         * onSaveInstanceState use, so it survives recreation.
         */
        fun newInstance(asset: BroadcastAsset, parentTag: String): FragmentDetail {
            return FragmentDetail().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ASSET, asset)
                    putString(ARG_PARENT_TAG, parentTag)
                }
            }
        }
    }

    /**
     * Returns TAG when there are no arguments or the key is absent; the result is handed to the
     * adapter constructor.
     */
    internal fun getParentTag(): String {
        return arguments?.getString(ARG_PARENT_TAG, TAG) ?: TAG
    }

    /**
     * Kotlin's != compares with equals, so assigning an equal asset neither scrolls nor resets the
     * adapter. Before onViewCreated both views are null and only the field is stored.
     */
    internal var asset: BroadcastAsset? = null
        set(pAsset) {
            if (pAsset != field) {
                field = pAsset
                aRecyclerView?.scrollToPosition(0)
                aAdapter?.setAsset(pAsset)
            }
        }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        TAG_TRACKING = "Detail"
        return inflater.inflate(R.layout.fragment_detail, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        // The adapter is only created when the layout contains recycler_view; otherwise aAdapter
        // stays null and asset changes are merely stored.
        layout.findViewById<RecyclerView>(R.id.recycler_view)?.let {
            aRecyclerView = it;aAdapter = DetailRecyclerAdapter(getParentTag(), this).also { adapter ->
                it.adapter = adapter
            }
        }

        // Saved state takes priority so a recreated fragment shows the asset last set, which may
        // differ from the one given to newInstance; the class loader lets the parcelable be
        // unmarshalled.
        if (savedInstanceState != null) {
            // zuvor gespeicherte asset verwenden
            savedInstanceState.classLoader = BroadcastAsset::class.java.classLoader
            asset = savedInstanceState.getParcelable<BroadcastAsset>(ARG_ASSET)
        } else {
            // asset anhand aktueller argumente bestimmen...
            arguments?.classLoader = BroadcastAsset::class.java.classLoader
            asset = arguments?.getParcelable<BroadcastAsset>(ARG_ASSET)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Uses the same key as the arguments so onViewCreated reads both sources alike.
        outState.putParcelable(ARG_ASSET, asset)
    }

    override fun onResume() {
        super.onResume()

        coreActivity?.setHeaderBarTitle(asset?.title)
        coreActivity?.setHeaderBarIcon(0)
        // Passed directly rather than through the setter, which would skip it because the value is
        // unchanged.
        aAdapter?.setAsset(asset)
    }

    override fun onDestroy() {
        // The adapter is detached two seconds later via the view's message queue, while the fields
        // are cleared at once so the setter and onResume can no longer reach them.
        aRecyclerView?.let {
            // leaking context ?
            it.postDelayed({ it.adapter = null }, 2000)
        }
        aRecyclerView = null
        aAdapter = null

        clearPopup()
        super.onDestroy()
    }

    fun showPopupList(list: List<StreamProvider>, anchorView: View?) {
        clearPopup()

        val onClickListener = View.OnClickListener { v -> onPopupItemClicked(v) }
        val inflater = LayoutInflater.from(context) ?: return
        @SuppressLint("InflateParams")
        val rootView = inflater.inflate(R.layout.layout_popup_list, null, false)
        val container = rootView.findViewById<View>(R.id.container) as? ViewGroup ?: return

        (rootView.findViewById<View>(R.id.header) as? TextView)?.let {
            // The header copies the anchor's text only when both are de.evlator.widget.TextView.
            it.text = (anchorView as? TextView)?.text
        }
        rootView.findViewById<View>(R.id.header)?.setOnClickListener { clearPopup() }
        rootView.setOnClickListener { clearPopup() }

        // Each provider adds a divider inflated straight into container (attachToRoot true) and
        // then an item tagged with its URL; two providers give divider, item, divider, item.
        for (streamProvider in list) {
            inflater.inflate(R.layout.layout_div_link_chooser_list, container, true)

            @SuppressLint("InflateParams")
            val item = inflater.inflate(R.layout.layout_popup_list_item, null, false).apply {
                (findViewById<View>(R.id.text) as? TextView)?.let { (it).text = streamProvider.name }
                tag = streamProvider.url
                setOnClickListener(onClickListener)
            }
            container.addView(item)
        }
        // The popup fills the window and is not focusable. It drops below the anchor when one is
        // given, otherwise it is centered on the fragment's view.
        popupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false).apply {
            elevation = 32f
            isOutsideTouchable = true
            if (anchorView != null) {
                showAsDropDown(anchorView)
            } else {
                showAtLocation(view, Gravity.CENTER, 0, 0)
            }
        }
    }

    private fun onPopupItemClicked(item: View) {
        clearPopup()
        // Items whose tag is not a String, such as a null URL, only close the popup.
        item.tag.also {
            if (it is String) {
                context?.let { ctx -> openLinkExternal(ctx, it) }
            }
        }
    }

    private fun clearPopup() {
        popupWindow?.let {
            it.dismiss()
            // Clearing the field makes repeated calls no-ops and lets onBackPressed return false
            // afterwards.
            popupWindow = null
        }
    }

    override fun onBackPressed(): Boolean {
        // The back press is consumed only while a popup is open.
        if (popupWindow != null) {
            clearPopup()
            return true
        }
        return false
    }
}
