package me.belsalin.www.tsdm

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (README): starts MyApplication and the launcher activity of the
 * manifest against the forum server stand-in, as a device would, and reports what the main
 * screen shows: its visible texts and a screenshot in target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost : AppTest() {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val root = activity.window.decorView
        waitUntil { lists(root).any { it.isShown && (it.adapter?.itemCount ?: 0) > 0 } }
        println("forum server: " + server.baseUrl())
        println("main screen shows: " + texts(root).joinToString(" | "))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/main-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }

    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
}
