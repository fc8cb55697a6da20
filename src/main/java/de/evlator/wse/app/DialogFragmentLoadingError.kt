/*
 * Shows an error dialog with a title, a message and one button, and keeps it open when the user
 * taps outside it. The companion object builds the fragment, puts the strings in its arguments
 * Bundle, passes any listener to setActionListener, and shows, finds or closes the dialog under
 * TAG in a FragmentManager. When the view is created, the strings are read back. The dialog closes
 * itself if the title or message is empty. Otherwise the button click goes to the listener's
 * neutral callback.
 */
package de.evlator.wse.app

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.wsesportapp.R
import de.evlator.widget.TextView
import de.evlator.wse.model.listener.IDialogActionListener

/**
 * Simple TXT Dialog
 */
class DialogFragmentLoadingError : AbstractDialogFragment() {

    companion object {
        const val TAG = "DialogFragmentLoadingError"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_TEXT = "arg_text"
        private const val ARG_BTN_TEXT = "arg_btn_text"

        fun newInstance(
            title: String,
            text: String,
            btnText: String? = null,
            listener: IDialogActionListener? = null,
        ) = DialogFragmentLoadingError().apply {
            // The listener is not stored in the arguments Bundle; only the three strings are.
            listener?.let(::setActionListener)
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_TEXT, text)
                // A blank label is never stored, so onViewCreated uses the default OK string; for
                // example, btnText = "  " gives the default label.
                if (!btnText.isNullOrBlank()) {
                    putString(ARG_BTN_TEXT, btnText)
                }
            }
        }

        fun show(
            fm: FragmentManager,
            title: String,
            text: String,
            btnText: String? = null,
            listener: IDialogActionListener? = null,
        ) = newInstance(title, text, btnText, listener).show(fm, TAG)

        /**
         * Returns true for any fragment under TAG, whatever its class; a null manager gives false.
         */
        fun hasInstance(fm: FragmentManager?) = fm?.findFragmentByTag(TAG) != null

        /**
         * The as? cast skips a fragment of another class that uses the same tag.
         * dismissAllowingStateLoss lets this run after the host has saved its state.
         */
        fun closeInstance(fm: FragmentManager?) {
            (fm?.findFragmentByTag(TAG) as? DialogFragmentLoadingError?)?.dismissAllowingStateLoss()
        }
    }

    // Lifecycle -------------------------------------------------------------------------------------------------------------------------------


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before onCreateDialog builds the window. The title bar is dropped because
        // the layout draws its own header.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_simple_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This handler does not dismiss the dialog. Closing it is up to the listener, so with no
        // listener a click changes nothing.
        view.findViewById<View>(R.id.btn_ok)?.setOnClickListener {
            listener?.onNeutralButtonClicked(this)
        }

        val title = arguments?.getString(ARG_TITLE)
        val text = arguments?.getString(ARG_TEXT)
        val btnText = arguments?.getString(ARG_BTN_TEXT, getString(R.string.text_dialog_default_btn_ok))
        // Missing arguments, or a null or "" title or text, close the dialog at once. A title made
        // only of spaces still passes.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(text)) {
            dismissAllowingStateLoss()
            return
        }

        (view.findViewById<View>(R.id.text_header) as? TextView)?.text = title
        (view.findViewById<View>(R.id.text_message) as? TextView)?.text = text
        (view.findViewById<View>(R.id.btn_ok) as? TextView)?.text = btnText
    }

}
