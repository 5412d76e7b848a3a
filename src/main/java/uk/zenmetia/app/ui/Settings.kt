package uk.zenmetia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.AppViewModel
import uk.zenmetia.app.R
import uk.zenmetia.app.data.Prefs

/** A screen's title with a back button. */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    val c = LocalSea.current
    val back = stringResource(R.string.back)
    Row(Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(44.dp).glass(999.dp).clickable(onClick = onBack).semantics { contentDescription = back },
            contentAlignment = Alignment.Center,
        ) { Text("‹", color = c.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Text(title, color = c.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/** A titled group of rows on one glass card. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalSea.current
    Text(
        title.uppercase(), color = c.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
        modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp),
    )
    Column(
        Modifier.fillMaxWidth().glass(24.dp).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

@Composable
fun SwitchRow(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalSea.current
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = onChange)
    }
}

/** Each settings icon is a plain solid mark in a colour of its own. */
private fun iconColor(icon: SetIcon): Color = when (icon) {
    SetIcon.APPS -> Color(0xFF3A63E2)
    SetIcon.ACCESS -> Color(0xFF1B8F52)
    SetIcon.JOURNAL -> Color(0xFFE9732F)
    SetIcon.THEME -> Color(0xFF6D4A9E)
    SetIcon.PALETTE -> Color(0xFFC2477E)
    SetIcon.SHAPE -> Color(0xFF0B6E5F)
    SetIcon.PHOTO -> Color(0xFF2CA189)
    SetIcon.REMOVE -> Color(0xFFD62839)
    SetIcon.LANG -> Color(0xFF3730C2)
    SetIcon.PERSON -> Color(0xFF4A5568)
    SetIcon.EXIT -> Color(0xFF8E1B34)
}

@Composable
fun IconRow(icon: SetIcon, title: String, value: String?, onClick: () -> Unit) {
    val c = LocalSea.current
    Row(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(22.dp).clip(RoundedCornerShape(7.dp)).background(iconColor(icon)))
        Spacer(Modifier.width(14.dp))
        Text(title, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
        value?.let { Text(it, color = c.inkSoft, fontSize = 14.sp, maxLines = 1) }
    }
}

/** A row of options, one chosen. */
@Composable
fun <T> Segmented(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    val c = LocalSea.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { (value, label) ->
            val on = value == selected
            Box(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(18.dp))
                    .background(if (on) c.blue else Color.Transparent).clickable { onSelect(value) },
                contentAlignment = Alignment.Center,
            ) { Text(label, color = if (on) c.onAccent else c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

fun accentName(accent: Prefs.Accent): Int = when (accent) {
    Prefs.Accent.BLUE -> R.string.accent_blue
    Prefs.Accent.SEA -> R.string.accent_sea
    Prefs.Accent.SUNSET -> R.string.accent_sunset
    Prefs.Accent.ROSE -> R.string.accent_rose
    Prefs.Accent.CHERRY -> R.string.accent_cherry
    Prefs.Accent.ULTRA -> R.string.accent_ultra
    Prefs.Accent.LAVENDER -> R.string.accent_lavender
    Prefs.Accent.TITAN -> R.string.accent_titan
}

fun buttonName(button: Prefs.Button): Int = when (button) {
    Prefs.Button.DROP -> R.string.btn_drop
    Prefs.Button.HEART -> R.string.btn_heart
    Prefs.Button.CIRCLE -> R.string.btn_circle
    Prefs.Button.BOAT -> R.string.btn_boat
}

@Composable
fun TelegramLogo(modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.ic_telegram), contentDescription = null, modifier = modifier)
}

/** Settings behind Home's gear; onOpen names the page a row leads to. */
@Composable
fun SettingsScreen(vm: AppViewModel, onBack: () -> Unit, onOpen: (String) -> Unit, onSignOut: () -> Unit) {
    val c = LocalSea.current
    val lang by Prefs.lang.collectAsState()
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().background(c.ground).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        TopBar(stringResource(R.string.settings), onBack)
        Section(stringResource(R.string.grp_connection)) {
            IconRow(SetIcon.APPS, stringResource(R.string.set_apps), null) { onOpen("apps") }
            IconRow(SetIcon.ACCESS, stringResource(R.string.set_accesses), null) { onOpen("accesses") }
        }
        Section(stringResource(R.string.grp_look)) {
            IconRow(SetIcon.THEME, stringResource(R.string.set_theme), null) { onOpen("appearance") }
            IconRow(SetIcon.LANG, stringResource(R.string.set_language), languageName(lang) ?: stringResource(R.string.lang_system)) {
                onOpen("language")
            }
        }
        Section(stringResource(R.string.grp_app)) {
            IconRow(SetIcon.JOURNAL, stringResource(R.string.set_journal), null) { onOpen("report") }
        }
        Section(stringResource(R.string.grp_subscription)) {
            IconRow(SetIcon.PERSON, stringResource(R.string.set_account), vm.email ?: stringResource(R.string.account_guest)) {}
            IconRow(SetIcon.EXIT, stringResource(R.string.sign_out), null, onClick = onSignOut)
        }
        Spacer(Modifier.height(28.dp))
    }
}
