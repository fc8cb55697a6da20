/*
 * Shows the app's "more" page. Three buttons add HTML fragments, and a checkbox plus its row
 * toggle the stored analytics flag. A hidden touch field opens a yes/no dialog that switches
 * between the test and live systems. Only the checkbox listener writes the tracking flag, and
 * onResume reads it back into the box. The dialog answers through the IDialogActionListener
 * callbacks below, where a positive answer switches the stored system and restarts the app.
 */
package de.evlator.wse.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import de.lorvanix.wsesportapp.R
import de.evlator.wse.model.listener.IDialogActionListener
import de.evlator.wse.utils.PreferencesVault

class FragmentMore : AbstractFragment(), IDialogActionListener {

	/**
	 * Kept as one instance so that removeCallbacks in the touch listener can find and drop the
	 * pending delayed post.
	 */
	private val dialogRunner = Runnable {
		showSystemSwitchDialog()
	}
	private var aTrackingView: CompoundButton? = null


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		TAG_TRACKING = "More"
		return inflater.inflate(R.layout.fragment_more, container, false)
	}


	override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
		super.onViewCreated(layout, savedInstanceState)

		layout.findViewById<View>(R.id.btn_imprint)?.setOnClickListener {
			ActivityCore.addFragment(parentFragmentManager, FragmentHtml.newInstance(FragmentHtml.TYPE_IMPRINT))
		}
		layout.findViewById<View>(R.id.btn_privacy)?.setOnClickListener {
			ActivityCore.addFragment(parentFragmentManager, FragmentHtml.newInstance(FragmentHtml.TYPE_PRIVACY))
		}
		layout.findViewById<View>(R.id.btn_feedback)?.setOnClickListener {
			ActivityCore.addFragment(parentFragmentManager, FragmentHtml.newInstance(FragmentHtml.TYPE_CONTACT))
		}

		aTrackingView = layout.findViewById<View?>(R.id.chk_btn_share_analytics) as? CompoundButton
		aTrackingView?.setOnCheckedChangeListener { btn, isChecked ->
			Application.setTrackingEnabled(btn.context, isChecked)
		}
		// Clicking the row flips the checkbox, which fires the checked-change listener above, so
		// the flag is saved there and not here.
		layout.findViewById<View>(R.id.btn_share_analytics)?.setOnClickListener {
			aTrackingView?.let {
				it.setChecked(!it.isChecked)
			}
		}

		// a second finger held on the touch field opens the system switch dialog after a delay
		layout.findViewById<View?>(R.id.touch_field)?.setOnTouchListener { v, event ->
			when (event.actionMasked) {
				MotionEvent.ACTION_DOWN -> {
					v.removeCallbacks(dialogRunner)
				}
				MotionEvent.ACTION_UP -> {
					v.removeCallbacks(dialogRunner)
				}
				// Clearing first keeps at most one run pending, so a third finger restarts the
				// wait. With a second finger down at 0 ms, the dialog opens at 2000 ms unless a
				// finger lifts or the gesture is cancelled; moves do not reset it.
				MotionEvent.ACTION_POINTER_DOWN -> {
					v.removeCallbacks(dialogRunner)
					v.postDelayed(dialogRunner, LONG_PRESS_INTERVAL)
				}
				MotionEvent.ACTION_POINTER_UP -> {
					v.removeCallbacks(dialogRunner)
				}
				MotionEvent.ACTION_CANCEL -> {
					v.removeCallbacks(dialogRunner)
				}
			}
			// Consuming every event keeps the rest of the gesture coming to this listener.
			true
		}
	}


	override fun onResume() {
		super.onResume()

		// If the stored value differs from the box, setChecked fires the listener, which writes
		// that same value back.
		context?.let { aTrackingView?.setChecked(Application.isTrackingEnabled(it)) }

		(activity as? ActivityCore)?.apply {
			setHeaderBarIcon(0)
			setHeaderBarTitle(null)
		}
	}


	private fun showSystemSwitchDialog() {
		context?.let {
			var title: String
			var message: String
			// The title names the current system and the message names the one the switch would
			// lead to.
			if (PreferencesVault.isTestSystem(it)) {
				title = it.getString(R.string.text_dialog_system_switch_title, it.getString(R.string.test_system))
				message = it.getString(R.string.text_dialog_system_switch_to_live)
			}
			else {
				title = it.getString(R.string.text_dialog_system_switch_title, it.getString(R.string.live_system))
				message = it.getString(R.string.text_dialog_system_switch_to_test)
			}
			DialogFragmentQuestionYesNo.show(parentFragmentManager, title, message, listener = this)
		}
	}

	private fun switchSystemsAndRestart (dialog: DialogFragment) {
		activity?.let {
			// The system is switched before the restart so the restarted app reads the new choice.
			// Without an activity nothing happens and the dialog stays open.
			PreferencesVault.switchSystems(it)
			dialog.dismiss()
			Application.restartApp(it);
		}
	}


	override fun onPositiveButtonClicked(dialog: DialogFragment) {
		switchSystemsAndRestart(dialog)
	}

	override fun onNegativeButtonClicked(dialog: DialogFragment) {
		dialog.dismiss()
	}

	override fun onNeutralButtonClicked(dialog: DialogFragment) {
	}

	override fun onDismiss(dialog: DialogFragment) {
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	// C O M P A N I O N
	///////////////////////////////////////////////////////////////////////////////////////////////
	companion object {
		const val TAG = "FragmentMore"
		private const val LONG_PRESS_INTERVAL = 2000L

		fun newInstance(): FragmentMore {
			val bundle = Bundle()
			val fragment = FragmentMore()
			fragment.arguments = bundle
			return fragment
		}
	}
}
