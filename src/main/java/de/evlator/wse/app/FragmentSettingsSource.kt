/*
 * Shows a list of sources in a RecyclerView backed by SourceRecyclerAdapter. The adapter saves its
 * settings each time the page pauses and is detached when the view is destroyed.
 */
package de.evlator.wse.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.lorvanix.wsesportapp.R
import de.evlator.wse.model.adapter.SourceRecyclerAdapter

class FragmentSettingsSource : AbstractFragment() {

	private var aRecyclerView: RecyclerView? = null


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.layout_settings_page, container, false)
	}


	override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
		super.onViewCreated(layout, savedInstanceState)

		aRecyclerView = (layout.findViewById<View?>(R.id.recycler_view) as? RecyclerView)?.apply {
			adapter = SourceRecyclerAdapter()
		}
	}


	/**
	 * Saving runs before super.onPause, on every pause. If the view was never created or holds
	 * another adapter, nothing is saved.
	 */
	override fun onPause() {
		(aRecyclerView?.adapter as? SourceRecyclerAdapter)?.saveSettings()
		super.onPause()
	}


	override fun onDestroyView() {
		super.onDestroyView()

		// After this the field stays null until onViewCreated runs again, so a pause in between
		// saves nothing.
		aRecyclerView?.let {
			aRecyclerView = null
			it.adapter = null
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	// C O M P A N I O N
	///////////////////////////////////////////////////////////////////////////////////////////////
	companion object {
		const val TAG = "FragmentSettingsSource"

		fun newInstance(): FragmentSettingsSource {
			val bundle = Bundle()
			val fragment = FragmentSettingsSource()
			fragment.arguments = bundle
			return fragment
		}
	}
}
