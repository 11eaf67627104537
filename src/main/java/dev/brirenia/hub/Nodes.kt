/*
 * Holds the hub's colour constants, its list of selectable themes and a lookup that turns a stored
 * theme key into a theme. The first theme is built from the shared top-level colours, while the
 * others carry their own literals. HubTheme is built positionally here, so each row's six colours
 * must follow the constructor's parameter order. themeFor never fails: any key that matches no
 * entry falls back to the first theme, so the order of the list matters.
 */
package dev.brirenia.hub

import androidx.compose.ui.graphics.Color

/**
 * These are shared base colours. The mycelium theme passes bg, fg, muted and teal straight in,
 * with teal used twice, so changing one of these also restyles that theme.
 */
val bg = Color(0xFF0A0C0B)
val fg = Color(0xFFF1F3EE)
val muted = Color(0xFF93A89C)
val teal = Color(0xFF6FE0C0)
val liveGreen = Color(0xFF6EE7A8)

/**
 * Index 0 is the default that themeFor returns on a miss, so moving another entry first changes
 * the fallback. Keys need to be unique, because find stops at the first match and a later
 * duplicate could never be reached.
 */
val THEMES = listOf(
    HubTheme("mycelium",      "Mycelium",      bg, fg, muted, teal, Color(0xFF96E1C8), teal),
    HubTheme("indra",         "Indra's Net",   Color(0xFF0B0A18), Color(0xFFF0EEFA),
                                               Color(0xFF9A97B8), Color(0xFFD9D5F2),
                                               Color(0xFFEDEAFF), Color(0xFFB9B3E8)),
    HubTheme("constellation", "Constellation", Color(0xFF05070D), Color(0xFFF5F2E8),
                                               Color(0xFF8E93A0), Color(0xFFE8C36A),
                                               Color(0xFFFFFFFF), Color(0xFFE8C36A)),
    HubTheme("circuit",       "Circuit",       Color(0xFF071409), Color(0xFFE6F5EA),
                                               Color(0xFF7FA88B), Color(0xFFDB9245),
                                               Color(0xFF54E37A), Color(0xFF35B65C)),
    HubTheme("washi",         "Zen Paper",     Color(0xFFF2EDE2), Color(0xFF2C2A25),
                                               Color(0xFF8A8375), Color(0xFFB0413E),
                                               Color(0xFFE3A0B4), Color(0xFF6B6558)),
    HubTheme("synthwave",     "Synthwave",     Color(0xFF130826), Color(0xFFF4ECFF),
                                               Color(0xFF9B86C2), Color(0xFFFF4FD8),
                                               Color(0xFF54E0FF), Color(0xFFB44FE0)),
)

/**
 * The scan compares keys exactly, so case matters. For example, themeFor("Circuit") does not match
 * the key "circuit" and returns the mycelium theme.
 */
fun themeFor(key: String): HubTheme = THEMES.find { it.key == key } ?: THEMES[0]

/**
 * Zen has no url and sets internal instead. Only Sandbox gives appPackage and apkUrl. Sandbox and
 * Finance are the only private (priv) nodes.
 */
val NODES = listOf(
    HubNode(title = "The Button", icon = "●",  url = "https://hub.example/button/",  live = true,  color = Color(0xFFE23B3B)),
    HubNode(title = "Sandbox",    icon = "◆",  url = "https://hub.example/sandbox",  live = true,  color = Color(0xFF3B6BD6),
            appPackage = "dev.brirenia.sandbox", apkUrl = "https://hub.example/hub-sandbox.apk", priv = true),
    HubNode(title = "WeTube",     icon = "▶",  url = "https://tube.example",         live = true,  color = Color(0xFF8B5CF6)),
    HubNode(title = "Chronos",    icon = "⬢",  url = "https://hub.example/civ/",     live = true,  color = Color(0xFFD9A431)),
    HubNode(title = "Hero Duel",  icon = "⚔",  url = "https://hub.example/duel/",    live = true,  color = Color(0xFFD6483B)),
    HubNode(title = "Nihongo",    icon = "⛩",  url = "https://nihongo.hub.example",  live = true,  color = Color(0xFFE06A8F)),
    HubNode(title = "Cookbook",   icon = "🍳", url = "https://hub.example/cookbook/", live = true,  color = Color(0xFFC96F3B)),
    HubNode(title = "Zen",        icon = "☯",  url = null,  live = true,  color = Color(0xFF6BA37B), internal = "zen"),
    HubNode(title = "Finance",    icon = "$",  url = "https://finance.hub.example",   live = true,  color = Color(0xFF2BB673),
            priv = true),
    HubNode(title = "Particles",  icon = "✦",  url = "https://hub.example/particles/", live = true,  color = Color(0xFFB04BD6)),
)
