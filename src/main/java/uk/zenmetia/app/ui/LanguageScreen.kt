package uk.zenmetia.app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R
import uk.zenmetia.app.data.AppLocale

/** Native name for a stored tag (or null for the system default), used to show the current choice. */
fun languageName(tag: String?): String? {
    if (tag == null) return null
    // Tries an exact tag match, then the base language by tag or key (a "pt-AO" tag falls back to
    // the "pt" entry), and finally shows the raw tag, so a non-null tag never yields null.
    val base = tag.substringBefore('-')
    return LANGUAGES.firstOrNull { it.tag.equals(tag, ignoreCase = true) }?.native
        ?: LANGUAGES.firstOrNull { it.tag.equals(base, ignoreCase = true) || it.code.equals(base, ignoreCase = true) }?.native
        ?: tag
}

/**
 * The full-screen language picker. A choice is applied via [AppLocale].
 */
@Composable
fun LanguageScreen(onBack: () -> Unit) {
    val c = LocalSea.current
    val ctx = LocalContext.current
    // The currently chosen tag (null = system default), read when the screen opens.
    val current = remember { AppLocale.current(ctx) }
    BackHandler(onBack = onBack)

    // The background comes before safeDrawingPadding so it also fills behind the system bars,
    // while the content stays inside the insets.
    Column(Modifier.fillMaxSize().background(c.ground).safeDrawingPadding().padding(horizontal = 20.dp)) {
        TopBar(stringResource(R.string.set_language), onBack)

        // A single glass card holding one row per language.
        LazyColumn(Modifier.padding(top = 8.dp, bottom = 12.dp).fillMaxWidth().weight(1f)
            .glass(24.dp).padding(6.dp)) {
            // "System default" first — clears the per-app override.
            item {
                val systemLabel = stringResource(R.string.lang_system)
                // AppLocale.set needs an Activity; if the context is not one, the tap does
                // nothing.
                LangRow(systemLabel, selected = current == null) { (ctx as? Activity)?.let { AppLocale.set(it, null) } }
            }
            // Keys must be unique across LANGUAGES, since duplicate keys make LazyColumn throw.
            items(LANGUAGES, key = { it.code }) { lang ->
                // Endonyms (English, Українська, …) stay untranslated so you can always find your language.
                LangRow(lang.native, selected = lang.tag.equals(current, ignoreCase = true)) {
                    (ctx as? Activity)?.let { AppLocale.set(it, lang.tag) }
                }
            }
        }
    }
}

/** One picker row: the language name (endonym) with a radio-style selected highlight. */
@Composable
private fun LangRow(name: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalSea.current
    Row(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(18.dp))
            .background(if (selected) c.blue else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            color = if (selected) c.onAccent else c.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
