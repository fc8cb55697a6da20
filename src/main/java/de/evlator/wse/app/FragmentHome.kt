/*
 * Shows the home list through a HomeRecyclerAdapter built with this fragment's TAG, and sets the
 * header title and icon on each resume. On destroy the fields are dropped at once, and the adapter
 * is detached from the RecyclerView two seconds later.
 */
package de.evlator.wse.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.wsesportapp.R
import de.evlator.wse.model.adapter.HomeRecyclerAdapter

class FragmentHome : AbstractFragment() {

    private var aRecyclerView: RecyclerView? = null
    private var aAdapter: HomeRecyclerAdapter? = null


    companion object {
        const val TAG = "FragmentHome"

        fun newInstance(): FragmentHome {
            return FragmentHome()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        TAG_TRACKING = "Home"
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        layout.findViewById<RecyclerView>(R.id.recycler_view)?.let {
            HomeRecyclerAdapter(TAG).also { adapter ->
                it.itemAnimator = null
                it.adapter = adapter
                // PREVENT_WHEN_EMPTY makes the RecyclerView hold back restoring its scroll
                // position until the adapter has items.
                adapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                aRecyclerView = it
                aAdapter = adapter
            }
        }
    }

    override fun onResume() {
        super.onResume()

        coreActivity?.setHeaderBarTitle(getString(R.string.header_text_home))
        coreActivity?.setHeaderBarIcon(0)
    }

    override fun onDestroy() {
        aRecyclerView?.let {
            // leaking context ?
            it.postDelayed({ it.adapter = null }, 2000)
        }
        aRecyclerView = null
        aAdapter = null
        super.onDestroy()
    }
}
