/*
 * Builds a plain-text bug report from device details, the current VPN state and preferences, the
 * server config, ping times, the user's message and the tail of the connection journal. Sections
 * with no data are left out, so an empty message, empty pings or a null config add no lines.
 */
package uk.zenmetia.app.vpn

import android.content.Context
import android.os.Build
import org.json.JSONObject
import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.data.TokenStore

object Report {
    /**
     * Готовый текст для баг-репорта: на каком телефоне, во что включён
     * VPN и последняя ошибка — плюс пинги серверов и журнал подключения.
     */
    fun text(
        context: Context,
        message: String,
        config: JSONObject?,
        pings: Map<String, Long>,
        email: String?,
    ): String = buildString {
        appendLine("Sea VPN для Android 0.2.8")
        // Status is read once, so the phase, node, transport and error lines all describe the same
        // snapshot.
        val status = VpnState.status.value
        appendLine("Телефон: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        if (!email.isNullOrBlank()) appendLine("Почта: $email")
        val all = Prefs.vpnAll.value
        val apps = Prefs.vpnApps.value.size
        append("Через VPN: ")
        // Split tunnelling with no apps chosen is reported as all apps, the same as the all-apps
        // switch.
        appendLine(if (all || apps == 0) "все приложения" else "выбрано $apps")
        append("Туннель: ${status.phase}")
        status.node?.let { append(", нода $it") }
        status.transport?.let { append(", транспорт $it") }
        appendLine()
        status.error?.takeIf { it.isNotBlank() }?.let { appendLine("Последняя ошибка: $it") }
        config?.let { cfg ->
            val location = cfg.optString("location", "auto")
            // Blank values and the literal text null both count as missing, since optString turns
            // a JSON null into that string.
            val assigned = cfg.optString("assigned").takeIf { it.isNotBlank() && it != "null" }
            append("Локация: $location")
            if (assigned != null) append(", назначена $assigned")
            appendLine()
            cfg.optJSONObject("subscription")?.let { sub ->
                appendLine(
                    "Подписка: ${sub.optString("kind", "—")}, активна=${sub.optBoolean("is_active")}, дней=${sub.optLong("days_left")}",
                )
            }
            cfg.optString("assign_reason").takeIf { it.isNotBlank() && it != "null" }?.let {
                appendLine("Причина назначения: $it")
            }
        }
        if (pings.isNotEmpty()) {
            append("Задержки:")
            // Sorting by node name keeps the order fixed, for example a=40мс before b=12мс
            // whatever order the map had.
            for ((node, ms) in pings.toSortedMap()) append(" $node=${ms}мс")
            appendLine()
        }
        if (message.isNotBlank()) {
            appendLine("\nЧеловек пишет:")
            appendLine(message)
        }
        // Последние 100 строк журнала подключения.
        val journal = Journal.read()
        if (journal.isNotEmpty()) {
            appendLine("\nЖурнал подключения:")
            appendLine(journal.takeLast(100).joinToString("\n"))
        }
    }

    fun email(context: Context): String? = TokenStore(context).email
}
