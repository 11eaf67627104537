/*
 * Tests OverseerClient against a MockWebServer: re-login and a single retry on 401, parsing of the
 * history endpoint, splitting of a server-sent event stream, and ending the stream's reader thread
 * on cancel. Before each test, the shared HubConfig is pointed at the server and given
 * credentials, and the client reads it from there. Responses are queued in the order the client is
 * expected to make its requests.
 */
package dev.brirenia.hub

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import okhttp3.Credentials
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverseerClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val cfg = HubConfig(app)
    private val client = OverseerClient(cfg)

    /**
     * server.url("/") ends in a slash, so it is trimmed and the base URL holds the server's root
     * without one.
     */
    @Before fun signIn() = cfg.run { baseUrl = server.url("/").toString().trimEnd('/'); user = "hubuser"; pass = "secret" }

    @After fun stop() = server.shutdown()

    /**
     * Wraps turn objects in the {"turns":[...]} envelope that history() reads.
     */
    private fun turns(json: String) = MockResponse().setBody("""{"turns":[$json]}""")

    @Test
    fun a401LogsInAgainAndRetriesOnceWithTheSessionCookie() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().addHeader("Set-Cookie", "other=1").addHeader("Set-Cookie", "sandbox_session=abc; Path=/; HttpOnly"))
        server.enqueue(turns("""{"userText":"hi","overseerText":"yo","username":"ana"}"""))
        assertEquals(listOf(OverseerTurn("hi", "yo", "ana")), client.history())
        // Skips the first request, the one answered with 401.
        server.takeRequest()
        val login = server.takeRequest()
        assertEquals("POST /auth/login", "${login.method} ${login.path}")
        assertEquals(Credentials.basic("hubuser", "secret"), login.getHeader("Authorization"))
        assertEquals("""{"username":"hubuser","password":"secret"}""", login.body.readUtf8())
        // Of the two cookies, only the sandbox_session value is sent back, without its Path and
        // HttpOnly attributes.
        assertEquals("sandbox_session=abc", server.takeRequest().getHeader("Cookie"))
        assertEquals("abc", cfg.webSession)

        // a refused login: the retried request's 401 reaches the caller, nothing loops
        repeat(3) { server.enqueue(MockResponse().setResponseCode(401)) }
        assertThrows(Exception::class.java) { client.send("hello") }
        // Three requests came before; send, the login and the one retry make six, so the client
        // does not log in a second time.
        assertEquals(6, server.requestCount)
        assertEquals("abc", cfg.webSession)
    }

    @Test
    fun historyTurnsAnEmptyOrNullReplyIntoNone() {
        // An explicit JSON null, the string "null", an empty string and a missing field are all
        // expected to become null.
        server.enqueue(turns("""{"userText":"a","overseerText":null,"username":""},{"userText":"b","overseerText":"null"},""" +
            """{"userText":"c","overseerText":""},{"userText":"d"},{"userText":"e","overseerText":"sure"}"""))
        assertEquals(listOf(null, null, null, null, "sure"), client.history().map { it.overseerText })
        assertEquals("/api/overseer/history?limit=40", server.takeRequest().path)
    }

    @Test
    fun theStreamSplitsEventsOnBlankLinesAndDropsMalformedOnes() {
        // The comment line is skipped, and the two data lines of one event are joined. The "{oops"
        // event is dropped, "data:" without a space is still read, and turn_end has no closing
        // blank line, so it is never sent on.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            ": connected\n\n" +
                "data: {\"type\":\"stage\",\n" +
                "data: \"stage\":\"thinking\"}\n\n" +
                "data: {oops\n\n" +
                "event: delta\n" +
                "data:{\"type\":\"assistant_delta\",\"text\":\"hi\"}\n\n" +
                "data: {\"type\":\"turn_end\"}\n"))
        val got = Collections.synchronizedList(mutableListOf<String>())
        val call = client.openStream { got += it.toString() }
        try {
            idleUntil { got.size >= 2 }
            // Waits past the second event so that a third event, if one were wrongly delivered,
            // would show up in the assertion.
            Thread.sleep(200)
        } finally {
            call.cancel()
        }
        assertEquals(listOf("""{"type":"stage","stage":"thinking"}""", """{"type":"assistant_delta","text":"hi"}"""), got.toList())
    }

    @Test
    fun cancellingTheHandleEndsAnIdleStream() {
        // the headers and a comment, then nothing more: the announced length is never reached
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody(": connected\n\n").setHeader("Content-Length", 1000))
        // Takes a snapshot of the live threads so the reader thread that openStream starts can be
        // found afterwards.
        val before = Thread.getAllStackTraces().keys
        val call = client.openStream { }
        server.takeRequest()
        Thread.sleep(300)
        val reader = (Thread.getAllStackTraces().keys - before)
            .single { t -> t.stackTrace.any { it.className.substringBefore('$') == OverseerClient::class.java.name } }
        call.cancel()
        reader.join(5000)
        assertFalse(reader.isAlive)
        // Cancelling does not reconnect.
        assertEquals(1, server.requestCount)
    }
}
