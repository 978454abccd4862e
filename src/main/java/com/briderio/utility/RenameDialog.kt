package com.briderio.utility

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// This dialog asks for a name. The "Hint" and "InitialText" arguments fill the text box, and OK
// hands the text to the target fragment in the "Output" extra.
class RenameDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val edit = EditText(requireContext())
        edit.id = android.R.id.edit
        edit.isSingleLine = true
        edit.hint = requireArguments().getString("Hint")
        // After recreation the text box restores the typed text itself.
        if (savedInstanceState == null)
            edit.setText(requireArguments().getString("InitialText"))
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setView(edit)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            val intent = Intent()
            intent.putExtra("Output", edit.text.toString())
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        return builder.create()
    }
}
