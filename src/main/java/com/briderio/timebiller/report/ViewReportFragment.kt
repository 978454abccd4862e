/*
 * Shows a generated report in a full dialog. It reads the "FileUri" argument, loads that address
 * into a WebView with built-in zoom controls, and closes when the toolbar's navigation button is
 * tapped.
 */
package com.briderio.timebiller.report

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.briderio.timebiller.R
import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar

class ViewReportFragment : BaseDialogFragment() {
    override fun getLayoutID(): Int = R.layout.rptview

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        this.requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        this.requireView().findViewById<WebView>(R.id.rptviewer).settings.builtInZoomControls = true
        // The caller must pass a "FileUri" string; requireArguments throws if the fragment has no
        // arguments bundle.
        val webViewUri = Uri.parse(requireArguments().getString("FileUri"))
        this.requireView().findViewById<WebView>(R.id.rptviewer).loadUrl(webViewUri.toString())

    }
}
