/*
 * Tests for the hub's main screen: the initial screen, tapping a node on the ellipse, the SSO
 * hand-off that trades the saved login for a one-shot token, the settings form and theme chips,
 * and the update pill driven by the app-versions manifest. launch starts MainActivity with its
 * Compose clock paused and with each given name set as a true boolean extra. tap clicks, advances
 * the clock and idles the main looper, so a click's effects settle before the assertions.
 */
package dev.brirenia.hub

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HubScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun launch(vararg extras: String): ActivityScenario<MainActivity> {
        // the hub animates every frame: the test moves the clock itself
        compose.mainClock.autoAdvance = false
        val intent = Intent(app, MainActivity::class.java)
        // Each name becomes a true boolean extra; for example, "open_settings" opens the settings
        // at start.
        extras.forEach { intent.putExtra(it, true) }
        return ActivityScenario.launch<MainActivity>(intent).also { compose.mainClock.advanceTimeBy(100) }
    }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.mainClock.advanceTimeBy(100)
        // Runs work that the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsOnTheHub() {
        launch()
        listOf("BRIRENIA", "HUB", "⇪ apps", "◌ ball").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun tappingANodeOpensItsUrl() {
        launch()
        // node 0 (The Button) sits at the top of the ellipse
        val root = compose.onRoot().fetchSemanticsNode().size
        val density = app.resources.displayMetrics.density
        val top = root.height * 0.52f - minOf(root.height * 0.31f, 300 * density)
        compose.onRoot().performTouchInput { click(androidx.compose.ui.geometry.Offset(root.width / 2f, top)) }
        compose.mainClock.advanceTimeBy(500)
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://hub.example/button/"), started.data)
    }

    @Test
    fun ssoHandOffTradesTheLoginForAOneShotToken() {
        val server = MockWebServer().apply { start() }
        // Saved with the trailing slash trimmed, so the expected url below joins paths with a
        // single slash.
        HubConfig(app).apply { baseUrl = server.url("/").toString().trimEnd('/'); user = "ann"; pass = "pw" }
        val base = HubConfig(app).baseUrl
        server.enqueue(MockResponse().setBody("""{"token":"t1"}"""))
        // The token from /sso/token goes into /sso/consume, with the target passed url-encoded as
        // next.
        assertEquals("$base/sso/consume?token=t1&next=${Uri.encode("https://hub.example/civ/")}",
            ssoHandoffUrl(app, "https://hub.example/civ/"))
        val req = server.takeRequest()
        assertEquals("/sso/token", req.path)
        assertEquals(okhttp3.Credentials.basic("ann", "pw"), req.getHeader("Authorization"))
        // a 401 and an empty token fall back to the plain url
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals("https://nihongo.hub.example", ssoHandoffUrl(app, "https://nihongo.hub.example"))
        server.enqueue(MockResponse().setBody("""{"token":""}"""))
        assertEquals("https://hub.example/duel/", ssoHandoffUrl(app, "https://hub.example/duel/"))
        // other hosts never see the login
        assertEquals("https://tube.example", ssoHandoffUrl(app, "https://tube.example"))
        // xhub.example only ends with the same text and is not a subdomain of hub.example, so no
        // token is asked for.
        assertEquals("https://xhub.example/", ssoHandoffUrl(app, "https://xhub.example/"))
        // Three token calls only: civ, nihongo and duel, all on hub hosts.
        assertEquals(3, server.requestCount)
        server.shutdown()
    }

    @Test
    fun settingsSaveStoresAndCloseDiscards() {
        launch("open_settings")
        compose.onNodeWithText("hub settings").assertExists()
        val fields = compose.onAllNodes(hasSetTextAction())
        // The text fields appear in the order base url, user, password.
        fields[0].performTextReplacement("http://127.0.0.1:8088")
        fields[1].performTextReplacement("ann")
        fields[2].performTextReplacement("pw")
        tap("save")
        compose.onNodeWithText("hub settings").assertDoesNotExist()
        HubConfig(app).run { assertEquals(listOf("http://127.0.0.1:8088", "ann", "pw"), listOf(baseUrl, user, pass)) }

        // through the app manager's ⚙ this time; "close" keeps what was saved
        tap("⇪ apps")
        tap("⚙")
        // The second field is the user; close must not save the change.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("bob")
        tap("close")
        assertEquals("ann", HubConfig(app).user)
    }

    @Test
    fun themeChipPersistsTheTheme() {
        launch("open_settings")
        // the chips may be scrolled or clipped out of a small screen: click through semantics
        compose.onNodeWithText("washi").performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(100)
        assertEquals("washi", HubConfig(app).theme)
    }

    @Test
    fun updatePillShowsForANewerHubBuildOnly() {
        val server = fixedHostServer()
        try {
            // the installed build is versionCode 1 (the manifest's): an equal or missing entry gives no update
            server.enqueue(MockResponse().setBody("""{"hub":{"versionCode":1,"apk":"a.apk"}}"""))
            assertNull(runBlocking { checkForUpdate(app, "hub") })
            // The manifest request carries updates.example as its Host header, even though the
            // local server answers it.
            assertEquals("updates.example", server.takeRequest().getHeader("Host"))
            server.enqueue(MockResponse().setBody("""{"sandbox":{"versionCode":9,"apk":"a.apk"}}"""))
            // A manifest without a hub entry gives no update either.
            assertNull(runBlocking { checkForUpdate(app, "hub") })
            // This response is queued for the check that the launched hub makes itself.
            server.enqueue(MockResponse().setBody("""{"hub":{"versionCode":2,"apk":"https://hub.example/hub-2.apk"}}"""))
            launch()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("update ⬇").fetchSemanticsNodes().isNotEmpty() }
            tap("update ⬇")
            idleUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(Uri.parse("https://hub.example/hub-2.apk"), shadowOf(app).nextStartedActivity.data)
        } finally { server.shutdown() }
    }
}
