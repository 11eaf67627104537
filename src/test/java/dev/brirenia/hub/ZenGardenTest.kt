package dev.brirenia.hub

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** 360×800 px: the sand bed is 306×528 px at (27, 84), its sand grid 102×176 cells; the palette sits below it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class ZenGardenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity

    private fun openGarden(): ActivityScenario<MainActivity> {
        compose.mainClock.autoAdvance = false   // the garden steps its balls every frame
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("open_zen", true))
        scenario.onActivity { activity = it }
        frames(100)
        return scenario
    }

    /** Keeps what the garden draws: its sand bitmap, and each bitmap drawn at a point (balls and features at bed coordinates). */
    private class Drawn(b: Bitmap) : Canvas(b) {
        var sand: Bitmap? = null
        val at = mutableListOf<Triple<Bitmap, Float, Float>>()
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) { sand = bitmap }
        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) { at += Triple(bitmap, left, top) }
    }

    /** Runs [ms] of frames, then draws the screen (the garden lays its sand bed out on its first draw). */
    private fun frames(ms: Long): Drawn {
        compose.mainClock.advanceTimeBy(ms)
        val v = activity.window.decorView
        return Drawn(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)).also { v.draw(it) }
    }

    private fun savedKinds(): List<String> {
        val j = JSONArray(app.getSharedPreferences("zen3", Context.MODE_PRIVATE).getString("features", "[]"))
        return List(j.length()) { j.getJSONObject(it).getString("k") }
    }

    private fun drag(from: Offset, to: Offset) = compose.onRoot().performTouchInput { swipe(from, to, 300) }

    @Test
    fun stoneBringsItsMossIsSavedComesBackAndALongPressRemovesIt() {
        val spot = Offset(180f, 200f)
        openGarden().use { s ->
            listOf("◉", "☰", "🧹", "🌿", "🪨", "🌳").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("🪨").performClick()
            compose.onRoot().performTouchInput { click(spot) }
            frames(50)
            assertEquals(listOf("moss", "stone"), savedKinds())
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            frames(50)
            compose.onNodeWithText("⇪ apps").assertExists()
        }
        openGarden().use {
            compose.onRoot().performTouchInput { longClick(spot) }
            frames(50)
            // the stone was loaded back and picked up; its moss stays
            assertEquals(listOf("moss"), savedKinds())
        }
    }

    /** Where the wooden balls (square bitmaps 2.4 radii wide, radius 30–42) are drawn: quadrants of the bed. */
    private fun ballQuadrants(d: Drawn) = d.at.filter { (b) -> b.width == b.height && b.width in 72..101 }.map { (b, x, y) ->
        (if (y + b.height / 2 < 264) "top" else "bottom") + "-" + (if (x + b.width / 2 < 153) "left" else "right")
    }

    @Test
    fun ballsRollDownByDefaultThenFollowTheAccelerometer() {
        val sm = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        openGarden()
        val rest = ballQuadrants(frames(3000))
        assertTrue("$rest", rest.size == 3 && rest.all { it.startsWith("bottom") })
        // device tilted so its top-right corner is lowest: the sensor reads the reaction, (-3, -3)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(-3f, -3f, 9f)).build())
        assertEquals(List(3) { "top-right" }, ballQuadrants(frames(3000)))
    }

    /** Row [y] of the sand bitmap. */
    private fun Drawn.row(y: Int) = IntArray(sand!!.width) { sand!!.getPixel(it, y) }

    /** How far pixel row [b] is from [a], summed over the colour channels. */
    private fun diff(a: IntArray, b: IntArray) = a.indices.sumOf { x ->
        (0..16 step 8).sumOf { sh -> Math.abs((a[x] shr sh and 0xFF) - (b[x] shr sh and 0xFF)) }
    }

    @Test
    fun trailRakeAndSmoothDragsReshapeTheSand() {
        openGarden()
        val trailY = 22; val rakeY = 59                 // the grid rows under screen y 150 and 260 (the sand bitmap is live: rows are copied)
        val flat = frames(16).row(trailY)
        drag(Offset(50f, 150f), Offset(310f, 150f))     // trail, the default tool
        val trailed = frames(16).row(trailY)
        assertTrue(diff(flat, trailed) > 0)
        val beforeRake = frames(0).row(rakeY)
        compose.onNodeWithText("☰").performClick()
        drag(Offset(50f, 260f), Offset(310f, 260f))
        val raked = frames(16)
        assertTrue(diff(beforeRake, raked.row(rakeY)) > 0)
        assertEquals(0, diff(trailed, raked.row(trailY)))
        compose.onNodeWithText("🧹").performClick()
        repeat(3) { drag(Offset(50f, 150f), Offset(310f, 150f)) }
        assertTrue(diff(flat, frames(16).row(trailY)) < diff(flat, trailed))
    }

    private fun SandField.at(x: Int, y: Int) = height[y * w + x]

    @Test
    fun carvePressesABowlAndRimClampedInsideTheBorder() {
        val f = SandField(40, 40)
        f.carve(20f, 20f, 8f, 0.5f)
        assertEquals(-0.5f, f.at(20, 20), 1e-5f)            // full depth at the centre
        assertEquals(-0.125f, f.at(24, 20), 1e-5f)          // (1 - 4/8)² of it halfway out
        assertEquals(0.1125f, f.at(30, 20), 1e-5f)          // rim: 0.45·depth·0.5 at 1.25 r
        assertEquals(0f, f.at(32, 20), 0f)                  // untouched from 1.5 r
        repeat(20) { f.carve(20f, 20f, 8f, 0.5f) }
        assertEquals(-2f, f.at(20, 20), 0f)                 // floored
        assertEquals(1.4f, f.at(30, 20), 0f)                // capped
        val g = SandField(10, 10)
        g.carve(0f, 0f, 6f, 1f); g.carve(9f, 9f, 6f, 1f)
        assertTrue(g.at(1, 1) < 0f && g.at(8, 8) < 0f)
        for (i in 0 until 10) listOf(g.at(i, 0), g.at(0, i), g.at(i, 9), g.at(9, i)).forEach { assertEquals(0f, it, 0f) }
    }

    @Test
    fun shadeLightsSlopesAndCopiesOnlyItsRect() {
        val f = SandField(12, 12)
        f.noise.fill(0f)
        f.height[5 * 12 + 4] = 1f
        f.shade(1, 1, 6, 6, 0f)
        val rgb = { x: Int, y: Int -> f.bitmap.getPixel(x, y) and 0xFFFFFF }
        assertEquals(0xCAC6BE, rgb(2, 2))   // flat: 0.86 of (236, 231, 222)
        assertEquals(0xFFFFF8, rgb(5, 5))                          // lit side: 1.12, channels capped at 255
        assertEquals(0x84817C, rgb(3, 5))                          // shadow side: 0.56
        assertEquals(0, f.bitmap.getPixel(8, 8))                       // outside the rect
        assertEquals(0, f.bitmap.getPixel(0, 0))                       // border never shaded
        f.shade(8, 1, 8, 10, 0f)                                       // one pixel wide: skipped
        assertEquals(0, f.bitmap.getPixel(8, 4))
        f.shade(1, 1, 10, 10, 1f)                                      // warm tint
        assertEquals(0xD1C9B9, rgb(9, 9))
    }

    @Test
    fun smoothRelaxesAndDampsOnlyInsideItsDisc() {
        val f = SandField(30, 30)
        f.height[15 * 30 + 15] = 1f
        f.height[15 * 30 + 24] = 1f
        f.smooth(15f, 15f, 8f)
        assertTrue(f.at(15, 15) in 0f..0.7f)          // the spike is pulled down and damped
        assertTrue(f.at(15, 14) > 0f)                 // its neighbour is raised toward it
        assertEquals(1f, f.at(24, 15), 0f)            // outside the disc: untouched
        f.smooth(0f, 0f, 8f)                          // at the corner: stays inside the border
    }
}
