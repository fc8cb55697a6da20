/*
 * Hosts its screens in the single container R.id.main: the home fragment is added once as the root
 * without a back-stack entry, and every other screen is pushed on top through addFragment. The
 * bottom bar's four items change section by popping the back stack to a base depth and then
 * pushing the section fragment. The back-stack listener and onResume both work out the selected
 * bar item again from whichever fragment is shown. Back presses go to the shown fragment first,
 * and the header title and icon are changed through public setters.
 */
package de.evlator.wse.app

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.OnBackStackChangedListener
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.data.BroadcastAsset
import de.evlator.wse.data.DataVault
import de.evlator.wse.utils.Log

class ActivityCore : AbstractActivity() {

	companion object {
		private const val TAG = "ActivityCore"
		/**
		 * Used only to attach the click listener; the order has no effect.
		 */
		private val NAV_ITEMS = arrayOf(
			R.id.nav_id_home, R.id.nav_id_calendar, R.id.nav_id_settings,
			R.id.nav_id_more
		)

		/**
		 * Replacing the fragment and recording the transaction means a back press restores the
		 * fragment that was shown before; with a null tag the fragment and its back-stack entry
		 * are unnamed.
		 */
		internal fun addFragment(fm: FragmentManager, fragment: Fragment, tag: String? = null) {
			fm
				.beginTransaction()
				.replace(R.id.main, fragment, tag)
				.addToBackStack(tag)
				.commit()
		}

		/**
		 * Does nothing when the context is not an ActivityCore, for example an application
		 * context.
		 */
		internal fun showFeedback(context: Context) {
			(context as? ActivityCore)?.showFeedback()
		}
	}

	/**
	 * These stay null until onCreate finds them, so the header setters do nothing if they are
	 * called earlier.
	 */
	private var aViewHeaderBarTitle: TextView? = null
	private var aViewHeaderBarIcon: ImageView? = null

	private val backStackChangeListener = OnBackStackChangedListener {
		runOnUiThread { updateBottomNavigation() }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_core)
		// Runs only on first creation, because after recreation the FragmentManager restores its
		// fragments and adding home again would stack a second copy.
		if (savedInstanceState == null) {
			supportFragmentManager
				.beginTransaction()
				.add(R.id.main, FragmentHome.newInstance(), FragmentHome.TAG)
				.commit()
		}
		aViewHeaderBarTitle = findViewById(R.id.navigation_bar_title)
		aViewHeaderBarIcon = findViewById(R.id.navigation_bar_icon)
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		initBottomNavigation()
		supportFragmentManager.addOnBackStackChangedListener(backStackChangeListener)
	}

	private fun initBottomNavigation() {
		val container = findViewById<View>(R.id.navigation_bar_bottom) as? ViewGroup
		if (container != null) {
			val listener = OnClickListener { v -> onNavigationItemClicked(v.id) }
			// Only items that resolve to a ViewGroup get the listener; any other id is skipped
			// without notice.
			for (resId in NAV_ITEMS) {
				(container.findViewById<View>(resId) as? ViewGroup)?.setOnClickListener(listener)
			}
		}
	}

	/**
	 * Screens outside the four sections map to a parent section: FragmentHtml to more,
	 * FragmentTopic to home, and FragmentDetail to the section named by its parent tag. A null
	 * fragment, an unmatched type or an unknown parent tag leaves the current highlight as it is.
	 */
	private fun updateBottomNavigation() {
		val fm = supportFragmentManager
		val fragment = fm.findFragmentById(R.id.main)
		if (null != fragment) {
			if (fragment is FragmentHome) {
				setNavigationItemSelected(R.id.nav_id_home)
			} else if (fragment is FragmentCalendar) {
				setNavigationItemSelected(R.id.nav_id_calendar)
			} else if (fragment is FragmentSettings) {
				setNavigationItemSelected(R.id.nav_id_settings)
			} else if (fragment is FragmentMore) {
				setNavigationItemSelected(R.id.nav_id_more)
			} else if (fragment is FragmentHtml) {
				setNavigationItemSelected(R.id.nav_id_more)
			} else if (fragment is FragmentTopic) {
				setNavigationItemSelected(R.id.nav_id_home)
			} else if (fragment is FragmentDetail) {
				when ((fragment).getParentTag()) {
					FragmentCalendar.TAG -> setNavigationItemSelected(R.id.nav_id_calendar)
					FragmentHome.TAG -> setNavigationItemSelected(R.id.nav_id_home)
					FragmentTopic.TAG -> setNavigationItemSelected(R.id.nav_id_home)
				}
			}
		}
	}

	/**
	 * If resId is not found in the bar, every item ends up cleared.
	 */
	private fun setNavigationItemSelected(resId: Int) {
		clearNavigationItemsSelection()
		val view = (findViewById<View>(R.id.navigation_bar_bottom) as? ViewGroup)?.findViewById<View>(resId)
		view?.isSelected = true
	}

	private fun clearNavigationItemsSelection() {
		val container = findViewById<View>(R.id.navigation_bar_bottom) as? ViewGroup
		if (container != null) {
			var i = 0
			val count = container.childCount
			while (i < count) {
				// Only direct children are cleared, so items must sit directly in the bar.
				container.getChildAt(i)?.isSelected = false
				++i
			}
		}
	}

	override fun onResume() {
		super.onResume()
		if (isFinishing) return
		refresh()
	}

	private fun refresh() {
		updateBottomNavigation()
	}

	override fun onBackPressed() {
		if (popBackStackImmediateRecursive()) return
		super.onBackPressed()
	}

	/**
	 * Returns true only when the shown fragment is an AbstractFragment and reports that it handled
	 * the press. On API 25 and below, once state is saved, the fragment is not asked and the
	 * default handling runs.
	 */
	private fun popBackStackImmediateRecursive(): Boolean {
		val fm = supportFragmentManager
		val isStateSaved = fm.isStateSaved
		if (isStateSaved && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) return false
		val fragment = fm.findFragmentById(R.id.main)
		return fragment is AbstractFragment && fragment.onBackPressed()
	}

	fun setHeaderBarTitle(title: String?) {
		// TextUtils.isEmpty is true for both null and "", so either one hides the title.
		if (TextUtils.isEmpty(title)) {
			aViewHeaderBarTitle?.text = null
			aViewHeaderBarTitle?.visibility = View.GONE
		} else {
			aViewHeaderBarTitle?.text = title
			aViewHeaderBarTitle?.visibility = View.VISIBLE
		}
	}

	fun setHeaderBarIcon(resId: Int) {
		// An id of 0 means no icon, and an id whose drawable loads as null also hides the icon.
		if (0 != resId) {
			val drawable = ResourcesCompat.getDrawable(resources, resId, null)
			aViewHeaderBarIcon?.setImageDrawable(drawable)
			if (null != drawable) {
				aViewHeaderBarIcon?.visibility = View.VISIBLE
			} else {
				aViewHeaderBarIcon?.visibility = View.GONE
			}
		} else {
			aViewHeaderBarIcon?.setImageDrawable(null)
			aViewHeaderBarIcon?.visibility = View.GONE
		}
	}

	private fun onNavigationItemClicked(resId: Int) {
		val fm = supportFragmentManager
		// Committing a transaction after state is saved throws, so the tap is ignored.
		if (fm.isStateSaved) return
		val fragment = fm.findFragmentById(R.id.main)
		when (resId) {
			R.id.nav_id_calendar -> {
				if (fragment !is FragmentCalendar) {
					// Entry 0 is kept and everything above it is popped. Example: the stack is
					// [Calendar, Detail] and the user taps Settings; Detail is popped and Settings
					// is added, giving [Calendar, Settings].
					if (fm.backStackEntryCount > 1) fm.popBackStackImmediate(fm.getBackStackEntryAt(1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
					addFragment(fm, FragmentCalendar.newInstance(), FragmentCalendar.TAG)
				}
			}
			R.id.nav_id_home -> {
				if (fragment !is FragmentHome) {
					// Popping index 0 inclusive empties the back stack and shows the root home
					// fragment added in onCreate.
					if (fm.backStackEntryCount > 0) fm.popBackStackImmediate(fm.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
				}
			}
			R.id.nav_id_more -> {
				if (fragment !is FragmentMore) {
					if (fm.backStackEntryCount > 1) fm.popBackStackImmediate(fm.getBackStackEntryAt(1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
					addFragment(fm, FragmentMore.newInstance(), FragmentMore.TAG)
				}
			}
			R.id.nav_id_settings -> {
				if (fragment !is FragmentSettings) {
					if (fm.backStackEntryCount > 1) fm.popBackStackImmediate(fm.getBackStackEntryAt(1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
					addFragment(fm, FragmentSettings.newInstance(), FragmentSettings.TAG)
				}
			}
			else -> Log.e(TAG, "Unknown navigation id '$resId' found")
		}
	}

	fun sendFocusOnHold() {
		// Calls from other threads post themselves to the main thread, since views may only be
		// touched there.
		if (Thread.currentThread() != Looper.getMainLooper().thread) {
			runOnUiThread { sendFocusOnHold() }
			return
		}
		val focusCatcher = findViewById<View>(R.id.focus_catcher)
		focusCatcher?.requestFocusFromTouch()
	}

	fun onShowDetails(asset: BroadcastAsset, parentTag: String) {
		val fm = supportFragmentManager
		if (fm.isStateSaved) return
		val fragment = fm.findFragmentById(R.id.main)

		// A detail screen that is already shown is reused by assigning the asset, so parentTag is
		// ignored and the highlighted item keeps the earlier parent.
		if (fragment is FragmentDetail) {
			fragment.asset = asset
		} else {
			addFragment(fm, FragmentDetail.newInstance(asset, parentTag), FragmentDetail.TAG)
		}
	}

	fun onShowTopicFragment(rowId: Long) {
		val fm = supportFragmentManager
		if (fm.isStateSaved) return
		val fragment = fm.findFragmentById(R.id.main)

		// A topic screen that is already shown is reused by setting rowId instead of pushing a
		// second copy.
		if (fragment is FragmentTopic) {
			fragment.rowId = rowId
		} else {
			addFragment(fm, FragmentTopic.newInstance(rowId), FragmentTopic.TAG)
		}
	}

	fun showFeedback() {
		val fm = supportFragmentManager
		if (fm.isStateSaved) return
		// The fragment is pushed without a tag, and updateBottomNavigation still highlights more
		// because it matches on the FragmentHtml type.
		addFragment(fm, FragmentHtml.newInstance(FragmentHtml.TYPE_CONTACT))
	}

	fun onShowSettings() {
		// Pushes settings on top of the current stack without popping, unlike a tap on the bar
		// item, so back returns to the screen that called this.
		addFragment(supportFragmentManager, FragmentSettings.newInstance(), FragmentSettings.TAG)
	}

	fun onShowCalendar(prioritizedSportTypeId: Int = 0, forcedSportTypeId: Int = 0, forcedSource: String = "0") {
		// 0 and "0" mean "not forced". The priority is stored only when neither forced value is
		// given, and only when it differs, since storing the held value again clears it.
		if (0 == forcedSportTypeId && "0" == forcedSource && DataVault.prioritySportTypeId != prioritizedSportTypeId) DataVault.prioritySportTypeId = prioritizedSportTypeId

		// The forced values go to the calendar, which is pushed on top of the current stack.
		addFragment(supportFragmentManager, FragmentCalendar.newInstance(forcedSportTypeId, forcedSource), FragmentCalendar.TAG)
	}

}
