/*
 * Lets the user edit one note: the text arrives in the "Note" argument and is shown in a focused
 * EditText. OK returns the edited text under the same "Note" key in resultData with RESULT_OK,
 * then dismisses. Closing through the navigation icon or the home item dismisses without setting a
 * result here.
 */
package com.briderio.timebiller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText

import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar

class NoteEditFragment: BaseDialogFragment() {
    override fun getLayoutID(): Int {
        return R.layout.editnote
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.editnote)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).inflateMenu(R.menu.ok)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                android.R.id.home -> {
                    dismiss()
                    true
                }
                R.id.ok -> {
                    saveData()
                    true
                }
                else -> false
            }
        }

        requireView().findViewById<EditText>(R.id.noteEdit).setText(requireArguments().getString("Note"))
        requireView().findViewById<EditText>(R.id.noteEdit).requestFocus()
    }

    private fun saveData() {
        //save results
        resultData = Intent()

        resultData?.let {
            // The text is read only when OK is pressed, so whatever the box holds then, including
            // an empty string, is returned.
            it.putExtra("Note", requireView().findViewById<EditText>(R.id.noteEdit).text.toString())
        }

        resultCode = Activity.RESULT_OK
        dismiss()
    }
}
