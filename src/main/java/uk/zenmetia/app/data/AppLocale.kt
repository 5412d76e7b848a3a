package uk.zenmetia.app.data

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app's own language choice, applied to the activity's context. */
object AppLocale {
    private val system: Locale = Locale.getDefault()

    /** The stored tag, or null for the system's language. Read directly: wrap runs before Prefs.init. */
    fun current(context: Context): String? =
        context.getSharedPreferences("zenmetia_settings", Context.MODE_PRIVATE).getString("lang", null)

    fun wrap(base: Context): Context {
        val tag = current(base)
        val locale = tag?.let { Locale.forLanguageTag(it) } ?: system
        // The default locale also gives the language sent to the server.
        Locale.setDefault(locale)
        if (tag == null) return base
        val config = Configuration(base.resources.configuration).apply { setLocale(locale) }
        return base.createConfigurationContext(config)
    }

    /** Stores the choice (null: the system's) and recreates the activity in it. */
    fun set(activity: Activity, tag: String?) {
        Prefs.init(activity)
        Prefs.setLang(tag)
        activity.recreate()
    }
}
