/*
 * Asks a yes/no question in a dialog with a title, a message and two buttons, and closes it when
 * the user taps outside it. The companion object creates the fragment, stores the question and any
 * non-blank button labels in its arguments, and shows, finds or closes it under TAG. When the view
 * is created, the labels are read back, using default OK and abort strings where none were stored.
 * The ok and abort clicks go to the listener's positive and negative callbacks.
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
 * Yes/No question dialog
 */
class DialogFragmentQuestionYesNo : AbstractDialogFragment() {

    companion object {
        const val TAG = "DialogFragmentQuestionYesNo"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_TEXT = "arg_text"
        private const val ARG_TEXT_BTN_OK = "arg_text_btn_ok"
        private const val ARG_TEXT_BTN_ABORT = "arg_text_btn_abort"

        fun newInstance(
            title: String,
            text: String,
            btnTextOk: String? = null,
            btnTextAbort: String? = null,
            listener: IDialogActionListener? = null,
        ) = DialogFragmentQuestionYesNo().apply {
            // The listener is handed over directly and is not part of the arguments Bundle.
            listener?.let(::setActionListener)
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_TEXT, text)
                // Each label is stored only when it is non-blank. A null, "" or "   " label falls
                // back to its default string in onViewCreated.
                if (!btnTextOk.isNullOrBlank()) {
                    putString(ARG_TEXT_BTN_OK, btnTextOk)
                }
                if (!btnTextAbort.isNullOrBlank()) {
                    putString(ARG_TEXT_BTN_ABORT, btnTextAbort)
                }
            }
        }

        fun show(
            fm: FragmentManager,
            title: String,
            text: String,
            btnTextOk: String? = null,
            btnTextAbort: String? = null,
            listener: IDialogActionListener? = null,
        ) = newInstance(title, text, btnTextOk, btnTextAbort, listener).show(fm, TAG)


        /**
         * Returns true for any fragment registered under TAG; a null manager gives false.
         */
        fun hasInstance(fm: FragmentManager?) = fm?.findFragmentByTag(TAG) != null

        /**
         * A fragment of another class under the same tag is left alone. dismissAllowingStateLoss
         * avoids the state-saved failure of dismiss.
         */
        fun closeInstance(fm: FragmentManager?) {
            (fm?.findFragmentByTag(TAG) as? DialogFragmentQuestionYesNo?)?.dismissAllowingStateLoss()
        }
    }

    // Lifecycle -------------------------------------------------------------------------------------------------------------------------------


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before onCreateDialog creates the dialog. STYLE_NO_TITLE removes the
        // window title because the layout has its own header.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_question_yes_no, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Neither click handler closes the dialog; dismissing it is left to the listener.
        view.findViewById<View>(R.id.btn_ok)?.setOnClickListener {
            listener?.onPositiveButtonClicked(this)
        }
        view.findViewById<View>(R.id.btn_abort)?.setOnClickListener {
            listener?.onNegativeButtonClicked(this)
        }

        val title = arguments?.getString(ARG_TITLE)
        val text = arguments?.getString(ARG_TEXT)
        // Bundle.getString returns the default when the key is absent. For example, with
        // btnTextAbort = null, the abort button shows the default abort string.
        val btnTextOk = arguments?.getString(ARG_TEXT_BTN_OK, getString(R.string.text_dialog_default_btn_ok))
        val btnTextAbort = arguments?.getString(ARG_TEXT_BTN_ABORT, getString(R.string.text_dialog_default_btn_abort))
        // The buttons stay wired before this check, but a null or "" title or text closes the
        // dialog before any labels are set.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(text)) {
            dismissAllowingStateLoss()
            return
        }

        (view.findViewById<View>(R.id.text_header) as? TextView)?.text = title
        (view.findViewById<View>(R.id.text_message) as? TextView)?.text = text
        (view.findViewById<View>(R.id.btn_ok) as? TextView)?.text = btnTextOk
        (view.findViewById<View>(R.id.btn_abort) as? TextView)?.text = btnTextAbort
    }

}
