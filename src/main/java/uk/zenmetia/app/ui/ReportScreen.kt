/*
 * Renders a scrolling form where the user types a free-text problem report, sees what the report
 * will hold, and then either sends it through the view model or copies it to the clipboard.
 * Remembered local state drives the screen: text feeds the preview and both actions, sending and
 * ok gate the send button, and ok or err shows the outcome of the last action. The preview and the
 * copied text both come from vm.reportText(text), so they show the same content for the current
 * input. The system back gesture and the top bar both call onBack.
 */
package uk.zenmetia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.AppViewModel
import uk.zenmetia.app.R

/**
 * ok starts null and is set by a successful send or by a copy, but nothing here clears it, so
 * after either one the send button stays disabled while this screen stays composed.
 */
@Composable
fun ReportScreen(vm: AppViewModel, onBack: () -> Unit) {
    val colors = LocalSea.current
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // ok and err hold finished messages; err is cleared each time a send starts, and each send
    // completion sets exactly one of the two.
    var ok by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // Routes the system back gesture to the same onBack as the top bar instead of the default back
    // behaviour.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().background(colors.ground).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(stringResource(R.string.report_title), onBack)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.report_lead), color = colors.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp, modifier = Modifier.padding(horizontal = 4.dp))
        Spacer(Modifier.height(14.dp))
        // heightIn keeps the input area at least 132dp tall even when it is empty; with the length
        // check below, a paste that would take 1990 characters to 2010 is dropped whole and leaves
        // the 1990 unchanged.
        Box(modifier = Modifier.fillMaxWidth().heightIn(min = 132.dp).glass(24.dp).padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart) {
            // The hint is drawn beneath the text field in the same Box and disappears once any
            // character is typed, including whitespace that still leaves the send button disabled.
            if (text.isEmpty()) Text(stringResource(R.string.report_hint), color = colors.inkSoft, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
            // Input longer than 2000 characters is ignored
            BasicTextField(value = text, onValueChange = { if (it.length <= 2000) text = it },
                textStyle = TextStyle(color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = Manrope, lineHeight = 21.sp),
                cursorBrush = SolidColor(colors.accentText), modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(20.dp))
        // Tapping anywhere on this header row flips expanded, which only shows or hides the raw
        // report preview further down; the bullet list below is always visible.
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable { expanded = !expanded }.padding(start = 4.dp, top = 2.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.report_what).uppercase(), color = colors.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.weight(1f))
            Text(if (expanded) "–" else "+", color = colors.accentText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            modifier = Modifier.fillMaxWidth().glass(24.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Dot(stringResource(R.string.report_app))
            Dot(stringResource(R.string.report_state))
            Dot(stringResource(R.string.report_locations))
            Dot(stringResource(R.string.report_journal))
            Dot(stringResource(R.string.report_email))
        }
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.report_privacy), color = colors.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp, modifier = Modifier.padding(horizontal = 4.dp))
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            Box(modifier = Modifier.fillMaxWidth().glass(20.dp).padding(14.dp), contentAlignment = Alignment.TopStart) {
                // Keyed on text, so reportText reruns only when the input changes while the
                // preview is shown; collapsing the preview drops the cached value, so expanding it
                // again calls reportText afresh.
                val report = remember(text) { vm.reportText(text) }
                Text(report, color = colors.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp)
            }
        }
        // A success message is drawn bold in the ok colour, while an error below uses the plain
        // ink colour.
        ok?.let { Spacer(Modifier.height(14.dp)); Text(it, color = colors.ok, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp)) }
        err?.let { Spacer(Modifier.height(14.dp)); Text(it, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 4.dp)) }
        Spacer(Modifier.height(18.dp))
        // Enabled only when no send is in flight, the text has a non-whitespace character and no
        // success message exists; for example, "   " keeps it disabled. sending is set before
        // sendReport runs, so further taps are blocked until the callback resets it.
        PrimaryButton(stringResource(R.string.journal_share), !sending && text.isNotBlank() && ok == null,
            onClick = remember(vm, context) { { sending = true; err = null; vm.sendReport(text) { good, msg ->
                sending = false; if (good) ok = context.getString(R.string.report_sent) else err = msg
            } } })
        Spacer(Modifier.height(10.dp))
        // Has no enabled check, so it copies even blank input; it sets ok, which then disables the
        // send button above.
        Text(stringResource(R.string.report_copy), color = colors.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp))
                .clickable(onClick = remember(context, vm) { { copy(context, vm.reportText(text)); ok = context.getString(R.string.report_copied) } })
                .padding(vertical = 12.dp))
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * The 4dp dot is pushed 7dp down to line up with the first text line, and the text takes the
 * remaining width, so long items wrap beside the bullet.
 */
@Composable
private fun Dot(text: String) {
    val colors = LocalSea.current
    Row(verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.padding(top = 7.dp).size(4.dp).clip(CircleShape).background(colors.inkSoft))
        Spacer(Modifier.width(10.dp))
        Text(text, color = colors.inkSoft, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp, modifier = Modifier.weight(1f))
    }
}

/**
 * If the service lookup does not yield a ClipboardManager, the as? cast gives null and nothing is
 * copied, with no error; otherwise the report goes on the clipboard as plain text under a fixed
 * label.
 */
private fun copy(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
        ?.setPrimaryClip(ClipData.newPlainText("Sea VPN", text))
}
