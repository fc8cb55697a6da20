/*
 * Frameless pending dialog that shows a fixed layout whose optional text can be replaced through
 * setText. The time the view was created is recorded so that runDelayed can hold work back until
 * at least two seconds have passed since then. The time is reset to zero when the view is
 * destroyed, after which delayed work runs immediately.
 */
package de.evlator.wse.app

import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import de.lorvanix.wsesportapp.R

abstract class AbstractProgressDialogFragment : AppCompatDialogFragment() {

	private var aTextView: TextView? = null
	protected var aUptime: Long = 0L

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_Pending)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.dialog_pending, container, false)
	}

	override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
		super.onViewCreated(layout, savedInstanceState)

		// The reference is kept only if R.id.text is a TextView. Otherwise setText does nothing.
		layout.findViewById<View?>(R.id.text).also { view ->
			if (view is TextView) {
				aTextView = view
			}
		}

		aUptime = SystemClock.uptimeMillis()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		aUptime = 0
	}

	protected fun setText(text: CharSequence) {
		aTextView?.also { view ->
			view.text = text
		}
	}

	protected fun runDelayed(runnable: Runnable) {
		if (aUptime != 0L) {
			val now = SystemClock.uptimeMillis()

			// Example: view created at 5000 and called at 5600, so the runnable is posted after
			// 1400 ms. From 7000 onward it runs inline.
			if (now >= aUptime && ((now - aUptime) < DISMISS_UPTIME_DELAY)) {
				Handler().postDelayed(runnable, DISMISS_UPTIME_DELAY - (now - aUptime))

				return
			}
		}

		runnable.run()
	}

	companion object {
		protected const val DISMISS_UPTIME_DELAY: Long = 2000L
	}
}
