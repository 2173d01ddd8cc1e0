/*
 * Renders the started MainActivity's window into an ARGB bitmap and writes it out as a PNG.
 */
package com.pelvato.tamas.firefly

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start, not a test: Robolectric, the host here, starts FireflyApp and MainActivity and the
 * screen is saved to target/screen.png. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun start() {
        val view = startMainActivity().get().window.decorView
        // setup() has laid out the decor view; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG ignores the quality of 100, and the target folder must already exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
