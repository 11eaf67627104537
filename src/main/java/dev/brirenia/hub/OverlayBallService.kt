/*
 * Runs a foreground service that keeps a draggable hub ball floating over other apps and, on a tap
 * or long-press, swaps it for a full-screen overlay window. The service owns both overlay views
 * and attaches them through WindowManager: expand removes the ball before adding the panel, and
 * collapse reverses that. It acts as its own lifecycle and saved-state owner so ComposeView can
 * compose outside any activity. The panel shows either a ring of NODES, where the ball can be
 * dragged or a node tapped to launch it, or an overseer chat. The chat loads recent history, then
 * folds streamed events into a message list plus one live reply.
 */
package dev.brirenia.hub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One line of the overseer chat; role is "user", "agent" or "status". */
data class OverlayMsg(val role: String, val text: String)

/** The chat's history load: the overseer's recent turns. */
fun loadHistory(client: OverseerClient): List<OverseerTurn> = client.history()

/**
 * The floating hub ball over other apps: a foreground service that shows BubbleBall in a small
 * overlay window and swaps in ExpandedOverlay full screen on a tap.
 */
class OverlayBallService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    /**
     * ComposeView needs a lifecycle owner on its view tree, and a window added through
     * WindowManager has no activity to supply one, so composeView installs this registry on every
     * view it builds.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    /**
     * Assigned in onCreate before showBubble runs; calling showBubble or expand earlier would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var wm: WindowManager
    /**
     * bubble and expanded hold the views currently attached to the window manager, and null means
     * detached; every removeView is followed by nulling so a view is never removed twice.
     */
    private var bubble: View? = null
    private var expanded: View? = null
    /**
     * Lazy because resources is only usable once the service has a context. The same params object
     * is reused by every showBubble, so a dragged position survives expand and collapse. At
     * density 2.75 the window is 72 * 2.75 = 198 px square, starting at y = 550.
     */
    private val bubbleParams by lazy {
        val size = (72 * resources.displayMetrics.density).toInt()
        // FLAG_NOT_FOCUSABLE leaves keyboard focus with the app underneath, and TRANSLUCENT lets
        // the round ball show without a square backdrop; adding a TYPE_APPLICATION_OVERLAY window
        // needs the draw-over-other-apps permission.
        WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            // With TOP or START gravity, x and y are offsets from the top-left corner, so onDrag
            // can add raw pixel deltas to them.
            gravity = Gravity.TOP or Gravity.START; x = 0; y = (200 * resources.displayMetrics.density).toInt()
        }
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Restored with no saved bundle before the lifecycle moves, because the androidx registry
        // expects restore while the owner is still in its initial state.
        savedState.performRestore(null)
        // One ON_RESUME event walks the registry up through CREATED and STARTED, so compositions
        // attached later see an active lifecycle at once.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        running = true
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_MIN keeps the required notification quiet, and re-creating a channel with the
        // same id on each start leaves a single channel.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Floating ball", NotificationManager.IMPORTANCE_MIN))
        // A service started through startForegroundService must call startForeground shortly
        // afterwards or the system stops the app, so it is done in onCreate before any window
        // work.
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("BRIRENIA Hub ball is on").build())
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        showBubble()
    }

    /**
     * The lifecycle and saved-state owners must be on the view tree before the view is attached,
     * because ComposeView looks them up on attach and throws if they are missing.
     */
    private fun composeView(content: @Composable () -> Unit) = ComposeView(this).apply {
        setViewTreeLifecycleOwner(this@OverlayBallService)
        setViewTreeSavedStateRegistryOwner(this@OverlayBallService)
        setContent(content)
    }

    private fun showBubble() {
        val v = composeView {
            // A tap opens the ring and a long-press opens the chat. Drag deltas are truncated to
            // Int per event, so a 0.7 px move adds nothing. The bubble?.let guard skips layout
            // updates if drag events arrive after the view was removed.
            BubbleBall(
                onTap = { expand(false) },
                onLongPress = { expand(true) },
                onDrag = { dx, dy ->
                    bubbleParams.x += dx.toInt(); bubbleParams.y += dy.toInt()
                    bubble?.let { wm.updateViewLayout(it, bubbleParams) }
                },
                onDragEnd = {},
            )
        }
        wm.addView(v, bubbleParams)
        bubble = v
    }

    /**
     * The ball is detached first so it is not drawn alongside the full-screen panel; startInChat
     * only picks which panel state ExpandedOverlay starts in.
     */
    private fun expand(startInChat: Boolean) {
        bubble?.let { wm.removeView(it) }; bubble = null
        // onLaunch collapses the overlay before starting anything, so the launched screen is not
        // covered. A node whose internal value is "zen" opens MainActivity with the open_zen
        // extra, and NEW_TASK is required when starting an activity from a service context; every
        // other node goes to launchNode.
        val v = composeView {
            ExpandedOverlay(startInChat, onCollapse = { collapse() }, onLaunch = { node ->
                collapse()
                if (node.internal == "zen") startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("open_zen", true))
                else launchNode(this, node)
            })
        }
        // Flags 0 leave the window focusable, unlike the ball, so the chat text field can receive
        // keyboard input; MATCH_PARENT in both directions makes it take touches across the whole
        // screen.
        wm.addView(v, WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT))
        expanded = v
    }

    /**
     * The bubble == null check keeps a repeated collapse from adding a second ball, and the
     * re-added ball reuses bubbleParams and so reappears where it was last dragged.
     */
    private fun collapse() {
        expanded?.let { wm.removeView(it) }; expanded = null
        if (bubble == null) showBubble()
    }

    /**
     * Removing the views detaches them, which ends their compositions and so runs OverlayChat's
     * onDispose that cancels the stream, before the lifecycle itself is destroyed.
     */
    override fun onDestroy() {
        bubble?.let { wm.removeView(it) }; bubble = null
        expanded?.let { wm.removeView(it) }; expanded = null
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "overlay_ball"
        /**
         * Volatile so other threads read the latest value; the private setter means only onCreate
         * and onDestroy change it, so it tracks the service's life rather than whether a window is
         * showing.
         */
        @Volatile var running = false
            private set

        fun start(context: Context) = ContextCompat.startForegroundService(context, Intent(context, OverlayBallService::class.java))

        fun stop(context: Context) { context.stopService(Intent(context, OverlayBallService::class.java)) }
    }
}

/**
 * Paints the ball in four layers: a soft teal glow reaching 2.2 r, a shaded sphere, a white
 * specular spot and a faint rim. In the 198 px bubble window r is about 71 px and the glow radius
 * about 157 px, larger than the 99 px half-width, so the glow is cut off at the window edge.
 */
private fun DrawScope.drawHubBall(c: Offset, r: Float, glowAlpha: Float = 0.38f) {
    // outer glow
    drawCircle(
        Brush.radialGradient(listOf(teal.copy(alpha = glowAlpha), Color.Transparent),
            center = c, radius = r * 2.2f),
        radius = r * 2.2f, center = c,
    )
    // The highlight point sits up and left of center by 0.34 r and 0.38 r; both the sphere
    // gradient and the specular spot are centered on it, so shading and shine agree on one light
    // direction.
    val hi = c + Offset(-r * 0.34f, -r * 0.38f)
    // glossy shaded sphere, clipped so the highlight can't bleed past the edge
    val ballPath = Path().apply { addOval(Rect(c - Offset(r, r), Size(r * 2, r * 2))) }
    // Everything inside the clip is limited to the ball's oval, so the 2.1 r gradient and the
    // highlight never paint past the sphere.
    clipPath(ballPath) {
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFFD7FFF2), teal, Color(0xFF16453A)),
                center = hi, radius = r * 2.1f),
            radius = r, center = c,
        )
        // specular highlight
        drawCircle(
            Brush.radialGradient(listOf(Color.White.copy(alpha = 0.55f), Color.Transparent),
                center = hi, radius = r * 0.6f),
            radius = r * 0.6f, center = hi,
        )
    }
    // The rim is drawn after the clip, so the stroke, which straddles radius r, shows at full
    // width.
    drawCircle(Color.White.copy(alpha = 0.16f), radius = r, center = c,
        style = Stroke(width = 1.5.dp.toPx()))
}

/** The floating collapsed ball */
@Composable
fun BubbleBall(onTap: () -> Unit, onLongPress: () -> Unit, onDrag: (dx: Float, dy: Float) -> Unit, onDragEnd: () -> Unit) {
    // Two separate pointerInput detectors share the canvas; once a drag passes touch slop and its
    // changes are consumed, the tap detector no longer reports a tap or long-press for that
    // gesture.
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures(onTap = { onTap() }, onLongPress = { onLongPress() })
            }
            .pointerInput(Unit) {
                detectDragGestures(
                    onDrag = { change, drag ->
                        change.consume()
                        onDrag(drag.x, drag.y)
                    },
                    onDragEnd = onDragEnd,
                    onDragCancel = onDragEnd,
                )
            },
    ) {
        // The radius is 0.36 of the smaller side, so a 72 dp window gives a ball of about 26 dp
        // radius.
        drawHubBall(Offset(size.width / 2, size.height / 2), size.minDimension * 0.36f)
    }
}

/** The expanded overlay panel. */
@Composable
fun ExpandedOverlay(startInChat: Boolean, onCollapse: () -> Unit, onLaunch: (HubNode) -> Unit) {
    // startInChat only seeds the state; after that the back arrow and the ball tap flip it locally
    // without involving the service.
    var chat by remember { mutableStateOf(startInChat) }
    Box(
        Modifier
            .fillMaxSize()
            .background(bg.copy(alpha = 0.93f)),
    ) {
        if (chat) OverlayChat(onBack = { chat = false }, onClose = onCollapse)
        else OverlayRing(onLaunch = onLaunch, onChat = { chat = true }, onCollapse = onCollapse)
    }
}

@Composable
private fun OverlayRing(onLaunch: (HubNode) -> Unit, onChat: () -> Unit, onCollapse: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val tm = rememberTextMeasurer()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        val wPx = with(d) { maxWidth.toPx() }
        val hPx = with(d) { maxHeight.toPx() }
        // The ring center sits at 46 % of the height, a little above the middle.
        val center = Offset(wPx / 2f, hPx * 0.46f)
        // Each ellipse radius is a share of the screen capped in dp: at 400 dp wide, 0.37 * 400 =
        // 148 dp stays, while at 600 dp wide 222 dp is capped to 175 dp.
        val rx = min(wPx * 0.37f, with(d) { 175.dp.toPx() })
        val ry = min(hPx * 0.30f, with(d) { 265.dp.toPx() })
        val nodeR = with(d) { 26.dp.toPx() }
        val ballR = with(d) { 42.dp.toPx() }
        // Nodes are drawn at 26 dp radius but accept hits within 55 dp of their center, so a touch
        // or ball position near a node still counts.
        val hitR = with(d) { 55.dp.toPx() }

        // Node i sits at angle i / n * 2π − π/2, so node 0 is at the top and, with y pointing
        // down, the rest follow clockwise. With 4 nodes, node 1 lands on the right and node 2 at
        // the bottom. The key covers width and height, from which center, rx and ry are derived.
        val nodePos = remember(wPx, hPx) {
            NODES.mapIndexed { i, _ ->
                val a = ((i.toDouble() / NODES.size) * 2 * PI - PI / 2).toFloat()
                Offset(center.x + cos(a) * rx, center.y + sin(a) * ry)
            }
        }
        // ball offset relative to center: 0,0 is home
        val ball = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
        // Index into NODES of the node under the dragged ball, or -1; it drives the highlight
        // drawing and the drop target on release.
        var hover by remember { mutableIntStateOf(-1) }
        // True only while the ball is grabbed; the canvas then draws the ball 6 % larger.
        var dragging by remember { mutableStateOf(false) }

        fun updateHover(ballC: Offset) {
            // firstOrNull returns the lowest index within hitR, so where hit areas overlap the
            // earlier node wins.
            val i = nodePos.indices.firstOrNull { (ballC - nodePos[it]).getDistance() < hitR } ?: -1
            if (i != hover) {
                hover = i
                // The haptic tick fires only on entering a node, not on leaving one.
                if (i >= 0) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }

        // shared node-drop landing: snap the ball into the node, then launch
        fun drop(i: Int) {
            // Shared by tap and drag release: buzz, move the ball into the node, then launch.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            scope.launch {
                // The target is node minus center because ball stores an offset from center.
                // animateTo suspends for its 120 ms, so onLaunch runs only after the snap has
                // finished.
                ball.animateTo(nodePos[i] - center, tween(120))
                onLaunch(NODES[i])
            }
        }

        // Both detectors are keyed on nodePos, so they restart with fresh positions after a
        // resize; ball.value is read at each event, so taps follow the ball's current place.
        val gestures = Modifier
            .pointerInput(nodePos) {
                // tap the ball to chat, a node to launch it, empty space to dismiss
                detectTapGestures(
                    onTap = { o ->
                        if ((center + ball.value - o).getDistance() < ballR * 1.3f) {
                            onChat()
                        } else {
                            // A tap that misses the ball (within 1.3 × 42 dp, about 55 dp, of its
                            // center) is tested against the nodes; a tap on neither closes the
                            // overlay.
                            val i = nodePos.indexOfFirst { (o - it).getDistance() < hitR }
                            if (i >= 0) drop(i) else onCollapse()
                        }
                    },
                    onLongPress = {
                        // long-press goes straight to the overseer
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onChat()
                    },
                )
            }
            .pointerInput(nodePos) {
                // drag the ball onto a node to launch it; released elsewhere it springs home
                var grabbed = false
                // Local running position of the ball. snapTo runs in a launched coroutine, so
                // ball.value can lag behind; summing deltas here keeps a fast drag from losing
                // any.
                var pos = Offset.Zero
                detectDragGestures(
                    onDragStart = { o ->
                        grabbed = (center + ball.value - o).getDistance() < ballR * 1.3f
                        if (grabbed) {
                            // The drag starts from the ball's current offset, which may be partway
                            // through a spring home.
                            pos = ball.value
                            dragging = true
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                    },
                    onDragEnd = {
                        if (grabbed) {
                            grabbed = false
                            dragging = false
                            // hover is read before being reset, so the drop goes to the node that
                            // was under the ball at release.
                            val hit = hover
                            hover = -1
                            if (hit >= 0) drop(hit)
                            else scope.launch { ball.animateTo(Offset.Zero, spring()) }
                        }
                    },
                    onDragCancel = {
                        if (grabbed) {
                            grabbed = false
                            dragging = false
                            hover = -1
                            // A cancelled drag never launches anything; it only clears hover and
                            // springs the ball home.
                            scope.launch { ball.animateTo(Offset.Zero, spring()) }
                        }
                    },
                ) { change, delta ->
                    if (grabbed) {
                        change.consume()
                        pos += delta
                        val target = pos
                        // target is a fixed copy because pos keeps changing before the launched
                        // snap runs.
                        scope.launch { ball.snapTo(target) }
                        // Hover is tested against the new target rather than ball.value, since the
                        // snap may not have applied yet.
                        updateHover(center + target)
                    }
                }
            }
        // Text is measured once per measurer and reused every frame, so drawing only positions the
        // layouts.
        val iconLayouts = remember(tm) {
            NODES.map { tm.measure(AnnotatedString(it.icon), TextStyle(color = fg.copy(alpha = 0.92f), fontSize = 19.sp)) }
        }
        val labelLayouts = remember(tm) {
            NODES.map { tm.measure(AnnotatedString(it.title), TextStyle(color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)) }
        }

        // Everything on one Canvas so connector lines draw BENEATH the node spheres
        Canvas(Modifier.fillMaxSize().then(gestures)) {
            // Reading ball.value inside the draw block makes each animation frame redraw the ball
            // and its connectors.
            val ballC = center + ball.value
            // connectors first: ball to each node, and around the ring
            nodePos.forEachIndexed { i, p ->
                val on = i == hover
                drawLine(if (on) teal else teal.copy(alpha = 0.16f), ballC, p,
                    strokeWidth = (if (on) 2f else 1.2f).dp.toPx())
                // (i + 1) % size wraps the last node back to the first, closing the ring: with 5
                // nodes, node 4 joins node 0.
                drawLine(teal.copy(alpha = 0.10f), p, nodePos[(i + 1) % nodePos.size], strokeWidth = 1f.dp.toPx())
            }
            // nodes
            NODES.forEachIndexed { i, n ->
                val p = nodePos[i]
                val on = i == hover
                // The hovered node is drawn 25 % larger, 26 dp becoming 32.5 dp, and its glow and
                // connector brighten.
                val r = nodeR * (if (on) 1.25f else 1f)
                drawCircle(
                    Brush.radialGradient(listOf(n.color.copy(alpha = if (on) 0.5f else 0.28f), Color.Transparent), center = p, radius = r * 2.3f),
                    radius = r * 2.3f, center = p,
                )
                val hiC = p + Offset(-r * 0.35f, -r * 0.4f)
                drawCircle(
                    Brush.radialGradient(listOf(lerp(n.color, Color.White, 0.55f), n.color, lerp(n.color, Color.Black, 0.45f)), center = hiC, radius = r * 2.0f),
                    radius = r, center = p,
                )
                drawCircle(Color.White.copy(alpha = 0.18f), radius = r, center = p, style = Stroke(width = 1.5.dp.toPx()))
                // The icon is centered on the node by subtracting half of its measured size.
                drawText(iconLayouts[i], topLeft = Offset(p.x - iconLayouts[i].size.width / 2f, p.y - iconLayouts[i].size.height / 2f))
                // The title sits below the sphere, 5 dp past its edge, so it moves down as the
                // hovered node grows.
                drawText(labelLayouts[i], topLeft = Offset(p.x - labelLayouts[i].size.width / 2f, p.y + r + 5.dp.toPx()))
            }
            // the ball (on top)
            drawHubBall(ballC, ballR * (if (dragging) 1.06f else 1f))
        }

        Text(
            "tap the ball to talk to the overseer",
            color = muted, fontSize = 11.sp, letterSpacing = 1.5.sp,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp),
        )
        // The close mark calls the same onCollapse as a tap on empty space.
        Text(
            "✕", color = muted, fontSize = 22.sp,
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(18.dp).clickable { onCollapse() },
        )
    }
}

/**
 * Without configured credentials, this shows a prompt and returns before any client or stream is
 * created. Otherwise it loads history once, subscribes to the overseer stream until the
 * composition ends, and sends typed messages on the IO dispatcher.
 */
@Composable
private fun OverlayChat(onBack: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val cfg = remember { HubConfig(context) }
    if (!cfg.configured) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("no sandbox credentials yet", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("set the password in the hub app (⚙) once,\nthen the overseer is one long-press away",
                color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            Text(
                "open settings", color = bg, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 18.dp).background(teal, RoundedCornerShape(20.dp))
                    .clickable {
                        // The settings screen is opened with the open_settings extra, and the
                        // overlay is collapsed afterwards so the activity is not covered.
                        context.startActivity(Intent(context, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("open_settings", true))
                        onClose()
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        return
    }
    val client = remember { OverseerClient(cfg) }
    val msgs = remember { mutableStateListOf<OverlayMsg>() }
    // null means no reply is in progress; an empty string means a turn has started but no text has
    // arrived yet.
    var streamText by remember { mutableStateOf<String?>(null) }
    // Holds the assistant_text cleanText of the current turn, which turn_end prefers over its own
    // assistantText.
    var pendingClean by remember { mutableStateOf<String?>(null) }
    // Shown in the header; it changes through doSend and through stream "stage" events.
    var stage by remember { mutableStateOf("idle") }
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Stream callbacks and IO send failures post through this handler, so Compose state is changed
    // only on the main thread.
    val main = remember { Handler(Looper.getMainLooper()) }

    // load recent history from the sandbox
    LaunchedEffect(Unit) {
        try {
            // The network load runs on IO, while the loop that follows adds messages back on the
            // effect's main-thread context. A turn with username "u1" is shown as "[u1] hi", and a
            // turn with no overseerText adds only the user line.
            val turns = withContext(Dispatchers.IO) { loadHistory(client) }
            for (t in turns) {
                msgs.add(OverlayMsg("user", if (t.username.isNotEmpty()) "[${t.username}] ${t.userText}" else t.userText))
                t.overseerText?.let { msgs.add(OverlayMsg("agent", it)) }
            }
            if (msgs.isNotEmpty()) listState.scrollToItem(msgs.size - 1)
        } catch (e: Exception) {
            msgs.add(OverlayMsg("status", "couldn't load history: ${e.message}"))
        }
    }

    DisposableEffect(Unit) {
        // Each event is handled in arrival order: turn_start records the user's line and starts an
        // empty live reply, each delta appends to it, and turn_end replaces it with one final
        // agent message.
        val call = client.openStream { ev ->
            main.post {
                when (ev.optString("type")) {
                    "turn_start" -> {
                        val who = ev.optString("username")
                        val u = ev.optJSONObject("turn")?.optString("user").orEmpty()
                        // Events are read with optString and optJSONObject, and an empty value is
                        // treated as absent, so a turn without user text adds no user bubble.
                        if (u.isNotEmpty()) msgs.add(OverlayMsg("user", if (who.isNotEmpty()) "[$who] $u" else u))
                        streamText = ""; pendingClean = null
                    }
                    "assistant_delta" -> streamText = (streamText ?: "") + ev.optString("text")
                    "assistant_text" -> ev.optString("cleanText").takeIf { it.isNotEmpty() }?.let { pendingClean = it }
                    "turn_end" -> {
                        // The cleaned text wins when present; otherwise the event's assistantText
                        // is used, and an empty result adds no message.
                        val finalText = pendingClean ?: ev.optString("assistantText")
                        if (finalText.isNotEmpty()) msgs.add(OverlayMsg("agent", finalText))
                        streamText = null; pendingClean = null
                    }
                    "error" -> { msgs.add(OverlayMsg("status", "⚠ " + ev.optString("message", "overseer error"))); streamText = null }
                    "stage" -> stage = ev.optString("stage")
                    else -> {}
                }
            }
        }
        // Cancelling the call on dispose stops callbacks from posting into a composition that has
        // been removed.
        onDispose { call.cancel() }
    }
    // Keyed on message count and live-text length, so every appended delta scrolls again.
    LaunchedEffect(msgs.size, streamText?.length) {
        if (msgs.isNotEmpty() || streamText != null)
            // While a reply streams, the live item sits after all messages: with 5 messages the
            // target index is 5, and once it ends the target is 4.
            listState.animateScrollToItem(msgs.size.coerceAtLeast(1) - if (streamText == null) 1 else 0)
    }

    // Sending empties the field at once and sets stage to "sending". A successful send changes
    // nothing else here; the reply arrives through the stream.
    fun doSend() {
        val text = input.trim()
        if (text.isEmpty()) return
        input = ""; stage = "sending"
        scope.launch(Dispatchers.IO) {
            try {
                client.send(text)
            } catch (e: Exception) {
                // A failure is reported as a status line and stage goes back to "idle", both
                // posted to the main thread.
                main.post { msgs.add(OverlayMsg("status", "send failed: ${e.message}")); stage = "idle" }
            }
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = muted, fontSize = 20.sp, modifier = Modifier.clickable { onBack() }.padding(4.dp))
            Text("OVERSEER", color = fg, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp, modifier = Modifier.padding(start = 10.dp))
            // Only "idle" and "done" are muted; any other stage is shown in teal as activity.
            Text(stage, color = if (stage == "idle" || stage == "done") muted else teal, fontSize = 11.sp,
                modifier = Modifier.padding(start = 10.dp).weight(1f))
            Text("✕", color = muted, fontSize = 20.sp, modifier = Modifier.clickable { onClose() }.padding(4.dp))
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(msgs) { ChatBubble(it) }
            // The live reply is rendered only once it has text, as an extra agent bubble after the
            // committed messages.
            streamText?.takeIf { it.isNotEmpty() }?.let { st -> items(listOf(OverlayMsg("agent", st))) { ChatBubble(it) } }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = fg, fontSize = 14.sp),
                placeholder = { Text("message the overseer…", color = muted, fontSize = 14.sp) },
                maxLines = 4, shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = teal,
                    focusedBorderColor = teal, unfocusedBorderColor = muted.copy(alpha = 0.4f)),
            )
            // The send mark is the only path to doSend; the text field has no keyboard action set.
            Text("➤",
                color = bg, fontSize = 16.sp,
                modifier = Modifier.padding(start = 8.dp).background(teal, androidx.compose.foundation.shape.CircleShape)
                    .clickable { doSend() }.padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

@Composable
fun ChatBubble(m: OverlayMsg) {
    // Users' lines are right-aligned teal bubbles, "status" lines are plain muted text, and every
    // other role, "agent" included, is a left-aligned bubble. The 4 dp corner marks the bubble's
    // tail: bottom end for the user, bottom start for the agent.
    when (m.role) {
        "user" -> Box(Modifier.fillMaxWidth()) {
            Text(m.text, color = bg, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterEnd)
                    .background(teal.copy(alpha = 0.9f), RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
        "status" -> Text(m.text, color = muted, fontSize = 11.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
        else -> Box(Modifier.fillMaxWidth()) {
            Text(m.text, color = fg, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterStart)
                    .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}
