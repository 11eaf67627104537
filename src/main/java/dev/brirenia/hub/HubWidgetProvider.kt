/*
 * Draws a hub widget as one bitmap and maps taps on a 3×3 grid of cells to actions. update reads
 * the widget's size, derives a pixel scale, renders the panel, particle net, connector rays, ring
 * globes and centre ball through render, then gives each ring cell a PendingIntent chosen by what
 * its node offers. Taps on URL nodes come back as broadcasts to onReceive, which checks the URL
 * against NODES, resolves it through ssoHandoffUrl on a worker thread and opens the result in a
 * Custom Tab. RING fixes both where each node is drawn and which cell view takes its tap, so
 * drawing and tap targets stay aligned.
 */
package dev.brirenia.hub

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import java.util.Random
import kotlin.math.hypot

/**
 * Home-screen hub widget: a rendered hero ball in the centre cell of a 3×3 grid,
 * ringed by the node globes on the 8 perimeter cells.
 *
 * Ring cells launch the node's app, open its URL through the SSO hand-off in a
 * Custom Tab, open Zen in the app, or show a "soon" toast. The centre cell opens
 * the app. The bitmap is re-rendered on every update and options change.
 */
class HubWidgetProvider : AppWidgetProvider() {

  override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
    ids.forEach { update(context, mgr, it) }
  }

  override fun onAppWidgetOptionsChanged(
    context: Context, mgr: AppWidgetManager, id: Int, opts: Bundle,
  ) = update(context, mgr, id)

  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    when (intent.action) {
      // Only URLs that appear in NODES are opened, so a broadcast carrying any other URL does
      // nothing.
      ACTION_OPEN -> intent.getStringExtra(EXTRA_URL)
        ?.takeIf { url -> NODES.any { it.url == url } }
        ?.let { url ->
        // Resolve the hand-off URL off the main thread, then open it in a Custom Tab
        // on the main thread. Keep onReceive alive with goAsync().
        val pending = goAsync()
        // goAsync keeps the broadcast alive past onReceive's return, so pending.finish() must run
        // after the tab has been launched on the main looper.
        Thread {
          val target = ssoHandoffUrl(context, url)
          Handler(Looper.getMainLooper()).post {
            openUrlAuthedTarget(context, target)
            pending.finish()
          }
        }.start()
      }
      ACTION_SOON -> Toast.makeText(
        context,
        "${intent.getStringExtra(EXTRA_TITLE)} — soon™",
        Toast.LENGTH_SHORT,
      ).show()
    }
  }

  companion object {
    private const val ACTION_OPEN = "dev.brirenia.hub.widget.OPEN"
    private const val ACTION_SOON = "dev.brirenia.hub.widget.SOON"
    private const val EXTRA_URL = "url"
    private const val EXTRA_TITLE = "title"

    // Perimeter cells of the 3×3 grid as (col, row), clockwise from top-centre.
    private val RING = listOf(1 to 0, 2 to 0, 2 to 1, 2 to 2, 1 to 2, 0 to 2, 0 to 1, 0 to 0)
    private val CELL_IDS = intArrayOf(
      R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3,
      R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8,
    )

    /**
     * The widget context is not an activity, so NEW_TASK is required. If the Custom Tab launch
     * throws, a plain ACTION_VIEW is tried, and a failure there is swallowed by runCatching.
     */
    private fun openUrlAuthedTarget(context: Context, target: String) {
      try {
        val tab = CustomTabsIntent.Builder().build()
        tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tab.launchUrl(context, Uri.parse(target))
      } catch (e: Exception) {
        runCatching {
          context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
      }
    }

    /** Renders the widget bitmap, wires the cell taps and pushes the views to [mgr]. */
    fun update(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
      val opts = mgr.getAppWidgetOptions(appWidgetId)
      val density = context.resources.displayMetrics.density
      // Reads the minimum width and maximum height in dp, falling back to 320×420 when the host
      // reports zero.
      val logW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 } ?: 320
      val logH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 } ?: 420

      // Render at device density, but cap the bitmap's long side at 1200 px.
      val budget = 1200f
      val longSide = maxOf(logW, logH)
      // Takes device density unless that would push the long side past 1200 px. For example,
      // 320×420 dp at density 3 gives min(3, 1200/420 ≈ 2.857) = 2.857, so the bitmap is 914×1200.
      val scale = minOf(density, budget / longSide)
      // The 300 px floor raises the bitmap size without changing scale, so dp-based sizes passed
      // to render are not enlarged with it.
      val w = (logW * scale).toInt().coerceAtLeast(300)
      val h = (logH * scale).toInt().coerceAtLeast(300)
      val v = RemoteViews(context.packageName, R.layout.widget_hub)
      v.setImageViewBitmap(R.id.widget_bg, render(w, h, scale))

      // At most eight nodes are wired. If NODES is shorter, the remaining ring cells get no click
      // handler.
      NODES.take(RING.size).forEachIndexed { i, n ->
        val (col, row) = RING[i]
        val launch = n.appPackage?.let { context.packageManager.getLaunchIntentForPackage(it) }
        // Priority order: an installed app's launch intent, then a URL broadcast, then the Zen
        // screen, then the "soon" toast.
        val pi = when {
          // Request codes are offset per branch (i, 100+i, 200+i, 300+i, and 99 for the centre).
          // Intents that differ only in extras would otherwise share one PendingIntent, and
          // FLAG_UPDATE_CURRENT would let the last URL or title overwrite the others.
          launch != null -> PendingIntent.getActivity(
            context, i, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          )
          n.url != null -> PendingIntent.getBroadcast(
            context, 200 + i,
            Intent(context, HubWidgetProvider::class.java)
              .setAction(ACTION_OPEN).putExtra(EXTRA_URL, n.url),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          )
          n.internal == "zen" -> PendingIntent.getActivity(
            context, 300 + i,
            Intent(context, MainActivity::class.java)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("open_zen", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          )
          else -> PendingIntent.getBroadcast(
            context, 100 + i,
            Intent(context, HubWidgetProvider::class.java)
              .setAction(ACTION_SOON).putExtra(EXTRA_TITLE, n.title),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          )
        }
        // Turns (col, row) into a cell index. For example, RING[0] = (1,0) maps to cell1 and (2,2)
        // maps to cell8. Index 4 is the centre, which RING never contains.
        v.setOnClickPendingIntent(CELL_IDS[row * 3 + col], pi)
      }

      // Centre cell opens the app.
      v.setOnClickPendingIntent(
        R.id.cell4,
        PendingIntent.getActivity(
          context, 99, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ),
      )
      mgr.updateAppWidget(appWidgetId, v)
    }

    // ── visuals ────

    private fun light(c: Int) = ColorUtils.blendARGB(c, 0xFFFFFFFF.toInt(), 0.55f)
    private fun dark(c: Int) = ColorUtils.blendARGB(c, 0xFF000000.toInt(), 0.45f)
    /**
     * Replaces the colour's alpha with a truncated value, so 0.85 becomes 216.
     */
    private fun withAlpha(c: Int, a: Float) = ColorUtils.setAlphaComponent(c, (255 * a).toInt())

    /** Paints the whole hero: panel, net, rays, mini-globes, hero ball + highlight. */
    private fun render(w: Int, h: Int, s: Float): Bitmap {
      val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
      val c = Canvas(bmp)
      // The local vals shadow the outer colours. Each right-hand side still reads the outer value
      // before the shadowing takes effect.
      val teal = teal.toArgb()
      val fg = fg.toArgb()
      val white = 0xFFFFFFFF.toInt()

      // panel
      val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withAlpha(bg.toArgb(), 0.85f) }
      c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 24f * s, 24f * s, panel)

      // fixed-seed particle network (distinct but stable constellation)
      val rnd = Random(42)
      val dots = List(28) { PointF(rnd.nextFloat() * w, rnd.nextFloat() * h) }
      val linkDist = 60f * s
      val link = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f * s }
      // Checks every unordered pair once, which is 378 pairs for 28 dots.
      for (i in dots.indices) for (j in i + 1 until dots.size) {
        val d = hypot((dots[i].x - dots[j].x).toDouble(), (dots[i].y - dots[j].y).toDouble()).toFloat()
        if (d < linkDist) {
          // Opacity fades linearly to zero at linkDist. A pair at half the distance is drawn at
          // alpha 0.045.
          link.color = withAlpha(teal, 0.09f * (1f - d / linkDist))
          c.drawLine(dots[i].x, dots[i].y, dots[j].x, dots[j].y, link)
        }
      }
      val nodeP = Paint(Paint.ANTI_ALIAS_FLAG)
      nodeP.color = withAlpha(0xFF96E1C8.toInt(), 0.4f)
      dots.forEach { c.drawCircle(it.x, it.y, 2f * s, nodeP) }

      // cell centers on the hero grid
      fun cellCenter(col: Int, row: Int) = PointF((2 * col + 1) * w / 6f, (2 * row + 1) * h / 6f)
      val heart = cellCenter(1, 1)
      val pos = RING.map { (col, row) -> cellCenter(col, row) }

      // connector rays heart→node, node→node (ring)
      link.strokeWidth = 1.2f * s
      // Rays come from pos, which always has eight entries, so all ring positions get spokes and
      // ring links even when fewer nodes are drawn. The modulo joins the last cell back to the
      // first.
      pos.forEachIndexed { i, p ->
        link.color = withAlpha(teal, 0.16f)
        c.drawLine(heart.x, heart.y, p.x, p.y, link)
        val q = pos[(i + 1) % pos.size]
        link.color = withAlpha(teal, 0.10f)
        c.drawLine(p.x, p.y, q.x, q.y, link)
      }

      // mini-globes + hero ball
      val nodeR = (minOf(w, h) / 6f) * 0.52f
      val paint = Paint(Paint.ANTI_ALIAS_FLAG)
      val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f * s }
      val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = nodeR * 0.75f; color = withAlpha(fg, 0.92f) }
      val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 10f * s; color = fg; isFakeBoldText = true }
      val soon = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 7.5f * s; letterSpacing = 0.15f }

      NODES.take(RING.size).forEachIndexed { i, n ->
        val p = pos[i]
        val col = n.color.toArgb()
        // Nodes that are not live are dimmed to 0.55. The body's middle and edge stops are clamped
        // to at least 0.75, so the sphere stays mostly opaque while its glow and highlight fade.
        val a = if (n.live) 1f else 0.55f
        // outer glow
        paint.shader = RadialGradient(p.x, p.y, nodeR * 2.2f, withAlpha(col, a * 0.28f), withAlpha(col, 0f), Shader.TileMode.CLAMP)
        c.drawCircle(p.x, p.y, nodeR * 2.2f, paint)
        // 3D sphere body
        paint.shader = RadialGradient(
          p.x - nodeR * 0.35f, p.y - nodeR * 0.4f, nodeR * 2.0f,
          intArrayOf(withAlpha(light(col), a), withAlpha(col, maxOf(a, 0.75f)), withAlpha(dark(col), maxOf(a, 0.75f))),
          floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawCircle(p.x, p.y, nodeR, paint)
        // The shader is cleared so that later fills which rely on a plain colour are not tinted by
        // the last gradient.
        paint.shader = null
        // rim
        stroke.color = withAlpha(white, 0.10f + 0.08f * a)
        c.drawCircle(p.x, p.y, nodeR, stroke)
        // glyph + title, plus a SOON tag on nodes that aren't live
        c.drawText(n.icon, p.x, p.y + icon.textSize * 0.35f, icon)
        c.drawText(n.title, p.x, p.y + nodeR + 13f * s, label)
        if (!n.live) {
          soon.color = muted.toArgb()
          c.drawText("SOON", p.x, p.y + nodeR + 23f * s, soon)
        }
      }

      // hero ball + highlight
      val r = nodeR * 1.45f
      paint.shader = RadialGradient(heart.x, heart.y, r * 2.4f, withAlpha(teal, 0.35f), withAlpha(teal, 0f), Shader.TileMode.CLAMP)
      c.drawCircle(heart.x, heart.y, r * 2.4f, paint)
      // Uses the same up-left offset as the ring globes, with a larger radius to match the bigger
      // ball.
      paint.shader = RadialGradient(
        heart.x - r * 0.34f, heart.y - r * 0.38f, r * 2.1f,
        intArrayOf(0xFFD7FFF2.toInt(), teal, 0xFF16453A.toInt()),
        floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
      )
      c.drawCircle(heart.x, heart.y, r, paint)
      paint.shader = RadialGradient(
        heart.x - r * 0.34f, heart.y - r * 0.38f, r * 0.6f,
        withAlpha(white, 0.55f), withAlpha(white, 0f), Shader.TileMode.CLAMP,
      )
      // A small white radial spot painted over the ball's lit side forms the specular highlight.
      c.drawCircle(heart.x - r * 0.34f, heart.y - r * 0.38f, r * 0.6f, paint)
      paint.shader = null
      stroke.color = withAlpha(white, 0.16f)
      c.drawCircle(heart.x, heart.y, r, stroke)

      return bmp
    }
  }
}
