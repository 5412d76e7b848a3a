/*
 * Shows the launchable apps on the device and lets the user either turn on the all-apps switch in
 * Prefs or pick individual packages that are toggled in a Prefs set. Prefs.vpnAll and
 * Prefs.vpnApps are collected as Compose state, so every change written through Prefs recomposes
 * the screen. The app list loads once, off the main thread, and stays null until it is ready. It
 * is then filtered by the search text and sorted before each entry is drawn by AppRow, whose click
 * toggles that package back in Prefs.
 */
package uk.zenmetia.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.zenmetia.app.R
import uk.zenmetia.app.data.Prefs

/**
 * Blocking package-manager work, so it is only called from the IO dispatcher below. Repeat
 * activities of one package are dropped, so the first activity's label and icon are kept.
 */
private fun loadApps(context: Context): List<AppEntry> {
    val pm = context.packageManager
    // Only apps with a launcher entry, each package once, excluding this app itself.
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val seen = HashSet<String>()
    // Converts 40dp to pixels to match the 40.dp Image in AppRow, e.g. density 2.625 gives 105 px,
    // so icons are not rescaled.
    val iconPx = (40f * context.resources.displayMetrics.density).toInt()
    return pm.queryIntentActivities(launcherIntent, 0).mapNotNull { ri ->
        val pkg = ri.activityInfo.packageName
        // seen.add returns false for a package already seen, and the own-package check runs first,
        // so the own package never enters the set.
        if (pkg != context.packageName && seen.add(pkg)) {
            // A failure while loading one label or icon drops only that app, not the whole list.
            runCatching {
                AppEntry(pkg, ri.loadLabel(pm).toString(), ri.loadIcon(pm).toBitmap(iconPx, iconPx).asImageBitmap())
            }.getOrNull()
        } else {
            null
        }
    }
}

@Composable
fun AppsScreen(onDone: () -> Unit) {
    val c = LocalSea.current
    val context = LocalContext.current
    val routeAll by Prefs.vpnAll.collectAsState()
    val selected by Prefs.vpnApps.collectAsState()
    var query by remember { mutableStateOf("") }
    
    // null means still loading; with no keys the load runs once while the screen stays in
    // composition.
    val apps: List<AppEntry>? by produceState<List<AppEntry>?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { loadApps(context) }
    }
    BackHandler(onBack = onDone)
    Column(Modifier.fillMaxSize().background(c.ground).safeDrawingPadding().padding(horizontal = 20.dp)) {
        TopBar(stringResource(R.string.set_apps), onDone)
        Section(stringResource(R.string.set_apps)) {
            SwitchRow(stringResource(R.string.apps_all), routeAll, Prefs::setVpnAll)
        }
        // The all-apps switch takes precedence, so its hint shows even when some packages are
        // still selected.
        val desc = when {
            routeAll -> stringResource(R.string.apps_all_hint)
            selected.isEmpty() -> stringResource(R.string.apps_none_hint)
            else -> stringResource(R.string.apps_pick_hint)
        }
        Text(desc, color = c.inkSoft, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 12.dp))
                // Search and the list exist only when the switch is off; query is remembered, so
                // the text survives turning the switch on and off.
                if (!routeAll) {
                Box(Modifier.padding(top = 14.dp).fillMaxWidth().height(48.dp).glass(999f.dp).padding(horizontal = 18.dp), contentAlignment = Alignment.CenterStart) {
                    if (query.isEmpty()) Text(stringResource(R.string.apps_search), color = c.inkSoft, fontSize = 16.sp)
                    BasicTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = c.ink, fontSize = 16.sp, fontFamily = Manrope), singleLine = true, cursorBrush = SolidColor(c.accentText))
                }
                // Copied to a local so the null check can smart-cast the delegated state.
                val loaded = apps
                if (loaded == null) {
                    Text(stringResource(R.string.apps_loading), color = c.inkSoft, fontSize = 14.sp, modifier = Modifier.padding(start = 4.dp, top = 16.dp))
                } else {
                    val collator = remember { Collator.getInstance() }
                    // Recomputed only when the list, the selection or the query changes. A blank
                    // query keeps all apps; otherwise the trimmed text is matched
                    // case-insensitively. Selected apps sort first because false orders before
                    // true, then labels use locale-aware collation, e.g. selected "Zed" comes
                    // before unselected "Alpha".
                    val shown = remember(loaded, selected, query) {
                        loaded.filter { query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) }
                            .sortedWith(compareBy<AppEntry> { !selected.contains(it.pkg) }.thenComparator { a, b -> collator.compare(a.label, b.label) })
                    }
                    LazyColumn(modifier = Modifier.padding(top = 12.dp).fillMaxWidth().weight(1f)) {
                        // Package keys are unique because loadApps keeps each package once, which
                        // lazy list keys need.
                        items(shown, key = { it.pkg }) { app ->
                            val on = selected.contains(app.pkg)
                    AppRow(app, on) {
                        // Updating Prefs changes selected, which re-sorts the list and moves the
                        // row into or out of the top group.
                        Prefs.toggleVpnApp(app.pkg)
                    }
                }
            }
        }
    }
}
}

/**
 * The selected state is shown twice: as a tinted row background and as a filled circle holding a
 * check mark.
 */
@Composable
private fun AppRow(app: AppEntry, on: Boolean, onClick: () -> Unit) {
    val c = LocalSea.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (on) c.blue.copy(alpha = 0.10f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the label text beside the icon already names the app.
        Image(bitmap = app.icon, contentDescription = null, modifier = Modifier.size(40.dp))
        Spacer(Modifier.width(14.dp))
        Text(app.label, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Box(
            Modifier.size(24.dp).clip(CircleShape)
                .background(if (on) c.blue else Color.Transparent)
                .border(1.5.dp, if (on) c.blue else c.inkSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) { if (on) Text("\u2713", color = c.onAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}
