package com.briderio.utility

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

// MessageDialog is a general purpose, single button message dialog used to notify the user
// of something.  If the host activity implements MessageDlgListener it is told when OK is pressed.
class MessageDialog : DialogFragment() {
    interface MessageDlgListener {
        fun onMessageOK(msgID: Int)
    }

    companion object {
        /**
         * msgID is handed back to the listener so an activity can tell its messages apart.
         */
        fun showDialog(mgr: FragmentManager, msgID: Int, msg: String) {
            val dlg = MessageDialog()
            val args = Bundle()
            args.putInt("MessageID", msgID)
            args.putString("Message", msg)
            dlg.arguments = args
            dlg.show(mgr, "message")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // Arguments are set in showDialog; this throws if the dialog was created any other way.
        val args = arguments!!
        builder.setMessage(args.getString("Message"))
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            // Only the activity is told about OK. Without MessageDlgListener, pressing OK just
            // dismisses.
            if (activity is MessageDlgListener)
                (activity as MessageDlgListener).onMessageOK(args.getInt("MessageID"))
        }
        return builder.create()
    }
}
