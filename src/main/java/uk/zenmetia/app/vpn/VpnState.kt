package uk.zenmetia.app.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The tunnel as the UI and the report see it; since is when it came ON (ms), 0 otherwise. */
data class VpnStatus(
    val phase: Phase = Phase.OFF,
    val node: String? = null,
    val transport: String? = null,
    val error: String? = null,
    val since: Long = 0,
)

/** Published by the VPN service. */
object VpnState {
    private val statusState = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> get() = statusState

    internal fun set(status: VpnStatus) { statusState.value = status }
}
