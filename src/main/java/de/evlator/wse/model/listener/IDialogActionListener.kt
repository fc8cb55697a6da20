/*
 * Each button click and the dismissal report the DialogFragment, so one listener can serve several
 * dialogs.
 */
package de.evlator.wse.model.listener

import androidx.fragment.app.DialogFragment

interface IDialogActionListener {
	fun onPositiveButtonClicked(dialog: DialogFragment)
	fun onNegativeButtonClicked(dialog: DialogFragment)
	fun onNeutralButtonClicked(dialog: DialogFragment)
	fun onDismiss(dialog: DialogFragment)
}
