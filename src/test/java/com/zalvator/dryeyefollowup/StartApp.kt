package com.zalvator.dryeyefollowup

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: plays Android's part for the launcher as on a fresh install. Runs only when named
 * (README): starts the patient server stand-in, points the app at it, starts the app and
 * MainActivity from the manifest, and shows the screen that comes up (texts and a screenshot).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        println("Patient server stand-in: " + server.url())
        var screen: Activity = open(MainActivity::class.java).get()
        // MainActivity hands over to the screen it asks for, as Android would start it.
        nextStarted()?.let { screen = start(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it) }
        println("Screen: " + screen.javaClass.simpleName + " - " + (screen as androidx.appcompat.app.AppCompatActivity).supportActionBar?.title)
        texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  " + it) }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }
}
