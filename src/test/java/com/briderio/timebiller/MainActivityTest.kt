/*
 * Starts the app the way a launcher would and checks the first screen. The package's launch intent
 * must name MainActivity. Once the activity is set up and the main looper drained, the pager and
 * the bottom navigation must both be visible, with three pages and the entry tab selected.
 */
package com.briderio.timebiller

import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherIntentOpensMainActivityWithPagesAndBottomNavigation() {
        val context = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry; the !! fails the test at
        // once if the package declares none.
        val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs any work still queued on the main looper after setup, so the checks below see the
        // settled views.
        shadowOf(Looper.getMainLooper()).idle()

        val pager = activity.findViewById<ViewPager2>(R.id.mainpager)
        val nav = activity.findViewById<BottomNavigationView>(R.id.navView)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(View.VISIBLE, nav.visibility)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(R.id.entry, nav.selectedItemId)
        // no fullkey package is installed, so the app runs as the demo
        assertTrue(MainApplication.isDemo)
    }
}
