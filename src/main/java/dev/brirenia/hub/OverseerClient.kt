package dev.brirenia.hub

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

data class OverseerTurn(val userText: String, val overseerText: String?, val username: String)

class OverseerClient(private val cfg: HubConfig) {
    private val jsonType = "application/json".toMediaType()
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val orig = chain.request()
            // authed() rebuilds headers from cfg on every call, so the retry below carries the
            // cookie that the login just stored.
            var resp = chain.proceed(authed(orig))
            // 401 outside the login endpoint: log in again to refresh the
            // session cookie, then retry the original request once.
            if (resp.code == 401 && !orig.url.encodedPath.endsWith("/auth/login")) {
                // The first response must be closed before the chain can be proceeded a second
                // time.
                resp.close()
                val login = Request.Builder()
                    .url(cfg.baseUrl + "/auth/login")
                    .header("Authorization", Credentials.basic(cfg.user, cfg.pass))
                    .post(JSONObject().put("username", cfg.user).put("password", cfg.pass)
                        .toString().toRequestBody(jsonType)).build()
                chain.proceed(login).use { lr ->
                    if (lr.code == 200) {
                        // Only the sandbox_session cookie is kept, as the text between '=' and the
                        // first ';'. For example, "sandbox_session=abc; Path=/" stores "abc".
                        val sc = lr.headers("Set-Cookie").firstOrNull { it.startsWith("sandbox_session=") }
                        if (sc != null) cfg.webSession = sc.substringAfter("sandbox_session=").substringBefore(';')
                    }
                }
                // The retry runs even when the login failed, so a second 401 reaches the caller
                // unchanged.
                resp = chain.proceed(authed(orig))
            }
            resp
        }
        .build()

    private fun authed(base: Request) = base.newBuilder()
        .header("Authorization", Credentials.basic(cfg.user, cfg.pass))
        .apply { cfg.webSession?.let { header("Cookie", "sandbox_session=$it") } }
        .build()

    private fun get(path: String): String =
        client.newCall(Request.Builder().url(cfg.baseUrl + path).build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception("HTTP ${r.code} on $path")
            // A missing body gives "", which JSONObject in the callers rejects with a
            // JSONException.
            return r.body?.string().orEmpty()
        }

    /** Full canvas layout document. */
    fun canvasLayouts(): JSONObject = JSONObject(get("/api/canvas-layouts"))

    /** Recent overseer turns; an empty or "null" overseerText becomes null. */
    fun history(limit: Int = 40): List<OverseerTurn> {
        val arr = JSONObject(get("/api/overseer/history?limit=$limit")).getJSONArray("turns")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            OverseerTurn(
                userText = o.optString("userText"),
                overseerText = o.optString("overseerText").let { if (it.isNullOrEmpty() || it == "null") null else it },
                username = o.optString("username"),
            )
        }
    }

    /** Posts a message to the overseer; throws on a non-successful response. */
    fun send(text: String) {
        val body = JSONObject().put("text", text).toString().toRequestBody(jsonType)
        client.newCall(Request.Builder().url(cfg.baseUrl + "/api/overseer/message").post(body).build())
            .execute().use { r -> if (!r.isSuccessful) throw Exception("HTTP ${r.code}") }
    }

    /** Reads the SSE stream on a background thread and passes each parsed event to onEvent.
     *  The returned call is only a handle: cancelling it stops the reconnect loop and the live call. */
    fun openStream(onEvent: (JSONObject) -> Unit): Call {
        // A read timeout of 0 disables it, so an idle stream is not cut off. The derived client
        // shares the base interceptor.
        val streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        fun open(): Call = streamClient.newCall(
            Request.Builder().url(cfg.baseUrl + "/api/overseer/stream").head().build()
        )
        // This call is never executed. The loop reads its cancelled flag, and cancelling it
        // cancels the live call too, so an idle read does not block the thread.
        val handle = open()
        val live = AtomicReference<Call?>()
        // Reconnect loop: each pass opens a fresh stream request until the handle is cancelled.
        Thread {
            while (!handle.isCanceled()) {
                try {
                    streamClient.newCall(
                        Request.Builder().url(cfg.baseUrl + "/api/overseer/stream").build()
                    ).also { live.set(it); if (handle.isCanceled()) it.cancel() }.execute().use { r ->
                    val src = r.body?.source() ?: return@use
                    val data = StringBuilder()
                    while (!handle.isCanceled()) {
                        val line = src.readUtf8Line() ?: break
                        when {
                            // Data lines are concatenated with no separator until a blank line
                            // ends the event.
                            line.startsWith("data:") -> data.append(line.removePrefix("data:").trim())
                            line.isEmpty() && data.isNotEmpty() -> {
                                // Malformed JSON and exceptions from onEvent are dropped. The
                                // buffer is cleared either way.
                                try { onEvent(JSONObject(data.toString())) } catch (_: Exception) {}
                                data.setLength(0)
                            }
                        }
                    }
                }
                } catch (_: Exception) {}
                // Stream ended or failed: reconnect after a pause unless cancelled.
                if (!handle.isCanceled()) Thread.sleep(3000)
            }
        }.start()
        return object : Call by handle {
            override fun cancel() { handle.cancel(); live.get()?.cancel() }
        }
    }
}
