package dev.brirenia.hub

import android.os.Looper
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf

/**
 * An HTTPS server on this machine's port 443 for the hosts that the code names (hub.example,
 * updates.example): src/test/resources/hosts points them at 127.0.0.1 (-Djdk.net.hosts.file), and
 * the JVM's default SSL factory trusts the server's own certificate.
 */
fun fixedHostServer(): MockWebServer {
    val root = HeldCertificate.Builder().certificateAuthority(0).build()
    val cert = HeldCertificate.Builder().signedBy(root)
        .addSubjectAlternativeName("hub.example").addSubjectAlternativeName("updates.example").build()
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    HttpsURLConnection.setDefaultSSLSocketFactory(
        HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().sslSocketFactory())
    server.start(InetAddress.getByName("127.0.0.1"), 443)
    return server
}

/** Runs the main looper until [done] holds (work handed to other threads posts back to it). */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
