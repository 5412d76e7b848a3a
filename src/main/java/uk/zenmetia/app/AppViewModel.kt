package uk.zenmetia.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import uk.zenmetia.app.data.Pinger
import uk.zenmetia.app.data.SeaApi
import uk.zenmetia.app.data.TokenStore
import uk.zenmetia.app.data.installId
import uk.zenmetia.app.vpn.Journal
import uk.zenmetia.app.vpn.Phase
import uk.zenmetia.app.vpn.Report
import uk.zenmetia.app.vpn.Tunnel
import uk.zenmetia.app.vpn.VpnState
import java.util.Locale

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val store = TokenStore(app)
    private val api = SeaApi(
        store,
        installId(app),
        { Locale.getDefault().toLanguageTag() },
    )

    private val uiState = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = uiState

    init {
        if (store.token == null) {
            uiState.update { it.copy(screen = Screen.SignIn) }
        } else {
            // The cached config is shown at once, so Home appears before the network answers, and
            // then refresh replaces it.
            store.config?.let { uiState.update { s -> s.copy(screen = Screen.Home(JSONObject(it))) } }
            refresh()
        }
    }

    val email: String? get() = store.email

    /// A URL the UI should open. It is cleared through [urlOpened] once
    /// launched, since a StateFlow replays its current value to new collectors.
    private val openState = MutableStateFlow<String?>(null)
    val openUrl: StateFlow<String?> get() = openState

    private val accessesState = MutableStateFlow<JSONObject?>(null)
    val accesses: StateFlow<JSONObject?> get() = accessesState
    private val shareState = MutableStateFlow<Pair<String, JSONObject>?>(null)
    val shared: StateFlow<Pair<String, JSONObject>?> get() = shareState

    /**
     * Every action clears the last error and shows busy while it runs. Any exception ends the
     * action and its message becomes the visible error, so callers never see a throw.
     */
    private fun work(block: suspend () -> Unit) {
        viewModelScope.launch {
            uiState.update { it.copy(busy = true, error = null) }
            try {
                block()
            } catch (e: Exception) {
                Journal.w("ошибка: ${e.message}")
                uiState.update { it.copy(error = e.message) }
            } finally {
                uiState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Runs a blocking api call off the main thread and hands back its result.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    fun requestCode(email: String) = work {
        val e = email.trim()
        // The store and screen change only after the request call returns.
        io { api.requestCode(e) }; store.email = e
        uiState.update { it.copy(screen = Screen.Verify(e)) }
    }

    /// Returns to the email screen, stops any pending sign-in poll and clears
    /// the error.
    fun backToEmail() {
        waiter?.cancel()
        uiState.update { it.copy(screen = Screen.SignIn, error = null) }
    }

    /// Called after the UI has launched the reported URL, so a later state
    /// collection cannot replay it.
    fun urlOpened() { openState.value = null }

    /// Signs in through a link sent by email.
    fun requestLink(email: String) = work {
        val e = email.trim()
        // The returned id is kept and passed to pollLink below.
        val pollId = io { api.requestLink(e) }
        store.email = e
        uiState.update { it.copy(screen = Screen.Waiting(e, null)) }
        wait { io { api.pollLink(pollId) } }
    }

    /// Telegram login: opens the link handed out by the server and polls
    /// until the sign-in completes or expires.
    fun signInTelegram() = work {
        val start = io { api.tgStart() }
        val url = start.getString("url")
        uiState.update { it.copy(screen = Screen.Waiting(null, url)) }
        openState.value = url
        wait { io { api.tgCheck(start.getString("id")) } }
    }

    /// Asks the UI to open the Telegram link again.
    fun reopenTelegram(url: String) { openState.value = url }

    /// Opens the cabinet in a browser, signed in, or the plain cabinet page
    /// when no signed-in link can be had.
    fun openCabinet() = work {
        // Any failure, including a network error, falls back to the plain page instead of showing
        // an error.
        openState.value = runCatching { io { api.cabinetLink() } }.getOrElse { "https://portal.example/cabinet" }
    }

    private var waiter: Job? = null
    private fun wait(check: suspend () -> JSONObject) {
        // Only one poller runs at a time: a new sign-in, or going back to the email screen,
        // cancels the previous one.
        waiter?.cancel()
        waiter = viewModelScope.launch {
            // 16 * 60 * 1000 = 960000 ms, so 16 minutes; at one check per 2 s that is about 480
            // requests before giving up.
            val deadline = System.currentTimeMillis() + (16 * 60 * 1000)
            while (System.currentTimeMillis() < deadline) {
                // The wait comes before the first check, so the server is never asked in the same
                // instant the link is opened.
                delay(2000)
                // A failed request is not a failed sign-in: the poller simply
                // asks again.
                val r = runCatching { check() }.getOrNull() ?: continue
                when (r.optString("state")) {
                    "ok" -> {
                        store.token = r.getString("token")
                        // This poller is not run through work, so busy is never set and errors
                        // have to be written to the state here by hand.
                        runCatching {
                            load(io { api.config(emptyMap()) })
                            measureAndRefresh()
                        }.onFailure { e ->
                            uiState.update { it.copy(error = e.message) }
                        }
                        return@launch
                    }
                    "gone" -> {
                        uiState.update {
                            it.copy(screen = Screen.SignIn, error = getApplication<Application>().getString(R.string.sign_in_expired))
                        }
                        return@launch
                    }
                }
            }
            // No answer before the deadline: treated as an expired sign-in.
            uiState.update {
                it.copy(
                    screen = Screen.SignIn,
                    error = getApplication<Application>().getString(R.string.sign_in_expired),
                )
            }
        }
    }

    fun verify(email: String, code: String) = work {
        store.token = io { api.verify(email, code) }
        load(io { api.config(emptyMap()) })
        measureAndRefresh()
    }

    /// Signs in with an invite link.
    fun joinInvite(link: String) = work {
        store.token = io { api.joinInvite(link.trim()) }
        // Forget the email of any previous sign-in.
        store.email = null
        load(io { api.config(emptyMap()) })
        measureAndRefresh()
    }

    /// Signs out of the current account and joins the invite instead.
    ///
    /// The tunnel comes down first because it was built for the old sign-in.
    fun switchToInvite(link: String) = work {
        // The order matters: the tunnel goes down, the server logout runs while the old token is
        // still stored, and the local data is wiped only after that.
        disconnect()
        io { api.logout() }
        store.clear()
        // Replacing the whole state also drops the old pings, so the next refresh measures again.
        uiState.value = UiState(screen = Screen.SignIn)
        store.token = io { api.joinInvite(link.trim()) }
        load(io { api.config(emptyMap()) })
        measureAndRefresh()
    }

    fun loadAccesses() = work { accessesState.value = io { api.accesses() } }
    fun setLabel(slot: String, label: String) = work {
        accessesState.value = io { api.label(slot, label) }
    }

    /// Publishes the share result for the UI, then reloads the access list.
    fun share(slot: String) = work {
        val r = io { api.share(slot) }
        // Set before the reload, so the result is still shown if the reload fails.
        shareState.value = slot to r
        // Reload the list from the server.
        accessesState.value = io { api.accesses() }
    }

    /// Dismiss without changing anything.
    fun closeShare() { shareState.value = null }
    fun unbind(slot: String) = work {
        accessesState.value = io { api.unbind(slot) }
    }

    fun cancelShare(slot: String) = work {
        // The share sheet is closed before the request, so it stays closed even if the call fails.
        shareState.value = null
        accessesState.value = io { api.cancelShare(slot) }
    }

    fun refresh() = work { measureAndRefresh() }

    private suspend fun measureAndRefresh() {
        var cfg = io { api.config(state.value.pings) }
        load(cfg)
        val nodes = cfg.optJSONArray("nodes") ?: return
        // Ping only when there are nodes and either nothing was measured yet
        // or the server asks for pings.
        if (nodes.length() <= 0 || (state.value.pings.isNotEmpty() && cfg.optString("assign_reason") != "need_pings")) return
        // Maps node code to host. If two nodes share a code, the later one wins.
        val names = (0 until nodes.length()).associate { i ->
            val n = nodes.getJSONObject(i)
            n.getString("code") to n.getString("host")
        }
        val pings = Pinger.measure(names)
        uiState.update { it.copy(pings = pings) }
        // If nothing could be measured, the config already loaded stays, and no second request is
        // made.
        if (pings.isNotEmpty()) {
            cfg = io { api.config(pings) }
            load(cfg)
        }
    }

    private fun load(cfg: JSONObject) {
        store.config = cfg.toString()
        uiState.update { it.copy(screen = Screen.Home(cfg)) }
    }

    /// Changes the selection; a running or starting tunnel is restarted with
    /// the new plan.
    fun selectCountry(country: String) = work {
        load(io { api.location(country, state.value.pings) })
        val s = VpnState.status.value.phase
        if (s == Phase.ON || s == Phase.CONNECTING) startTunnel()
    }

    fun redeemPromo(code: String) = work {
        val cfg = io { api.promo(code.trim()) }
        load(cfg)
        // Show the server's message, if any.
        uiState.update { it.copy(error = cfg.optString("message").takeIf { m -> m.isNotBlank() }) }
        measureAndRefresh()
    }

    fun startTrial() = work {
        load(io { api.trial() })
        measureAndRefresh()
    }

    /// Drops one device by its id.
    fun revoke(deviceId: Long) = work {
        load(io { api.revoke(deviceId) })
    }

    fun take(slot: String) = work {
        load(io { api.take(slot) })
    }

    fun signOut() = work {
        disconnect()
        io { api.logout() }
        store.clear()
        uiState.value = UiState(screen = Screen.SignIn)
    }

    /// Restarts a running or starting tunnel so it picks up changed app rules.
    fun applyAppRules() = work {
        val s = VpnState.status.value.phase
        if (s == Phase.ON || s == Phase.CONNECTING) startTunnel()
    }

    fun connect() = work { startTunnel() }

    private suspend fun startTunnel() {
        val home = state.value.screen as? Screen.Home ?: return
        var cfg = home.config
        // The literal "null" is checked as well, since optString can return it for a JSON null.
        // Without an assignment, the config is fetched again and the new Home screen is used.
        if (cfg.optString("assigned").isBlank() || cfg.optString("assigned") == "null") {
            measureAndRefresh()
            cfg = (state.value.screen as? Screen.Home)?.config ?: return
        }
        // No plan means no tunnel is started, and nothing is reported.
        val (conf, onIface) = Tunnel.plan(cfg) ?: return
        Tunnel.start(getApplication(), conf, onIface, store.mux)
    }

    fun disconnect() = Tunnel.stop(getApplication())

    /// The report text for the given message, built from the current config,
    /// pings and email.
    fun reportText(message: String): String {
        val cfg = (state.value.screen as? Screen.Home)?.config
        return Report.text(
            getApplication(), message, cfg, state.value.pings, store.email,
        )
    }

    /**
     * Not run through work: busy and the error field are left alone, and the outcome is reported
     * only through onDone.
     */
    fun sendReport(message: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val text = reportText(message)
            try {
                withContext(Dispatchers.IO) { api.report(message, text) }
                onDone(true, null)
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }

}
