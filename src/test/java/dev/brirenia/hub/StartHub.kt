package dev.brirenia.hub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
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
import org.robolectric.util.ReflectionHelpers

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
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // a dialog's window (open_settings) waits on a traversal that the paused frames don't run
        repeat(3) {
            for (root in roots) if (root.width == 0) ReflectionHelpers.callInstanceMethod<Any>(root.parent, "doTraversal")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // every window, bottom to top, a smaller one (the settings dialog) centred
        for (root in roots) {
            canvas.save(); canvas.translate((bmp.width - root.width) / 2f, (bmp.height - root.height) / 2f)
            root.draw(canvas); canvas.restore()
        }
        val out = File("target/hub-screen.png").absoluteFile
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("hub screen drawn to $out")
    }
}
