package com.briderio.utility

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * <h1>Dialog base</h1>
 *
 * A fragment shown either as a full-size dialog or embedded in a pane. Subclasses give the layout
 * and set resultCode and resultData; when the dialog is dismissed both go to the target fragment's
 * onActivityResult with the target request code.
 */
abstract class BaseDialogFragment : DialogFragment() {

    var resultCode = Activity.RESULT_CANCELED
    var resultData: Intent? = null

    abstract fun getLayoutID(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutID(), container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        targetFragment?.onActivityResult(targetRequestCode, resultCode, resultData)
    }
}
