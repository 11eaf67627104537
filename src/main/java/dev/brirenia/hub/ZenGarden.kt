/*
 * Runs a full-screen zen garden: a sand bed at one third of screen resolution, three wooden balls
 * that roll by device tilt, drag tools that reshape the sand, and stones, bonsai and moss that are
 * placed, removed and saved. The accelerometer listener writes a shared gravity array. A
 * frame-paced loop reads it to move the balls, carve their paths and bump a frame counter. The
 * Canvas reads that counter so it redraws, and on its first pass it sets up the sand, the balls
 * and the saved features. Gesture handlers map screen points into the tray using the geometry the
 * Canvas last wrote. Feature and ball bitmaps are drawn once from their seeds and then cached.
 */
package dev.brirenia.hub

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ──────────────────────────────────────────────────────────────────
//  Zen garden: oak backdrop, a sand bed carved by rolling balls and
//  by drag tools (trail / rake / smooth), placeable moss, stones and
//  bonsai, and a haiku of the day. Placed features persist in prefs.
//  Back exits.
// ──────────────────────────────────────────────────────────────────

internal const val RIM = 1.5f
/**
 * Screen pixels per sand-grid cell; every screen-to-grid conversion divides by it, so a 918 px
 * wide tray becomes a 306-cell grid.
 */
private const val SAND_SCALE = 3

/**
 * Haiku pool indexed by day of year modulo its size, so the same text shows all day and changes at
 * midnight.
 */
private val GARDEN_HAIKUS = listOf(
    "A silent moment,\ngrains shift beneath my slow rake,\nmind finds its still center.",
    "Der Rechen atmet\nmit deiner Hand — der Sand hält\nden Atem danach.",
    "The ball rolls onward,\nthe sand remembers the way\nbetter than you do.",
    "Unter dem Bonsai:\nhundert Jahre Geduld in\ndreißig Zentimetern.",
    "Kreise um den Stein,\ngezogen, verweht, gezogen —\ngenau wie Gedanken.",
)

/**
 * Garden screen composable; onExit is called on system back, and the whole garden (sand, balls,
 * tool) lives only in remembered state for this composition.
 */
@Composable
fun GardenScreen(onExit: () -> Unit) {
    BackHandler(onBack = onExit)

    val context = androidx.compose.ui.platform.LocalContext.current
    val haptics = androidx.compose.ui.platform.LocalHapticFeedback.current
    // Private prefs file; the only key read or written is "features", holding the placed features
    // as JSON.
    val prefs = remember { context.getSharedPreferences("zen3", android.content.Context.MODE_PRIVATE) }

    // ── Simulation state ─────────────────────────────────────
    var sand by remember { mutableStateOf<SandField?>(null) }
    // Cached oak backdrop, rebuilt by the Canvas whenever the canvas size no longer matches the
    // bitmap.
    var oakBmp by remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    // Balls and features are plain lists, not snapshot state, so changing them does not trigger
    // redraw by itself; each mutation is followed by a bump of frame.
    val balls = remember { mutableListOf<Ball>() }
    val features = remember { mutableListOf<Feature>() }
    // Selected tool as a plain string; drags treat anything other than "rake" and "smooth" as the
    // trail tool, and taps only place when it is stone, bonsai or moss.
    var tool by remember { mutableStateOf("trail") }        // trail | rake | smooth | moss | stone | bonsai
    val haiku = remember { GARDEN_HAIKUS[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR) % GARDEN_HAIKUS.size] }
    val warm = remember {
        // warmer shading in the evening and early morning
        val hr = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Shading strength passed to every shade call: 1f for hours 5–8 and 17–21, 0.3f otherwise.
        // It is read once, so it does not change while the screen stays open.
        if (hr in 17..21 || hr in 5..8) 1f else 0.3f
    }
    // Fixed for the composition so a resized oak backdrop keeps the same grain pattern.
    val grainSeed = remember { kotlin.random.Random.nextLong() }

    // layout of the sand bed inside the drawn tray (unit = screen px)
    var trayL by remember { mutableStateOf(0f) }
    // Tray origin and size in screen px, written by the Canvas on each draw. They stay 0 until the
    // first draw, and the physics loop and tools need sand, which is created in that same draw,
    // before they use them.
    var trayT by remember { mutableStateOf(0f) }
    var sandW by remember { mutableStateOf(0f) }
    var sandH by remember { mutableStateOf(0f) }
    // Last point a drag tool has consumed up to; null between drags, and only moved forward once
    // enough distance has built up.
    var lastRake by remember { mutableStateOf<Offset?>(null) }
    // Redraw counter: the Canvas reads it, so any increment invalidates the drawing; the rake and
    // trail haptics also fire only when it is a multiple of 5.
    var frame by remember { mutableLongStateOf(0L) }

    // Gravity shared between the sensor callback and the physics loop, in px-per-step² units. The
    // default (0, 0.5) applies until a reading arrives or when no accelerometer exists, so balls
    // then drift slowly down.
    val gravity = remember { floatArrayOf(0f, 0.5f) }
    // Registers the accelerometer for the screen's lifetime and unregisters it on dispose so the
    // listener does not outlive the composable.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(android.content.Context.SENSOR_SERVICE) as android.hardware.SensorManager
        val listener = object : android.hardware.SensorEventListener {
            override fun onSensorChanged(e: android.hardware.SensorEvent) {
                // device tilt decides which way the balls roll. The accelerometer reads the
                // reaction to gravity (+9.8 on y when held upright), so x is negated, and on y
                // that flip cancels the one from screen y growing downward.
                gravity[0] = -e.values[0]
                // Raw m/s² values are added to velocity every step without scaling.
                gravity[1] = e.values[1]
            }
            override fun onAccuracyChanged(s: android.hardware.Sensor?, a: Int) {}
        }
        val sensor = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER)
        // Devices without an accelerometer skip registration; onDispose still calls unregister,
        // which just has nothing to remove.
        if (sensor != null) sm.registerListener(listener, sensor, android.hardware.SensorManager.SENSOR_DELAY_GAME)
        onDispose { sm.unregisterListener(listener) }
    }

    // ── Physics loop (at most one step per 12 ms) ────────────
    LaunchedEffect(Unit) {
        // Timestamp of the last physics step; starting at 0 makes the first frame always step.
        var last = 0L
        while (true) {
            // Suspends until the next frame and returns its time in nanoseconds, so the loop is
            // paced by the display.
            val t = androidx.compose.runtime.withFrameNanos { it }
            // Steps are at least 12 ms apart: at 60 Hz (16.7 ms) every frame steps, at 120 Hz (8.3
            // ms) every second frame does.
            if (t - last < 12_000_000L) continue
            last = t
            // Until the Canvas has built the sand field, frames are consumed without moving
            // anything.
            val s = sand ?: continue
            var changed = false
            // Per ball: integrate velocity, resolve walls and solid features, then carve from the
            // carve cursor (cx, cy) toward the new position.
            for (b in balls) {
                val px0 = b.x; val py0 = b.y
                // roll down the gravity vector
                b.vx += gravity[0]; b.vy += gravity[1]
                // slow rollers get extra friction so they come to rest
                val fric = if (kotlin.math.hypot(b.vx, b.vy) < 0.35f) 0.9f else 0.977f
                b.vx *= fric; b.vy *= fric
                b.x += b.vx; b.y += b.vy
                val resi = 0.45f
                // Each wall clamps the ball inside by its radius and reverses that axis at 45 %
                // speed. The carve cursor jumps to the clamped spot so no furrow is drawn across
                // the correction.
                if (b.x < b.r) { b.x = b.r; b.vx = -b.vx * resi; b.cx = b.x; b.cy = b.y }
                if (b.x > sandW - b.r) { b.x = sandW - b.r; b.vx = -b.vx * resi; b.cx = b.x; b.cy = b.y }
                if (b.y < b.r) { b.y = b.r; b.vy = -b.vy * resi; b.cx = b.x; b.cy = b.y }
                if (b.y > sandH - b.r) { b.y = sandH - b.r; b.vy = -b.vy * resi; b.cx = b.x; b.cy = b.y }
                // solid features block the ball like solid things do
                for (f in features) {
                    if (f.kind == "moss") continue
                    // Collision radius in sand px: 46 × scale for stones and 30 × scale for
                    // anything else not moss, that is bonsai; moss was skipped above, so balls
                    // roll over it.
                    val fr = (if (f.kind == "stone") 46f else 30f) * f.scale
                    val dx = b.x - f.x; val dy = b.y - f.y
                    val d = kotlin.math.hypot(dx, dy)
                    // Overlap test; the d > 0.01 bound keeps the division by d below away from
                    // zero when a ball sits exactly on a feature's centre.
                    if (d < b.r + fr && d > 0.01f) {
                        val nx = dx / d; val ny = dy / d
                        b.x = f.x + nx * (b.r + fr); b.y = f.y + ny * (b.r + fr)
                        val dot = b.vx * nx + b.vy * ny
                        // Pushes the ball out to touch distance along the normal, removes 1.6
                        // times the normal speed component and then keeps 75 % of the speed, so
                        // hits bounce softly.
                        b.vx -= 1.6f * dot * nx; b.vy -= 1.6f * dot * ny
                        b.vx *= 0.75f; b.vy *= 0.75f
                        b.cx = b.x; b.cy = b.y
                    }
                }
                // carve along the path it actually travelled
                val stepPx = b.r * 0.45f
                var dist = kotlin.math.hypot(b.x - b.cx, b.y - b.cy)
                if (dist >= stepPx) {
                    // Stamp radius in grid cells: the ball radius in screen px converted to grid
                    // units and shrunk by 10 %.
                    val gr = b.r / SAND_SCALE * 0.9f
                    var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
                    var maxX = Float.MIN_VALUE; var maxY = Float.MIN_VALUE
                    var n = 0
                    // At most 40 stamps per ball per step; any extra distance stays between the
                    // cursor and the ball and is carved on later steps.
                    while (dist >= stepPx && n++ < 40) {
                        val dx = b.x - b.cx; val dy = b.y - b.cy; val len = kotlin.math.hypot(dx, dy)
                        b.cx += dx / len * stepPx; b.cy += dy / len * stepPx
                        val gx = b.cx / SAND_SCALE; val gy = b.cy / SAND_SCALE
                        s.carve(gx, gy, gr, 0.22f)
                        minX = minOf(minX, gx); maxX = maxOf(maxX, gx)
                        minY = minOf(minY, gy); maxY = maxOf(maxY, gy)
                        dist = kotlin.math.hypot(b.x - b.cx, b.y - b.cy)
                    }
                    // Reshade the stamped span plus a margin of gr × RIM + 2 cells, which for gr =
                    // 10.8 is 16 + 2 = 18 cells on each side.
                    val pad = (gr * RIM).toInt() + 2
                    s.shade((minX - pad).toInt(), (minY - pad).toInt(), (maxX + pad).toInt(), (maxY + pad).toInt(), warm)
                }
                // Counts as movement when |dx| + |dy| exceeds 0.05 px, so resting balls stop
                // forcing redraws.
                if (kotlin.math.abs(b.x - px0) + kotlin.math.abs(b.y - py0) > 0.05f) changed = true
            }
            if (changed) frame++
        }
    }

    // Places a feature of the current tool at a screen point: convert to sand px, carve a hollow,
    // reshade, give haptic feedback, save and redraw.
    fun placeFeature(pos: Offset) {
        val s = sand ?: return
        val sx = pos.x - trayL; val sy = pos.y - trayT
        // Points outside the sand bed are ignored, so features always sit in sand-px coordinates
        // within 0..sandW and 0..sandH.
        if (sx < 0 || sy < 0 || sx > sandW || sy > sandH) return
        // Scale is random in 0.8–1.3. The seed fixes the bitmap drawn later, and since both are
        // saved, a reloaded feature looks the same.
        val f = Feature(tool, sx, sy, kotlin.random.Random.nextLong(), 0.8f + kotlin.random.Random.nextFloat() * 0.5f)
        // A stone also gets a moss patch 3 px lower and 15 % larger, added before the stone so it
        // comes first in the list and sits under it.
        if (tool == "stone") features += Feature("moss", sx, sy + 3f, kotlin.random.Random.nextLong(), f.scale * 1.15f)
        features += f
        val gx = sx / SAND_SCALE; val gy = sy / SAND_SCALE
        val carveR = if (tool == "stone") 52f else if (tool == "moss") 40f else 30f
        // Hollow radius in grid cells: a scale-1 stone gives 52 / 3 ≈ 17.3, moss 40 / 3 ≈ 13.3,
        // bonsai 10. Moss uses the weaker 0.4 last argument and the others use 0.8.
        s.carve(gx, gy, carveR * f.scale / SAND_SCALE, if (tool == "moss") 0.4f else 0.8f)
        // Fixed 40-cell shade margin, at least as wide as the largest hollow above at scale 1.3
        // (52 × 1.3 / 3 ≈ 22.5 cells).
        val pad = 40
        s.shade((gx - pad).toInt(), (gy - pad).toInt(), (gx + pad).toInt(), (gy + pad).toInt(), warm)
        haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
        // Every placement rewrites the whole feature list to prefs.
        saveFeatures(features, prefs)
        frame++
    }

    // Long-press handler: removes the feature under the point, or places one when nothing is hit
    // and a placement tool is selected.
    fun tapAt(pos: Offset) {
        val sx = pos.x - trayL; val sy = pos.y - trayT
        // a hit feature is picked up; solid features win over moss lying
        // under them, otherwise the first feature in the list is taken
        val hitSolid = features.indexOfFirst { it.kind != "moss" && kotlin.math.hypot(sx - it.x, sy - it.y) < it.scale * 60f }
        val hit = if (hitSolid >= 0) hitSolid else features.indexOfFirst { kotlin.math.hypot(sx - it.x, sy - it.y) < it.scale * 60f }
        if (hit >= 0) {
            features.removeAt(hit)
            haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
            saveFeatures(features, prefs); frame++
            return
        }
        // nothing hit: with a placement tool, place a new feature here
        if (tool == "stone" || tool == "bonsai" || tool == "moss") placeFeature(pos)
    }

    // Applies the current drag tool along the segment from lastRake to the pointer, consuming the
    // event so the tap detector does not also act on it.
    fun dragTool(change: androidx.compose.ui.input.pointer.PointerInputChange) {
        change.consume()
        val s = sand ?: return
        // Without a recorded start the segment has zero length, so nothing is drawn until the
        // pointer moves.
        val prev = lastRake ?: change.position
        val cur = change.position
        val dist = kotlin.math.hypot(cur.x - prev.x, cur.y - prev.y)
        when (tool) {
            "rake" -> if (dist > 4f) {
                // Rake: five parallel tines stamped along the segment, needing more than 4 px of
                // movement. Shorter moves leave lastRake unchanged, so they build up into one
                // segment.
                val ang = kotlin.math.atan2(cur.y - prev.y, cur.x - prev.x)
                // Unit vector perpendicular to the drag direction, along which the tines are
                // spread.
                val px = -kotlin.math.sin(ang); val py = kotlin.math.cos(ang)
                // One stamp position every 3.2 px, at most 30. A 32 px move gives 10 steps and 11
                // positions, since the loop includes both ends.
                val steps = (dist / 3.2f).toInt().coerceAtMost(30)
                for (st in 0..steps) {
                    val t = st.toFloat() / steps
                    val ix = prev.x + (cur.x - prev.x) * t - trayL
                    val iy = prev.y + (cur.y - prev.y) * t - trayT
                    if (ix < 0 || iy < 0 || ix > sandW || iy > sandH) continue
                    for (tine in 0 until 5) {
                        // Tine offsets of -22, -11, 0, 11 and 22 screen px across the stroke, each
                        // stamped with radius 1.7 grid cells.
                        val off = (tine - 2f) * 11f
                        s.carve((ix + px * off) / SAND_SCALE, (iy + py * off) / SAND_SCALE, 1.7f, 0.55f)
                    }
                }
                val pad = 14
                // Shade the segment's bounding box in grid cells, widened by 14 cells to cover the
                // tine spread (22 px / 3 ≈ 7.3 cells) and their edges.
                s.shade(
                    ((minOf(prev.x, cur.x) - trayL) / SAND_SCALE - pad).toInt(),
                    ((minOf(prev.y, cur.y) - trayT) / SAND_SCALE - pad).toInt(),
                    ((maxOf(prev.x, cur.x) - trayL) / SAND_SCALE + pad).toInt(),
                    ((maxOf(prev.y, cur.y) - trayT) / SAND_SCALE + pad).toInt(),
                    warm
                )
                // Haptic tick only when frame is a multiple of 5, so a long drag gives a steady
                // pulse rather than one per event.
                if (frame % 5L == 0L) haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                lastRake = cur; frame++
            }
            "smooth" -> if (dist > 4f) {
                // Smooth: one call every 6 px, clamped to 1–30 steps, each with a 16-cell radius;
                // the larger 20-cell shade margin covers that radius.
                val steps = (dist / 6f).toInt().coerceIn(1, 30)
                for (st in 0..steps) {
                    val t = st.toFloat() / steps
                    val ix = prev.x + (cur.x - prev.x) * t - trayL
                    val iy = prev.y + (cur.y - prev.y) * t - trayT
                    if (ix < 0 || iy < 0 || ix > sandW || iy > sandH) continue
                    s.smooth(ix / SAND_SCALE, iy / SAND_SCALE, 16f)
                }
                val pad = 20
                s.shade(
                    ((minOf(prev.x, cur.x) - trayL) / SAND_SCALE - pad).toInt(),
                    ((minOf(prev.y, cur.y) - trayT) / SAND_SCALE - pad).toInt(),
                    ((maxOf(prev.x, cur.x) - trayL) / SAND_SCALE + pad).toInt(),
                    ((maxOf(prev.y, cur.y) - trayT) / SAND_SCALE + pad).toInt(),
                    warm
                )
                if (frame % 5L == 0L) haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                lastRake = cur; frame++
            }
            else -> {
                // trail: a single rolling ball — straight lines like a real
                // one, stamped finely for a continuous furrow
                val stepPx = 14f
                // Trail: moves shorter than 14 px return before updating lastRake, so they build
                // up until a full step is available.
                if (dist < stepPx) return
                val gr = 9.6f  // radius in sand-grid px
                // Worked case: a 40 px drag stamps at 14 and 28 px, sets lastRake to the 28 px
                // point, and the 12 px left over is measured again on the next event.
                var ax = prev.x; var ay = prev.y; var d = dist; var n = 0
                var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
                var maxX = Float.MIN_VALUE; var maxY = Float.MIN_VALUE
                // At most 40 stamps per event, each 14 px, so one event carves at most 560 px of
                // path.
                while (d >= stepPx && n++ < 40) {
                    val dx = cur.x - ax; val dy = cur.y - ay; val len = kotlin.math.hypot(dx, dy)
                    ax += dx / len * stepPx; ay += dy / len * stepPx
                    val ix = ax - trayL; val iy = ay - trayT
                    // out-of-tray steps still advance the position, they
                    // just aren't carved
                    if (ix >= 0 && iy >= 0 && ix <= sandW && iy <= sandH) {
                        val gx = ix / SAND_SCALE; val gy = iy / SAND_SCALE
                        s.carve(gx, gy, gr, 0.22f)
                        minX = minOf(minX, gx); maxX = maxOf(maxX, gx)
                        minY = minOf(minY, gy); maxY = maxOf(maxY, gy)
                    }
                    d = kotlin.math.hypot(cur.x - ax, cur.y - ay)
                }
                // If no stamp landed inside the tray the bounds keep their start values, with maxX
                // below minX, and shading is skipped.
                if (maxX >= minX) {
                    val pad = (gr * RIM).toInt() + 2
                    s.shade((minX - pad).toInt(), (minY - pad).toInt(), (maxX + pad).toInt(), (maxY + pad).toInt(), warm)
                }
                if (frame % 5L == 0L) haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                lastRake = Offset(ax, ay)   // advanced by whole steps; <stepPx remainder intentionally kept
                frame++
            }
        }
    }

    // ── Render ───────────────────────────────────────────────
    Box(modifier = Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xFFE4D5BC)), contentAlignment = Alignment.TopStart) {
        // Draws backdrop, sand, bevel and features. On its first pass it also builds the sand
        // field and balls and loads the saved features.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A short tap only places, while a long press goes to tapAt and can also
                    // remove. Removing therefore always needs a long press.
                    detectTapGestures(
                        onLongPress = { tapAt(it) },
                        onTap = { pos ->
                            if (tool == "stone" || tool == "bonsai" || tool == "moss") placeFeature(pos)
                        }
                    )
                }
                .pointerInput(Unit) {
                    // Drag start records the first point and end or cancel clears it, so the next
                    // drag never joins the previous one.
                    detectDragGestures(
                        onDragStart = { lastRake = it },
                        onDragEnd = { lastRake = null },
                        onDragCancel = { lastRake = null },
                        onDrag = { ch, _ -> dragTool(ch) }
                    )
                }
        ) {
            @Suppress("UNUSED_EXPRESSION") frame   // read so the loop's frame bump forces redraw
            var oak = oakBmp
            // Rebuild the backdrop on first draw or after a size change. Writing oakBmp here
            // changes state during drawing, and the equal size makes the next draw skip the
            // rebuild.
            if (oak == null || oak.width != size.width.toInt() || oak.height != size.height.toInt()) {
                oak = renderOakFrame(size.width.toInt(), size.height.toInt(), grainSeed)
                oakBmp = oak
            }
            drawContext.canvas.nativeCanvas.drawBitmap(oak, 0f, 0f, null)

            // sand bed geometry: fixed fractions of the canvas
            val tl = size.width * 0.075f; val tt = size.height * 0.105f
            // Tray inset: 7.5 % of width on each side, 10.5 % of height on top, 23.5 % at the
            // bottom. A 1080×2400 canvas gives tl = 81, tt = 252, tw = 918, th = 1584, so the grid
            // is 306×528.
            val tw = size.width - 2f * tl; val th = size.height - tt - size.height * 0.235f
            trayL = tl; trayT = tt; sandW = tw; sandH = th

            // One-time setup. The grid size comes from the first tray size and is not rebuilt if
            // the canvas later changes size.
            if (sand == null) {
                val nf = SandField((tw / SAND_SCALE).toInt(), (th / SAND_SCALE).toInt())
                nf.shadeAll(warm)
                sand = nf
                // 3 balls, random x and size, fresh seeds
                repeat(3) {
                    // Balls start at 65 % of the tray height, between 25 % and 75 % of its width,
                    // with radius 30–42 px and their own bitmap seed.
                    balls.add(Ball(
                        x = tw * (0.25f + kotlin.random.Random.nextFloat() * 0.5f),
                        y = th * 0.65f,
                        r = 30f + kotlin.random.Random.nextFloat() * 12f,
                        seed = kotlin.random.Random.nextLong()
                    ))
                }
                // Saved features load only here, after sand exists. A malformed entry stops the
                // load, and features parsed before it stay in the list.
                try {
                    val j = org.json.JSONArray(prefs.getString("features", "[]"))
                    for (i in 0 until j.length()) {
                        val o = j.getJSONObject(i)
                        features += Feature(o.getString("k"), o.getDouble("x").toFloat(), o.getDouble("y").toFloat(), o.getLong("s"), o.getDouble("sc").toFloat())
                    }
                } catch (_: Exception) {}
            }

            // Only here to narrow the nullable state; sand was set just above, so this return does
            // not happen in practice.
            val s = sand ?: return@Canvas
            // sand
            drawContext.canvas.nativeCanvas.drawBitmap(s.bitmap, null, android.graphics.RectF(tl, tt, tl + tw, tt + th), android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
            // tray bevel: dark top/left, light bottom/right edges
            val bevel = 22f
            // Four gradient strips 22 px deep: darker along top and left, lighter along bottom and
            // right, so the bed looks sunk into the frame.
            drawRect(brush = Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.3f), androidx.compose.ui.graphics.Color.Transparent), startY = tt, endY = tt + bevel),
                topLeft = Offset(tl, tt), size = Size(tw, bevel))
            drawRect(brush = Brush.horizontalGradient(listOf(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.22f), androidx.compose.ui.graphics.Color.Transparent), startX = tl, endX = tl + bevel),
                topLeft = Offset(tl, tt), size = Size(bevel, th))
            drawRect(brush = Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color.Transparent, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.18f)), startY = tt + th - bevel, endY = tt + th),
                topLeft = Offset(tl, tt + th - bevel), size = Size(tw, bevel))
            drawRect(brush = Brush.horizontalGradient(listOf(androidx.compose.ui.graphics.Color.Transparent, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.14f)), startX = tl + tw - bevel, endX = tl + tw),
                topLeft = Offset(tl + tw - bevel, tt), size = Size(bevel, th))
            // two thin outline rings around the bed
            drawRect(androidx.compose.ui.graphics.Color(0xFF7A5F3D).copy(alpha = 0.55f), topLeft = Offset(tl - 3f, tt - 3f), size = Size(tw + 6f, th + 6f), style = Stroke(width = 3f))
            // Two outline rings, 3 px and 7 px outside the bed, dark inside and light outside.
            drawRect(androidx.compose.ui.graphics.Color(0xFFF4EBD8).copy(alpha = 0.5f), topLeft = Offset(tl - 7f, tt - 7f), size = Size(tw + 14f, th + 14f), style = Stroke(width = 2f))

            // things in the sand: features + balls painted back-to-front
            // (depth = y), clipped to the bed
            drawContext.canvas.nativeCanvas.save()
            // From here on, drawing uses sand-bed px, the same space as feature and ball
            // positions, clipped to the bed.
            drawContext.canvas.nativeCanvas.translate(tl, tt)
            drawContext.canvas.nativeCanvas.clipRect(0f, 0f, tw, th)
            // moss first (carpet under everything)
            for (f in features) {
                if (f.kind != "moss") continue
                // Feature bitmaps are built lazily from seed and scale and cached on the feature
                // itself, so each is built once.
                if (f.bmp == null) f.bmp = renderMoss(f.seed, f.scale)
                f.bmp?.let { drawContext.canvas.nativeCanvas.drawBitmap(it, f.x - it.width / 2f, f.y - it.height / 2f, null) }
            }
            // Solid features and balls share one list sorted by y, so lower items paint over
            // higher ones.
            val things = ArrayList<Any>(features.size + balls.size)
            features.forEach { if (it.kind != "moss") things.add(it) }
            things.addAll(balls)
            things.sortBy {
                when (it) {
                    is Feature -> it.y
                    is Ball -> it.y
                    else -> 0f
                }
            }
            // One translucent black paint shared by all ball shadows this frame.
            val shadow = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0x2E000000 }
            for (t in things) when (t) {
                is Feature -> {
                    if (t.bmp == null) t.bmp = if (t.kind == "stone") renderStone(t.seed, t.scale) else renderBonsai(t.seed, t.scale)
                    // The bitmap is hung so its base line sits at the feature's y: bonsai at 82 %
                    // of bitmap height, near its 90 % trunk base, stones at 72 %, near their 80 %
                    // base.
                    t.bmp?.let { drawContext.canvas.nativeCanvas.drawBitmap(it, t.x - it.width / 2f, t.y - it.height * (if (t.kind == "bonsai") 0.82f else 0.72f), null) }
                }
                is Ball -> {
                    if (t.bmp == null) t.bmp = renderWoodBall(t.seed, t.r)
                    // Oval shadow offset below and to the right of the ball, matching light from
                    // the upper left.
                    drawContext.canvas.nativeCanvas.drawOval(android.graphics.RectF(t.x - t.r * 0.95f, t.y + t.r * 0.45f, t.x + t.r * 1.15f, t.y + t.r * 1.05f), shadow)
                    t.bmp?.let { drawContext.canvas.nativeCanvas.drawBitmap(it, t.x - it.width / 2f, t.y - it.height / 2f, null) }
                }
            }
            drawContext.canvas.nativeCanvas.restore()
        }

        // ☯ badge in the top-left corner
        Box(
            modifier = Modifier.statusBarsPadding().padding(start = 18.dp, top = 6.dp)
                .size(34.dp).background(androidx.compose.ui.graphics.Color(0xFFF6F1E6), CircleShape)
                .border(1.dp, androidx.compose.ui.graphics.Color(0xFFB49B72), CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("☯", color = androidx.compose.ui.graphics.Color(0xFF4A3826), fontSize = 16.sp) }

        // tool palette
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 96.dp)
                .background(androidx.compose.ui.graphics.Color(0xFFD9C29F), RoundedCornerShape(18.dp))
                .border(1.dp, androidx.compose.ui.graphics.Color(0xFFA88960), RoundedCornerShape(18.dp))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One button per tool. Pressing one sets tool, which changes both the tap and drag
            // behaviour above.
            listOf(
                "trail" to "◉", "rake" to "☰", "smooth" to "🧹",
                "moss" to "🌿", "stone" to "🪨", "bonsai" to "🌳"
            ).forEach { (mode, icon) ->
                val active = tool == mode
                Box(
                    modifier = Modifier.size(42.dp)
                        .background(
                            if (active) androidx.compose.ui.graphics.Color(0xFFFDFBF4) else androidx.compose.ui.graphics.Color(0xFFCBB48D),
                            RoundedCornerShape(12.dp)
                        )
                        .border(
                            if (active) 2.dp else 1.dp,
                            if (active) androidx.compose.ui.graphics.Color(0xFF6B8F5A) else androidx.compose.ui.graphics.Color(0xFFA88960),
                            RoundedCornerShape(12.dp)
                        )
                        .clickable {
                            tool = mode
                            haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The rake glyph is turned 90° so its bars read as tines.
                    if (mode == "rake") Text(icon, fontSize = 18.sp, color = androidx.compose.ui.graphics.Color(0xFF6B5638),
                        modifier = Modifier.rotate(90f))
                    else if (mode == "trail") Text(icon, fontSize = 18.sp, color = androidx.compose.ui.graphics.Color(0xFF8A6B42))
                    else Text(icon, fontSize = 18.sp)
                }
            }
        }

        // haiku
        Text(
            text = haiku,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 18.dp),
            color = androidx.compose.ui.graphics.Color(0xFF4A3826),
            fontSize = 14.sp, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Serif,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 21.sp
        )
    }
}

/**
 * Writes all features as a JSON array with keys k, x, y, s and sc, the same keys the Canvas reads
 * back. The apply() call writes in the background.
 */
private fun saveFeatures(features: List<Feature>, prefs: android.content.SharedPreferences) {
    val j = org.json.JSONArray()
    features.forEach { f -> j.put(org.json.JSONObject().put("k", f.kind).put("x", f.x).put("y", f.y).put("s", f.seed).put("sc", f.scale)) }
    prefs.edit().putString("features", j.toString()).apply()
}

// ── Procedural bitmaps ─────────────────────────────────────────────

/** Oak backdrop: a vertical gradient wash with faint wavy grain lines. */
private fun renderOakFrame(w: Int, h: Int, seed: Long): android.graphics.Bitmap {
    // Canvas-sized bitmap, so a size change in GardenScreen means a full rebuild.
    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // vertical wash
    p.shader = android.graphics.LinearGradient(0f, 0f, 0f, h.toFloat(),
        0xFFE9DCC4.toInt(), 0xFFDCC9A8.toInt(), android.graphics.Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
    p.shader = null
    // faint grain
    p.style = android.graphics.Paint.Style.STROKE
    // Seeded so the same seed always gives the same 46 grain lines.
    val rnd = kotlin.random.Random(seed)
    repeat(46) {
        val gy = rnd.nextFloat() * h
        val amp = 2f + rnd.nextFloat() * 5f
        // Alpha 0.03–0.10 of 255 (7–25) over a fixed brown RGB, keeping the lines faint.
        p.color = (((0.03f + rnd.nextFloat() * 0.07f) * 255).toInt() shl 24) or 0x8B6F47
        p.strokeWidth = 0.8f + rnd.nextFloat() * 1.6f
        val path = android.graphics.Path().apply {
            moveTo(0f, gy)
            var x = 0f
            // Each line is a polyline with segments 60–150 px apart, each point jittered up to
            // ±amp vertically, until it passes the right edge.
            while (x < w) { x += 60f + rnd.nextFloat() * 90f; lineTo(x, gy + (rnd.nextFloat() - 0.5f) * amp * 2) }
        }
        c.drawPath(path, p)
    }
    return bmp
}

/**
 * Wooden ball bitmap: shaded body, grain rings clipped to the circle, then a highlight. Palette,
 * pole and ring spacing all come from the seed.
 */
private fun renderWoodBall(seed: Long, r: Float): android.graphics.Bitmap {
    val rnd = kotlin.random.Random(seed)
    // The bitmap is 2.4 r wide, at least 24 px, leaving room around the circle; r = 36 gives 86
    // px.
    val sz = (r * 2.4f).toInt().coerceAtLeast(24)
    val bmp = android.graphics.Bitmap.createBitmap(sz, sz, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val cx = sz / 2f; val cy = sz / 2f
    val woods = listOf(
        Triple(0xFFE3C08E.toInt(), 0xFFC49A62.toInt(), 0xFF7A5A34.toInt()), // pale
        Triple(0xFFD9B27F.toInt(), 0xFFB78F58.toInt(), 0xFF6E5030.toInt()), // medium
        Triple(0xFFC9A276.toInt(), 0xFFA57F4E.toInt(), 0xFF5E432A.toInt()), // dark
    )
    // Picks one of three light/mid/dark triples; all later shading uses that choice.
    val (light, mid, dark) = woods[rnd.nextInt(woods.size)]
    val body = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    body.shader = android.graphics.RadialGradient(cx - r * 0.35f, cy - r * 0.4f, r * 2.1f,
        intArrayOf(light, mid, dark), floatArrayOf(0f, 0.55f, 1f), android.graphics.Shader.TileMode.CLAMP)
    c.drawCircle(cx, cy, r, body)
    // grain rings, clipped to the sphere, squashed toward the pole
    val clip = android.graphics.Path().apply { addCircle(cx, cy, r, android.graphics.Path.Direction.CW) }
    // Clip to the ball's circle so rings centred off-ball do not spill past it.
    c.save(); c.clipPath(clip)
    val grain = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    grain.style = android.graphics.Paint.Style.STROKE
    // Ring centre placed up to ±0.55 r from the middle, so rings crowd on one side.
    val poleX = cx + (rnd.nextFloat() - 0.5f) * r * 1.1f
    val poleY = cy + (rnd.nextFloat() - 0.5f) * r * 1.1f
    var rr = r * 0.16f
    while (rr < r * 2.1f) {
        // Dark or mid tone with its alpha replaced by 0x30, keeping grain faint.
        grain.color = ((if (rnd.nextBoolean()) dark else mid) and 0x00FFFFFF) or 0x30000000
        grain.strokeWidth = 1.2f + rnd.nextFloat() * 1.8f
        val wob = rnd.nextFloat() * r * 0.05f
        // Rings grow from 0.16 r to 2.1 r in random steps of 0.11–0.21 r, squashed to 92 % height
        // with slight horizontal wobble.
        c.drawOval(android.graphics.RectF(poleX - rr - wob, poleY - rr * 0.92f, poleX + rr + wob, poleY + rr * 0.92f), grain)
        rr += r * (0.11f + rnd.nextFloat() * 0.10f)
    }
    c.restore()
    // specular
    val spec = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // Highlight gradient and circle share the same centre and radius, fading from translucent
    // white to clear.
    spec.shader = android.graphics.RadialGradient(cx - r * 0.38f, cy - r * 0.42f, r * 0.5f,
        intArrayOf(0x8CFFFFFF.toInt(), 0x00FFFFFF), floatArrayOf(0f, 1f), android.graphics.Shader.TileMode.CLAMP)
    c.drawCircle(cx - r * 0.38f, cy - r * 0.42f, r * 0.5f, spec)
    return bmp
}

/**
 * Stone bitmap: a seeded polygon with a vertical gradient, lit facets, crevices, speckle, a dark
 * wet band and moss dots, all clipped to the outline.
 */
private fun renderStone(seed: Long, scale: Float): android.graphics.Bitmap {
    val rnd = kotlin.random.Random(seed)
    // 160 × scale px square, at least 64.
    val sz = (160 * scale).toInt().coerceAtLeast(64)
    val bmp = android.graphics.Bitmap.createBitmap(sz, sz, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val cx = sz / 2f; val baseY = sz * 0.80f
    // three silhouettes: tall and narrow, medium, wide and low
    val family = rnd.nextInt(3)
    // Silhouette family sets width and height. At scale 1 the wide low family gives halfW = 64 ×
    // 1.02 ≈ 65 and height = 96 × 0.42 ≈ 40 above a base at y = 128.
    val halfW = sz * 0.40f * when (family) { 0 -> 0.60f; 1 -> 0.82f; else -> 1.02f }
    val height = sz * 0.60f * when (family) { 0 -> 1.18f; 1 -> 0.85f; else -> 0.42f }
    // Horizontal lean of up to ±25 % of halfW, strongest at mid-height through the sin(a) factor.
    val tilt = (rnd.nextFloat() - 0.5f) * halfW * 0.5f
    val shadow = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0x34000000 }
    // Ground shadow, wider than the stone and centred just below the base line.
    c.drawOval(android.graphics.RectF(cx - halfW * 1.28f, baseY - height * 0.10f, cx + halfW * 1.28f, baseY + height * 0.22f), shadow)

    // polygon outline
    val n = 8 + rnd.nextInt(3)
    // Outline: left base point, n − 1 points along an upper half-ellipse from left to right, with
    // radius jitter, then the right base point.
    val pts = ArrayList<FloatArray>(n + 2)
    pts.add(floatArrayOf(cx - halfW * (0.85f + rnd.nextFloat() * 0.2f), baseY))
    for (i in 1 until n) {
        val t = i.toFloat() / n
        // Angle runs from just under π down to just over 0, so points move left to right over the
        // top.
        val a = Math.PI.toFloat() * (1f - t)
        val w = halfW * (0.78f + rnd.nextFloat() * 0.34f)
        val hgt = height * (0.72f + rnd.nextFloat() * 0.32f)
        pts.add(floatArrayOf(cx + kotlin.math.cos(a) * w + kotlin.math.sin(a) * tilt, baseY - kotlin.math.sin(a) * hgt))
    }
    pts.add(floatArrayOf(cx + halfW * (0.85f + rnd.nextFloat() * 0.2f), baseY))
    val path = android.graphics.Path()
    pts.forEachIndexed { i, q -> if (i == 0) path.moveTo(q[0], q[1]) else path.lineTo(q[0], q[1]) }
    path.close()

    val body = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    body.shader = android.graphics.LinearGradient(cx, baseY - height, cx, baseY,
        intArrayOf(0xFFC3C8BF.toInt(), 0xFF8E948B.toInt(), 0xFF54594F.toInt()), floatArrayOf(0f, 0.55f, 1f), android.graphics.Shader.TileMode.CLAMP)
    c.drawPath(path, body)

    // facets: slice the outline from an inner apex, shade each by facing
    c.save(); c.clipPath(path)
    // Apex inside the body, about halfway up and following the lean. Every facet triangle meets
    // there.
    val apex = floatArrayOf(cx + tilt * 0.4f, baseY - height * 0.48f)
    val facet = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    val lx = -0.55f; val ly = -0.83f // light from upper-left
    // One facet per outline edge. The closing base edge is not in the loop, so the bottom gets no
    // facet.
    for (i in 0 until pts.size - 1) {
        val a = pts[i]; val b = pts[i + 1]
        val ex = b[0] - a[0]; val ey = b[1] - a[1]
        val len = kotlin.math.hypot(ex, ey)
        if (len < 1f) continue
        var nx = ey / len; var ny = -ex / len // edge normal
        val mx = (a[0] + b[0]) / 2; val my = (a[1] + b[1]) / 2
        // Flip the edge normal so it points away from the apex, meaning outward from the stone.
        if ((mx - apex[0]) * nx + (my - apex[1]) * ny < 0) { nx = -nx; ny = -ny }
        val lit = nx * lx + ny * ly
        // Edges facing the light get white at alpha 58 × lit; edges facing away get black at alpha
        // 74 × −lit.
        facet.color = if (lit > 0) ((58 * lit).toInt() shl 24) or 0xFFFFFF
        else ((-lit * 74).toInt() shl 24)
        val tri = android.graphics.Path().apply { moveTo(a[0], a[1]); lineTo(b[0], b[1]); lineTo(apex[0], apex[1]); close() }
        c.drawPath(tri, facet)
    }
    // crevices
    val crev = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE; color = 0x46262A24
    }
    // Two or three crevices, each a polyline of four random steps running downward from the upper
    // part.
    repeat(2 + rnd.nextInt(2)) {
        crev.strokeWidth = 1f + rnd.nextFloat() * 1.6f
        var x = cx + (rnd.nextFloat() - 0.5f) * halfW * 1.1f
        var y = baseY - height * (0.66f + rnd.nextFloat() * 0.28f)
        val p = android.graphics.Path().apply { moveTo(x, y) }
        repeat(4) { x += (rnd.nextFloat() - 0.5f) * halfW * 0.34f; y += height * (0.13f + rnd.nextFloat() * 0.14f); p.lineTo(x, y) }
        c.drawPath(p, crev)
    }
    // granular speckle
    val fleck = android.graphics.Paint()
    // As many speckle dots as the bitmap is wide, half faint white and half faint black, over the
    // stone's box.
    repeat(sz) {
        fleck.color = if (rnd.nextBoolean()) 0x16FFFFFF else 0x14000000
        c.drawCircle(cx + (rnd.nextFloat() - 0.5f) * halfW * 2f, baseY - rnd.nextFloat() * height, 0.8f + rnd.nextFloat(), fleck)
    }
    // wet band at the base
    val band = android.graphics.Paint()
    // Clear-to-dark gradient over the bottom 16 % of the stone's height.
    band.shader = android.graphics.LinearGradient(cx, baseY - height * 0.16f, cx, baseY, 0x00000000, 0x3D1E2118, android.graphics.Shader.TileMode.CLAMP)
    c.drawRect(0f, baseY - height * 0.16f, sz.toFloat(), baseY, band)
    // moss speckle along the base
    val moss = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // Five to eight moss dots near the base, on random sides, sized 8–21 % of halfW.
    repeat(5 + rnd.nextInt(4)) {
        val sgn = if (rnd.nextBoolean()) -1 else 1
        val mx = cx + sgn * halfW * (0.35f + rnd.nextFloat() * 0.55f)
        val my = baseY - rnd.nextFloat() * height * 0.14f
        moss.color = if (rnd.nextBoolean()) 0x9B55703A.toInt() else 0x8E6C8A44.toInt()
        c.drawCircle(mx, my, (0.08f + rnd.nextFloat() * 0.13f) * halfW, moss)
    }
    // Ends the outline clip started before the facets.
    c.restore()
    return bmp
}

/** Procedural moss: faint shadow, three layers of green clumps and a
 *  light speckle on top. */
private fun renderMoss(seed: Long, scale: Float): android.graphics.Bitmap {
    // Moss bitmap: 170×90 px per unit scale, at least 60×36, with all clump positions from the
    // seed.
    val rnd = kotlin.random.Random(seed)
    val w = (170 * scale).toInt().coerceAtLeast(60)
    val h = (90 * scale).toInt().coerceAtLeast(36)
    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val cx = w / 2f; val cy = h / 2f
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // faint shadow under the mound
    p.color = 0x21000000
    c.drawOval(android.graphics.RectF(cx - w * 0.46f, cy - h * 0.30f, cx + w * 0.46f, cy + h * 0.42f), p)
    // n squashed ovals scattered in an ellipse of radii sxr/syr around (cx+dx, cy+dy)
    fun clumps(colors: IntArray, n: Int, rMin: Float, rMax: Float, sxr: Float, syr: Float, dx: Float, dy: Float) {
        repeat(n) {
            // Distance is sqrt of a uniform value, so clumps spread evenly over the ellipse
            // instead of bunching at its centre.
            val a = rnd.nextFloat() * 2f * Math.PI.toFloat(); val d = kotlin.math.sqrt(rnd.nextFloat())
            val ox = kotlin.math.cos(a) * d * sxr + dx; val oy = kotlin.math.sin(a) * d * syr + dy
            p.color = colors[rnd.nextInt(colors.size)]
            val r = rMin + rnd.nextFloat() * (rMax - rMin)
            c.drawOval(android.graphics.RectF(cx + ox - r, cy + oy - r * 0.62f, cx + ox + r, cy + oy + r * 0.62f), p)
        }
    }
    // three layers: dark base, mid mass, light top
    clumps(intArrayOf(0xFF2F4A22.toInt(), 0xFF3A5629.toInt()), 16, w * 0.07f, w * 0.13f, w * 0.4f, h * 0.3f, 0f, h * 0.05f)
    // Layers painted dark, mid, light: 16, 26 and 12 clumps, each smaller and tighter. The
    // translucent top layer is shifted up-left toward the light.
    clumps(intArrayOf(0xFF4C7A3B.toInt(), 0xFF5C8A43.toInt(), 0xFF55703A.toInt()), 26, w * 0.05f, w * 0.1f, w * 0.38f, h * 0.28f, 0f, 0f)
    clumps(intArrayOf(0x9986AF5F.toInt(), 0x999BC470.toInt()), 12, w * 0.03f, w * 0.06f, w * 0.3f, h * 0.22f, -w * 0.06f, -h * 0.06f)
    // light speckle
    p.color = 0x80C9E29B.toInt()
    repeat(14) {
        // Offsets centred on −0.05 instead of 0, nudging the speckle up and to the left.
        val sx = cx + (rnd.nextFloat() - 0.55f) * w * 0.6f; val sy = cy + (rnd.nextFloat() - 0.55f) * h * 0.5f
        c.drawCircle(sx, sy, 1f + rnd.nextFloat() * 1.6f, p)
    }
    return bmp
}

/** Bonsai: curved trunk with taper, root flare, bark striations and
 *  layered foliage pads (shade, main tones, light top, optional
 *  blossom dots). */
private fun renderBonsai(seed: Long, scale: Float): android.graphics.Bitmap {
    // Bonsai bitmap: 230×240 px per unit scale, at least 92×96. Trunk curve, branch reach, pad
    // sizes and blossom all come from the seed.
    val rnd = kotlin.random.Random(seed)
    val w = (230 * scale).toInt().coerceAtLeast(92)
    val h = (240 * scale).toInt().coerceAtLeast(96)
    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    // About 22 % of seeds give a pink blossom palette in place of green.
    val blossom = rnd.nextFloat() < 0.22f
    // Trunk base near the horizontal centre, jittered ±4 % of width, at 90 % of the height.
    val baseX = w * 0.5f + (rnd.nextFloat() - 0.5f) * w * 0.08f; val baseY = h * 0.90f
    val shadow = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0x30000000 }
    c.drawOval(android.graphics.RectF(baseX - w * 0.30f, baseY - h * 0.032f, baseX + w * 0.30f, baseY + h * 0.045f), shadow)

    // spine (left/right-sweeping, no straight limbs)
    val dir = if (rnd.nextBoolean()) 1f else -1f
    // Spine of four points: the base plus three segments whose direction turns from near straight
    // up.
    val spine = ArrayList<FloatArray>()
    var x = baseX; var y = baseY
    var ang = -Math.PI.toFloat() / 2f + dir * rnd.nextFloat() * 0.18f
    spine.add(floatArrayOf(x, y))
    // Turns alternate: toward dir by 0.34–0.60 rad, then back by 0.85 times the next amount,
    // giving an S-like sweep.
    repeat(3) { i ->
        ang += dir * (0.34f + rnd.nextFloat() * 0.26f) * (if (i % 2 == 0) 1f else -0.85f)
        // Segments shorten upward: 0.17, 0.15, then 0.13 of the height.
        val segLen = h * (0.17f - i * 0.02f)
        x += kotlin.math.cos(ang) * segLen; y += kotlin.math.sin(ang) * segLen
        spine.add(floatArrayOf(x, y))
    }
    // trunk ribbon via perpendicular offsets
    val wBase = w * 0.052f; val wTip = w * 0.012f
    // For each spine point, the ribbon's left and right edge points and half-width, tapering
    // linearly from wBase to wTip. The last point uses the incoming segment's direction.
    val norm = Array(spine.size) { i ->
        val t = i / (spine.size - 1f)
        val wd = wBase + (wTip - wBase) * t
        val a = if (i < spine.size - 1) kotlin.math.atan2(spine[i + 1][1] - spine[i][1], spine[i + 1][0] - spine[i][0])
                else kotlin.math.atan2(spine[i][1] - spine[i - 1][1], spine[i][0] - spine[i - 1][0])
        val nx = -kotlin.math.sin(a); val ny = kotlin.math.cos(a)
        Triple(floatArrayOf(spine[i][0] - nx * wd, spine[i][1] - ny * wd),
               floatArrayOf(spine[i][0] + nx * wd, spine[i][1] + ny * wd), wd)
    }
    // Ribbon outline up one side and down the other. The two base corners are pushed out by 0.7
    // wBase for a root flare.
    val trunk = android.graphics.Path().apply {
        moveTo(norm[0].first[0] - wBase * 0.7f, norm[0].first[1])
        for (i in 1 until norm.size) lineTo(norm[i].first[0], norm[i].first[1])
        for (i in norm.size - 1 downTo 1) lineTo(norm[i].second[0], norm[i].second[1])
        lineTo(norm[0].second[0] + wBase * 0.7f, norm[0].second[1])
        close()
    }
    val barkPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // Horizontal gradient centred on the base, so the trunk shades lighter to darker from left to
    // right.
    barkPaint.shader = android.graphics.LinearGradient(baseX - wBase * 2f, 0f, baseX + wBase * 2f, 0f,
        if (blossom) 0xFF5A4433.toInt() else 0xFF6A5138.toInt(),
        if (blossom) 0xFF32251A.toInt() else 0xFF3B2C1D.toInt(), android.graphics.Shader.TileMode.CLAMP)
    c.drawPath(trunk, barkPaint)
    // bark striations along the spine
    val streak = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { style = android.graphics.Paint.Style.STROKE; color = 0x3D1E140C; strokeWidth = 1.1f }
    // Three streaks offset −0.42, 0 and +0.42 wBase from the spine.
    repeat(3) { k ->
        val off = (k - 1) * wBase * 0.42f
        val p = android.graphics.Path()
        // Each streak's offset shrinks 20 % per spine point to follow the trunk taper.
        spine.forEachIndexed { i, s -> if (i == 0) p.moveTo(s[0] + off, s[1]) else p.lineTo(s[0] + off * (1f - i * 0.20f), s[1]) }
        c.drawPath(p, streak)
    }

    // foliage: pads at spine points 1..3; the tip gets a single pad and
    // no branch
    val branchPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        // Round-capped branch stroke; its width is set per tier below.
        style = android.graphics.Paint.Style.STROKE; strokeCap = android.graphics.Paint.Cap.ROUND
        color = if (blossom) 0xFF4A3626.toInt() else 0xFF52402C.toInt()
    }
    val leafShade = if (blossom) 0xFFB56480.toInt() else 0xFF2E4A25.toInt()
    val leafMain = if (blossom) intArrayOf(0xFFD98CA6.toInt(), 0xFFE3A0B6.toInt()) else intArrayOf(0xFF3F6532.toInt(), 0xFF4C7A3B.toInt())
    val leafLight = if (blossom) 0xFFF4CEDA.toInt() else 0xFF86AF5F.toInt()
    val leafPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    // Draws one foliage pad centred at (px, py) with radius pr. It uses the shared rnd, so the
    // number and order of calls set every later random value.
    fun cloud(px: Float, py: Float, pr: Float) {
        // shadow body → main → sunlit top → blossom dots
        leafPaint.color = leafShade
        repeat(4) {
            val ox = (rnd.nextFloat() - 0.5f) * pr * 1.3f; val oy = (rnd.nextFloat() - 0.2f) * pr * 0.30f
            c.drawOval(android.graphics.RectF(px + ox - pr * 0.62f, py + oy - pr * 0.24f + pr * 0.12f, px + ox + pr * 0.62f, py + oy + pr * 0.30f + pr * 0.12f), leafPaint)
        }
        repeat(6) {
            val ox = (rnd.nextFloat() - 0.5f) * pr * 1.35f; val oy = (rnd.nextFloat() - 0.55f) * pr * 0.36f
            leafPaint.color = leafMain[rnd.nextInt(leafMain.size)]
            val rw = (0.42f + rnd.nextFloat() * 0.26f) * pr
            c.drawOval(android.graphics.RectF(px + ox - rw, py + oy - rw * 0.42f, px + ox + rw, py + oy + rw * 0.42f), leafPaint)
        }
        // Light tone with its alpha replaced by 0x86, so the sunlit patches let the main tone show
        // through.
        leafPaint.color = (leafLight and 0x00FFFFFF) or 0x86000000.toInt()
        repeat(4) {
            // The −0.62 and −0.9 offsets move the sunlit patches left and up on the pad.
            val ox = (rnd.nextFloat() - 0.62f) * pr * 1.0f; val oy = (rnd.nextFloat() - 0.9f) * pr * 0.34f
            val rw = (0.18f + rnd.nextFloat() * 0.15f) * pr
            c.drawOval(android.graphics.RectF(px + ox - rw, py + oy - rw * 0.45f, px + ox + rw, py + oy + rw * 0.45f), leafPaint)
        }
        if (blossom) { // pale blossom dots on the pad
            leafPaint.color = 0xCEF9EAF0.toInt()
            repeat(5) { c.drawCircle(px + (rnd.nextFloat() - 0.5f) * pr * 1.2f, py + (rnd.nextFloat() - 0.6f) * pr * 0.4f, 0.05f * pr + rnd.nextFloat() * pr * 0.04f, leafPaint) }
        }
    }
    // Pads hang from spine points 1–3; point 0 is the base and carries none.
    val tiers = intArrayOf(1, 2, 3)
    for (tier in tiers) {
        val sp = spine[tier]
        // Tiers 1 and 2 get one or two pads; the tip gets exactly one.
        val count = if (tier == tiers.last()) 1 else 1 + rnd.nextInt(2)
        for (k in 0 until count) {
            // The first pad reaches to −dir, against the trunk's first lean, and a second pad goes
            // to the other side.
            val side = if (k == 0) -dir else dir
            // Reach 0.30 − 0.055 × tier of width, times 0.8–1.2; tier 1 averages 0.245 w and tier
            // 2 0.19 w. The tip has none, so it draws no branch.
            val reach = if (tier == tiers.last()) 0f else w * (0.30f - tier * 0.055f) * (0.8f + rnd.nextFloat() * 0.4f)
            val px = sp[0] + side * reach; val py = sp[1] - h * 0.015f * tier - rnd.nextFloat() * h * 0.02f
            if (reach > 0f) {
                val branch = android.graphics.Path().apply { moveTo(sp[0], sp[1]); quadTo(sp[0] + side * reach * 0.5f, sp[1] + h * 0.02f, px, py) }
                // Branch width falls by tier (0.45 then 0.35 × wBase), never below 1.5 px.
                branchPaint.strokeWidth = (wBase * (0.55f - tier * 0.10f)).coerceAtLeast(1.5f)
                c.drawPath(branch, branchPaint)
            }
            // Pad radius 0.24 − 0.035 × tier of width, times 0.9–1.2, so tier 1 averages about
            // 0.215 w and the tip about 0.14 w.
            val pr = w * (0.24f - tier * 0.035f) * (0.9f + rnd.nextFloat() * 0.3f)
            cloud(px, py - pr * 0.22f, pr)
        }
    }
    return bmp
}
