/*
 * Asks a question in a Material alert dialog and returns the answer to a target fragment through
 * onActivityResult. The caller fills a Bundle using the companion's key constants, and showDialog
 * attaches it as the arguments along with the target fragment and request code. Each button
 * dismisses the dialog and sends the whole arguments Bundle back in an Intent. The pressed button
 * is told apart only by the result code.
 */
package com.briderio.utility

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// This dialog displays a message and prompts the user for an answer using two or three buttons.
class QuestionDialog : DialogFragment() {

    companion object {
        /**
         * These are the Bundle keys the caller fills before calling showDialog.
         */
        const val MSG: String = "Message"
        const val POSBTN: String = "PosBtnText"
        const val NEGBTN: String = "NegBtnText"
        const val NEUBTN: String = "NeuBtnText"
        const val HASNEUTRAL: String = "HasNeutral"
        fun showDialog(fragment: Fragment, requestCode: Int, args: Bundle) {
            val dlg = QuestionDialog()
            dlg.arguments = args
            dlg.setTargetFragment(fragment, requestCode)
            dlg.show(fragment.parentFragmentManager, "dialog")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setMessage(requireArguments().getString(MSG))
        builder.setPositiveButton(requireArguments().getString(POSBTN)) { dialog, _ ->
            dialog.dismiss()
            if (targetFragment != null) {
                val intent = Intent()
                intent.putExtras(requireArguments())
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            }
        }
        builder.setNegativeButton(requireArguments().getString(NEGBTN)) { dialog, _ ->
            dialog.dismiss()
            if (targetFragment != null) {
                val intent = Intent()
                intent.putExtras(requireArguments())
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, intent)
            }
        }
        // The neutral button is added only when HASNEUTRAL is true, and it defaults to false, so
        // setting NEUBTN alone has no effect.
        if (requireArguments().getBoolean(HASNEUTRAL, false)) {
            builder.setNeutralButton(requireArguments().getString(NEUBTN)) { dialog, _ ->
                dialog.dismiss()
                if (targetFragment != null) {
                    val intent = Intent()
                    intent.putExtras(requireArguments())
                    // Positive maps to RESULT_OK, negative to RESULT_CANCELED and neutral to
                    // RESULT_FIRST_USER. The target reads these alongside the request code given
                    // to showDialog.
                    targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_FIRST_USER, intent)
                }
            }
        }
        return builder.create()
    }
}
