/*
 * Base dialog fragment that passes dismissals to an optional action listener and calls an
 * overridable hook on each resume. uptime records when the view was created. runDelayed uses it to
 * hold work back until four seconds have passed since then. onDestroy sets uptime to zero so that
 * later calls run at once.
 */
package de.evlator.wse.app

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AppCompatDialogFragment
import de.evlator.wse.model.listener.IDialogActionListener

abstract class AbstractDialogFragment : AppCompatDialogFragment() {

	protected var listener: IDialogActionListener? = null
	private var uptime = -1L

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		uptime = SystemClock.uptimeMillis()
	}

	override fun onDestroy() {
		uptime = 0L
		super.onDestroy()
	}

	open fun onDialogResumed() {}

	fun setActionListener(l: IDialogActionListener) {
		listener = l
	}

	override fun onDismiss(dialog: DialogInterface) {
		listener?.onDismiss(this)
		super.onDismiss(dialog)
	}

	override fun onResume() {
		super.onResume()
		onDialogResumed()
	}

	protected fun handleOnMainThread(runnable: Any?) {
		val view = view
		// Non-Runnable arguments and fragments without a view are silently ignored. Off the main
		// thread the runnable is posted to the view.
		if (runnable is Runnable && view != null) {
			if (Thread.currentThread() != Looper.getMainLooper().thread
			) view.post(runnable) else runnable.run()
		}
	}

	protected fun runDelayed(runnable: Runnable) {
		if (uptime != 0L) {
			val now = SystemClock.uptimeMillis()
			// Example: view created at 10000 and called at 11500, so the runnable is posted after
			// 2500 ms. Before onViewCreated, uptime is -1, so the difference exceeds the limit and
			// the runnable runs immediately.
			if (now >= uptime && now - uptime < DISMISS_TIMER_DEFAULT) {
				Handler().postDelayed(runnable, DISMISS_TIMER_DEFAULT - (now - uptime))
				return
			}
		}

		runnable.run()
	}

	companion object {
		private const val DISMISS_TIMER_DEFAULT = 4000L
	}
}
