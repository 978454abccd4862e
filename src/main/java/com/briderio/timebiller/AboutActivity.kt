package com.briderio.timebiller

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.briderio.utility.DateTime

class AboutActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aboutdlg)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        Linkify.addLinks(findViewById<TextView>(R.id.weblink), Linkify.WEB_URLS)

// find and insert the version information
        try {
            // Looks up this package by a fixed name. If the lookup fails, the exception is ignored
            // and the version view keeps its layout text.
            val pkginfo = packageManager.getPackageInfo("com.briderio.timebiller", 0)
            findViewById<TextView>(R.id.version).text = getString(R.string.verstr, pkginfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val datestr: String
        // Shows FIRSTYEAR alone until the current year passes it, then a range such as "2011 - "
        // followed by the current year.
        datestr = if (DateTime.today().year <= FIRSTYEAR) {
            FIRSTYEAR.toString()
        } else {
            String.format("%d - %d", FIRSTYEAR, DateTime.today().year)
        }
        findViewById<TextView>(R.id.cp).text = getString(R.string.cpmsg, datestr)

        findViewById<TextView>(R.id.privacylink).text =
            HtmlCompat.fromHtml(getString(R.string.privacylink), HtmlCompat.FROM_HTML_MODE_COMPACT)
        // LinkMovementMethod lets taps on the links parsed from the HTML open them.
        findViewById<TextView>(R.id.privacylink).movementMethod = LinkMovementMethod()
        // The demo message appears only when MainApplication.isDemo is true. Otherwise it takes
        // no space.
        findViewById<TextView>(R.id.demomsg).visibility = if (MainApplication.isDemo) View.VISIBLE else View.GONE
    }

    public override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
