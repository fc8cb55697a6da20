/*
 * Extension functions that show, hide, test and toggle any View by checking its runtime type.
 * FadeFrameLayout receives the force flag. Progress indicators and floating action buttons use
 * their own animated show and hide, and ignore force. Every other view just has its visibility
 * switched. The short overloads at the end pin force to false and the hidden state to GONE.
 */
package de.evlator.widget.util

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.BaseProgressIndicator
import de.evlator.widget.FadeFrameLayout

fun View.show(force: Boolean = false) {
	when (this) {
		is FadeFrameLayout -> {
			show(force)
		}

		is BaseProgressIndicator<*> -> {
			show()
		}

		is FloatingActionButton -> {
			this.show()
		}

		else -> {
			this.visibility = View.VISIBLE
		}
	}
}

fun View.hide(
	force: Boolean = false, hideVisibility: Int = View.GONE
) {
	when (this) {
		is FadeFrameLayout -> {
			hide(force)
		}

		is BaseProgressIndicator<*> -> {
			hide()
		}

		is FloatingActionButton -> {
			hide()
		}

		else -> {
			// hideVisibility lets a caller pass INVISIBLE, which keeps the view's layout space,
			// instead of the default GONE.
			visibility = hideVisibility
		}
	}
}

fun View.isHidden(): Boolean {
	return when (this) {
		is FadeFrameLayout -> {
			isHidden()
		}

		else -> {
			// A plain view counts as hidden when it is either INVISIBLE or GONE.
			visibility != View.VISIBLE
		}
	}
}

fun View.toggleVisibility(
	force: Boolean = false, hideVisibility: Int = View.GONE
) {
	if (isHidden()) {
		show(force)
	} else {
		hide(force, hideVisibility)
	}
}

fun View.hide() = hide(false, View.GONE)

fun View.hide(force: Boolean) = hide(force, View.GONE)

fun View.show() = show(false)

fun View.toggleVisibility() = toggleVisibility(false, View.GONE)

fun View.toggleVisibility(force: Boolean) =
	toggleVisibility(force, View.GONE)
