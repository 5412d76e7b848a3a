package uk.zenmetia.app.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.net.ServerSocket
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Turns the server's config into the core's config and starts or stops the VPN service. */
object Tunnel {
    /**
     * The core's config for the assigned node, with a local HTTP inbound that Health checks the
     * tunnel through, and the interface settings for the service; null when the config has no
     * assigned node, no such node or no key.
     */
    fun plan(config: JSONObject): Pair<String, JSONObject>? {
        val assigned = config.optString("assigned").takeIf { it.isNotBlank() && it != "null" } ?: return null
        val key = config.optString("key").takeIf { it.isNotBlank() } ?: return null
        val nodes = config.optJSONArray("nodes") ?: return null
        val node = (0 until nodes.length()).map { nodes.getJSONObject(it) }
            .firstOrNull { it.optString("code") == assigned } ?: return null
        val transport = node.optString("transport", "tcp")
        val port = ServerSocket(0).use { it.localPort }
        val account = JSONObject().put("user", UUID.randomUUID().toString()).put("pass", UUID.randomUUID().toString())
        val inbound = JSONObject().put("tag", "http-in").put("listen", "127.0.0.1").put("port", port)
            .put("protocol", "http").put("settings", JSONObject().put("accounts", JSONArray().put(account)))
        val server = JSONObject().put("address", node.getString("host")).put("port", node.optInt("port", 443))
            .put("users", JSONArray().put(JSONObject().put("id", key).put("encryption", "none")))
        val outbound = JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", JSONObject().put("network", transport))
        val xray = JSONObject().put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound)).put("outbounds", JSONArray().put(outbound))
        val iface = JSONObject().put("node", assigned).put("transport", transport)
            .put("address", "10.10.0.2").put("dns", "1.1.1.1").put("mtu", 1500)
        return xray.toString() to iface
    }

    fun start(context: Context, conf: String, onIface: JSONObject, mux: Boolean) {
        val xray = JSONObject(conf)
        xray.getJSONArray("outbounds").getJSONObject(0).put("mux", JSONObject().put("enabled", mux))
        val intent = Intent(context, SeaVpnService::class.java)
            .putExtra(SeaVpnService.CONF, xray.toString()).putExtra(SeaVpnService.IFACE, onIface.toString())
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context) {
        context.startService(Intent(context, SeaVpnService::class.java).setAction(SeaVpnService.STOP))
    }
}
