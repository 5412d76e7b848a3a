package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import uk.zenmetia.app.vpn.VpnState
import uk.zenmetia.app.vpn.VpnStatus

// Home view laid out from the config, VPN status, ping map and action callbacks.
@Composable
fun HomeScreen(
    config: JSONObject,
    vpn: VpnStatus,
    pings: Map<String, Long>,
    busy: Boolean,
    message: String?,
    onDrop: () -> Unit,
    onCountry: (String) -> Unit,
    onTrial: () -> Unit,
    onRevoke: (Long) -> Unit,
    onSettings: () -> Unit,
    background: ImageBitmap? = null,
    onRenew: () -> Unit = {},
    onSignOut: () -> Unit = {},
    onPromo: (String) -> Unit = {},
    onTake: (String) -> Unit = {},
) {
    val c = LocalSea.current

    val subObj = config.optJSONObject("subscription")
    // A missing subscription object or a missing is_active flag both count as inactive.
    val active = subObj?.optBoolean("is_active") == true
    val needsSlot = config.optBoolean("needs_slot")
    // With no stored location, the Auto chip shows as selected.
    val location = config.optString("location", "auto")
    // optString yields "" for a missing key and "null" for a JSON null, so both of those and blank
    // values count as no assigned node.
    val assigned = config.optString("assigned").let { if (it.isNullOrBlank() || it == "null") null else it }

    // A missing "nodes" array gives an empty list. An element that is not a JSON object makes
    // getJSONObject throw.
    val nodes = config.optJSONArray("nodes")?.let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    } ?: emptyList()

    // This is null when nothing is assigned or when no node's code matches the assigned code.
    val assignedCountry = nodes.firstOrNull { it.optString("code") == assigned }?.optString("country")

    Box(Modifier.fillMaxSize().background(c.ground), contentAlignment = Alignment.TopStart) {
        // Edge-to-edge photo background drawn above the ground colour and below the content.
        if (background != null) {
            Image(
                bitmap = background,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Translucent ground-colour veil over the photo.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(c.ground.copy(alpha = 0.22f))
            )
        }
        // Tells the content whether a photo sits behind it.
        CompositionLocalProvider(
            uk.zenmetia.app.ui.LocalPhotoBackground provides (background != null),
        ) {
        Box(Modifier.fillMaxSize()) {
            SeaTopBar(
                title = "The Sea Network",
                lanyard = "100% VPN FOR ALL",
                onSettings = onSettings,
                onAccounts = onRevoke,
            )

            // The first top padding sits outside the scroll, so scrolled content starts 72dp down
            // and stays clear of the top bar drawn in the same Box. The second padding is inside
            // the scroll and moves with the content.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(top = 72.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 18.dp, end = 18.dp, top = 6.dp, bottom = 18.dp),
            ) {
                // Nothing is shown for a null or empty message. The same message is also passed to
                // the no-slot card.
                if (!message.isNullOrEmpty()) {
                    Text(message, color = c.grey, fontSize = 13.sp, style = seaBody(),
                        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                }

                Spacer(Modifier.height(18.dp))

                // ── THE HUB ───────────────────────────────────────────────
                // The VPN connection: one button to connect or disconnect; it is
                // inert while a connect or disconnect is in progress.
                TheHub(
                    state = vpn.state,
                    error = vpn.error,
                    countryName = assignedCountry,
                    location = location,
                    pings = pings,
                    onToggle = if (vpn.state == VpnState.CONNECTING || vpn.state == VpnState.DISCONNECTING) {
                        {}
                    } else {
                        // While connecting or disconnecting, the hub gets a no-op toggle, so taps
                        // are dropped rather than queued.
                        onDrop
                    },
                )

                // Split-mode banner and exit-IP readout.
                uk.zenmetia.app.ui.SplitModeBanner(
                    active = vpn.splitMode,
                    exitIp = vpn.exitIp,
                    onExit = onSettings,
                )

                Spacer(Modifier.height(10.dp))

                // The no-slot card appears only for an active subscription whose config also sets
                // needs_slot.
                if (active) {
                    val payhost = config.optJSONObject("payhost")
                    if (needsSlot) uk.zenmetia.app.ui.CARD_NO_SLOT(pays = payhost, busy = busy, message = message, onTake = onTake)
                }

                Spacer(Modifier.height(10.dp))

                if (active) {
                    SeaCard(breath = false) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val det = if (active) "Premium sea line" else "Free Try-It trial"
                            Mono("★ Location", 9.5.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(det, color = if (active) c.emerald else c.grey, fontSize = 10.5.sp, style = seaBody())
                        }
                        Spacer(Modifier.height(8.dp))
                        // Country grid filling the card width.
                        val center = rememberLazyGridState()
                        // The grid sits inside a vertically scrolling column, so it needs a fixed
                        // height; an unbounded lazy grid there would fail at measure time.
                        LazyVerticalGrid(
                            columns = androidx.compose.foundation.lazy.grid.GridCells.Adaptive(150.dp),
                            state = center,
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            modifier = Modifier.height(420.dp),
                        ) {
                            // The Auto chip always comes first, ahead of the sorted nodes, and
                            // shows the ping stored under "nl".
                            item {
                                CountryChip(
                                    label = "Auto",
                                    flag = "●",
                                    ping = pings["nl"],
                                    selected = location == "auto",
                                    enabled = !busy,
                                    onClick = { onCountry("auto") },
                                )
                            }
                            // Nodes are sorted by country name, so nodes without a country, which
                            // sort as "", come first. Each of them is labelled by its code.
                            items(nodes.sortedBy { it.optString("country") }) { n ->
                                val code = n.optString("code")
                                val country = n.optString("country")
                                CountryChip(
                                    label = country.ifBlank { code },
                                    flag = flags[code] ?: "🌐",
                                    ping = pings[code],
                                    selected = location == code,
                                    enabled = !busy,
                                    onClick = { onCountry(code) },
                                    photo = uk.zenmetia.app.ui.countryPhoto(code),
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Subscription details when active, the trial offer otherwise.
                when {
                    // The subscription card is told whether a photo is drawn behind it.
                    active -> SubscriptionCard(subObj, onRenew, onSignOut, background != null)
                    else -> TrialCard(config, busy = busy, onTrial = onTrial)
                }
            }
        }
        } // LocalPhotoBackground
    }
}
