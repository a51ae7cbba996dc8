/*
 * Builds an indeterminate spinner dialog from the fragment's arguments.
 */
package com.rennero.printer.rugtek.gofrugalrugtekprinter

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

/** A progress dialog that cannot be cancelled, titled by the arguments "dialogTitle" and "dialogSummary". */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set on the fragment rather than the dialog, so back presses and outside touches cannot
        // dismiss it.
        isCancelable = false
        val dialog = ProgressDialog(activity)
        // Missing arguments leave the title and message null.
        dialog.setTitle(arguments?.getString("dialogTitle"))
        dialog.setMessage(arguments?.getString("dialogSummary"))
        dialog.isIndeterminate = true
        return dialog
    }
}
