package dev.brirenia.hub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The app's start under Robolectric, its host here (not a test): builds and shows MainActivity,
 * with the launch extra named by -Dhub.extra (open_zen or open_settings) set to true, draws the
 * screen to target/hub-screen.png and prints its path. Run as the README says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartHub {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).setClassName("dev.brirenia.hub", MainActivity::class.java.name)
        System.getProperty("hub.extra")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra(it, true) }
        // the hub redraws every frame: a few frames are enough to lay out and draw it
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/hub-screen.png").absoluteFile
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("hub screen drawn to $out")
    }
}
