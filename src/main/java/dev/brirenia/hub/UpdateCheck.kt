package dev.brirenia.hub

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches the version manifest and returns the APK file name for [app] if a
 * newer version than the installed one is listed, else null. Any failure → null.
 */
suspend fun checkForUpdate(context: Context, app: String): String? = withContext(Dispatchers.IO) {
    // Any failure, including no network or bad JSON, yields null.
    try {
        val conn = (URL("https://updates.example/app-versions.json")
            .openConnection() as HttpURLConnection).apply { connectTimeout = 5000; readTimeout = 5000 }
        // A missing key for app throws and so returns null.
        val entry = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getJSONObject(app)
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0))
        // An equal version code returns null. Only a strictly newer one gives the APK.
        if (entry.getInt("versionCode") > installed) entry.getString("apk") else null
    } catch (_: Exception) { null }
}
