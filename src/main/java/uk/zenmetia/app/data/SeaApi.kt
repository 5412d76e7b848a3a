package uk.zenmetia.app.data

import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The server's JSON API. Every call is a blocking POST; the token, install id and language go with
 * it. An error answer becomes an IOException whose message is the server's own text.
 */
class SeaApi(private val store: TokenStore, private val installId: String, private val languageTag: () -> String) {
    companion object {
        /** The server's address: the system property zenmetia.api points a run on this machine elsewhere. */
        val base: String get() = System.getProperty("zenmetia.api") ?: "https://api.zenmetia.uk"
    }

    private fun call(path: String, body: JSONObject = JSONObject()): JSONObject {
        val conn = URL("$base/$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept-Language", languageTag())
            conn.setRequestProperty("X-Install-Id", installId)
            conn.setRequestProperty("X-Device-Model", Build.MODEL)
            store.token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code >= 400) throw IOException(json.optString("error").ifBlank { "HTTP $code" })
            return json
        } finally {
            conn.disconnect()
        }
    }

    private fun of(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    fun requestCode(email: String) { call("auth/code", of("email" to email)) }
    /** Returns the id that pollLink asks about. */
    fun requestLink(email: String): String = call("auth/link", of("email" to email)).getString("id")
    fun pollLink(id: String): JSONObject = call("auth/link/check", of("id" to id))
    /** Returns the token. */
    fun verify(email: String, code: String): String = call("auth/verify", of("email" to email, "code" to code)).getString("token")
    /** Returns the Telegram url to open and the id that tgCheck asks about. */
    fun tgStart(): JSONObject = call("auth/tg")
    fun tgCheck(id: String): JSONObject = call("auth/tg/check", of("id" to id))
    fun cabinetLink(): String = call("cabinet").getString("url")
    fun config(pings: Map<String, Long>): JSONObject = call("config", of("pings" to JSONObject(pings)))
    fun location(country: String, pings: Map<String, Long>): JSONObject =
        call("location", of("country" to country, "pings" to JSONObject(pings)))
    /** Returns the token. */
    fun joinInvite(link: String): String = call("invite/join", of("link" to link)).getString("token")
    fun logout() { call("logout") }
    fun accesses(): JSONObject = call("accesses")
    fun label(slot: String, label: String): JSONObject = call("accesses/label", of("slot" to slot, "label" to label))
    fun share(slot: String): JSONObject = call("accesses/share", of("slot" to slot))
    fun unbind(slot: String): JSONObject = call("accesses/unbind", of("slot" to slot))
    fun cancelShare(slot: String): JSONObject = call("accesses/cancel", of("slot" to slot))
    fun promo(code: String): JSONObject = call("promo", of("code" to code))
    fun trial(): JSONObject = call("trial")
    fun revoke(deviceId: Long): JSONObject = call("devices/revoke", of("id" to deviceId))
    fun take(slot: String): JSONObject = call("slots/take", of("slot" to slot))
    fun report(message: String, text: String): JSONObject = call("report", of("message" to message, "text" to text))
}
