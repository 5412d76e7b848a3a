package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R
import uk.zenmetia.app.vpn.Phase
import uk.zenmetia.app.vpn.VpnStatus

@Composable
private fun HomeScreenBody(
    status: VpnStatus,
    colors: SeaColors,
    subscribed: Boolean,
    notice: String?,
    data: org.json.JSONObject,
    showSlots: Boolean,
    pending: Boolean,
    onAccess: (String) -> Unit,
    subscription: org.json.JSONObject?,
    selectedCountry: String,
    autoCountry: String?,
    autoCountryCode: String?,
    pingByCountry: Map<String, Number>,
    onSettings: () -> Unit,
    onDisconnectDevice: (org.json.JSONObject?) -> Unit,
    onTrialStart: () -> Unit,
    onBuy: (String) -> Unit,
    onRestore: () -> Unit,
    onRenew: () -> Unit,
    onSelectCountry: (String) -> Unit,
    onDrop: () -> Unit,
) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 20.dp)) {
        // Кнопка настроек — только при активной подписке.
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pushes the settings button to the right. The row keeps its height without the
            // button, so the content below stays in place.
            Spacer(Modifier.weight(1f))
            if (subscribed) SettingsButton(onClick = onSettings)
        }

        Spacer(Modifier.height(28.dp))

        // Both whens cover every Phase, so a new phase needs a label and a colour.
        val label = when (status.phase) {
            Phase.OFF -> stringResource(R.string.status_off)
            Phase.CONNECTING -> stringResource(R.string.status_connecting)
            Phase.ON -> stringResource(R.string.status_on)
            Phase.ERROR -> stringResource(R.string.status_error)
        }
        val phaseColor = when (status.phase) {
            Phase.OFF -> colors.inkSoft
            Phase.CONNECTING -> colors.accentText
            Phase.ON -> colors.ok
            Phase.ERROR -> colors.ink
        }
        if (subscribed) {
            Row(Modifier.fillMaxWidth().height(22.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(14.dp).background(
                        if (status.phase == Phase.ON) phaseColor.copy(alpha = 0.22f) else Color.Transparent,
                        CircleShape,
                    ),
                    contentAlignment = Alignment.Center,
                ) { Box(Modifier.size(7.dp).background(phaseColor, CircleShape)) }
                Spacer(Modifier.width(5.dp))
                Text(
                    label.uppercase(),
                    color = phaseColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.7.sp,
                )
                // A since of 0 or less counts as unknown, and no timer is shown.
                if (status.phase == Phase.ON && status.since > 0) {
                    Spacer(Modifier.width(9.dp))
                    Elapsed(since = status.since)
                }
                Spacer(Modifier.weight(1f))
                // Being subscribed requires a non-null subscription here, or this throws. A
                // missing days_left reads as 0, and the same count both picks the plural form and
                // fills the number.
                val daysLeft = subscription!!.optLong("days_left").toInt()
                Text(
                    LocalContext.current.resources.getQuantityString(R.plurals.days_left, daysLeft, daysLeft),
                    color = colors.inkSoft,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        if (notice != null) {
            Text(notice, Modifier.padding(top = 12.dp), color = colors.ink)
        }

        // Все слоты заняты — показываем сообщение сервера.
        if (data.optBoolean("slot_busy")) {
            Text(
                data.optString("message"),
                Modifier.fillMaxWidth().padding(top = 12.dp),
                color = colors.ink,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }

        // Слоты: выбор доступа либо список устройств с отключением.
        if (showSlots) {
            Spacer(Modifier.height(20.dp))
            Text(
                stringResource(R.string.slots_title),
                color = colors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(stringResource(R.string.slots_lead), color = colors.inkSoft)
            data.optJSONArray("accesses")?.let { TakeAccessList(it, pending, onAccess) }
            // The device list shows only when the response has no accesses array, so accesses
            // always take precedence over devices.
            data.optJSONArray("devices")?.takeIf { data.optJSONArray("accesses") == null }?.let {
                for (i in 0 until it.length()) {
                    val d = it.getJSONObject(i)
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A blank model shows a dash. The current device is marked and never gets
                        // a disconnect button.
                        Text(
                            (d.optString("model").ifBlank { "—" }) +
                                if (d.optBoolean("this")) " · " + stringResource(R.string.this_device) else "",
                            Modifier.weight(1f),
                            color = colors.ink,
                        )
                        if (!d.optBoolean("this")) {
                            // Disabled while pending is true.
                            TextButton(onClick = { onDisconnectDevice(d) }, enabled = !pending) {
                                Text(stringResource(R.string.disconnect_device), color = colors.accentText)
                            }
                        }
                    }
                }
            }
        }

        // Нет подписки и ещё нет истории — пробный период; иначе —
        // «нужно продлить».
        if (!subscribed && subscription == null && data.optBoolean("trial_available")) {
            // A trial is offered only when there is no subscription record at all. Any earlier
            // record, even an expired trial, leads to the renew branch below.
            NoSubscription(null, null, stringResource(R.string.trial_lead)) {
                trialContent(pending, onTrialStart, onBuy, onRestore, colors, this)
            }
        } else if (!subscribed) {
            // The title depends only on whether the lapsed subscription's kind was "trial".
            NoSubscription(
                title = stringResource(
                    if (subscription?.optString("kind") == "trial") R.string.expired_title_trial else R.string.expired_title,
                ),
                subtitle = null,
                lead = stringResource(R.string.expired_renew_lead),
            ) {
                expiredContent(pending, onRenew, onBuy, onRestore, colors, this)
            }
        } else if (!showSlots) {
            // Выбор страны: «Авто» либо конкретная страна.
            Spacer(Modifier.height(22.dp))
            // The country picker is reached only when subscribed and the slot section is hidden.
            // Without a countries array, only the Auto row is listed.
            val countries = data.optJSONArray("countries")
            if (data.optString("assign_reason") == "full") {
                val current = countryName(selectedCountry)
                // optString turns a JSON null into the text "null", so that and a blank value both
                // mean no suggestion, and the message falls back to the Auto label.
                val other = data.optString("suggest").takeUnless { it.isBlank() || it == "null" }?.let { countryName(it) }
                Text(
                    stringResource(R.string.full_country, current, other ?: stringResource(R.string.auto)),
                    Modifier.padding(bottom = 10.dp),
                    color = colors.ink,
                )
            }
            // The height cap makes a long country list scroll inside the panel, leaving room for
            // the drop and caption below.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 284.dp).glass(24.dp)
                    .verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                val autoDetail = when {
                    autoCountry == null -> null
                    // The ping appears only when both the auto country code and its ping are
                    // known. The fraction is dropped, so 42.7 shows as 42.
                    autoCountryCode != null && pingByCountry[autoCountryCode] != null ->
                        stringResource(R.string.auto_pick, countryName(autoCountry), pingByCountry[autoCountryCode]!!.toLong().toInt())
                    else -> countryName(autoCountry)
                }
                LocationRow(stringResource(R.string.auto), autoDetail, selectedCountry == "auto", true, null) { onSelectCountry("auto") }
                if (countries != null) {
                    for (i in 0 until countries.length()) {
                        val c = countries.getJSONObject(i)
                        val code = c.optString("country")
                        val full = c.optString("state") == "full"
                        val detail = when {
                            full -> stringResource(R.string.state_full)
                            // isNull is true for a missing key or a JSON null, and either leaves
                            // the row without a ping. Otherwise the value is truncated, so 38.9
                            // becomes 38.
                            c.isNull("ping") -> null
                            else -> stringResource(R.string.ms, c.optDouble("ping").toLong())
                        }
                        // Full countries still get a row, with the full-state text in place of a
                        // ping, but are passed false where others pass true.
                        LocationRow(countryName(code), detail, selectedCountry == code, !full, code) {
                            onSelectCountry(code)
                        }
                    }
                }
            }
            // Takes the leftover height so the drop and caption sit at the bottom of the screen.
            Spacer(Modifier.weight(1f))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Drop(phase = status.phase, contentDescription = stringResource(R.string.drop_description), onClick = onDrop)
            }
            // Что сейчас нажмётся.
            val caption = when {
                // While connected or connecting, the drop disconnects regardless of the chosen
                // country, so this case must stay first.
                status.phase == Phase.ON || status.phase == Phase.CONNECTING -> stringResource(R.string.caption_disconnect)
                selectedCountry != "auto" -> stringResource(R.string.caption_country, countryName(selectedCountry))
                autoCountry != null && autoCountryCode != null && pingByCountry[autoCountryCode] != null ->
                    stringResource(R.string.caption_auto, countryName(autoCountry), pingByCountry[autoCountryCode]!!.toLong().toInt())
                else -> stringResource(R.string.caption_auto_nopick)
            }
            Text(
                caption,
                Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 22.dp),
                color = colors.inkSoft,
                textAlign = TextAlign.Center,
            )
        }
    }
}
