/*
 * Wraps libXray's single JSON entry point: each call builds a request envelope, sends it as a
 * string and parses the JSON reply back into an object.
 */
package uk.zenmetia.app.vpn

import libXray.LibXray
import org.json.JSONObject

/**
 * Обёртка над JSON-методами libXray.
 */
object Core {
    private fun invoke(method: String, payload: JSONObject = JSONObject()): JSONObject {
        val request = JSONObject()
            .put("apiVersion", 3)
            .put("method", method)
            .put("payload", payload)
        return JSONObject(LibXray.invoke(request.toString()))
    }

    /** Возвращает текст ошибки или null при успехе. */
    fun run(xrayJson: String): String? {
        val payload = JSONObject().put("xrayJson", xrayJson)
        val r = invoke("runXray", payload)
        if (r.optBoolean("success")) return null
        // A reply without success true yields its error text, or a fixed message when that text is
        // blank or absent.
        return r.optString("error").ifBlank { "runXray failed" }
    }

    fun stop() {
        runCatching { invoke("stopXray") }
    }
}
