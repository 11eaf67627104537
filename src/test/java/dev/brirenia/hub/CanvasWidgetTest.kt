/*
 * Robolectric tests for the canvas widget. It pulls /api/canvas-layouts with the saved login,
 * draws one panel of the active layout per page into a bitmap, and reacts to next, previous,
 * refresh and open zones. In legacy graphics mode the drawn pixels can't be inspected, so
 * TextNotingCanvas writes each drawn text into the bitmap's description. redraw runs an action,
 * waits for a new bitmap object, and returns that description. The dispatcher serves whatever JSON
 * `layouts` holds when the request arrives, so a test can change the content between taps.
 */
package dev.brirenia.hub

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmap
import org.robolectric.shadows.ShadowLegacyCanvas

/** The legacy canvas, which also notes each text it draws in its bitmap's description. */
@Implements(Canvas::class)
class TextNotingCanvas : ShadowLegacyCanvas() {
    /**
     * Calls super first so the legacy shadow keeps its own record. The brackets let assertDrawn
     * match whole texts, so "[Alpha]" won't match inside "[Alphabet]".
     */
    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        super.drawText(text, x, y, paint)
        appendDescription("[$text]")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [TextNotingCanvas::class])
class CanvasWidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val awm = AppWidgetManager.getInstance(app)
    private val server = MockWebServer()
    private val base by lazy { server.url("/").toString().trimEnd('/') }
    /**
     * Read by the dispatcher on every request; tests reassign it before a refresh to change what
     * the widget gets.
     */
    private var layouts = ""
    /**
     * The widget id bound in place; it also keys the saved page as "cw_page_7".
     */
    private val id = 7

    @Before fun place() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/canvas-layouts") MockResponse().setBody(layouts) else MockResponse().setResponseCode(404)
        }
        // Robolectric hands an explicit APPWIDGET_UPDATE to every receiver that filters on the
        // action; the system gives it to the named provider only.
        shadowOf(app).getReceiversForIntent(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
            .filterIsInstance<HubWidgetProvider>().forEach { app.unregisterReceiver(it) }
        // Binding the id to CanvasWidgetProvider gives getViewFor a view to return for it.
        shadowOf(awm).bindAppWidgetId(id, ComponentName(app, CanvasWidgetProvider::class.java))
    }

    @After fun stop() = server.shutdown()

    private fun signIn() = HubConfig(app).run { baseUrl = base; user = "hubuser"; pass = "secret" }

    /**
     * Each title doubles as the panel id, with a text spec "of <title>". panels("A", "B") gives
     * {"htmlPanels":[{…"A"…},{…"B"…}]}.
     */
    private fun panels(vararg titles: String) =
        titles.joinToString(",", """{"htmlPanels":[""", "]}") { """{"id":"$it","title":"$it","spec":{"c":"text","text":"of $it"}}""" }

    /**
     * Null until the widget has rendered, or when the image view holds no bitmap.
     */
    private fun image(): Bitmap? =
        (shadowOf(awm).getViewFor(id)?.findViewById<ImageView>(R.id.canvas_img)?.drawable as? BitmapDrawable)?.bitmap

    /** Runs [action] and waits for the widget's next image; returns the texts drawn on it. */
    private fun redraw(action: () -> Unit): String {
        val before = image()
        action()
        // An identity check: it waits for a different bitmap object, so a redraw with unchanged
        // texts still counts.
        idleUntil { image().let { it != null && it !== before } }
        return Shadow.extract<ShadowBitmap>(image()).description
    }

    private fun update() = redraw {
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, CanvasWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    private fun tap(zone: Int) = redraw { shadowOf(awm).getViewFor(id).findViewById<View>(zone)!!.performClick() }

    private fun page() = app.getSharedPreferences("hub", Context.MODE_PRIVATE).getInt("cw_page_$id", 0)

    private fun assertDrawn(drawn: String, vararg texts: String) = texts.forEach { assertTrue(drawn, "[$it]" in drawn) }

    private fun open(): Intent {
        shadowOf(awm).getViewFor(id).findViewById<View>(R.id.zone_open)!!.performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun widgetShowsTheActiveLayoutPageByPageAndOpensTheCanvas() {
        signIn()
        layouts = """{"index":{"activeId":"work"},"layouts":{"home":${panels("Garden")},"work":${panels("Alpha", "Beta", "Gamma")}}}"""
        assertDrawn(update(), "Alpha", "‹  1/3  ›")
        val pull = server.takeRequest()
        assertEquals("GET /api/canvas-layouts", "${pull.method} ${pull.path}")
        assertTrue(pull.getHeader("Authorization")!!.startsWith("Basic "))

        assertDrawn(tap(R.id.zone_next), "Beta", "‹  2/3  ›")
        // The saved page is zero based: the second page is stored as 1.
        assertEquals(1, page())
        layouts = layouts.replace("Beta", "Delta")
        // Refresh refetches the layouts but keeps the page, so the renamed panel shows at 2/3.
        assertDrawn(tap(R.id.zone_refresh), "Delta", "‹  2/3  ›")

        // the body opens the web canvas in a Custom Tab, or the Sandbox app once it is installed
        val web = open()
        assertEquals(Intent.ACTION_VIEW to "$base/sandbox", web.action to web.dataString)
        assertTrue(web.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The open zone switches to the app only after refresh rebuilds the widget's click
        // intents.
        val sandbox = installSandbox(app)
        tap(R.id.zone_refresh)
        assertEquals(sandbox, open().component)
    }

    @Test
    fun aMissingOrStaleActiveIdShowsTheFirstLayout() {
        signIn()
        val both = """"layouts":{"home":${panels("Garden", "Shed")},"work":${panels("Alpha")}}"""
        // The unknown activeId falls back to the first layout, "home".
        layouts = """{"index":{"activeId":"gone"},$both}"""
        assertDrawn(update(), "Garden", "‹  1/2  ›")
        layouts = "{$both}"
        assertDrawn(tap(R.id.zone_refresh), "Garden", "‹  1/2  ›")
        layouts = """{"index":{"activeId":"gone"},"layouts":{}}"""
        assertDrawn(tap(R.id.zone_refresh), "no canvas spaces yet")
    }

    @Test
    fun pagesWrapBothWays() {
        signIn()
        layouts = """{"layouts":{"work":${panels("Alpha", "Beta", "Gamma")}}}"""
        update()
        assertDrawn(tap(R.id.zone_prev), "Gamma", "‹  3/3  ›")
        // The stored page is not wrapped: it stays -1 and is drawn as 3/3.
        assertEquals(-1, page())
        repeat(3) { tap(R.id.zone_next) }
        // -1 plus three nexts is 2, the third page.
        assertEquals(2, page())
        assertDrawn(tap(R.id.zone_next), "Alpha", "‹  1/3  ›")
    }

    @Test
    fun withoutPasswordOrServerItSaysSo() {
        layouts = """{"layouts":{"work":${panels("Alpha")}}}"""
        assertDrawn(update(), "set the sandbox password in the hub app ⚙")
        // Without a password, no request is made.
        assertEquals(0, server.requestCount)
        signIn()
        server.shutdown()
        // With the server gone, the fetch fails and the widget asks for a retry.
        assertDrawn(tap(R.id.zone_refresh), "unreachable — tap ⟳ to retry")
    }
}
