/*
 * Launches the launcher activity that the manifest names, under Robolectric with native graphics.
 * It then lets the main looper run its pending work, draws the whole window into a bitmap and
 * writes that bitmap as a PNG under target.
 */
package com.briderio.timebiller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity and the
 * window is saved as target/mainactivity.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
        // Runs the tasks posted to the main thread during setup, such as fragment transactions and
        // layout, so the drawn window holds their result.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // The decor view's size after setup sets the bitmap's size. PNG is lossless, so the
        // quality argument 100 has no effect.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/mainactivity.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity window saved to ${file.absolutePath}")
    }
}
