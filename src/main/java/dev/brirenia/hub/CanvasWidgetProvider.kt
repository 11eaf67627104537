/*
 * Renders a home-screen widget as one bitmap. onReceive handles update and resize broadcasts plus
 * the widget's own page and refresh taps. It then runs update on a worker thread, which sizes a
 * bitmap from the widget options. render fetches the active layout's panels and picks one page,
 * and renderPanel draws either a JSON spec tree through the recursive drawNode or a WebView
 * snapshot of HTML. The page is kept per widget id in the "hub" SharedPreferences as a raw counter
 * that render folds into range. The bitmap and four tap zones go out through RemoteViews, whose
 * prev, next and refresh intents come back into onReceive.
 */
package dev.brirenia.hub

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The home-screen canvas widget.
 *
 * It rasterizes the active canvas layout's panels (native spec panels, plus an offscreen WebView snapshot
 * for HTML panels) into a Bitmap and shows them in an ImageView. Tap left/right to flip pages,
 * the refresh glyph to re-pull now, or the body to open the full canvas.
 *
 * Configuration is read via [HubConfig].
 */
class CanvasWidgetProvider : AppWidgetProvider() {

    /**
     * Handles the three custom actions and the framework's update and options-changed broadcasts;
     * anything else goes to the superclass. Widget ids come from the array extra first, then the
     * single id extra that the tap intents carry, then every placed instance of this provider.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_PREV, ACTION_NEXT, ACTION_REFRESH,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                val mgr = AppWidgetManager.getInstance(context)
                val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                    ?: intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1).takeIf { it != -1 }?.let { intArrayOf(it) }
                    ?: mgr.getAppWidgetIds(ComponentName(context, CanvasWidgetProvider::class.java))
                val prefs = context.getSharedPreferences("hub", Context.MODE_PRIVATE)
                // Prev and next only shift the stored counter by one for the first id. The value
                // may go negative or past the panel count because render reduces it modulo the
                // panel count. Refresh changes nothing here and just re-renders.
                if (intent.action == ACTION_PREV || intent.action == ACTION_NEXT) {
                    // With no ids at all, nothing is stored or rendered.
                    val id = ids.firstOrNull() ?: return
                    val d = if (intent.action == ACTION_NEXT) 1 else -1
                    prefs.edit().putInt("cw_page_$id", prefs.getInt("cw_page_$id", 0) + d).apply()
                }
                // goAsync keeps the broadcast alive after onReceive returns, so the network fetch
                // and snapshot can run on a plain thread. finish sits in finally so it is released
                // even if an update throws.
                val pending = goAsync()
                Thread {
                    try { for (id in ids) update(context, mgr, id) } finally { pending.finish() }
                }.start()
            }
            else -> super.onReceive(context, intent)
        }
    }

    // ── data ──────────────────────────────────────────────────────────────────────

    private class CanvasPanel(val id: String, val title: String, val spec: JSONObject?, val body: String?, val css: String?)

    /**
     * Reads the layouts document and picks the layout named by index.activeId. If that id is
     * missing or not an object, it falls back to the first key of layouts. An empty layouts object
     * yields no panels. Exceptions from the client are not caught here; render turns them into the
     * "unreachable" message.
     */
    private fun fetchPanels(cfg: HubConfig): List<CanvasPanel> {
        val root = OverseerClient(cfg).canvasLayouts()
        val index = root.optJSONObject("index")
        var activeId = index?.optString("activeId") ?: ""
        val layouts = root.optJSONObject("layouts") ?: JSONObject()
        if (layouts.optJSONObject(activeId) == null) {
            val k = layouts.keys()
            if (k.hasNext()) activeId = k.next()
        }
        val panels = layouts.optJSONObject(activeId)?.optJSONArray("htmlPanels") ?: JSONArray()
        val out = ArrayList<CanvasPanel>()
        for (i in 0 until panels.length()) {
            // Entries of htmlPanels that are not objects are skipped rather than failing the list.
            val p = panels.optJSONObject(i) ?: continue
            // The title falls back from title to section to id, and id defaults to "panel". Empty
            // body and css become null so renderPanel can branch on their presence.
            out.add(CanvasPanel(
                p.optString("id", "panel"),
                p.optString("title").takeIf { it.isNotEmpty() } ?: p.optString("section").takeIf { it.isNotEmpty() } ?: p.optString("id", "panel"),
                p.optJSONObject("spec"),
                p.optString("body").takeIf { it.isNotEmpty() },
                p.optString("css").takeIf { it.isNotEmpty() },
            ))
        }
        return out
    }

    // ── render ──────────────────────────────────────────────────────────────────────

    private fun update(context: Context, mgr: AppWidgetManager, id: Int) {
        // Options are in dp. The width uses the minimum and the height uses the maximum, and a
        // reported 0 or absent value falls back to 320×220.
        val opts = mgr.getAppWidgetOptions(id)
        val density = context.resources.displayMetrics.density
        val minWdp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 } ?: 320
        val maxHdp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 } ?: 220
        // render blocks on network I/O and on work posted to the main looper, which is why update
        // is called from the worker thread started in onReceive.
        val bmp = render(context, id, minWdp, maxHdp, density)

        val views = RemoteViews(context.packageName, R.layout.widget_canvas)
        views.setImageViewBitmap(R.id.canvas_img, bmp)

        // Tap zones: previous page, next page, refresh.
        views.setOnClickPendingIntent(R.id.zone_prev, updateBroadcast(context, id, ACTION_PREV, id * 10 + 1))
        // Request codes id*10+1 to id*10+4 keep each widget's four PendingIntents apart; intents
        // that differ only in extras would otherwise be merged. For example, widget 7 uses 71, 72,
        // 73 and 74.
        views.setOnClickPendingIntent(R.id.zone_next, updateBroadcast(context, id, ACTION_NEXT, id * 10 + 2))
        views.setOnClickPendingIntent(R.id.zone_refresh, updateBroadcast(context, id, ACTION_REFRESH, id * 10 + 3))

        // Center → the Sandbox app if installed, otherwise the web canvas in a Custom Tab.
        val cfg = HubConfig(context)
        val openIntent = context.packageManager.getLaunchIntentForPackage("dev.brirenia.sandbox")
            ?: CustomTabsIntent.Builder().build().intent.apply {
                // The Custom Tab fallback opens baseUrl plus /sandbox. NEW_TASK is added because
                // the activity is started from a PendingIntent outside any activity.
                data = Uri.parse("${cfg.baseUrl}/sandbox")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // Uses code id*10+4, the last of this widget's set. FLAG_UPDATE_CURRENT replaces the
        // target if the installed state has changed since the last render.
        views.setOnClickPendingIntent(R.id.zone_open, PendingIntent.getActivity(
            context, id * 10 + 4, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        // Each render replaces the whole RemoteViews, so the bitmap and all four tap zones are set
        // together every time.
        mgr.updateAppWidget(id, views)
    }

    /**
     * Sends an explicit broadcast back to this provider carrying only this widget's id, which
     * onReceive's second id lookup reads. FLAG_UPDATE_CURRENT refreshes the extras of an existing
     * intent with the same request code.
     */
    private fun updateBroadcast(context: Context, id: Int, action: String, req: Int): PendingIntent =
        PendingIntent.getBroadcast(context, req,
            Intent(context, CanvasWidgetProvider::class.java).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The scale is the smaller of the screen density and 1200 divided by the longer dp side. For
     * example, at density 3 a 320×220 dp widget gives min(3, 3.75) = 3, so 960×660 px. A 500 dp
     * side gives min(3, 2.4) = 2.4.
     */
    private fun render(context: Context, widgetId: Int, minWdp: Int, maxHdp: Int, density: Float): Bitmap {
        // Size the bitmap to the widget's footprint, capping the longer side at 1200px.
        val s = minOf(density, 1200f / maxOf(minWdp, maxHdp))
        // The floors of 300×200 px apply after scaling. For example, 90 dp at s = 2 gives 180 px,
        // which is raised to 300.
        val w = (minWdp * s).toInt().coerceAtLeast(300)
        val h = (maxHdp * s).toInt().coerceAtLeast(200)
        val cfg = HubConfig(context)
        // Without configuration no network call is made; only the message bitmap is returned.
        if (!cfg.configured) return messageBitmap(w, h, s, "Sandbox Canvas", "set the sandbox password in the hub app ⚙")
        return try {
            val panels = fetchPanels(cfg)
            // This return leaves render directly, bypassing the remaining try body.
            if (panels.isEmpty()) return messageBitmap(w, h, s, "Sandbox Canvas", "no canvas spaces yet")
            val prefs = context.getSharedPreferences("hub", Context.MODE_PRIVATE)
            // Double modulo keeps negative counters in range. With 3 panels, a counter of -1 gives
            // ((-1 % 3) + 3) % 3 = 2, the last panel, and a counter of 4 gives 1.
            val page = ((prefs.getInt("cw_page_$widgetId", 0) % panels.size) + panels.size) % panels.size
            renderPanel(context, panels[page], page, panels.size, w, h, s)
        } catch (e: Exception) {
            // Any exception from fetching, JSON parsing or drawing ends up as this message. The
            // same 300×200 minimum size still applies.
            messageBitmap(w, h, s, "Sandbox Canvas", "unreachable — tap ⟳ to retry")
        }
    }

    /** Draws the shared panel chrome (background + title + pager + accent rule). Returns the content top y in px. */
    private fun panelChrome(c: Canvas, w: Int, h: Int, s: Float, title: String, pager: String?): Float {
        // The title sits at baseline 20s from the left padding. The pager is right-aligned at w −
        // 42s to leave room for the refresh glyph at w − 14s, and the accent rule is at 28s. The
        // returned 34s is the first y below the rule that content may use.
        val r = 24 * s
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorUtils.setAlphaComponent(bgC, 236) })
        c.drawText(title, 14f * s, 20f * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fgC; textSize = 13 * s; isFakeBoldText = true })
        if (pager != null) c.drawText(pager, w - 42 * s, 20f * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mutedC; textSize = 11 * s; textAlign = Paint.Align.RIGHT })
        c.drawText("⟳", w - 14f * s, 21 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tealC; textSize = 14 * s; textAlign = Paint.Align.RIGHT })
        c.drawLine(14f * s, 28f * s, w - 14f * s, 28f * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorUtils.setAlphaComponent(tealC, 40); strokeWidth = 1f * s })
        return 34 * s
    }

    /**
     * Uses the same chrome with no pager, and the message is centered at half the bitmap height.
     */
    private fun messageBitmap(w: Int, h: Int, s: Float, title: String, msg: String): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        panelChrome(c, w, h, s, title, null)
        c.drawText(msg, w / 2f, h / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mutedC; textSize = 12 * s; textAlign = Paint.Align.CENTER })
        return bmp
    }

    /**
     * A spec takes priority over a body when both exist. With neither, only the chrome and title
     * are drawn.
     */
    private fun renderPanel(context: Context, panel: CanvasPanel, page: Int, count: Int, w: Int, h: Int, s: Float): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The pager is shown only for two or more panels and uses 1-based numbering, for example
        // "‹  2/5  ›".
        val top = panelChrome(c, w, h, s, panel.title, if (count > 1) "‹  ${page + 1}/$count  ›" else null)

        val pad = 14 * s
        // Content width is the bitmap width minus 14s on each side, truncated to whole pixels.
        val contentW = (w - 2 * pad).toInt()
        when {
            panel.spec != null -> {
                // Draw the spec inside a clipped region — drawNode runs to its full natural height and
                // anything past the bottom is hidden by the clip; overflow gets a fade cue.
                c.save()
                // The visible spec area runs from top + 4s to h − 8s, so its height is h − top −
                // 12s. This is the same threshold the overflow check below uses.
                c.clipRect(pad, top, w - pad, h - 8 * s)
                c.translate(pad, top + 4 * s)
                val used = drawNode(c, panel.spec, contentW, s)
                // The clip is removed before the fade is drawn, so the fade spans the full width
                // to the bitmap edge.
                c.restore()
                if (used > h - top - 12 * s) overflowFade(c, w, h, s)
            }
            panel.body != null -> {
                // This call blocks for up to 6 seconds while the main looper loads and captures
                // the HTML. The target height matches the space below the chrome, minus the bottom
                // margin.
                val snapshot = snapshotHtml(context, panel.body, panel.css ?: "", contentW, (h - top - 8 * s).toInt())
                if (snapshot != null) c.drawBitmap(snapshot, pad, top + 4 * s, null)
                else {
                    val gp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mutedC; textSize = 12 * s; textAlign = Paint.Align.CENTER }
                    c.drawText("🌐", w / 2f, h / 2f - 10 * s, Paint(gp).apply { textSize = 26 * s })
                    c.drawText("HTML page — open the canvas to view", w / 2f, h / 2f + 16 * s, gp)
                }
            }
        }
        return bmp
    }

    /** A soft bottom fade + "more below" cue for overflowing panels. */
    private fun overflowFade(c: Canvas, w: Int, h: Int, s: Float) {
        // The bottom 26s fades from fully transparent background color to alpha 235, covering
        // clipped content. A centered dot row sits 8s above the bottom.
        val fh = 26 * s
        c.drawRect(0f, h - fh, w.toFloat(), h.toFloat(), Paint().apply {
            shader = LinearGradient(0f, h - fh, 0f, h.toFloat(),
                ColorUtils.setAlphaComponent(bgC, 0), ColorUtils.setAlphaComponent(bgC, 235), Shader.TileMode.CLAMP)
        })
        c.drawText("· · ·", w / 2f, h - 8 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mutedC; textSize = 11 * s; textAlign = Paint.Align.CENTER })
    }

    // colors mirrored from the hub theme so spec panels match the in-app canvas
    private val bgC = bg.toArgb()
    /**
     * These are converted once per provider instance. The spec painters and the WebView snapshot
     * fill use them.
     */
    private val fgC = fg.toArgb()
    private val mutedC = muted.toArgb()
    private val tealC = teal.toArgb()
    /**
     * Unknown or missing tone names fall back per component: tealC for stat, and mutedC for badge
     * and buttons.
     */
    private val toneColors = mapOf("green" to 0xFF86EFAC.toInt(), "amber" to 0xFFFCD34D.toInt(), "red" to 0xFFFCA5A5.toInt(), "blue" to 0xFF93C5FD.toInt(), "purple" to 0xFFC4B5FD.toInt())

    // ── native spec → Canvas ──

    private fun textPaint(sizeSp: Float, color: Int, s: Float, bold: Boolean = false) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sizeSp * s; this.color = color; isFakeBoldText = bold }

    /**
     * The width is kept at least 1 so a collapsed column still builds a layout. The line height is
     * 1.15 times normal, and the layout draws from the canvas origin.
     */
    private fun wrap(text: String, tp: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, tp, width.coerceAtLeast(1))
            .setLineSpacing(0f, 1.15f).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()

    /** Draws a spec node at (0,0) of [c], width [w]; returns the height used. */
    private fun drawNode(c: Canvas, n: JSONObject, w: Int, s: Float): Float {
        // The gap separates stacked children and is the spacing between row and grid columns.
        val gap = 8 * s
        // The component type is under key "c". Nodes without it become "stack" if they have
        // children, and otherwise "?", which hits the placeholder branch.
        when (n.optString("c", if (n.has("children")) "stack" else "?")) {
            "title" -> {
                c.drawText(n.optString("text"), 0f, 12 * s, textPaint(13f, fgC, s, true))
                return 17 * s
            }
            "text" -> {
                val color = if (n.optBoolean("muted")) mutedC else fgC
                val l = wrap(n.optString("text"), textPaint(11f, color, s), w)
                l.draw(c)
                // Height comes from the wrapped layout, so long text grows downward with the line
                // count.
                return l.height.toFloat()
            }
            "stat" -> {
                // The value is drawn at 20 sp with its baseline at 20s, and the label sits below
                // at 33s. The fixed height of 38s ignores text length.
                val tone = toneColors[n.optString("tone")] ?: tealC
                c.drawText(n.optString("value"), 0f, 20 * s, textPaint(20f, tone, s, true))
                c.drawText(n.optString("label"), 0f, 33 * s, textPaint(9.5f, mutedC, s))
                return 38 * s
            }
            "badge" -> {
                val tone = toneColors[n.optString("tone")] ?: mutedC
                val tp = textPaint(9.5f, tone, s, true)
                // The pill is 14s wider than the measured text, which is inset 7s from the left.
                val tw = tp.measureText(n.optString("text"))
                c.drawRoundRect(RectF(0f, 0f, tw + 14 * s, 17 * s), 9 * s, 9 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tone; style = Paint.Style.STROKE; strokeWidth = 1f * s })
                c.drawText(n.optString("text"), 7 * s, 12 * s, tp)
                return 21 * s
            }
            "kv" -> {
                val items = n.optJSONArray("items") ?: JSONArray()
                var y = 0f
                val kp = textPaint(10.5f, mutedC, s)
                val vp = textPaint(10.5f, fgC, s, true).apply { textAlign = Paint.Align.RIGHT }
                for (i in 0 until items.length()) {
                    val it = items.optJSONObject(i) ?: continue
                    // Each row advances 14s before drawing, so the first baseline is at 14s.
                    // Values are right-aligned to the column edge. Three items use 3 × 14s + 4s =
                    // 46s.
                    y += 14 * s
                    c.drawText(it.optString("k"), 0f, y, kp)
                    c.drawText(it.optString("v"), w.toFloat(), y, vp)
                }
                return y + 4 * s
            }
            "progress" -> {
                var y = 0f
                // Out-of-range values are clamped, so 150 fills the bar and -5 leaves it empty.
                // The fill width is w × pct / 100.
                val pct = n.optDouble("pct", 0.0).coerceIn(0.0, 100.0).toFloat()
                val label = n.optString("label").takeIf { it.isNotEmpty() }
                if (label != null) {
                    // The optional label line shifts the bar down by 15s.
                    c.drawText("$label — ${pct.toInt()}%", 0f, 10 * s, textPaint(9.5f, mutedC, s)); y += 15 * s
                }
                c.drawRoundRect(RectF(0f, y, w.toFloat(), y + 6 * s), 3 * s, 3 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorUtils.setAlphaComponent(fgC, 26) })
                c.drawRoundRect(RectF(0f, y, w * pct / 100f, y + 6 * s), 3 * s, 3 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tealC })
                return y + 10 * s
            }
            "divider" -> {
                c.drawLine(0f, 4 * s, w.toFloat(), 4 * s, Paint().apply { color = ColorUtils.setAlphaComponent(fgC, 24); strokeWidth = 1f * s })
                return 9 * s
            }
            "list" -> {
                val items = n.optJSONArray("items") ?: JSONArray()
                var y = 0f
                for (i in 0 until items.length()) {
                    // Each item is wrapped separately with a bullet and then translated, because
                    // StaticLayout draws at the origin. Items are separated by 3s.
                    val l = wrap("•  ${items.optString(i)}", textPaint(11f, fgC, s), w)
                    c.save(); c.translate(0f, y); l.draw(c); c.restore()
                    y += l.height + 3 * s
                }
                return y
            }
            "todo" -> {
                val items = n.optJSONArray("items") ?: JSONArray()
                var y = 0f
                for (i in 0 until items.length()) {
                    val it = items.optJSONObject(i) ?: continue
                    val done = it.optBoolean("done")
                    // A done item gets a filled teal box with a check mark in the background
                    // color, plus a struck-through muted label. An open item gets an outlined
                    // muted box. Each row is 18s.
                    val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = if (done) Paint.Style.FILL else Paint.Style.STROKE; color = if (done) tealC else mutedC; strokeWidth = 1.2f * s }
                    c.drawRoundRect(RectF(0f, y + 2 * s, 11 * s, y + 13 * s), 3 * s, 3 * s, box)
                    if (done) { c.drawText("✓", 5.5f * s, y + 11 * s, textPaint(8f, bgC, s, true).apply { textAlign = Paint.Align.CENTER }) }
                    val tp = textPaint(11f, if (done) mutedC else fgC, s).apply { if (done) flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
                    c.drawText(it.optString("label"), 17 * s, y + 11.5f * s, tp)
                    y += 18 * s
                }
                return y
            }
            "table" -> {
                val cols = n.optJSONArray("cols") ?: JSONArray()
                val rows = n.optJSONArray("rows") ?: JSONArray()
                // The column count is at least 1 so an empty cols array does not divide by zero.
                // Columns are equal width; for example w = 300 with 3 columns gives 100 px each.
                val nc = cols.length().coerceAtLeast(1)
                val cw = w.toFloat() / nc
                val hp = textPaint(9.5f, mutedC, s, true)
                val cp = textPaint(10.5f, fgC, s)
                var y = 12 * s
                for (i in 0 until cols.length()) c.drawText(cols.optString(i), i * cw, y, hp)
                y += 6 * s
                for (r in 0 until rows.length()) {
                    // Rows that are not arrays are skipped without using vertical space. Cells
                    // beyond the column count are dropped.
                    val row = rows.optJSONArray(r) ?: continue
                    y += 14 * s
                    for (ci in 0 until minOf(row.length(), nc)) c.drawText(row.optString(ci), ci * cw, y, cp)
                }
                return y + 4 * s
            }
            "image" -> {   // labeled placeholder
                c.drawText("🖼 " + n.optString("alt", "image"), 0f, 12 * s, textPaint(10f, mutedC, s))
                return 16 * s
            }
            "html" -> {   // inline raw HTML — render its text with tags stripped
                // Tags become spaces, and whitespace runs collapse to one space. Entities stay as
                // written.
                val plain = Regex("\\s+").replace(Regex("<[^>]*>").replace(n.optString("body"), " "), " ").trim()
                val l = wrap(plain, textPaint(10.5f, mutedC, s), w)
                l.draw(c)
                return l.height.toFloat()
            }
            "carousel" -> {
                val tiles = n.optJSONArray("tiles") ?: JSONArray()
                val tw = 74 * s; val th = 64 * s
                // Tiles that fit across is floor((w + gap) / (tw + gap)), with a minimum of 1. For
                // example, at s = 1 and w = 300 this is floor(308 / 82) = 3.
                val fit = maxOf(1, ((w + gap) / (tw + gap)).toInt())
                val shown = minOf(tiles.length(), fit)
                for (i in 0 until shown) {
                    val it = tiles.optJSONObject(i) ?: continue
                    val x = i * (tw + gap)
                    c.drawRoundRect(RectF(x, 0f, x + tw, th), 9 * s, 9 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorUtils.setAlphaComponent(0xFFFFFFFF.toInt(), 16) })
                    val cx = x + tw / 2
                    c.drawText(it.optString("emoji"), cx, 24 * s, textPaint(17f, fgC, s).apply { textAlign = Paint.Align.CENTER })
                    c.drawText(it.optString("label"), cx, 42 * s, textPaint(9.5f, fgC, s, true).apply { textAlign = Paint.Align.CENTER })
                    c.drawText(it.optString("sub"), cx, 55 * s, textPaint(8.5f, mutedC, s).apply { textAlign = Paint.Align.CENTER })
                }
                // The "+n" counter under the strip shows how many tiles were left out.
                if (tiles.length() > fit) c.drawText("+${tiles.length() - fit}", w.toFloat(), th + 12 * s, textPaint(10f, mutedC, s).apply { textAlign = Paint.Align.RIGHT })
                return th + (if (tiles.length() > fit) 16 * s else 4 * s)
            }
            "buttons" -> {
                val items = n.optJSONArray("items") ?: JSONArray()
                var x = 0f
                for (i in 0 until items.length()) {
                    val b = items.optJSONObject(i) ?: continue
                    val tone = toneColors[b.optString("tone")] ?: mutedC
                    val tp = textPaint(9.5f, tone, s, true)
                    val tw = tp.measureText(b.optString("label"))
                    val bw = tw + 14 * s
                    // Buttons stop at the first one that does not fit, and the rest are dropped.
                    // Height is one fixed row of 23s.
                    if (x + tw + 16 * s > w) break
                    c.drawRoundRect(RectF(x, 0f, x + bw, 19 * s), 9 * s, 9 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tone; style = Paint.Style.STROKE; strokeWidth = 1f * s })
                    c.drawText(b.optString("label"), x + 7 * s, 13 * s, tp)
                    x += bw + 6 * s
                }
                return 23 * s
            }
            "row" -> {
                val kids = children(n)
                if (kids.isEmpty()) return 0f
                // Columns split the width equally after the gaps. For example, w = 300, s = 1 and
                // 3 children gives (300 − 16) / 3 = 94 px each. The row's height is that of its
                // tallest child.
                val colW = ((w - gap * (kids.size - 1)) / kids.size).toInt()
                var hMax = 0f
                kids.forEachIndexed { i, child ->
                    c.save(); c.translate(i * (colW + gap), 0f)
                    hMax = maxOf(hMax, drawNode(c, child, colW, s)); c.restore()
                }
                return hMax
            }
            "grid" -> {
                val kids = children(n)
                if (kids.isEmpty()) return 0f
                // The grid has three columns only when cols is exactly 3, and two otherwise. Each
                // chunk is a row as tall as its tallest cell, and the trailing gap is removed from
                // the total.
                val ncol = if (n.optInt("cols") == 3) 3 else 2
                val colW = ((w - gap * (ncol - 1)) / ncol).toInt()
                var y = 0f
                kids.chunked(ncol).forEach { row ->
                    var rh = 0f
                    row.forEachIndexed { i, child ->
                        c.save(); c.translate(i * (colW + gap), y)
                        rh = maxOf(rh, drawNode(c, child, colW, s)); c.restore()
                    }
                    y += rh + gap
                }
                return y - gap
            }
            "card", "stack" -> {
                // A card first draws its children into a 1×1 ALPHA_8 canvas only to learn its
                // height. It then paints the background and draws the children again for real. A
                // stack skips the measuring pass and the title.
                val isCard = n.optString("c") == "card"
                val pad = if (isCard) 10 * s else 0f
                val y = if (isCard) pad else 0f
                if (isCard) {
                    // measure on a dummy canvas, fill the card background, then draw
                    val dummy = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8))
                    var ch = pad + (if (n.optString("title").isNotEmpty()) 18 * s else 0f)
                    for (child in children(n)) ch += drawNode(dummy, child, w - (2 * pad).toInt(), s) + gap
                    // This swaps the last child's trailing gap for the bottom padding, keeping the
                    // measured height consistent with the real drawing pass.
                    ch += pad - gap
                    c.drawRoundRect(RectF(0f, 0f, w.toFloat(), ch), 10 * s, 10 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorUtils.setAlphaComponent(0xFFFFFFFF.toInt(), 14) })
                }
                // Children shift right by the padding and start at y = pad. The child width is
                // reduced by twice the padding, matching the measuring pass.
                c.save(); c.translate(pad, 0f)
                var yi = y
                if (isCard && n.optString("title").isNotEmpty()) { c.drawText(n.optString("title"), 0f, yi + 12 * s, textPaint(13f, fgC, s, true)); yi += 18 * s }
                for (child in children(n)) { c.save(); c.translate(0f, yi); yi += drawNode(c, child, w - (2 * pad).toInt(), s) + gap; c.restore() }
                c.restore()
                // The trailing gap is removed and the bottom padding added back. A stack with no
                // children returns 0.
                return maxOf(0f, yi - gap) + (if (isCard) pad else 0f)
            }
            else -> {   // unknown component → compact placeholder
                c.drawText("[${n.optString("c", "?")}]", 0f, 12 * s, textPaint(10f, mutedC, s))
                return 16 * s
            }
        }
    }

    /**
     * Child entries that are not JSON objects are dropped silently.
     */
    private fun children(n: JSONObject): List<JSONObject> {
        val arr = n.optJSONArray("children") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    // ── offscreen WebView snapshot for HTML panels ────────────────────────────────
    // Loads the panel body in a headless software-layer WebView, waits for load plus a short settle
    // delay, then captures. A backstop captures after 4.5 s in case the page never finishes, and the
    // caller waits at most 6 s (null → the placeholder + "open the canvas" fallback).
    private class SnapshotResult { @Volatile var bitmap: Bitmap? = null }

    /**
     * The calling thread waits on the latch while all WebView work runs on the main looper. A
     * capture that finishes after the 6-second wait is not returned by this call.
     */
    private fun snapshotHtml(context: Context, body: String, css: String, w: Int, h: Int): Bitmap? {
        // A non-positive size returns null at once, which leads to the placeholder.
        if (w <= 0 || h <= 0) return null
        val latch = CountDownLatch(1)
        val result = SnapshotResult()
        val main = Handler(Looper.getMainLooper())

        main.post {
            try {
                val wv = WebView(context.applicationContext).apply {
                    // The software layer and explicit measure and layout let the unattached view
                    // paint into a Bitmap through draw(Canvas).
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    settings.loadsImagesAutomatically = true
                    measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
                    layout(0, 0, w, h)
                }
                // Both the delayed post from onPageFinished and the backstop call capture. Both
                // run on the main looper, so this plain flag lets only the first one proceed.
                var captured = false
                fun capture() {
                    if (captured) return
                    captured = true
                    try {
                        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        val c = Canvas(bmp)
                        // The background is filled first so transparent areas of the page show the
                        // widget's background color.
                        c.drawColor(bgC)
                        wv.draw(c)
                        result.bitmap = bmp
                    } catch (e: Throwable) { }
                    // The WebView is destroyed right after the first capture, successful or not,
                    // before the waiting thread is released.
                    try { wv.destroy() } catch (e: Throwable) { }
                    latch.countDown()
                }
                wv.webViewClient = object : WebViewClient() {
                    // capture shortly after load
                    override fun onPageFinished(view: WebView, url: String) { main.postDelayed({ capture() }, 450) }
                }
                // The body and css are inserted into the page exactly as received.
                val html = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>$css</style></head><body>$body</body></html>"
                // The page is loaded with a fixed base URL so relative references inside the body
                // resolve against it.
                wv.loadDataWithBaseURL("https://canvas-host.example/", html, "text/html", "utf-8", null)
                // backstop in case onPageFinished never fires
                main.postDelayed({ capture() }, 4500)
            } catch (e: Throwable) { latch.countDown() }
        }
        latch.await(6, TimeUnit.SECONDS)
        return result.bitmap
    }

    /**
     * The action strings are matched in onReceive and set on the tap PendingIntents in
     * updateBroadcast.
     */
    companion object {
        private const val ACTION_REFRESH = "dev.brirenia.hub.canvaswidget.REFRESH"
        private const val ACTION_PREV = "dev.brirenia.hub.canvaswidget.PREV"
        private const val ACTION_NEXT = "dev.brirenia.hub.canvaswidget.NEXT"
    }
}
