/*
 * Runs a launcher screen where a ball is dragged onto nodes, or nodes are tapped, to open apps or
 * web pages, along with the helpers that decide how each target opens. MainActivity picks one of
 * three screens from plain Compose state. HubScreen places the nodes on an ellipse, turns taps and
 * drags into dropOnNode calls, and redraws every frame through drawHubCanvas, which uses
 * threadPath and drawThread for the connecting lines. Opening a node goes from launchNode to
 * openUrlAuthed, then to ssoHandoffUrl on a worker thread, then to openUrl back on the main
 * thread. openUrl tries a WebAPK, a non-browser app, a Custom Tab and a plain view intent, in that
 * order. Theme keys pick the drawing branches throughout.
 */
package dev.brirenia.hub

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * Entry activity. The choice between garden, app manager and hub lives in plain remember state, so
 * a recreated activity starts again from the launch extras.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs once per creation, before any content is set.
        cleanupStaleUpdate(this)
        // The launch extras only pick the initial screen here; `open_settings`
        // seeds the settings request counter that is handed to HubScreen.
        // `== true` turns a missing intent into false.
        val openZenOnStart = intent?.getBooleanExtra("open_zen", false) == true
        val openSettingsOnStart = intent?.getBooleanExtra("open_settings", false) == true

        setContent {
            var showZenGarden by remember { mutableStateOf(openZenOnStart) }
            var showAppManager by remember { mutableStateOf(false) }
            // Starting at 1 instead of 0 makes HubScreen open its settings dialog on first
            // composition. Each later increment reopens it, because the dialog flag is remembered
            // keyed on this id.
            var settingsRequestId by remember { mutableIntStateOf(if (openSettingsOnStart) 1 else 0) }

            // The zen garden wins over the app manager when both flags are set; the hub shows only
            // when neither is.
            if (showZenGarden) {
                GardenScreen(onExit = { showZenGarden = false })
            } else if (showAppManager) {
                // Leaving the app manager for settings both closes it and bumps the request id, so
                // the hub that reappears opens its dialog.
                AppManagerScreen(
                    onExit = { showAppManager = false },
                    onOpenSettings = {
                        showAppManager = false
                        settingsRequestId += 1
                    },
                )
            } else {
                HubScreen(
                    onOpenZen = { showZenGarden = true },
                    onOpenApps = { showAppManager = true },
                    settingsRequestId = settingsRequestId,
                )
            }
        }
    }
}

// Open a node: the installed app first; if it isn't installed but has an APK,
// download that; otherwise open its URL (signed in when possible).
fun launchNode(context: Context, node: HubNode) {
    val pkg = node.appPackage
    if (pkg != null) {
        // A null launch intent means the package is not installed or has no launcher activity,
        // which is the cue to fall back.
        val li = context.packageManager.getLaunchIntentForPackage(pkg)
        if (li != null) {
            context.startActivity(li)
            return
        }
        // not installed: fetch the APK when there is one
        if (node.apkUrl != null) {
            Toast.makeText(context, "${node.title} app isn't installed — grabbing the APK", Toast.LENGTH_SHORT).show()
            // The APK link goes straight to openUrl and skips the sign-in handoff.
            openUrl(context, node.apkUrl)
            return
        }
    }
    // Reached when there is no package, or when the package is missing and there is no APK. A node
    // with neither url nor package does nothing here.
    node.url?.let { openUrlAuthed(context, it) }
}

// On the hub's own domain, trade the saved login for a one-shot token and route the
// browser through /sso/consume so it lands signed in. Any failure returns the plain url.
fun ssoHandoffUrl(context: Context, url: String): String {
    val cfg = HubConfig(context)
    // A url without a host yields an empty host, which fails the domain test below, so the url
    // comes back unchanged.
    val host = Uri.parse(url).host ?: ""
    // Matches the bare domain or any subdomain. Checking the leading dot keeps hosts that merely
    // end in the same letters from matching.
    val onSso = host == "hub.example" || host.endsWith(".hub.example")
    if (!onSso || !cfg.configured) return url
    // This makes a blocking network call, so callers must run it off the main thread, as
    // openUrlAuthed does. Connect and read each time out after 3 s.
    return try {
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()
        val req = Request.Builder()
            .url("${cfg.baseUrl}/sso/token")
            .header("Authorization", Credentials.basic(cfg.user, cfg.pass))
            .post(ByteArray(0).toRequestBody(null))
            .build()
        client.newCall(req).execute().use { r ->
            val tok = if (r.isSuccessful) JSONObject(r.body?.string() ?: "{}").optString("token") else ""
            // The original url is percent-encoded into next so that its own query survives. For
            // example, a page with ?a=1&b=2 arrives as a single next value.
            if (tok.isNotEmpty()) "${cfg.baseUrl}/sso/consume?token=$tok&next=${Uri.encode(url)}" else url
        }
    } catch (e: Exception) { url }   // can't reach → open unauthed
}

// the token request runs off the main thread; the browser opens back on it
fun openUrlAuthed(context: Context, url: String) {
    // A raw thread needs no coroutine scope. If the token fetch stalls, the browser opens only
    // after the connect and read timeouts run out.
    Thread {
        val target = ssoHandoffUrl(context, url)
        // openUrl starts activities and may show a toast, so it is posted back to the main looper
        // with the resolved target.
        Handler(Looper.getMainLooper()).post { openUrl(context, target) }
    }.start()
}

/**
 * Tries four ways to open the link, and each one returns on success. The user sees the toast only
 * when all four have failed.
 */
private fun openUrl(context: Context, url: String) {
    val uri = android.net.Uri.parse(url)
    // 0) a PWA installed as a WebAPK opens in its own task
    try {
        val web = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
        // MATCH_ALL lists every activity that resolves the link, not only the default one, so an
        // installed WebAPK is found even when a browser is the preferred handler.
        val wl = context.packageManager.queryIntentActivities(
            web, android.content.pm.PackageManager.MATCH_ALL)
        // WebAPKs are recognised by their package-name prefix; when several match, the first one
        // wins.
        val wa = wl.firstOrNull { it.activityInfo.packageName.startsWith("org.chromium.webapk.") }
        if (wa != null) {
            // NEW_TASK lets this launch work from a context that is not an activity.
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
                .setPackage(wa.activityInfo.packageName)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
    } catch (_: Exception) { /* no webapk → fall through */ }

    // A) Android 11+: hand the link to a non-browser app that claims it;
    //    throws ActivityNotFoundException when there is none.
    if (android.os.Build.VERSION.SDK_INT >= 30) {
        try {
            // REQUIRE_NON_BROWSER lets the launch succeed only when a non-browser app handles the
            // link. Everything else throws and falls through to the Custom Tab.
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                          android.content.Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER))
            return
        } catch (_: android.content.ActivityNotFoundException) { /* none → B */ }
    }
    // B) Custom Tab. Launched from outside an Activity (e.g. a Service) it needs
    //    FLAG_ACTIVITY_NEW_TASK.
    try {
        val tab = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder().setToolbarColor(bg.toArgb()).build()
            )
            .setShowTitle(true)
            .build()
        if (context !is Activity) tab.intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        tab.launchUrl(context, uri)
        return
    } catch (_: Exception) { /* no Custom Tabs provider → C */ }
    // C) plain view intent
    try {
        val i = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
        if (context !is Activity) i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        // Last resort; if it throws, the toast is the only outcome.
        context.startActivity(i)
    } catch (_: Exception) {
        Toast.makeText(context, "No browser found", Toast.LENGTH_SHORT).show()
    }
}

// ===== the hub: a ball dragged onto nodes placed on an ellipse =====
@Composable
private fun HubScreen(onOpenZen: () -> Unit = {}, onOpenApps: () -> Unit = {}, settingsRequestId: Int = 0) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val textMeasurer = rememberTextMeasurer()
    // Remembered once, hubCfg supplies the saved theme key, the logged-in flag shown in settings
    // and the target of theme writes.
    val hubCfg = remember { HubConfig(context) }
    var themeKey by remember { mutableStateOf(hubCfg.theme) }
    // Recomputed on every recomposition from themeKey, so picking a key in the settings row
    // restyles the whole screen.
    val T = themeFor(themeKey)

    BoxWithConstraints(Modifier
        .fillMaxSize()
        .background(T.bg)) {
        val density = LocalDensity.current
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        // The ring centre sits slightly below the middle, at 52% of the height, leaving room for
        // the brand row above.
        val center = Offset(wPx / 2f, hPx * 0.52f)
        // Each radius is a share of the screen, capped in dp. On a 411 dp wide screen rx is 0.38 ×
        // 411 ≈ 156 dp, under the 190 dp cap; on wide screens the cap keeps the ring compact.
        val rx = minOf(wPx * 0.38f, with(density) { 190.dp.toPx() })
        val ry = minOf(hPx * 0.31f, with(density) { 300.dp.toPx() })
        val nodeR = with(density) { 28.dp.toPx() }
        val ballR = with(density) { 50.dp.toPx() }
        // hitR is larger than the drawn node radius, so a drop counts once the ball's centre is
        // within 60 dp of a node's centre.
        val hitR = with(density) { 60.dp.toPx() }

        // node centers, starting at the top and going clockwise
        val nodePos = remember(wPx, hPx) {
            NODES.mapIndexed { i, _ ->
                val a = (i.toDouble() / NODES.size * 2 * PI - PI / 2).toFloat()
                // Scaling cos and sin by different radii stretches the circle into an ellipse.
                Offset(center.x + cos(a) * rx, center.y + sin(a) * ry)
            }
        }

        // ball holds the ball's offset from center, not its screen position. Offset.Zero means
        // resting at the centre, so every hit test adds center back.
        val ball = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
        val tilt = remember { Animatable(Offset.Zero, Offset.VectorConverter) } // shifts the ball's highlight
        // −1 means no node is hovered; otherwise it indexes NODES, nodePos and nodeScale alike.
        var hover by remember { mutableIntStateOf(-1) }
        var dragging by remember { mutableStateOf(false) }
        // Only dropOnNode sets this, only to true, so the hint text on the ball disappears after
        // the first real launch.
        var launched by remember { mutableStateOf(false) }
        // One scale animator per node, index-aligned with NODES; updateHover springs each one
        // between 1 and 1.3.
        val nodeScale = remember { NODES.map { Animatable(1f) } }

        // Equals the 4 dp dash plus the 7 dp gap of the default hovered thread, so the moving
        // phase wraps with no visible jump.
        val dashPeriod = with(density) { 11.dp.toPx() }

        // ambient dots + time base
        val timeMs = remember { longArrayOf(0L) }
        val dots = remember(wPx, hPx) {
            // Dot count grows with screen area, one per 40,000 px², clamped to 20..46. A 1080 ×
            // 2280 px screen gives 61, clamped to 46; a 600 × 800 px screen gives 12, raised to
            // 20.
            val n = ((wPx * hPx) / 40000f).toInt().coerceIn(20, 46)
            // Positions are random across the canvas, and the last two values fall in −0.35..0.35.
            // New random dots are made whenever the size changes.
            List(n) { Dot(Random.nextFloat() * wPx, Random.nextFloat() * hPx,
                (Random.nextFloat() - 0.5f) * 0.7f, (Random.nextFloat() - 0.5f) * 0.7f) }
        }
        // a frame counter drives redraw
        var frame by remember { mutableLongStateOf(0L) }
        // Keyed on dots, so the loop restarts after a resize. Each frame stores the frame time in
        // milliseconds and bumps frame; the canvas reads frame while drawing, so every frame
        // redraws.
        LaunchedEffect(dots) { while (true) { withFrameNanos { t -> timeMs[0] = t / 1_000_000L; frame++ } } }

        // ---- gestures: tap a node, or drag the ball onto one ----
        val gestures = Modifier
            .pointerInput(nodePos) {
                detectTapGestures { p ->
                    val i = nodePos.indexOfFirst { (p - it).getDistance() < hitR }
                    // A tap on a node does exactly what dropping the ball on it does.
                    if (i >= 0) dropOnNode(haptics, scope, context, ball, nodePos, center, onOpenZen, nodeScale, { hover = it }, { launched = it }, i)
                }
            }
            .pointerInput(nodePos) {
                detectDragGestures(
                    onDragStart = {
                        dragging = true
                        updateHover(nodePos, haptics, nodeScale, hitR, scope, center + ball.value, hover) { hover = it }
                    },
                    onDrag = { change, drag ->
                        change.consume()
                        scope.launch { ball.snapTo(ball.value + drag); tilt.snapTo(ball.value * 0.02f) }
                        updateHover(nodePos, haptics, nodeScale, hitR, scope, center + ball.value + drag, hover) { hover = it }
                    },
                    onDragEnd = {
                        dragging = false
                        val h = hover
                        if (h >= 0) dropOnNode(haptics, scope, context, ball, nodePos, center, onOpenZen, nodeScale, { hover = it }, { launched = it }, h)
                        else scope.launch { ball.animateTo(Offset.Zero, spring(0.35f, 260f)) }
                        scope.launch { tilt.animateTo(Offset.Zero, spring(0.35f, 300f)) }
                    },
                    onDragCancel = { dragging = false; hover = -1; scope.launch { ball.animateTo(Offset.Zero, spring(0.35f, 260f)); tilt.animateTo(Offset.Zero, spring(0.35f, 300f)) }; for (s in nodeScale) scope.launch { s.animateTo(1f, spring()) } },
                )
            }

        // text measured once per theme
        val iconLayouts = remember(textMeasurer, T) { NODES.map { n -> textMeasurer.measure(AnnotatedString(n.icon), TextStyle(color = T.fg.copy(alpha = 0.92f), fontSize = 20.sp)) } }
        val labelLayouts = remember(textMeasurer, T) { NODES.map { n -> textMeasurer.measure(AnnotatedString(n.title), TextStyle(color = T.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)) } }
        // Two lines drawn around the ball's centre until the first launch, in the background
        // colour so they read on the accent-coloured ball.
        val hintLayouts = remember(textMeasurer, T) {
            listOf("drag me", "into a node").map { s ->
                textMeasurer.measure(AnnotatedString(s), TextStyle(color = T.bg.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp))
            }
        }
        val badgeLayouts = remember(textMeasurer, T) {
            // Live nodes get null and drawHubCanvas skips them; only nodes that are not live carry
            // the badge.
            NODES.map { n -> if (!n.live) textMeasurer.measure(AnnotatedString("SOON"), TextStyle(color = T.muted, fontSize = 9.sp, letterSpacing = 1.5.sp)) else null }
        }

        Canvas(Modifier
            .fillMaxSize()
            .then(gestures)) {
            // Ball, tilt, hover, node scales and frame are all read inside this draw lambda, so a
            // change to any of them redraws the canvas.
            drawHubCanvas(this, T, timeMs[0], dashPeriod, center, ball.value, dots, ballR, tilt.value, hintLayouts, frame, nodePos, hover, nodeR, nodeScale, iconLayouts, labelLayouts, badgeLayouts, dragging, launched)
        }

        // brand
        Column(Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row {
                Text("BRIRENIA", color = T.fg, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                Text("·", color = T.accent, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text("HUB", color = T.fg, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            }
        }

        // ── settings dialog over the hub; values persisted by HubConfig ──
        var showSettings by remember(settingsRequestId) { mutableStateOf(settingsRequestId > 0) } // open right away when requested
        // Read once when first composed, then changed only by this toggle. A start or stop made
        // anywhere else is not reflected until this composition is recreated.
        var overlayOn by remember { mutableStateOf(OverlayBallService.running) }
        val askNotif = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()) { } // notification permission for the overlay service (API 33+)
        Column(Modifier.align(Alignment.TopStart).statusBarsPadding().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // overlay-ball toggle: starts/stops the floating ball over other apps
            Text(if (overlayOn) "◉ ball" else "◌ ball", color = if (overlayOn) T.bg else T.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(if (overlayOn) T.accent else T.fg.copy(alpha = 0.07f), RoundedCornerShape(20.dp))
                    .clickable {
                        if (!overlayOn) {
                            // Without the draw-over-apps permission the service is not started.
                            // The user is sent to the system page for this package and must tap
                            // again after granting it.
                            if (!Settings.canDrawOverlays(context)) {
                                Toast.makeText(context, "allow BRIRENIA Hub to display over other apps, then tap again", Toast.LENGTH_LONG).show()
                                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } else {
                                // On API 33+ the notification permission is requested, and the
                                // service starts straight away without waiting for the answer.
                                if (android.os.Build.VERSION.SDK_INT >= 33 &&
                                    context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                                    askNotif.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                OverlayBallService.start(context); overlayOn = true
                            }
                        } else { OverlayBallService.stop(context); overlayOn = false }
                    }.padding(horizontal = 12.dp, vertical = 6.dp))
            // Opens the app manager by flipping MainActivity's state through the callback.
            Text("⇪ apps", color = T.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(T.fg.copy(alpha = 0.07f), RoundedCornerShape(20.dp))
                    .clickable { onOpenApps() }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
        if (showSettings) {
            // A second HubConfig holds the credentials. The fields edit local copies that leave
            // the composition when the dialog closes, so nothing is written until save, and
            // reopening reloads the saved values.
            val cfg = remember { HubConfig(context) }
            var server by remember { mutableStateOf(cfg.baseUrl) }
            var user by remember { mutableStateOf(cfg.user) }
            var pass by remember { mutableStateOf(cfg.pass) }
            AlertDialog(
                onDismissRequest = { showSettings = false },
                confirmButton = {
                    Text("save", modifier = Modifier.clickable { cfg.baseUrl = server; cfg.user = user; cfg.pass = pass; showSettings = false; Toast.makeText(context, "saved", Toast.LENGTH_SHORT).show() }
                        .background(T.accent, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
                        color = T.bg, fontWeight = FontWeight.Bold)
                },
                dismissButton = { Text("close", modifier = Modifier.clickable { showSettings = false }.padding(horizontal = 12.dp, vertical = 8.dp), color = T.muted) },
                title = { Text("hub settings", color = Color.White, fontWeight = FontWeight.Bold) },
                text = {
                    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(if (hubCfg.configured) "logged in" else "not logged in — apps open signed-out (cookie jar empty). SSH/Vault stay dormant until the dev env lands; settings are already here.",
                            color = T.muted, fontSize = 11.sp)
                        Text("⟐ HUB CLIENT (WebView → localhost:3000 via ssh -L)", color = T.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        androidx.compose.material3.OutlinedTextField(value = server, onValueChange = { server = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("base url") })
                        Text("login sets the session cookie", color = T.muted, fontSize = 10.sp)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            androidx.compose.material3.OutlinedTextField(value = user, onValueChange = { user = it }, singleLine = true, modifier = Modifier.weight(1f), label = { Text("user") })
                            androidx.compose.material3.OutlinedTextField(value = pass, onValueChange = { pass = it }, singleLine = true, modifier = Modifier.weight(1f), label = { Text("pass") },
                                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation())
                        }
                        Text("THEME", color = T.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        // Keys are saved as-is and matched by string in drawHubCanvas, threadPath
                        // and drawThread. Keys with no branch there, such as colormind or time,
                        // get the default drawing.
                        val themeOpts = listOf("colormind","pick-render","constellation","indra","washi","circuit","synthwave","time")
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            themeOpts.forEach { t ->
                                val sel = themeKey == t
                                Text(t, color = if (sel) T.bg else T.fg.copy(alpha = 0.9f), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .background(if (sel) T.accent else T.fg.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                                        .clickable { hubCfg.theme = t; themeKey = t }
                                        .padding(horizontal = 10.dp, vertical = 5.dp))
                            }
                        }
                    }
                },
                containerColor = Color(0xFF111514)
            )
        }

        // apk url of a newer build (null = up to date); shown as a pill at the top end
        var updateUrl by remember { mutableStateOf<String?>(null) }
        var updateProgress by remember { mutableStateOf<Int?>(null) }
        // Keyed on Unit, so the check runs once while this screen stays composed; a null result
        // leaves the pill hidden.
        LaunchedEffect(Unit) {
            updateUrl = checkForUpdate(context, "hub")
        }
        // The pill hands the APK url to openUrl directly, without the sign-in handoff.
        updateUrl?.let { url ->
            Text(updateProgress?.let { "updating $it%" } ?: "update ⬇", color = T.bg,
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(14.dp)
                    .background(T.accent, RoundedCornerShape(20.dp))
                    .clickable(enabled = updateProgress == null) { scope.launch { openUrl(context, url) } }
                    .padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

// Hit-tests the node under the ball; when that changes, sets the hover index,
// ticks a haptic on entering a node and springs the hovered node larger.
private fun updateHover(
    nodePos: List<Offset>,
    haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    nodeScale: List<Animatable<Float, AnimationVector1D>>,
    hitR: Float,
    scope: CoroutineScope,
    ballC: Offset,
    current: Int,
    setHover: (Int) -> Unit,
) {
    // Same distance test as drops, measured from the ball's screen-space centre. If two nodes are
    // both in range, the first in list order wins.
    val h = nodePos.indexOfFirst { (ballC - it).getDistance() < hitR }
    // Only a change of index does anything, so moving within one node fires no repeated haptics or
    // animations.
    if (h != current) {
        setHover(h)
        // Haptic feedback fires on entering a node, never on leaving to empty space.
        if (h >= 0) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        for (i in nodeScale.indices) {
            // Every node animates, so the previous hover shrinks back to 1 while the new one grows
            // to 1.3; stiffness 1500 makes it a quick pop.
            scope.launch { nodeScale[i].animateTo(if (i == h) 1.3f else 1f, spring(stiffness = 1500f)) }
        }
    }
}

// Drop on node i: the zen node opens the internal screen, a node with nowhere to go
// only toasts and springs back, any other node gets the ball flown in and is launched.
private fun dropOnNode(
    haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    scope: CoroutineScope,
    context: Context,
    ball: Animatable<Offset, AnimationVector2D>,
    nodePos: List<Offset>,
    center: Offset,
    onOpenZen: () -> Unit,
    nodeScale: List<Animatable<Float, AnimationVector1D>>,
    setHover: (Int) -> Unit,
    setLaunched: (Boolean) -> Unit,
    i: Int,
) {
    // i must be a valid index into NODES, nodePos and nodeScale; both callers take it from hit
    // tests over nodePos.
    val node = NODES[i]
    // The zen node never calls launchNode and never sets launched, so the hint on the ball stays.
    if (node.internal == "zen") {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        scope.launch {
            // The target is nodePos[i] − center because ball is stored relative to center.
            ball.animateTo(nodePos[i] - center, tween(durationMillis = 140))
            onOpenZen()
            // reset for when we return
            ball.snapTo(Offset.Zero); nodeScale[i].snapTo(1f); setHover(-1)
        }
        return
    }
    // Checked after the zen test, so an internal node needs neither field.
    if (node.url == null && node.appPackage == null) {
        Toast.makeText(context, "${node.title} — soon™", Toast.LENGTH_SHORT).show()
        scope.launch { setHover(-1); nodeScale[i].animateTo(1f, spring()); ball.animateTo(Offset.Zero, spring(0.35f, 260f)) }
        return
    }
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // Set before the fly-in starts, so the hint vanishes as the ball moves toward the node.
    setLaunched(true)
    scope.launch {
        // The 140 ms fly-in finishes before launchNode runs, and then the ball snaps home. On the
        // url path launchNode only starts a thread, so the reset follows right away.
        ball.animateTo(nodePos[i] - center, tween(durationMillis = 140))
        launchNode(context, node) // app first, browser fallback
        ball.snapTo(Offset.Zero); nodeScale[i].snapTo(1f); setHover(-1)
    }
}

// ===== drawing: themed background, threads, nodes and the ball =====
private fun drawHubCanvas(
    drawScope: DrawScope,
    T: HubTheme,
    tMs: Long,
    dashPeriod: Float,
    center: Offset,
    ball: Offset,
    dots: List<Dot>,
    ballR: Float,
    tilt: Offset,
    hintLayouts: List<TextLayoutResult>,
    frame: Long, // read by the caller so every new frame redraws
    nodePos: List<Offset>,
    hover: Int,
    nodeR: Float,
    nodeScale: List<Animatable<Float, AnimationVector1D>>,
    iconLayouts: List<TextLayoutResult>,
    labelLayouts: List<TextLayoutResult>,
    badgeLayouts: List<TextLayoutResult?>,
    dragging: Boolean,
    launched: Boolean,
) {
    // Drawing order sets stacking: background pattern, dot links, dots, threads, nodes and finally
    // the ball, so the ball covers any node it is dragged over.
    with(drawScope) {
        // slow breathing pulse for the ball glow
        val breathe = sin(tMs * (PI / 2000)).toFloat() * 0.175f + 0.975f
        // Advances from 0 to dashPeriod every 700 ms; at t = 350 ms it is half a period.
        val dashPhase = ((tMs % 700) / 700f) * dashPeriod

        // ── background: themed ambient pattern ──
        when (T.key) {
            "washi" -> for (i in 1..4) drawCircle(T.link.copy(alpha = 0.10f), radius = minOf(size.width, size.height) * (0.30f + i * 0.09f), center = center, style = Stroke(width = 2f))
            "circuit" -> { var gx = 60f; while (gx < size.width) { var gy = 60f; while (gy < size.height) { drawRect(T.link.copy(alpha = 0.07f), Offset(gx - 2f, gy - 2f), Size(4f, 4f)); gy += 120f }; gx += 120f } }
            "synthwave" -> { val hz = size.height * 0.80f; val vx = size.width / 2f
                // Lines fan out from a vanishing point on the horizon at 80% of the height to
                // points past the bottom edge, spaced 16% of the width apart.
                for (i in -9..9) drawLine(T.link.copy(alpha = 0.18f), Offset(vx, hz), Offset(vx + i * size.width * 0.16f, size.height + 40f), strokeWidth = 1.5f)
                // Rows fall at i²/25 of the band below the horizon: i = 1 at 4%, i = 3 at 36%, i =
                // 5 on the bottom edge. They bunch toward the horizon like perspective.
                for (i in 1..5) { val y = hz + (size.height - hz) * ((i * i) / 25f); drawLine(T.link.copy(alpha = 0.18f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1.5f) } }
        }
        // links between nearby dots (not for washi / synthwave)
        val linkDist = 56.dp.toPx()
        // Every pair is measured each frame, n(n−1)/2 distances, which is 1,035 at the 46-dot
        // maximum.
        if (T.key != "washi" && T.key != "synthwave") {
            for (i in dots.indices) for (j in i + 1 until dots.size) {
                val a = dots[i]; val b = dots[j]
                val dd = hypot(a.x - b.x, a.y - b.y)
                if (dd < linkDist) {
                    // Alpha fades linearly with distance. Two dots half of linkDist apart get 0.5
                    // × 0.09 = 0.045, or 0.08 under constellation.
                    val al = (1f - dd / linkDist) * if (T.key == "constellation") 0.16f else 0.09f
                    // Circuit links form an L: across at the first dot's height, then vertically
                    // to the second, matching the circuit thread shape.
                    if (T.key == "circuit") { drawLine(T.link.copy(alpha = al), Offset(a.x, a.y), Offset(b.x, a.y), strokeWidth = 1f); drawLine(T.link.copy(alpha = al), Offset(b.x, a.y), Offset(b.x, b.y), strokeWidth = 1f) }
                    else drawLine(T.link.copy(alpha = al), Offset(a.x, a.y), Offset(b.x, b.y), strokeWidth = 1f)
                }
            }
        }
        dots.forEach { d ->
            when (T.key) {
                "washi" -> rotate(d.rot + (sin(tMs / 1400.0 + d.ph) * 40).toFloat(), Offset(d.x, d.y)) {
                    drawOval(T.dot.copy(alpha = 0.55f), Offset(d.x - d.r * 2.4f, d.y - d.r * 1.1f), Size(d.r * 4.8f, d.r * 2.2f))
                }
                "circuit" -> drawRect(T.dot.copy(alpha = 0.45f), Offset(d.x - 3f, d.y - 3f), Size(6f, 6f))
                "synthwave" -> drawLine(T.dot.copy(alpha = 0.5f), Offset(d.x, d.y), Offset(d.x, d.y + d.r * 4), strokeWidth = 2f)
                "constellation", "indra" -> {
                    // abs(sin) halves the twinkle period to π × 0.9 s ≈ 2.8 s; alpha ranges from
                    // 0.25 to 0.80.
                    val tw = 0.25f + 0.55f * abs(sin(tMs / 900.0 + d.ph)).toFloat()
                    drawCircle(T.dot.copy(alpha = tw), radius = if (T.key == "constellation") d.r else d.r * 0.7f, center = Offset(d.x, d.y))
                    // Only constellation dots with d.r above 5.4 get a cross, each arm reaching
                    // three times d.r from the centre.
                    if (T.key == "constellation" && d.r > 5.4f) {
                        drawLine(T.dot.copy(alpha = tw * 0.5f), Offset(d.x - d.r * 3, d.y), Offset(d.x + d.r * 3, d.y), strokeWidth = 1f)
                        drawLine(T.dot.copy(alpha = tw * 0.5f), Offset(d.x, d.y - d.r * 3), Offset(d.x, d.y + d.r * 3), strokeWidth = 1f)
                    }
                }
                else -> drawCircle(T.dot.copy(alpha = 0.4f), radius = 2.5f, center = Offset(d.x, d.y))
            }
        }

        // Screen position of the ball, shared by the threads, the glow and the highlight math.
        val ballC = center + ball

        // threads: ball to every node (the hovered one bright) and node to next node
        nodePos.forEachIndexed { i, p ->
            val hov = i == hover
            // The hovered thread draws at full alpha with moving dashes; the others draw at 0.16.
            drawThread(T, dashPhase, ballC, p, if (hov) 1f else 0.16f, hov)
            // (i + 1) % size wraps the last node back to the first, closing the ring.
            drawThread(T, dashPhase, p, nodePos[(i + 1) % nodePos.size], 0.10f, false)
        }

        // nodes
        NODES.forEachIndexed { i, n ->
            val p = nodePos[i]
            // Node radius follows its scale animator, so a hovered node grows to 1.3 × 28 dp, and
            // the label below moves with it.
            val r = nodeR * nodeScale[i].value
            val alpha = if (n.live) 1f else 0.55f
            // Glow strength is 0.50 for the hovered node and 0.28 for the others, each times 0.55
            // when not live; an idle placeholder gets 0.154.
            val ga = (if (i == hover) 0.50f else 0.28f) * alpha
            // The glow reaches 2.3 node radii and fades to transparent at its edge.
            drawCircle(Brush.radialGradient(listOf(n.color.copy(alpha = ga), Color.Transparent), p, r * 2.3f), radius = r * 2.3f, center = p)
            when (T.key) {
                "washi" -> {
                    drawCircle(lerp(n.color, Color(0xFFF2EDE2), 0.12f), radius = r, center = p, alpha = if (n.live) 1f else 0.60f)
                    drawCircle(lerp(n.color, Color.Black, 0.45f), radius = r, center = p, style = Stroke(width = 2.5.dp.toPx()))
                }
                "circuit" -> {
                    val hiC = p + Offset(-r * 0.35f, -r * 0.4f)
                    // A gradient centred up and to the left of the node gives a lit look; the
                    // square's corners round at 45% of r.
                    val brush = Brush.radialGradient(listOf(lerp(n.color, Color.White, 0.5f), n.color, lerp(n.color, Color.Black, 0.4f)), hiC, r * 2f)
                    drawRoundRect(brush, topLeft = p - Offset(r, r), size = Size(2 * r, 2 * r), cornerRadius = CornerRadius(0.45f * r), alpha = if (n.live) 1f else 0.75f)
                }
                "synthwave" -> {
                    drawCircle(n.color.copy(alpha = 0.16f), radius = r, center = p)
                    drawCircle(n.color, radius = r, center = p, style = Stroke(width = 2.dp.toPx()))
                }
                else -> {
                    val hiC = p + Offset(-r * 0.35f, -r * 0.4f)
                    val brush = Brush.radialGradient(listOf(lerp(n.color, Color.White, 0.55f), n.color, lerp(n.color, Color.Black, 0.45f)), hiC, r * 2f)
                    drawCircle(brush, radius = r, center = p, alpha = if (n.live) 1f else 0.75f)
                    drawCircle(T.fg.copy(alpha = 0.08f * alpha + 0.1f), radius = r, center = p, style = Stroke(width = 1.5.dp.toPx()))
                }
            }
            // pre-measured text: icon centered, label below, optional badge under the label
            val ll = labelLayouts[i]
            // The label sits 6 dp below the scaled circle's edge; the badge, when present, sits 1
            // dp below the label.
            val labelY = p.y + r + 6.dp.toPx()
            // Icons centre on the node point by subtracting half of their measured size.
            drawText(iconLayouts[i], topLeft = Offset(p.x - iconLayouts[i].size.width / 2f, p.y - iconLayouts[i].size.height / 2f))
            drawText(ll, topLeft = Offset(p.x - ll.size.width / 2f, labelY))
            val bl = badgeLayouts[i]
            if (bl != null) drawText(bl, topLeft = Offset(p.x - bl.size.width / 2f, labelY + ll.size.height + 1.dp.toPx()))
        }

        // THE BALL
        val r = ballR * (if (dragging) 1.06f else 1f)
        // The glow reaches 2.6 ball radii, and its alpha follows breathe.
        drawCircle(Brush.radialGradient(listOf(T.accent.copy(alpha = breathe * 0.38f), Color.Transparent), ballC, r * 2.6f), radius = r * 2.6f, center = ballC)
        // Subtracting tilt moves the highlight against the drag: a ball dragged 100 px right
        // shifts it 2 px left.
        val hi = ballC + Offset(-r * 0.34f, -r * 0.38f) - tilt
        val ballPath = Path().apply { addOval(Rect(ballC - Offset(r, r), Size(2 * r, 2 * r))) }
        // The highlight circle sits off-centre and reaches past the rim (0.5r offset plus 0.6r
        // radius), so clipping to the ball's oval keeps it inside.
        clipPath(ballPath) {
            // Washi mixes in 45% white instead of 75%, giving a flatter ball.
            drawCircle(Brush.radialGradient(listOf(lerp(T.accent, Color.White, if (T.key == "washi") 0.45f else 0.75f), T.accent, lerp(T.accent, Color.Black, 0.62f)), hi, r * 2.1f), radius = r, center = ballC)
            drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.55f), Color.Transparent), hi, r * 0.6f), radius = r * 0.6f, center = hi)
        }
        drawCircle(Color.White.copy(alpha = 0.16f), radius = r, center = ballC, style = Stroke(width = 1.5.dp.toPx()))
        // hint text on the ball until the first launch
        if (!launched) {
            val h1 = hintLayouts[0]; val h2 = hintLayouts[1]
            // h1's bottom and h2's top both sit 2 px below the centre, so the two lines stack
            // around the middle.
            drawText(h1, topLeft = Offset(ballC.x - h1.size.width / 2f, ballC.y - h1.size.height + 2f))
            drawText(h2, topLeft = Offset(ballC.x - h2.size.width / 2f, ballC.y + 2f))
        }
    }
}

private fun threadPath(T: HubTheme, a: Offset, b: Offset): Path = Path().apply {
    moveTo(a.x, a.y)
    // Positive y points down, so indra's strand sags. Washi bows sideways, with its control point
    // pushed along the perpendicular (−dy, dx) by 14% of the run. Circuit turns a right angle at
    // b's x, and any other key draws a straight line.
    when (T.key) {
        "indra" -> { // sagging strand
            val dd = hypot(b.x - a.x, b.y - a.y)
            // The control point sits 12% of the length below the midpoint, and a quadratic curve's
            // middle reaches half of that, so nodes 200 px apart sag 12 px.
            quadraticBezierTo((a.x + b.x) / 2f, (a.y + b.y) / 2f + dd * 0.12f, b.x, b.y)
        }
        "washi" -> quadraticBezierTo((a.x + b.x) / 2f - (b.y - a.y) * 0.14f, (a.y + b.y) / 2f + (b.x - a.x) * 0.14f, b.x, b.y)
        "circuit" -> { lineTo(b.x, a.y); lineTo(b.x, b.y) }
        else -> lineTo(b.x, b.y)
    }
}

private fun DrawScope.drawThread(T: HubTheme, dashPhase: Float, a: Offset, b: Offset, alpha: Float, hovered: Boolean) {
    // Each themed branch draws and returns; only keys without a branch reach the default dp-based
    // stroke at the end.
    val path = threadPath(T, a, b)
    // Multipliers above 1 brighten. Synthwave draws a wide dim pass at 0.7, then a thin bright
    // pass at 2.2, which clamps to full alpha on the hovered thread.
    when (T.key) {
        "constellation" -> {
            // Constellation dashes move only on the hovered thread; the other threads hold phase
            // 0.
            drawPath(path, tcolor(T, alpha, 1f), style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), if (hovered) -dashPhase else 0f)))
            return
        }
        "indra" -> { // round dots along the strand
            // A 0.6 px dash with round caps at stroke width 5 draws as one round dot every 15.6
            // px.
            drawPath(path, tcolor(T, alpha, 1.6f), style = Stroke(width = 5f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.6f, 15f), if (hovered) -dashPhase else 0f)))
            return
        }
        "washi" -> { drawPath(path, tcolor(T, alpha, 1.7f), style = Stroke(width = 6f, cap = StrokeCap.Round)); return }
        "synthwave" -> { drawPath(path, tcolor(T, alpha, 0.7f), style = Stroke(width = 9f)); drawPath(path, tcolor(T, alpha, 2.2f), style = Stroke(width = 2.5f)); return }
    }
    // Default: the hovered thread is a 2 dp stroke with 4 dp dashes and 7 dp gaps that move with
    // the phase, while idle threads are a solid 1.2 dp line.
    val c = tcolor(T, alpha, 1f)
    drawPath(path, c, style = if (hovered) Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 7.dp.toPx()), -dashPhase)) else Stroke(width = 1.2.dp.toPx()))
}

// thread color: the accent at alpha * m, clamped to 0..1
private fun tcolor(T: HubTheme, alpha: Float, m: Float): Color =
    T.accent.copy(alpha = (alpha * m).coerceIn(0f, 1f))
