/*
 * Base fragment that moves its layout to the bottom of the parent's drawing order and treats taps
 * on the layout as a request to hide the soft keyboard. It also watches global layouts to tell
 * subclasses when the keyboard opens or closes, and reports a page view shortly after each resume.
 * The layout listener is created and added in onResume, then removed and cleared in onPause, so
 * each resumed period holds exactly one. Focus handling and tracking are delegated to the hosting
 * activity and Application.
 */
package de.evlator.wse.app

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import de.evlator.wse.utils.SoftInputUtil
import kotlin.math.abs
import kotlin.math.sqrt

abstract class AbstractFragment : Fragment() {

	protected var TAG_TRACKING: String = ""

	protected var aKeyboardOpen = false
	private var aGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

	@SuppressLint("ClickableViewAccessibility")
	override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
		super.onViewCreated(layout, savedInstanceState)

		val parent = layout.parent
		if (parent is ViewGroup) {
			val group: ViewGroup = parent
			val index = group.indexOfChild(layout)
			// Example: children [A,B,L,C,D] with L at 2. The first loop moves A and B to the end,
			// giving [L,C,D,A,B] and total 3. The second loop moves C and D, giving [L,A,B,C,D]. L
			// becomes the first child, and the others keep their order.
			if (0 < index) {
				var total = group.childCount

				for (i in 0 until index) {
					parent.bringChildToFront(group.getChildAt(0))
					--total
				}

				for (i in 1 until total) {
					parent.bringChildToFront(group.getChildAt(1))
				}
			}
		}

		layout.setOnTouchListener(object : View.OnTouchListener {
			var aDownX = 0f
			var aDownY = 0f

			override fun onTouch(view: View, event: MotionEvent): Boolean {
				if (event.actionMasked == MotionEvent.ACTION_DOWN) {
					aDownX = event.rawX
					aDownY = event.rawY
				} else if (event.actionMasked == MotionEvent.ACTION_UP) {
					aDownX -= event.rawX
					aDownY -= event.rawY

					// A press counts as a tap only when the straight-line distance between down
					// and up is within the system touch slop.
					if ((ViewConfiguration.get(view.context).scaledTouchSlop
							.toDouble()) >= abs(sqrt((aDownX * aDownX + aDownY * aDownY).toDouble()))
					) {
						onLayoutClicked(view)
					}
				}

				return false // don't block/eat any event
			}
		})
	}

	protected fun isKeyboardVisible(): Boolean {
		return aKeyboardOpen
	}

	protected open fun onKeyboardStateChanged(open: Boolean) {}

	protected fun onLayoutClicked(view: View) {
		SoftInputUtil.hideSoftKeyboardRecursive(view)
	}

	override fun onResume() {
		super.onResume()

		view?.also { view ->
			if (aGlobalLayoutListener == null) {
				aGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
					val rect = Rect()

					view.getWindowVisibleDisplayFrame(rect)
					val rootView = view.rootView.height
					val keyboard = rootView - (rect.bottom)
					// The keyboard counts as open when the part hidden below the visible frame
					// exceeds 15% of the root height. Example: root 2000 and rect.bottom 1200
					// gives 800, which is over 300, so it is open. The hook fires only on changes.
					val open = (keyboard > (rootView * 0.15))
					if (aKeyboardOpen != open) {
						aKeyboardOpen = open
						onKeyboardStateChanged(aKeyboardOpen)
					}
				}
			}

			view.viewTreeObserver.addOnGlobalLayoutListener(aGlobalLayoutListener)
		}

		// After 500 ms the page view is tracked, but only if the fragment is still visible.
		view?.postDelayed({
			if (isVisible) {
				trackPageView()
			}
		}, 500)
	}

	override fun onPause() {
		if (aGlobalLayoutListener != null) {
			val view = view
			if (view != null) {
				view.viewTreeObserver.removeOnGlobalLayoutListener(aGlobalLayoutListener)
			}
		}
		// Clearing the field makes the next onResume build a fresh listener for the current view.
		aGlobalLayoutListener = null
		super.onPause()
	}

	override fun onStart() {
		super.onStart()
		if (!isRemoving && view != null) {
			// This is skipped while the fragment is being removed or has no view.
			sendFocusOnHold()
		}
	}

	override fun onStop() {
		SoftInputUtil.hideSoftKeyboardRecursive(view)
		super.onStop()
	}

	protected val coreActivity: ActivityCore?
		get() = if (activity is ActivityCore) (activity as ActivityCore) else null

	protected fun trackPageView() {
		val activity = activity ?: return

		// Tracking is skipped when TAG_TRACKING is empty. Here trackingHint is always null.
		if (!TextUtils.isEmpty(TAG_TRACKING)) {
			Application.trackPageView(activity, TAG_TRACKING, trackingHint, activity)
		}
	}

	protected val trackingHint: String?
		get() = null

	protected fun addToTrackingHint(
		sb: StringBuilder, key: String, value: String
	): StringBuilder {
		// The first entry opens with "[" and later ones are separated by commas. For example, keys
		// a and b give "[a:1,b:2".
		if (sb.isEmpty()) {
			sb.append("[")
		} else {
			sb.append(',')
		}

		sb.append(key)
		sb.append(':')
		sb.append(value)

		return sb
	}

	override fun onDestroyView() {
		super.onDestroyView()
		view?.also {
			SoftInputUtil.hideSoftKeyboardRecursive(it)
		}
	}

	protected fun showToast(text: String) {
		// Empty text shows nothing. The toast is posted on the UI thread, so any thread may call
		// this.
		if (TextUtils.isEmpty(text)) {
			return
		}

		val act = activity
		act?.runOnUiThread { Toast.makeText(act, text, Toast.LENGTH_LONG).show() }
	}

	@Suppress("MemberVisibilityCanBePrivate")
	protected fun onLeave(to: Int, transaction: FragmentTransaction?): Boolean {
		return false
	}

	open fun onBackPressed(): Boolean {
		// onLeave always returns false, so back presses are not consumed unless a subclass
		// overrides this.
		return onLeave(-1, null)
	}

	protected fun handleOnMainThread(runnable: Any?) {
		val view = view
		if (runnable is Runnable && view != null) {
			if (Thread.currentThread() != Looper.getMainLooper().thread
			) view.post(runnable) else runnable.run()
		}
	}

	internal fun sendFocusOnHold() {
		val core = coreActivity
		core?.sendFocusOnHold()
	}
}
