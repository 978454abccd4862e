/*
 * Lets the user pick which form fields keep their current value as a saved default, and on OK
 * writes or clears each one in Configs. The caller supplies parallel arrays in the arguments, all
 * indexed the same way: field keys, labels, initial ticks, fixed ids and text values. Cancel
 * leaves every stored default as it was.
 */
package com.briderio.timebiller

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class FieldDefaultDialog : androidx.fragment.app.DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // All five arguments are required; a missing one throws here.
        val checklist = requireArguments().getBooleanArray("Choices")!!
        val fields = requireArguments().getStringArray("Fields")!!
        val displayText = requireArguments().getCharSequenceArray("DisplayTexts")!!
        val fixedIds = requireArguments().getLongArray("IDs")!!
        val textValues = requireArguments().getStringArray("TextValues")!!
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.fielddef)
          // the dialog keeps checklist up to date itself
          .setMultiChoiceItems(displayText, checklist, { dialog, item, checked ->
          })
          .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, id ->

              val config = Configs(builder.context)

              for (i in checklist.indices) {
                  if (checklist[i]) {
                      //save default value
                      if (fixedIds[i] == -1L) {
                          config.saveDefaultValue(fields[i], textValues[i])

                      } else {
                          config.saveDefaultValue(fields[i], fixedIds[i])
                      }
                      //also save the defaults these fields depend on
                      if (i == 1 || i == 3 || i == 4) {
                          config.saveDefaultValue(fields[0], fixedIds[0])
                      }

                      if (i == 3) {
                          config.saveDefaultValue(fields[1], fixedIds[1])
                      }
                  } else {
                      //remove default
                      config.removeDefaultValue(fields[i])
                  }
              }
              dialog.dismiss()
          })
          .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, id ->
              dialog.cancel()
          })
        return builder.create()
    }
}
