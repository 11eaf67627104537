/*
 * Tests for the floating ball overlay and its chat. The hub's ball toggle either sends the user to
 * the overlay permission screen or records a start of OverlayBallService. The test builds the
 * service from that recorded intent, and the service adds a ComposeView bubble window. Tapping the
 * bubble swaps it for a ring of nodes, and a long press opens a chat that loads history, posts
 * messages and follows a server-sent event stream. The after hook destroys the service only while
 * OverlayBallService.running is set, then closes the hub and stops the server.
 */
package dev.brirenia.hub

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayBallTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * The text that picks the ring's window out of the several composition roots.
     */
    private val ringHint = "tap the ball to talk to the overseer"

    private var hub: ActivityScenario<MainActivity>? = null
    private var ball: ServiceController<OverlayBallService>? = null

    @After fun stop() {
        // Guarded because a test that stops the ball has already destroyed the service.
        if (OverlayBallService.running) ball?.destroy()
        hub?.close()
        server.shutdown()
    }

    private fun launchHub() {
        // the hub animates every frame: the test moves the clock itself
        compose.mainClock.autoAdvance = false
        hub = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        frames()
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Only create() is driven; the intent is null when a test starts the ball directly rather than
     * through the hub.
     */
    private fun startBall(intent: Intent? = null) =
        Robolectric.buildService(OverlayBallService::class.java, intent).create().also { ball = it }

    private fun frames(ms: Long = 100) = compose.mainClock.advanceTimeBy(ms)

    /**
     * Views added through the window manager, limited to ComposeViews: the bubble and ring
     * windows.
     */
    private fun overlays() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<ComposeView>()

    /**
     * The composition root whose subtree holds the hint; the hub activity and the bubble are other
     * roots.
     */
    private fun ring() = compose.onNode(isRoot() and hasAnyDescendant(hasText(ringHint)))

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun signIn() = HubConfig(app).run { baseUrl = server.url("/").toString().trimEnd('/'); user = "u"; pass = "p" }

    /**
     * Formats payloads as server-sent events: events("a", "b") gives "data: a\n\ndata: b\n\n".
     */
    private fun events(vararg json: String) =
        MockResponse().setBody(json.joinToString("") { "data: $it\n\n" })

    @Test
    fun ballWithoutTheOverlayPermissionAsksForIt() {
        launchHub()
        compose.onNodeWithText("◌ ball").performClick()
        frames()
        assertEquals("allow BRIRENIA Hub to display over other apps, then tap again", ShadowToast.getTextOfLatestToast())
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:dev.brirenia.hub", ask.action to ask.dataString)
        // Without the permission, no service start is recorded.
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText("◌ ball").assertExists()
    }

    @Test
    fun ballFromTheHubFloatsOpensNodesAndTheChatAndStops() {
        ShadowSettings.setCanDrawOverlays(true)
        launchHub()
        compose.onNodeWithText("◌ ball").performClick()
        frames()
        compose.onNodeWithText("◉ ball").assertExists()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action) // notifications
        // Robolectric only records the start; startBall builds the service from this intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(OverlayBallService::class.java.name, start.component?.className)
        val service = startBall(start)
        assertTrue(OverlayBallService.running)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val bubble = overlays().single()
        // The bubble is added as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (bubble.layoutParams as WindowManager.LayoutParams).type)
        frames()

        // a tap on the bubble opens the ring; a tap on the top node opens The Button
        val bubbleRoot = compose.onNode(isRoot() and !hasAnyDescendant(hasText("◉ ball")))
        bubbleRoot.performTouchInput { click() }
        frames()
        // The ring replaces the bubble: the bubble window leaves the window manager.
        assertTrue(shown(ringHint) && bubble !in overlays())
        // Node 0's spot on the ring: 46% of the height minus a radius of 30% of the height, capped
        // at 265 dp.
        ring().performTouchInput { click(Offset(width / 2f, height * 0.46f - min(height * 0.30f, 265.dp.toPx()))) }
        frames(300)
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://hub.example/button/", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(shown(ringHint))
        // Opening a node closes the ring and leaves a single overlay.
        assertEquals(1, overlays().size)

        // the bubble, then the ball: the chat, which without a password points to the settings
        bubbleRoot.performTouchInput { click() }
        frames()
        // The ring's centre, the ball itself, opens the chat.
        ring().performTouchInput { click(Offset(width / 2f, height * 0.46f)) }
        frames()
        compose.onNodeWithText("no sandbox credentials yet").assertExists()
        compose.onNodeWithText("open settings").performClick()
        frames()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, settings.component?.className)
        assertTrue(settings.getBooleanExtra("open_settings", false))
        assertFalse(shown("no sandbox credentials yet"))

        // the hub's toggle again stops the service, which takes its window away
        compose.onNodeWithText("◉ ball").performClick()
        frames()
        // The stop is only recorded, so the test destroys the service itself to check that the
        // window is removed.
        assertEquals(OverlayBallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(overlays().isEmpty())
        assertFalse(OverlayBallService.running)
        compose.onNodeWithText("◌ ball").assertExists()
    }

    @Test
    fun chatShowsTheHistoryPostsWhatIsTypedAndStreamsTheReply() {
        // The first stream's answer waits up to 10 s for the POST, so the reply streams in only
        // after the message is sent.
        val posted = CountDownLatch(1)
        // Atomic because the dispatcher runs on the server's threads.
        val streams = AtomicInteger()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/overseer/history?limit=40" ->
                    MockResponse().setBody("""{"turns":[{"userText":"hi","overseerText":"hello ana","username":"ana"}]}""")
                "/api/overseer/message" -> MockResponse().setBody("""{"ok":true}""").also { posted.countDown() }
                "/api/overseer/stream" -> when (streams.incrementAndGet()) {
                    // the reply to the posted message streams in; the next stream (3 s later) ends it
                    1 -> events("""{"type":"turn_start","username":"hubuser","turn":{"user":"ping"}}""",
                        """{"type":"stage","stage":"thinking"}""",
                        """{"type":"assistant_delta","text":"po"}""", """{"type":"assistant_delta","text":"ng"}""")
                        .also { posted.await(10, TimeUnit.SECONDS) }
                    2 -> events("""{"type":"assistant_text","cleanText":"pong!"}""",
                        """{"type":"turn_end","assistantText":"pong"}""", """{"type":"stage","stage":"done"}""")
                    else -> MockResponse()
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        signIn()
        startBall()
        compose.onRoot().performTouchInput { longClick() } // a long-press on the bubble opens the chat
        idleUntil { shown("[ana] hi") && shown("hello ana") }

        compose.onNode(hasSetTextAction()).performTextInput("ping")
        compose.onNodeWithText("➤").performClick()
        idleUntil { shown("[hubuser] ping") && shown("pong") && shown("thinking") }
        // Skips the history and stream requests until the POST turns up.
        val post = generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }.first { it.method == "POST" }
        assertEquals("/api/overseer/message" to """{"text":"ping"}""", post.path to post.body.readUtf8())
        idleUntil { shown("pong!") && shown("done") }
        // The final cleanText "pong!" replaced the streamed "po" + "ng".
        assertFalse(shown("pong"))
    }

    @Test
    fun chatShowsWhatFailsAndSendsNothingEmpty() {
        // Synchronized because the dispatcher thread adds entries while the test reads them.
        val posts = Collections.synchronizedList(mutableListOf<String>())
        var streams = 0
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/overseer/message" -> MockResponse().setResponseCode(500).also { posts += request.body.readUtf8() }
                "/api/overseer/stream" ->
                    if (streams++ == 0) events("""{"type":"error","message":"overseer down"}""") else MockResponse()
                else -> MockResponse().setResponseCode(500)
            }
        }
        signIn()
        startBall()
        compose.onRoot().performTouchInput { longClick() }
        // History falls to the 500 branch, and its path appears in the message.
        idleUntil { shown("couldn't load history: HTTP 500 on /api/overseer/history?limit=40") && shown("⚠ overseer down") }

        // Clicking send with an empty field must post nothing; posts ends with a single entry.
        compose.onNodeWithText("➤").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("ping")
        compose.onNodeWithText("➤").performClick()
        idleUntil { shown("send failed: HTTP 500") }
        assertEquals(listOf("""{"text":"ping"}"""), posts.toList())
    }
}
