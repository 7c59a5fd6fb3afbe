/*
 * Starts MainActivity on a fixed 360 by 760 dp screen against the locally served catalog. It
 * prints the subtitle, the header's button label and the listed theme names, then saves a drawing
 * of the whole window as a PNG.
 */
package com.caltevan.owl.love

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.caltevan.owl.love.TestApp.names
import com.caltevan.owl.love.TestApp.row
import com.caltevan.theme.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README: mvn -B test -Dtest=AppStart): Robolectric hosts MainActivity as a
 * phone would, on the catalog replacement; prints what the screen shows and draws it to
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppStart {
    @Test
    fun start() {
        TestApp.serve()
        val activity = TestApp.start().get()
        // names() scrolls through every row, so row(0) comes after it and scrolls the grid back to
        // the top before the drawing.
        val names = activity.names()
        val header = activity.row(0)
        // The header snapshot loads asynchronously; without this wait the picture could show an
        // empty image.
        TestApp.idleUntil { header.findViewById<ImageView>(R.id.snapshot).drawable != null }
        println("subtitle: " + activity.findViewById<TextView>(R.id.subtitle).text)
        println("header button: " + header.findViewById<Button>(R.id.btn).text)
        println("themes: " + names.ifEmpty { listOf("none") }.joinToString())

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative: the working directory must already hold a target folder, or
        // opening the stream throws.
        File("target/app-start.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screen: target/app-start.png")
    }
}
