package dev.brirenia.hub

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Installs a launchable Sandbox app (dev.brirenia.sandbox); returns its launcher activity. */
fun installSandbox(app: Application) = ComponentName("dev.brirenia.sandbox", "dev.brirenia.sandbox.Main").also {
    shadowOf(app.packageManager).addActivityIfNotPresent(it)
    shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

@RunWith(RobolectricTestRunner::class)
class HubWidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val base by lazy { server.url("/").toString().trimEnd('/') }

    @After fun stop() = server.shutdown()

    private fun signIn() = HubConfig(app).run { baseUrl = base; user = "hubuser"; pass = "secret" }

    /** Places the widget as a launcher does (APPWIDGET_UPDATE to the provider); returns its view. */
    private fun placeWidget(): View {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        return awm.getViewFor(awm.createWidget(HubWidgetProvider::class.java, R.layout.widget_hub))
    }

    /** Taps a cell: the host fires the PendingIntent the cell carries. */
    private fun click(widget: View, cell: Int) {
        widget.findViewById<View>(cell)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(widget: View, cell: Int): Intent? = click(widget, cell).let { shadowOf(app).nextStartedActivity }

    private fun awaitActivity(): Intent {
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun widgetShowsTheHeroAndEachCellOpensItsNode() {
        val sandbox = installSandbox(app)
        signIn()
        server.enqueue(MockResponse().setBody("""{"token":"t1"}"""))
        val widget = placeWidget()

        val hero = (widget.findViewById<ImageView>(R.id.widget_bg)!!.drawable as BitmapDrawable).bitmap
        assertEquals(320 to 420, hero.width to hero.height) // no size options yet: 320×420 dp at mdpi
        val cells = listOf(R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8)
        cells.forEach { assertTrue(widget.findViewById<View>(it)!!.hasOnClickListeners()) }

        // top-left is Zen, the centre the hub itself, top-right the installed Sandbox app
        val zen = tap(widget, R.id.cell0)!!
        assertEquals(MainActivity::class.java.name to true, zen.component?.className to zen.getBooleanExtra("open_zen", false))
        val hub = tap(widget, R.id.cell4)!!
        assertEquals(MainActivity::class.java.name to false, hub.component?.className to hub.hasExtra("open_zen"))
        assertEquals(sandbox, tap(widget, R.id.cell2)!!.component)

        // top-centre, The Button: a broadcast to the provider, which trades the login for an
        // SSO token and opens the hand-off url in a Custom Tab
        click(widget, R.id.cell1)
        val tab = awaitActivity()
        assertEquals(Intent.ACTION_VIEW to "$base/sso/consume?token=t1&next=" + Uri.encode("https://hub.example/button/"),
            tab.action to tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertTrue(tab.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val token = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("POST /sso/token", "${token.method} ${token.path}")
    }

    @Test
    fun openDropsUrlsThatAreNoNodesAndSoonToasts() {
        signIn()
        // the one request expected, slowed so that a wrongly opened url would land first
        server.enqueue(MockResponse().setBody("""{"token":"t2"}""").setBodyDelay(300, TimeUnit.MILLISECONDS))
        val widget = placeWidget()
        // an url on the hub's own host that is no node's, then the Nihongo cell (bottom-left)
        app.sendBroadcast(Intent("dev.brirenia.hub.widget.OPEN").setClass(app, HubWidgetProvider::class.java).putExtra("url", "https://hub.example/admin/"))
        click(widget, R.id.cell6)
        val tab = awaitActivity()
        assertEquals("$base/sso/consume?token=t2&next=" + Uri.encode("https://nihongo.hub.example"), tab.dataString)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, server.requestCount)

        app.sendBroadcast(Intent("dev.brirenia.hub.widget.SOON").setClass(app, HubWidgetProvider::class.java).putExtra("title", "Vault"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Vault — soon™", ShadowToast.getTextOfLatestToast())
    }
}
