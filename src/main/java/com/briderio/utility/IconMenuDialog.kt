/*
 * Shows a list dialog whose rows come from item and icon resource IDs in the arguments Bundle, and
 * reports the chosen row's position. The arguments Bundle is the shared state. A click writes the
 * position into it as "Selection", and the same Bundle is then handed on as the result. The
 * companion's second showDialog sets the target fragment and request code that the fallback path
 * needs.
 */
package com.briderio.utility

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.briderio.timebiller.IconMenuArrayAdapter

// IconMenuDialog is a dialog that shows a menu of items, each with an icon.  The selection goes to the
// activity if it implements MenuSelectionListener, otherwise to the target fragment's onActivityResult.
class IconMenuDialog : DialogFragment() {
    interface MenuSelectionListener {
        fun onMenuSelection(dialogID: Int, args: Bundle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // ItemsRes and IconsRes default to 0 when absent.
        val adapter = IconMenuArrayAdapter(requireContext(), requireArguments().getInt("ItemsRes", 0), requireArguments().getInt("IconsRes", 0))
        builder.setAdapter(adapter, DialogInterface.OnClickListener { _, which ->
            requireArguments().putInt("Selection", which)
            if (activity is MenuSelectionListener) {
                (activity as MenuSelectionListener).onMenuSelection(requireArguments().getInt("DialogID"), requireArguments())
            } else if (targetFragment != null) {
                val intent = Intent()
                intent.putExtras(requireArguments())
                // The result code is always RESULT_OK, and the request code is the one passed to
                // the second showDialog.
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            }
        })
        return builder.create()
    }

    companion object {
        fun showDialog(mgr: FragmentManager, args: Bundle) {
            val dlg = IconMenuDialog()
            dlg.arguments = args
            dlg.show(mgr, "dialog")
        }

        fun showDialog(fragment: Fragment, requestCode: Int, args: Bundle) {
            val dlg = IconMenuDialog()
            dlg.arguments = args
            dlg.setTargetFragment(fragment, requestCode)
            dlg.show(fragment.parentFragmentManager, "dialog")
        }
    }
}
