/*
 * Shows the settings screen as a two-tab pager whose pages come from SettingsAdapter and whose tab
 * labels are set by position. The pager is held in a field only so that onDestroyView can detach
 * its adapter.
 */
package de.evlator.wse.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import de.lorvanix.wsesportapp.R
import de.evlator.wse.model.adapter.SettingsAdapter

class FragmentSettings : AbstractFragment() {

	private var aViewPager: ViewPager2? = null


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		TAG_TRACKING = "Settings"
		return inflater.inflate(R.layout.fragment_settings, container, false)
	}


	override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
		super.onViewCreated(layout, savedInstanceState)

		// The adapter gets the child fragment manager and this fragment's lifecycle, so the pages
		// live as nested fragments of this one.
		aViewPager = (layout.findViewById<View?>(R.id.view_pager) as? ViewPager2)?.apply {
			adapter = SettingsAdapter(childFragmentManager, lifecycle);
			(layout.findViewById<View?>(R.id.tabs) as? TabLayout)?.let { tabs ->
				TabLayoutMediator(tabs, this) { tab, position ->
					when (position) {
						// Only positions 0 and 1 get a label; any further page would show an empty
						// tab.
						0 -> tab.setText("Sportarten")
						1 -> tab.setText("Anbieter")
					}
				}.attach()
			}
		}
	}


	override fun onDestroyView() {
		super.onDestroyView()

		// Dropping the adapter when the view goes keeps the pager from holding on to it past the
		// view's life.
		aViewPager?.let {
			aViewPager = null
			it.adapter = null
		}
	}


	override fun onResume() {
		super.onResume()

		coreActivity?.setHeaderBarTitle(getString(R.string.nav_text_settings))
		coreActivity?.setHeaderBarIcon(0)
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	// C O M P A N I O N
	///////////////////////////////////////////////////////////////////////////////////////////////
	companion object {
		const val TAG = "FragmentSettings"

		fun newInstance(): FragmentSettings {
			val bundle = Bundle()
			val fragment = FragmentSettings()
			fragment.arguments = bundle
			return fragment
		}
	}
}
