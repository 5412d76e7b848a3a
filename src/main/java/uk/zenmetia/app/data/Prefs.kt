/*
 * Holds UI and split-tunneling preferences as StateFlows backed by one private SharedPreferences
 * file. init must run before any setter, because every setter writes through the lateinit prefs.
 * Until init runs, the flows hold their defaults. Each setter updates its flow first and then
 * persists the value asynchronously with apply(). init loads the stored values once, and later
 * calls do nothing.
 */
package uk.zenmetia.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persisted UI preferences: theme, accent, button, split tunneling, background and language. */
object Prefs {

    enum class Theme { SYSTEM, LIGHT, DARK }

    /** Available accent colors. */
    enum class Accent { BLUE, SEA, SUNSET, ROSE, CHERRY, ULTRA, LAVENDER, TITAN }

    /** Connect-button artwork. */
    enum class Button { DROP, HEART, CIRCLE, BOAT }

    /**
     * Assigned only in init; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    private val _theme = MutableStateFlow(Theme.SYSTEM)
    val theme: StateFlow<Theme> = _theme

    private val _accent = MutableStateFlow(Accent.BLUE)
    val accent: StateFlow<Accent> = _accent

    private val _button = MutableStateFlow(Button.DROP)
    val button: StateFlow<Button> = _button

    fun setAccent(value: Accent) { _accent.value = value; prefs.edit().putString("accent", value.name).apply() }

    fun setButton(value: Button) { _button.value = value; prefs.edit().putString("button", value.name).apply() }

    // Split tunneling: whether all apps go through the VPN, and the selected app packages.
    private val _vpnAll = MutableStateFlow(true)
    val vpnAll: StateFlow<Boolean> = _vpnAll
    private val _vpnApps = MutableStateFlow<Set<String>>(emptySet())
    val vpnApps: StateFlow<Set<String>> = _vpnApps

    /** Version of the background image currently in use. */
    private val _background = MutableStateFlow(0L)
    val background: StateFlow<Long> = _background
    fun setBackground(version: Long) { _background.value = version; prefs.edit().putLong("background", version).apply() }

    /** Manual language tag; null when none is stored. */
    private val _lang = MutableStateFlow<String?>(null)
    val lang: StateFlow<String?> = _lang
    fun setLang(tag: String?) { _lang.value = tag; prefs.edit().putString("lang", tag).apply() }

    fun init(context: Context) {
        // Returning early keeps later calls from overwriting values that setters have already
        // changed.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("zenmetia_settings", Context.MODE_PRIVATE)
        // A stored name that matches no constant makes valueOf throw, and runCatching then falls
        // back to the default; for example, a stored "GREEN" would yield SYSTEM here.
        _theme.value = runCatching { Theme.valueOf(prefs.getString("theme", null) ?: "SYSTEM") }
            .getOrDefault(Theme.SYSTEM)
        _accent.value = runCatching { Accent.valueOf(prefs.getString("accent", null) ?: "BLUE") }
            .getOrDefault(Accent.BLUE)
        _button.value = runCatching { Button.valueOf(prefs.getString("button", null) ?: "DROP") }
            .getOrDefault(Button.DROP)
        _vpnAll.value = prefs.getBoolean("vpn_all", true)
        // toSet gives the flow its own set, separate from the one SharedPreferences returns.
        _vpnApps.value = prefs.getStringSet("vpn_apps", emptySet())!!.toSet()
        _background.value = prefs.getLong("background", 0L)
        _lang.value = prefs.getString("lang", null)
    }

    fun setVpnAll(on: Boolean) { _vpnAll.value = on; prefs.edit().putBoolean("vpn_all", on).apply() }

    fun toggleVpnApp(pkg: String) {
        // Removes pkg if present and adds it otherwise, so toggling "a" on {a} gives an empty set
        // and toggling it again gives {a}.
        val set = _vpnApps.value.let { if (pkg in it) it - pkg else it + pkg }
        _vpnApps.value = set
        prefs.edit().putStringSet("vpn_apps", set).apply()
    }

    fun setTheme(value: Theme) { _theme.value = value; prefs.edit().putString("theme", value.name).apply() }
}
