package de.evlator.wse.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

object SoftInputUtil {
    /**
     * Hides the soft keyboard when the view or one of its descendants holds the focus.
     */
    fun hideSoftKeyboardRecursive(view: View?) {
        view ?: return
        if (view.isFocused) (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
        if (view is ViewGroup) for (i in 0 until view.childCount) hideSoftKeyboardRecursive(view.getChildAt(i))
    }
}
