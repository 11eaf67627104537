/*
 * Robolectric and Compose tests for the hub's app manager and the helpers behind it: the app list
 * scan, what a row tap does for each kind of app, APK download and install, the signed-in check,
 * and removal of leftover update files when the hub starts. The UI tests launch MainActivity with
 * the Compose clock paused, open the list through "⇪ apps", and then step the clock until the
 * expected text appears. Network answers come from a MockWebServer kept in `server`, which the
 * after hook shuts down. Tests that never call serve run with no server at all, so they exercise
 * the fallback paths. Started activities are cleared after the list opens, so each assertion sees
 * only intents caused by the test's own taps.
 */
package dev.brirenia.hub

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Tall enough for every row of the app list to be composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class AppManagerTest {
    /**
     * The rule is created empty because each test launches the activity itself through
     * ActivityScenario; the rule then finds the composition that the launched activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null unless a test created a server; stopServer shuts down whichever server was stored and
     * does nothing otherwise.
     */
    private var server: MockWebServer? = null

    // FileProvider keeps each authority's roots in a static map: drop the previous test's cache dir
    @Before fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @After fun stopServer() { server?.shutdown() }

    /** hub.example / updates.example answering [routes] by path, 404 otherwise. */
    private fun serve(vararg routes: Pair<String, () -> MockResponse>) {
        server = fixedHostServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    routes.toMap()[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
    }

    /**
     * Returns a factory rather than a response, so serve can build a new MockResponse for each
     * request.
     */
    private fun json(body: String): () -> MockResponse = { MockResponse().setBody(body) }

    /**
     * Each poll moves the paused clock on by 32 ms before checking. autoAdvance is off, so without
     * this step the recompositions that the check waits for would never happen.
     */
    private fun waitFor(done: () -> Boolean) = idleUntil { compose.mainClock.advanceTimeBy(32); done() }

    /**
     * Returns a count rather than asserting, so callers can require exactly one match, or zero.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Starts on the hub and taps "⇪ apps" until the list is scanned. */
    private fun openApps() {
        compose.mainClock.autoAdvance = false   // the hub animates every frame
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // One 100 ms step composes the first frame, so the "⇪ apps" node exists before it is
        // clicked.
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("⇪ apps").performClick()
        // The Sandbox row appearing marks the end of the scan.
        waitFor { shown("Sandbox") > 0 }
        // Drops anything started during launch, so later nextStarted calls return only what the
        // test's taps start.
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Registers dev.brirenia.sandbox with longVersionCode 2 and a launcher activity. Scans
     * therefore see it installed at version 2, and a row tap can resolve its launch intent. Unlike
     * installSandbox(app), this also installs a PackageInfo.
     */
    private fun installSandbox() {
        val pkg = "dev.brirenia.sandbox"
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = 2; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Waits because starts follow asynchronous work such as downloads. It then consumes the
     * intent, so the next call returns the one after it.
     */
    private fun nextStarted(): Intent {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun apkRowDownloadsShowingItsPercentThenStartsTheInstaller() {
        // A 300 000 byte patterned body lets the byte comparison catch truncation or reordering.
        // Throttled to 64 KiB per 150 ms, it arrives in five chunks (300000 / 65536 ≈ 4.6), about
        // 750 ms in all, which gives the row time to show a partial percent.
        val apk = ByteArray(300_000) { it.toByte() }
        serve("/app-versions.json" to json("""{"sandbox":{"versionCode":3,"apk":"https://hub.example/sb-3.apk"}}"""),
            "/sb-3.apk" to { MockResponse().setBody(Buffer().write(apk)).throttleBody(64 * 1024, 150, TimeUnit.MILLISECONDS) },
            "/sso/verify" to { MockResponse() })
        HubConfig(app).pass = "pw"
        openApps()
        // Each label must appear exactly once; passing the label as the message names the one that
        // failed.
        listOf("BRIRENIA Hub", "The Button", "Zen", "inside the hub app", "◌ install").forEach { assertEquals(it, 1, shown(it)) }
        waitFor { shown("✓ signed in as hubuser") == 1 }
        compose.onNodeWithText("Sandbox").performClick()
        // The regex accepts 1% to 99% only, because "0%" fails the leading [1-9] and "100%" has
        // three digits. The wait therefore ends only while the download is part way.
        waitFor {
            compose.onAllNodes(SemanticsMatcher("part way") { n ->
                n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("[1-9]\\d?%").matches(it.text) }
            }).fetchSemanticsNodes().isNotEmpty()
        }
        val install = nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content uri points at the cache file update-sandbox.apk that the next assertions
        // read, exposed under the fileprovider authority's "updates" path.
        assertEquals("content://dev.brirenia.hub.fileprovider/updates/update-sandbox.apk", install.dataString)
        // The package installer can read the content uri only if read permission is granted on the
        // intent.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "update-sandbox.apk").readBytes())
    }

    @Test
    fun failedDownloadOpensTheApkUrlInstead() {
        openApps()   // no server: no manifest, and the node's own APK url can't be fetched
        compose.onNodeWithText("Sandbox").performClick()
        val open = nextStarted()
        assertEquals(Intent.ACTION_VIEW, open.action)
        // With the download failed, the tap opens the node's own APK url, and the row afterwards
        // returns to "◌ install".
        assertEquals("https://hub.example/hub-sandbox.apk", open.dataString)
        waitFor { shown("◌ install") == 1 }
    }

    @Test
    fun installAllDoesEveryActionableApkInTurn() {
        // Hub versionCode 99 is newer than the installed build, and the sandbox is not installed,
        // so both rows are actionable and the button shows the count 2.
        serve("/app-versions.json" to json("""{"hub":{"versionCode":99,"apk":"https://hub.example/hub.apk"},"sandbox":{"versionCode":3,"apk":"https://hub.example/sb.apk"}}"""),
            "/hub.apk" to json("hub"), "/sb.apk" to json("sandbox"))
        openApps()
        compose.onNodeWithText("⬇ install/update all APKs (2)").performClick()
        // Waiting for the last file and for the button to show its label again marks the end of
        // the run.
        waitFor { File(app.cacheDir, "update-sandbox.apk").exists() && shown("⬇ install/update all APKs (2)") == 1 }
        val started = List(2) { shadowOf(app).nextStartedActivity }.reversed()   // most recent comes first
        // Hub then sandbox, in that order, shows that the installers were started one after
        // another.
        assertEquals(listOf("update-hub.apk", "update-sandbox.apk"), started.map { it.data!!.lastPathSegment })
        // Each cache file holds its own route's body, so neither download overwrote the other.
        assertEquals(listOf("hub", "sandbox"), listOf("hub", "sandbox").map { File(app.cacheDir, "update-$it.apk").readText() })
    }

    @Test
    fun rowTapsFollowTheirKind() {
        installSandbox()
        openApps()
        compose.onNodeWithText("Sandbox").performClick()            // installed APK: its app
        assertEquals("dev.brirenia.sandbox", nextStarted().component?.packageName)
        compose.onNodeWithText("Zen").performClick()                // built-in: a toast
        assertEquals("Zen is built into the hub app", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("The Button").performClick()         // PWA not installed: a toast, then its url
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("opening The Button"))
        assertEquals("https://hub.example/button/", nextStarted().dataString)
    }

    @Test
    fun headerRescansOpensTheHubSettingsAndGoesBack() {
        openApps()
        assertEquals(1, shown("✓ open"))      // the hub; the sandbox isn't installed yet
        installSandbox()
        // ⟳ rescans; the sandbox installed after the first scan now shows "✓ open", making two.
        compose.onNodeWithText("⟳").performClick()
        waitFor { shown("✓ open") == 2 }
        compose.onNodeWithText("⚙").performClick()
        waitFor { shown("hub settings") == 1 }
        compose.onNodeWithText("close").performClick()
        // Back on the hub after close; reopening the list leads to the "‹ hub" control that
        // returns.
        compose.onNodeWithText("⇪ apps").performClick()
        waitFor { shown("‹ hub") == 1 }
        compose.onNodeWithText("‹ hub").performClick()
        waitFor { shown("⇪ apps") == 1 }
    }

    @Test
    fun updateAvailableAndNeedsActionFollowTheVersions() {
        // Baseline: an installed APK at version 2, a manifest at 3 and an APK url, so both flags
        // are true.
        val row = AppRow("a", "A", "·", Color.Red, AppKind.APK, null, installed = true, installedVersion = 2, latestVersion = 3, apkUrl = "u")
        assertTrue(row.updateAvailable && row.needsAction)
        // An equal version, a missing latest or installed version, and the PWA and built-in kinds
        // each turn both flags off.
        listOf(row.copy(latestVersion = 2), row.copy(latestVersion = null), row.copy(installedVersion = null),
            row.copy(kind = AppKind.PWA), row.copy(kind = AppKind.BUILTIN)).forEach { assertFalse(it.toString(), it.updateAvailable || it.needsAction) }
        with(row.copy(apkUrl = null)) { assertTrue(updateAvailable); assertFalse(needsAction) }   // nothing to fetch
        // Not installed but fetchable: it needs action (an install) without counting as an update.
        with(row.copy(installed = false, installedVersion = null)) { assertFalse(updateAvailable); assertTrue(needsAction) }
        assertFalse(row.copy(installed = false, apkUrl = null).needsAction)
    }

    @Test
    fun scanListsTheHubThenEveryNodeWithVersionsOnlyFromAManifest() = runBlocking {
        installSandbox()
        // The hub comes first, then each node in a fixed order; both scans must give exactly these
        // keys.
        val keys = listOf("hub", "the-button", "sandbox", "wetube", "chronos", "hero-duel", "nihongo", "cookbook", "zen", "finance", "particles")
        val bare = scanApps(app)                                     // server not running
        assertEquals(keys, bare.map { it.key })
        assertTrue(bare.all { it.latestVersion == null })
        // Index 0 is the hub (APK), 1 the-button (PWA), 2 sandbox (APK) and 8 zen (built in).
        assertEquals(listOf(AppKind.APK, AppKind.PWA, AppKind.APK, AppKind.BUILTIN), listOf(0, 1, 2, 8).map { bare[it].kind })
        // Without a manifest, the installed version comes from installSandbox's longVersionCode 2
        // and the APK url from the node's own default.
        with(bare[2]) { assertEquals(listOf(true, 2L, "https://hub.example/hub-sandbox.apk"), listOf(installed, installedVersion, apkUrl)) }
        serve("/app-versions.json" to json("""{"hub":{"versionCode":7},"sandbox":{"versionCode":5,"apk":"https://hub.example/sb-5.apk"}}"""))
        val rows = scanApps(app)
        assertEquals(keys, rows.map { it.key })
        // The hub gets latestVersion 7 from the manifest, but its apkUrl stays null because its
        // entry has no apk.
        assertEquals(listOf(7L, null), listOf(rows[0].latestVersion, rows[0].apkUrl))
        // Version 5 is above the installed 2, and the manifest's url replaces the default.
        with(rows[2]) { assertEquals(listOf(5L, "https://hub.example/sb-5.apk", true), listOf(latestVersion, apkUrl, updateAvailable)) }
    }

    @Test
    fun signedInFollowsSsoVerifyWithTheSavedLogin() = runBlocking {
        // The queued responses are used in order: the first check gets 200 and the next gets 401.
        val s = MockWebServer().apply { enqueue(MockResponse()); enqueue(MockResponse().setResponseCode(401)); start() }
        server = s
        val cfg = HubConfig(app)
        // Trimming the trailing slash lets the check append "/sso/verify" without a double slash.
        cfg.baseUrl = s.url("/").toString().trimEnd('/'); cfg.user = "ann"
        assertNull(checkSignedIn(app))                               // no password: not even asked
        assertEquals(0, s.requestCount)
        cfg.pass = "pw"
        assertEquals("ann", checkSignedIn(app))
        // The saved user and password go out as HTTP Basic credentials.
        with(s.takeRequest()) { assertEquals("/sso/verify", path); assertEquals(Credentials.basic("ann", "pw"), getHeader("Authorization")) }
        assertNull(checkSignedIn(app))                               // 401
    }

    @Test
    fun startingTheHubDeletesStaleUpdateApks() {
        // Only names of the form update-*.apk should go: "hub.apk" lacks the prefix and
        // "update-notes.txt" lacks the .apk suffix.
        val files = listOf("update-sandbox.apk", "update-hub.apk", "hub.apk", "update-notes.txt").map { File(app.cacheDir, it).apply { writeText("x") } }
        // Only create() is driven, so the deletion has already happened by the time onCreate
        // returns.
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(listOf(false, false, true, true), files.map { it.exists() })
    }
}
