package com.cylerex.master

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on the Robolectric host and writes a screenshot of its window to
 * target/screenshots/start.png. Not a test: the README's start command runs it alone.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.prepareDevice()
        val activity = Host.launch().get()
        // Drains the looper, gives background loading 300 ms, then drains again to show its
        // results.
        Host.waitFor { true }
        Thread.sleep(300)
        Host.waitFor { true }
        val root = activity.window.decorView
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Laid out at a fixed 480 by 800 px to match the bitmap, whatever screen the config gives.
        root.measure(spec(480), spec(800))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        // Creates target/screenshots if it is missing.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
