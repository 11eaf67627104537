/*
 * Reads and writes hub settings in private shared preferences, with a fallback for each missing
 * key. The setters trim the base URL and the user, and save asynchronously through apply. The
 * config counts as configured once a non-empty password is stored.
 */
package dev.brirenia.hub

import android.content.Context

class HubConfig(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE)

    var baseUrl: String get() = (prefs.getString("baseUrl", "https://hub.example") ?: "").trimEnd(*charArrayOf()); set(v) = prefs.edit().putString("baseUrl", v.trim().trimEnd(*charArrayOf())).apply()

    var user: String get() = prefs.getString("user", "hubuser") ?: "hubuser"; set(v) = prefs.edit().putString("user", v.trim()).apply()

    var pass: String get() = prefs.getString("pass", "") ?: ""; set(v) = prefs.edit().putString("pass", v).apply()

    var webSession: String? get() = prefs.getString("webSession", null); set(v) = prefs.edit().putString("webSession", v).apply()

    var theme: String get() = prefs.getString("theme", "mycelium") ?: "mycelium"; set(v) = prefs.edit().putString("theme", v).apply()

    val configured get() = pass.isNotEmpty()
}
