/*
 * Renders the app's first screen to an image under Robolectric. Native graphics mode makes drawing
 * produce real pixels. The main looper is advanced one second of simulated time so the first
 * screen settles, then the decor view is drawn into an ARGB bitmap and saved as a PNG.
 */
package com.zenronix.connectapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs MainActivity under Robolectric against the backend
 * replacement and writes what it shows to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("backend replacement at ${TestBackend.server.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            val view = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory; outputStream throws if the target
            // directory does not exist.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/screen.png")
        }
    }
}
