/*
 * Checks that traffic passes through the tunnel by fetching a URL that answers 204 through the
 * local HTTP proxy with basic credentials, retrying a few times.
 */
package uk.zenmetia.app.vpn

import android.util.Base64
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

object Health {
    /**
     * Проверка связи через туннель: просим локальный HTTP-inbound
     * (с basic-auth по user:pass) сходить на generate_204.
     */
    fun check(port: Int, user: String, pass: String, attempts: Int = 2, timeoutMs: Int = 6000): Boolean {
        repeat(attempts) {
            // Any exception, such as a timeout or refused connection, counts as a failed try; with
            // attempts at zero no request runs and the result is false.
            val ok = runCatching {
                val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
                val conn = URL("http://www.gstatic.com/generate_204").openConnection(proxy) as HttpURLConnection
                val cred = Base64.encodeToString("$user:$pass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                conn.setRequestProperty("Proxy-Authorization", "Basic $cred")
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                try {
                    conn.responseCode == 204
                } finally {
                    conn.disconnect()
                }
            }.getOrDefault(false)
            // The first success returns at once, so the later attempts are skipped.
            if (ok) return true
        }
        return false
    }
}
