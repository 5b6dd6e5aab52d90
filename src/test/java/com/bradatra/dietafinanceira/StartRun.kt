package com.bradatra.dietafinanceira

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start run, not a test: starts the backend stand-in on a free loopback port, points
 * api.base.url at it, launches the launcher activity with the manifest's application class and
 * saves the screen it shows as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        val backend = startBackend()
        // Android starts the manifest's providers with the app; Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            ShadowLooper.idleMainLooper()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        backend.stop()
    }
}
