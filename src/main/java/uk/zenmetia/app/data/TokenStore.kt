package uk.zenmetia.app.data

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/** The signed-in session: token, last config and email, kept across restarts. */
class TokenStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zenmetia_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) { prefs.edit().putString("token", value).apply() }

    /** The last config the server sent, as JSON text. */
    var config: String?
        get() = prefs.getString("config", null)
        set(value) { prefs.edit().putString("config", value).apply() }

    var email: String?
        get() = prefs.getString("email", null)
        set(value) { prefs.edit().putString("email", value).apply() }

    /** Whether the last config asks the core to multiplex its connections. */
    val mux: Boolean
        get() = config?.let { runCatching { JSONObject(it).optBoolean("mux") }.getOrNull() } ?: false

    fun clear() { prefs.edit().clear().apply() }
}

/** One id per install, made on first use; signing out keeps it. */
fun installId(context: Context): String {
    val prefs = context.applicationContext.getSharedPreferences("zenmetia_install", Context.MODE_PRIVATE)
    return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
}
