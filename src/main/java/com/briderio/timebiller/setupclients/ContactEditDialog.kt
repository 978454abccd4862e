package com.briderio.timebiller.setupclients

import com.briderio.timebiller.R
import com.briderio.utility.BaseDialogFragment

class ContactEditDialog : BaseDialogFragment() {
    override fun getLayoutID(): Int = R.layout.editnote
}
