/*
 * Builds three Compose settings screens: an appearance hub and separate pickers for accent and
 * button shape. Each screen collects the relevant Prefs flows as state and writes choices back
 * through the Prefs setters, so a tap recomposes the screen with the new value and no local state
 * is kept. The caller supplies navigation: the hub opens the pickers through onAccent and
 * onButton, and every screen leaves through onBack. Both pickers render their options with the
 * shared ChoiceRow.
 */
package uk.zenmetia.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import uk.zenmetia.app.R
import uk.zenmetia.app.data.Background
import uk.zenmetia.app.data.Prefs

/** Settings → Appearance: theme mode · accent · button shape · background · revert to defaults. */
@Composable
fun AppearanceScreen(onBack: () -> Unit, onAccent: () -> Unit, onButton: () -> Unit) {
    val c = LocalSea.current
    val theme by Prefs.theme.collectAsState()
    val accent by Prefs.accent.collectAsState()
    val button by Prefs.button.collectAsState()
    // bg is 0L when no custom background is set; any other value is the time of the last
    // successful save.
    val bg by Prefs.background.collectAsState()
    val ctx = LocalContext.current
    // The scope belongs to this composition, so a save still running when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // Custom background: once the picked image is saved, a timestamp stamp in prefs triggers recompose.
    val bgPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) scope.launch {
            // The stamp is only written when save reports success. Because each pick stores a
            // fresh millisecond value, picking a second image still changes the stored value and
            // recomposes.
            if (Background.save(ctx, uri)) Prefs.setBackground(System.currentTimeMillis())
        }
    }
    // Intercepts the system back gesture while this screen is shown and routes it to the same
    // callback as the top bar.
    BackHandler(onBack = onBack)
    // The background is applied before safeDrawingPadding, so the ground colour also fills behind
    // the system bars. The insets are applied before verticalScroll, so only the content inside
    // them scrolls.
    Column(
        Modifier.fillMaxSize().background(c.ground).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        TopBar(stringResource(R.string.set_theme), onBack)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().glass(24.dp).padding(6.dp), contentAlignment = Alignment.TopStart) {
            // Shows the three theme modes with the current one marked; a tap stores the chosen
            // mode straight into Prefs.
            Segmented(
                listOf(
                    Prefs.Theme.SYSTEM to stringResource(R.string.theme_system),
                    Prefs.Theme.LIGHT to stringResource(R.string.theme_light),
                    Prefs.Theme.DARK to stringResource(R.string.theme_dark),
                ),
                theme,
            ) { Prefs.setTheme(it) }
        }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            IconRow(SetIcon.PALETTE, stringResource(R.string.set_accent), stringResource(accentName(accent)), onClick = onAccent)
            IconRow(SetIcon.SHAPE, stringResource(R.string.set_button),
                stringResource(buttonName(button)), onClick = onButton)
            // The subtitle reads as "on" only while a background stamp is stored; a null subtitle
            // leaves the row without one.
            IconRow(
                SetIcon.PHOTO, stringResource(R.string.set_background),
                if (bg != 0L) stringResource(R.string.bg_on) else null,
                onClick = {
                    bgPicker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
            )
            // This row exists only while a background is set. Clearing the stored image and
            // resetting the stamp to 0L hides this row and removes the hub's "on" label in the
            // same recomposition.
            if (bg != 0L) IconRow(SetIcon.REMOVE, stringResource(R.string.bg_remove), null, onClick = {
                Background.clear(ctx)
                Prefs.setBackground(0L)
            })
        }
        Spacer(Modifier.height(18.dp))
        // Resetting restores theme, accent and button shape to SYSTEM, BLUE and DROP, but leaves
        // any custom background in place. The 999dp clip turns the click ripple into a pill around
        // the text.
        Text(
            stringResource(R.string.look_reset),
            modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable {
                Prefs.setTheme(Prefs.Theme.SYSTEM)
                Prefs.setAccent(Prefs.Accent.BLUE)
                Prefs.setButton(Prefs.Button.DROP)
            }.padding(horizontal = 12.dp, vertical = 8.dp),
            color = c.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(28.dp))
    }
}

/** Accent picker: one row per accent, each with its colour swatch. */
@Composable
fun AccentScreen(onBack: () -> Unit) {
    val c = LocalSea.current
    val dark = LocalDarkTheme.current
    val accent by Prefs.accent.collectAsState()
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().background(c.ground).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        TopBar(stringResource(R.string.set_accent), onBack)
        Column(
            Modifier.padding(top = 8.dp).fillMaxWidth().glass(24.dp).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Rows follow the enum's declaration order, and the row whose entry equals the stored
            // accent is drawn as selected.
            Prefs.Accent.entries.forEach { a ->
                ChoiceRow(stringResource(accentName(a)), a == accent, { Prefs.setAccent(a) }) {
                    // The swatch depends on the dark flag, so each preview matches the colour used
                    // in the current theme mode. The value is converted to ULong for Color's
                    // packed-value constructor.
                    Box(Modifier.size(22.dp).clip(CircleShape).background(Color(accentSwatch(a, dark).toULong())))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.accent_note),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = c.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(28.dp))
    }
}

/** Button shape picker: one row per shape with a drawn preview, chosen like an accent. */
@Composable
fun ButtonShapeScreen(onBack: () -> Unit) {
    val c = LocalSea.current
    val button by Prefs.button.collectAsState()
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().background(c.ground).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        TopBar(stringResource(R.string.set_button), onBack)
        Column(
            Modifier.padding(top = 8.dp).fillMaxWidth().glass(24.dp).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Prefs.Button.entries.forEach { b ->
                val col = buttonColor(b)
                ChoiceRow(stringResource(buttonName(b)), b == button, { Prefs.setButton(b) }) {
                    // The canvas is 22 by 26 dp. shapePath receives the pixel size, so the preview
                    // scales with screen density.
                    Canvas(Modifier.size(22.dp, 26.dp)) {
                        drawPath(shapePath(b, size.width, size.height), col)
                    }
                }
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** Selectable row: accent-filled capsule with `onAccent` ink when chosen. */
@Composable
private fun ChoiceRow(name: String, selected: Boolean, onClick: () -> Unit, mark: @Composable () -> Unit) {
    val c = LocalSea.current
    // The row height is fixed at 52dp, and the fill is c.blue only when the row is selected. The
    // clip comes before both background and clickable, so the fill and the ripple share the
    // rounded 18dp corners.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) c.blue else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The caller's mark, a swatch or a shape preview, sits at the start of the row ahead of
        // the label.
        mark()
        Spacer(Modifier.width(14.dp))
        // maxLines = 1 keeps long labels from growing past the fixed row height. The ink switches
        // to onAccent so the text stays readable on the selected fill.
        Text(
            name,
            color = if (selected) c.onAccent else c.ink,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
