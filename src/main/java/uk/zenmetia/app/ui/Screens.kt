/*
 * Compose screens for signing in, waiting for a sign-in link, entering an emailed code and the
 * home view, plus the shared widgets they draw with. Composables read their palette from LocalSea,
 * and HomeScreen also provides LocalPhotoBackground so glass surfaces and location rows switch to
 * translucent styling when a photo sits behind them. HomeScreen pulls subscription, slot, location
 * and node fields out of the config JSON and hands them, with the VPN status and ping map, to
 * HomeScreenBody. HomeScreenBody then chooses between the trial offer, the renewal prompt, the
 * slot section and the country picker with the connect drop. User actions leave only through
 * callbacks; the state kept here is field text, step and dialog flags, scroll position and the
 * elapsed-time tick.
 */
package uk.zenmetia.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import uk.zenmetia.app.R
import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.vpn.Phase
import uk.zenmetia.app.vpn.VpnStatus

/**
 * The Sea VPN brand mark. [R.drawable.logo_sea] is tinted white on a dark
 * ground and dark blue on a light one, so it stays visible in both.
 *
 * @param width desired on-screen width.
 * @param modifier layout modifier for the image.
 */
@Composable
private fun Brand(width: Dp = 120.dp, modifier: Modifier = Modifier) {
    // A ground whose luminance is under 0.5 counts as dark. For example, black (0) gets the white
    // tint and white (1) gets the blue one.
    val sea = LocalSea.current
    Image(
        painter = painterResource(R.drawable.logo_sea),
        contentDescription = "Sea VPN",
        modifier = modifier.width(width),
        colorFilter = ColorFilter.tint(
            if (sea.ground.luminance() < 0.5f) Color.White else Color(0xFF0F2FA0),
        ),
    )
}

/** The primary action: a full-width pill button in the theme's blue. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A corner radius far above the button's height gives fully rounded ends whatever the text
    // length.
    val sea = LocalSea.current
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = sea.blue,
            contentColor = sea.onAccent,
        ),
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 17.dp),
    ) {
        Text(text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/**
 * Two-step sign-in form. The invite state doubles as the step switch: null shows the email step,
 * and any string, even empty, shows the invite step with that text in the field. The callbacks
 * only report input; busy and message come from the caller, which decides what happens next.
 */
@Composable
fun SignInScreen(
    busy: Boolean,
    message: String?,
    onSubmit: (email: String) -> Unit,
    onInvite: (invite: String) -> Unit = {},
    onTelegram: () -> Unit = {},
) {
    val s = LocalSea.current
    var email by remember { mutableStateOf("") }
    // Second step: shown after "I have an invite code". Email isn't needed here.
    var invite by remember { mutableStateOf<String?>(null) }

    // The early return keeps the email step out of composition while the invite step is shown.
    // Email keeps its remembered value, so going back restores what was typed.
    if (invite != null) {
        Column(
            Modifier
                .fillMaxSize()
                .background(s.ground)
                .safeDrawingPadding()
                .imePadding()
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Weights 1 and 1.2 split the free height above and below the logo. The logo therefore
            // sits a little above the middle of that space, and the form stays low on the screen.
            Spacer(Modifier.weight(1f))
            Brand(160.dp, Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.weight(1.2f))

            Text(stringResource(R.string.invite_lead), color = s.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(18.dp))
            // The !! holds because this branch runs only while invite is non-null.
            OutlinedTextField(
                value = invite!!,
                onValueChange = { invite = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.invite_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                shape = RoundedCornerShape(16.dp),
            )
            message?.let { Text(it, color = s.ink, modifier = Modifier.padding(top = 10.dp)) }
            // Setting invite back to null returns to the email step on the next composition and
            // drops the typed code.
            TextButton(onClick = { invite = null }) {
                Text(stringResource(R.string.back), color = s.accentText)
            }
            Spacer(Modifier.height(8.dp))
            // Join needs at least 10 characters, so a 9-character paste leaves it disabled. Busy
            // also disables it, so a pending request can't be sent again.
            PrimaryButton(
                text = stringResource(R.string.invite_join),
                enabled = !busy && invite!!.length >= 10,
                onClick = { onInvite(invite!!) },
            )
            Spacer(Modifier.height(20.dp))
        }
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(s.ground)
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.weight(1f))
        Brand(200.dp, Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.weight(1.2f))

        // First step: the email to send a sign-in link to.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            placeholder = { Text(stringResource(R.string.email_hint)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(16.dp),
        )
        message?.let { Text(it, color = s.ink, modifier = Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.height(18.dp))
        // Only the presence of an @ is checked, and onSubmit receives the raw text, surrounding
        // spaces included.
        PrimaryButton(
            text = stringResource(R.string.get_link),
            enabled = !busy && email.contains("@"),
            onClick = { onSubmit(email) },
        )
        Row(
            Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f).height(1.dp).background(s.line))
            Text(
                stringResource(R.string.or_divider),
                color = s.inkSoft,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            Box(Modifier.weight(1f).height(1.dp).background(s.line))
        }
        // Sign in via Telegram.
        OutlinedButton(
            onClick = onTelegram,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(999.dp),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 15.dp),
        ) {
            // The Telegram logo goes where the template has "%1$s".
            val template = stringResource(R.string.tg_sign_in_with)
            // The placeholder is four characters long, hence at + 4. For "Sign in with %1$s", at
            // is 13: the prefix is "Sign in with ", then the logo, then an empty suffix. If the
            // placeholder is missing, at is -1, the prefix is empty and no suffix is added, so
            // only the logo shows.
            val at = template.indexOf("%1\$s")
            val content = buildAnnotatedString {
                append(template.substring(0, at.coerceAtLeast(0)))
                appendInlineContent("tg", "Telegram")
                if (at >= 0) append(template.substring(at + 4))
            }
            Text(
                text = content,
                color = s.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                inlineContent = mapOf(
                    "tg" to InlineTextContent(Placeholder(22.sp, 22.sp, PlaceholderVerticalAlign.Center)) {
                        // The "tg" key ties the appendInlineContent marker to this entry. The 22sp
                        // square placeholder reserves room in the text line, and the logo fills
                        // it.
                        TelegramLogo(Modifier.fillMaxSize())
                    },
                ),
            )
        }
        // Entry to the invite-code step.
        TextButton(
            onClick = { invite = "" },
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
        ) {
            Text(stringResource(R.string.have_invite), color = s.accentText)
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Small link-style affordance on the main screen. Tapping opens a
 * dialog where the user can type or paste the code.
 */
@Composable
fun PromoEntry(
    busy: Boolean,
    onRedeem: (String) -> Unit,
) {
    // Both open and code are remembered outside the if. Closing the dialog therefore keeps the
    // typed code, and the next opening shows it again.
    val c = LocalSea.current
    var open by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }

    TextButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.promo_link),
            color = c.accentText, fontWeight = FontWeight.Bold,
        )
    }

    if (open) {
        val clipboard = LocalClipboardManager.current
        // Tapping outside or pressing Cancel only hides the dialog; nothing is sent.
        AlertDialog(
            onDismissRequest = { open = false },
            containerColor = c.surface,
            textContentColor = c.ink,
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Every edit is uppercased, so the caller receives capitals; for example,
                    // typing "promo-ab" stores "PROMO-AB".
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.uppercase() },
                        textStyle = LocalTextStyle.current.copy(
                            color = c.ink,
                            letterSpacing = 1.sp,
                            textAlign = TextAlign.Center,
                        ),
                        placeholder = { Text("PROMO-XXXXXX", fontSize = 13.sp) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                    )
                    TextButton(
                        onClick = {
                            val paste = clipboard.getText()?.text
                            if (paste != null) {
                                // A paste replaces the whole field, trimmed and uppercased. A null
                                // clipboard text leaves the field as it is.
                                code = paste.trim().uppercase()
                            }
                        },
                    ) {
                        Text(
                            stringResource(android.R.string.paste),
                            color = c.accentText,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { onRedeem(code); open = false },
                    enabled = code.isNotBlank() && !busy,
                ) {
                    // The spinner shows when the dialog is open while busy, for example if it was
                    // opened during another request. The button is disabled at that time, so it
                    // can't be pressed twice.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                            color = c.accent,
                        )
                    } else {
                        Text(
                            stringResource(R.string.promo_apply),
                            color = c.accentText, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) {
                    Text(stringResource(R.string.cancel), color = c.inkSoft)
                }
            },
        )
    }
}

/*
 * Apply button of the promo code entry: closes the entry, hands the typed code to
 * `onApply` and clears the field. Disabled while busy or while the field is blank.
 */
@Composable
private fun promoApplyButton(
  busy: Boolean,
  onApply: (String) -> Unit,
  text: MutableState<String>,
  visible: MutableState<Boolean>,
  colors: SeaColors,
) {
  // The writes go straight into caller-owned MutableState holders, so the caller's entry hides and
  // its field empties. Reading text.value for enabled makes the button recompose as the text
  // changes.
  TextButton(
    onClick = {
      visible.value = false
      onApply(text.value)
      text.value = ""
    },
    enabled = !busy && text.value.isNotBlank(),
  ) {
    Text(stringResource(R.string.promo_apply), color = colors.accentText, fontWeight = FontWeight.Bold)
  }
}

// Cancel button of the promo code entry: only closes the entry.
@Composable
private fun promoCancelButton(
  visible: MutableState<Boolean>,
  colors: SeaColors,
) {
  // The text holder is untouched, so the typed code is still there if the entry is shown again.
  TextButton(
    onClick = { visible.value = false },
  ) {
    Text(stringResource(R.string.cancel), color = colors.ink)
  }
}

/*
 * No-subscription screen: brand, an idle drop, an optional title and date, the lead
 * text, then the caller's buttons at the bottom.
 */
@Composable
private fun ColumnScope.NoSubscription(
  title: String?,
  date: String?,
  lead: String,
  buttons: @Composable ColumnScope.() -> Unit,
) {
  // As a ColumnScope extension it can use weight and must be called inside a Column. The 1 and 1.2
  // weights share the free height around the content and push the caller's buttons to the bottom.
  val colors = LocalSea.current
  Spacer(Modifier.weight(1f))
  Brand(150.dp, Modifier.align(Alignment.CenterHorizontally))
  Spacer(Modifier.height(18.dp))
  // The drop is drawn in OFF phase with an empty description and a no-op click, so it serves only
  // as decoration.
  Drop(Phase.OFF, "", Modifier.align(Alignment.CenterHorizontally).size(120.dp, 150.dp), {})
  Spacer(Modifier.height(22.dp))
  // A null title or date is left out, while the lead always shows.
  title?.let {
    Text(
      it,
      color = colors.ink,
      fontSize = 22.sp,
      fontWeight = FontWeight.ExtraBold,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth(),
    )
  }
  date?.let {
    Text(
      it,
      color = colors.inkSoft,
      fontSize = 14.sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    )
  }
  Text(
    lead,
    color = colors.inkSoft,
    fontSize = 15.sp,
    textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
  )
  Spacer(Modifier.weight(1.2f))
  buttons()
  Spacer(Modifier.height(16.dp))
}

// Waiting screen: shows the waiting message, a progress indicator,
// an optional Telegram button and a back button.
@Composable
fun WaitingScreen(
    email: String?,
    tgUrl: String?,
    message: String?,
    onTelegram: (String) -> Unit,
    onBack: () -> Unit
) {
    val p = LocalSea.current
    Column(
        Modifier
            .fillMaxSize()
            .background(p.ground)
            .safeDrawingPadding()
            .padding(horizontal = 22.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Brand(160.dp)
        Spacer(Modifier.height(40.dp))
        CircularProgressIndicator(
            Modifier.size(34.dp), color = p.accentText,
            strokeWidth = 3.dp
        )
        Spacer(Modifier.height(24.dp))
        // With an email, the text names where the link went. With a null email it shows the
        // Telegram wait text instead.
        Text(
            if (email != null) stringResource(R.string.link_sent, email)
            else stringResource(R.string.tg_wait_app),
            color = p.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        message?.let { Text(it, color = p.ink, modifier = Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.weight(1.2f))
        // The Telegram button appears only when tgUrl is non-null, and it passes that same URL
        // back to onTelegram.
        if (tgUrl != null) {
            PrimaryButton(stringResource(R.string.open_tg)) { onTelegram(tgUrl) }
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 6.dp)) {
            Text(stringResource(R.string.back), color = p.accentText)
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** The 6-digit code from the email. */
@Composable
fun CodeScreen(email: String, busy: Boolean, message: String?, onSubmit: (String) -> Unit, onBack: () -> Unit) {
    val s = LocalSea.current
    var code by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(s.ground).safeDrawingPadding().imePadding().padding(horizontal = 22.dp),
        Arrangement.Top, Alignment.Start,
    ) {
        Spacer(Modifier.weight(1f))
        Brand(width = 160.dp, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.weight(1.2f))

        Text(stringResource(R.string.code_lead, email), color = s.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(18.dp))
        // Non-digits are dropped and the input is cut to six. For example, pasting "12 34-5678"
        // leaves "123456".
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(6) },
            label = { Text(stringResource(R.string.code_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            textStyle = TextStyle(fontSize = 26.sp, fontFamily = Manrope, letterSpacing = 6.sp),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        if (message != null) Text(message, color = s.ink, modifier = Modifier.padding(top = 10.dp))
        TextButton(onClick = onBack) { Text(stringResource(R.string.change_email), color = s.accentText) }

        Spacer(Modifier.height(8.dp))
        // Sign-in is enabled only with exactly six digits and no pending request.
        PrimaryButton(stringResource(R.string.sign_in), enabled = !busy && code.length == 6) { onSubmit(code) }
        Spacer(Modifier.height(20.dp))
    }
}

/** ISO-3166 region code to a human name ("GB" → "United Kingdom"). */
private fun countryName(code: String): String {
    // setRegion accepts only well-formed region codes and throws IllformedLocaleException
    // otherwise, so callers must pass a code. When getDisplayCountry yields a blank name, the code
    // itself is returned.
    val name = Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.getDefault())
    return name.ifBlank { code }
}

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
    // A missing subscription object or a missing flag both count as inactive. As a result, active
    // being true implies that subObj is non-null.
    val active = subObj?.optBoolean("is_active") == true
    val needsSlot = config.optBoolean("needs_slot")
    val location = config.optString("location", "auto")
    // optString gives an empty string for a missing key and the text "null" for a JSON null. Both
    // are mapped to Kotlin null.
    val assigned = config.optString("assigned").let { if (it.isNullOrBlank() || it == "null") null else it }

    // A missing nodes array gives an empty list. Each element must be an object, or getJSONObject
    // throws.
    val nodes = config.optJSONArray("nodes")?.let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    } ?: emptyList()

    // Takes the country of the node whose code matches the assigned one. A null assigned or no
    // matching node gives null.
    val assignedCountry = nodes.firstOrNull { it.optString("code") == assigned }?.optString("country")

    Box(Modifier.fillMaxSize().background(c.ground), contentAlignment = Alignment.TopStart) {
        // Edge-to-edge photo background drawn above the ground colour and below the content.
        if (background != null) {
            // The photo is cropped to fill the screen over the ground colour. The 22% veil keeps
            // text readable, and both layers sit below the body drawn after them.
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
            LocalPhotoBackground provides (background != null),
        ) {
        // A null device is ignored; otherwise its id goes to onRevoke through homeSelectId. The
        // Long ping map is accepted here, where the body reads the values as Number.
        HomeScreenBody(
            status = vpn,
            colors = c,
            subscribed = active,
            notice = message,
            data = config,
            showSlots = needsSlot,
            pending = busy,
            onAccess = onTake,
            subscription = subObj,
            selectedCountry = location,
            autoCountry = assignedCountry,
            autoCountryCode = assigned,
            pingByCountry = pings,
            onSettings = onSettings,
            onDisconnectDevice = { d -> d?.let { homeSelectId(onRevoke, it) } },
            onTrialStart = onTrial,
            onPromo = onPromo,
            onSignOut = onSignOut,
            onRenew = onRenew,
            onSelectCountry = onCountry,
            onDrop = onDrop,
        )
        } // LocalPhotoBackground
    }
}

/**
 * Lays the home column out from top to bottom: settings row, status line, notice, slot-busy text,
 * slot section, then at most one of trial offer, renewal prompt or country picker with the drop.
 * With an active subscription and showSlots true, none of those three shows.
 */
@Composable
private fun HomeScreenBody(
    status: VpnStatus,
    colors: SeaColors,
    subscribed: Boolean,
    notice: String?,
    data: JSONObject,
    showSlots: Boolean,
    pending: Boolean,
    onAccess: (String) -> Unit,
    subscription: JSONObject?,
    selectedCountry: String,
    autoCountry: String?,
    autoCountryCode: String?,
    pingByCountry: Map<String, Number>,
    onSettings: () -> Unit,
    onDisconnectDevice: (JSONObject?) -> Unit,
    onTrialStart: () -> Unit,
    onPromo: (String) -> Unit,
    onSignOut: () -> Unit,
    onRenew: () -> Unit,
    onSelectCountry: (String) -> Unit,
    onDrop: () -> Unit,
) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 20.dp)) {
        // Кнопка настроек — только при активной подписке.
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            if (subscribed) SettingsButton(onClick = onSettings)
        }

        Spacer(Modifier.height(28.dp))

        // Both whens are exhaustive over Phase, so a new phase must get a label and a colour here.
        val label = when (status.phase) {
            Phase.OFF -> stringResource(R.string.status_off)
            Phase.CONNECTING -> stringResource(R.string.status_connecting)
            Phase.ON -> stringResource(R.string.status_on)
            Phase.ERROR -> stringResource(R.string.status_error)
        }
        val phaseColor = when (status.phase) {
            Phase.OFF -> colors.inkSoft
            Phase.CONNECTING -> colors.accentText
            Phase.ON -> colors.ok
            Phase.ERROR -> colors.ink
        }
        if (subscribed) {
            Row(Modifier.fillMaxWidth().height(22.dp), verticalAlignment = Alignment.CenterVertically) {
                // The 14dp ring is a faint halo only while ON. The 7dp dot always shows in the
                // phase colour.
                Box(
                    Modifier.size(14.dp).background(
                        if (status.phase == Phase.ON) phaseColor.copy(alpha = 0.22f) else Color.Transparent,
                        CircleShape,
                    ),
                    contentAlignment = Alignment.Center,
                ) { Box(Modifier.size(7.dp).background(phaseColor, CircleShape)) }
                Spacer(Modifier.width(5.dp))
                Text(
                    label.uppercase(),
                    color = phaseColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.7.sp,
                )
                // A since of 0 or less means no start time, so the timer is hidden.
                if (status.phase == Phase.ON && status.since > 0) {
                    Spacer(Modifier.width(9.dp))
                    Elapsed(since = status.since)
                }
                Spacer(Modifier.weight(1f))
                // The !! holds because subscribed is true only when the subscription object exists
                // and is active. A missing days_left reads as 0.
                val daysLeft = subscription!!.optLong("days_left").toInt()
                Text(
                    LocalContext.current.resources.getQuantityString(R.plurals.days_left, daysLeft, daysLeft),
                    color = colors.inkSoft,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        if (notice != null) {
            Text(notice, Modifier.padding(top = 12.dp), color = colors.ink)
        }

        // Все слоты заняты — показываем сообщение сервера.
        if (data.optBoolean("slot_busy")) {
            Text(
                data.optString("message"),
                Modifier.fillMaxWidth().padding(top = 12.dp),
                color = colors.ink,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }

        // Слоты: выбор доступа либо список устройств с отключением.
        if (showSlots) {
            Spacer(Modifier.height(20.dp))
            Text(
                stringResource(R.string.slots_title),
                color = colors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(stringResource(R.string.slots_lead), color = colors.inkSoft)
            // Access choices take priority: the device list is shown only when the config has no
            // accesses array.
            data.optJSONArray("accesses")?.let { TakeAccessList(it, pending, onAccess) }
            data.optJSONArray("devices")?.takeIf { data.optJSONArray("accesses") == null }?.let {
                for (i in 0 until it.length()) {
                    val d = it.getJSONObject(i)
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A blank model shows a dash. The current device is tagged and gets no
                        // disconnect button, so only other devices can be disconnected here.
                        Text(
                            (d.optString("model").ifBlank { "—" }) +
                                if (d.optBoolean("this")) " · " + stringResource(R.string.this_device) else "",
                            Modifier.weight(1f),
                            color = colors.ink,
                        )
                        if (!d.optBoolean("this")) {
                            TextButton(onClick = { onDisconnectDevice(d) }, enabled = !pending) {
                                Text(stringResource(R.string.disconnect_device), color = colors.accentText)
                            }
                        }
                    }
                }
            }
        }

        // Нет подписки и ещё нет истории — пробный период; иначе —
        // «нужно продлить».
        if (!subscribed && subscription == null && data.optBoolean("trial_available")) {
            NoSubscription(null, null, stringResource(R.string.trial_lead)) {
                // The Column's scope is passed as this, so the section's buttons are placed in
                // this Column.
                trialSection(pending, onTrialStart, onPromo, onSignOut, colors, this)
            }
        } else if (!subscribed) {
            // A lapsed subscription of kind "trial" gets its own title. Any other lapsed
            // subscription, or a missing one with no trial available, gets the general title.
            NoSubscription(
                title = stringResource(
                    if (subscription?.optString("kind") == "trial") R.string.expired_title_trial else R.string.expired_title,
                ),
                date = null,
                lead = stringResource(R.string.expired_renew_lead),
            ) {
                renewSection(pending, onRenew, onPromo, onSignOut, colors, this)
            }
        } else if (!showSlots) {
            // Выбор страны: «Авто» либо конкретная страна.
            Spacer(Modifier.height(22.dp))
            val countries = data.optJSONArray("countries")
            // When the assigned country is full, the message names the selected country and the
            // suggested one. It falls back to the Auto label when suggest is blank or the text
            // "null".
            if (data.optString("assign_reason") == "full") {
                val current = countryName(selectedCountry)
                val other = data.optString("suggest").takeUnless { it.isBlank() || it == "null" }?.let { countryName(it) }
                Text(
                    stringResource(R.string.full_country, current, other ?: stringResource(R.string.auto)),
                    Modifier.padding(bottom = 10.dp),
                    color = colors.ink,
                )
            }
            // Height is capped at 284dp and the rows scroll past that. Glass is applied before
            // verticalScroll, so the frame and border stay fixed while the rows move inside them.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 284.dp).glass(24.dp)
                    .verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The ping is truncated to whole units. For example, auto code "DE" with pings
                // {"DE": 42.7} shows the country name with 42. Without a ping for the auto code,
                // only the name shows, and with no auto country there is no note.
                val autoDetail = when {
                    autoCountry == null -> null
                    autoCountryCode != null && pingByCountry[autoCountryCode] != null ->
                        stringResource(R.string.auto_pick, countryName(autoCountry), pingByCountry[autoCountryCode]!!.toLong().toInt())
                    else -> countryName(autoCountry)
                }
                // The Auto row is always enabled and passes no flag code, so Flag draws the drop
                // glyph.
                LocationRow(stringResource(R.string.auto), autoDetail, selectedCountry == "auto", true, null) { onSelectCountry("auto") }
                if (countries != null) {
                    for (i in 0 until countries.length()) {
                        val c = countries.getJSONObject(i)
                        val code = c.optString("country")
                        // A full country is disabled and shows the full label instead of a ping.
                        // isNull is true for a missing or JSON-null ping, which leaves no note.
                        // Otherwise the ping is truncated, so 37.9 formats as 37.
                        val full = c.optString("state") == "full"
                        val detail = when {
                            full -> stringResource(R.string.state_full)
                            c.isNull("ping") -> null
                            else -> stringResource(R.string.ms, c.optDouble("ping").toLong())
                        }
                        LocationRow(countryName(code), detail, selectedCountry == code, !full, code) {
                            onSelectCountry(code)
                        }
                    }
                }
            }
            // The weight takes the free height, pushing the drop and caption to the bottom.
            Spacer(Modifier.weight(1f))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Drop(phase = status.phase, description = stringResource(R.string.drop_description), onClick = onDrop)
            }
            // Что сейчас нажмётся.
            val caption = when {
                // The first matching case wins. ON or CONNECTING means the drop will disconnect;
                // otherwise a manual country is named. Next comes Auto's pick with its truncated
                // ping, and finally the no-pick text.
                status.phase == Phase.ON || status.phase == Phase.CONNECTING -> stringResource(R.string.caption_disconnect)
                selectedCountry != "auto" -> stringResource(R.string.caption_country, countryName(selectedCountry))
                autoCountry != null && autoCountryCode != null && pingByCountry[autoCountryCode] != null ->
                    stringResource(R.string.caption_auto, countryName(autoCountry), pingByCountry[autoCountryCode]!!.toLong().toInt())
                else -> stringResource(R.string.caption_auto_nopick)
            }
            Text(
                caption,
                Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 22.dp),
                color = colors.inkSoft,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * getLong throws JSONException when the device has no usable id, so onSelect only ever receives a
 * real id.
 */
private fun homeSelectId(onSelect: (Long) -> Unit, obj: JSONObject) {
    onSelect(obj.getLong("id"))
}

/**
 * with(scope) makes the ColumnScope the receiver of the block. Only the primary button and the
 * promo dialog's Apply react to running; the promo link and the other-account button stay enabled.
 */
@Composable
private fun trialSection(
    running: Boolean,
    onTrial: () -> Unit,
    onPromo: (String) -> Unit,
    onOther: () -> Unit,
    colors: SeaColors,
    scope: ColumnScope
) = with(scope) {
    PrimaryButton(stringResource(R.string.trial_button), !running, onTrial)
    PromoEntry(running, onPromo)
    TextButton(onOther, Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.other_account),
            color = colors.accentText,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * This mirrors trialSection except for the first button's label and callback. Both shown call
 * sites pass onSignOut as onOther.
 */
@Composable
private fun renewSection(
    running: Boolean,
    onRenew: () -> Unit,
    onPromo: (String) -> Unit,
    onOther: () -> Unit,
    colors: SeaColors,
    scope: ColumnScope
) = with(scope) {
    PrimaryButton(stringResource(R.string.renew_cabinet), !running, onRenew)
    PromoEntry(running, onPromo)
    TextButton(onOther, Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.other_account),
            color = colors.accentText,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * value must be non-null; the !! throws NullPointerException before onSubmit is reached.
 */
private fun promoSubmit(onSubmit: (String) -> Unit, value: String?) {
    onSubmit(value!!)
}

/**
 * The app's "glass" surface: clipped to a rounded shape with a translucent
 * fill and a thin border, tuned separately for dark and light themes.
 */
@Composable
fun Modifier.glass(radius: Dp): Modifier {
    // Picks among three looks in order: a photo background wins, then dark or light theme decides.
    // In every case clip comes first so the fill is cut to the rounded shape, and the border
    // follows the same shape.
    val dark = LocalDarkTheme.current
    val shape = RoundedCornerShape(radius)
    val photo = LocalPhotoBackground.current
    return when {
        // A photo under the app: the glass frosts to the theme's own ground.
        photo -> {
            // Over a photo, the fill is the ground at 45% opacity. The white border is stronger in
            // the light theme (0.6) than in the dark one (0.28).
            val sea = LocalSea.current
            this
                .clip(shape)
                .background(sea.ground.copy(alpha = 0.45f))
                .border(
                    1.dp,
                    Color.White.copy(alpha = if (dark) 0.28f else 0.6f),
                    shape
                )
        }
        else -> this
        .clip(shape)
            .background(
            if (dark) Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
            else Brush.verticalGradient(listOf(Color(0xFFF6F7FA), Color(0xFFEEF0F5)))
        )
            .border(
            1.dp,
            if (dark) Color(0x33FFFFFF) else Color(0x14071B4D),
            shape
        )
    }
}

/**
 * Clock ticks as Compose state, advanced only while [running] is true and the
 * lifecycle is at least STARTED; while paused the last value is kept.
 */
@Composable
private fun rememberTicks(running: Boolean): Long {
    // LaunchedEffect restarts when running or the lifecycle changes. repeatOnLifecycle starts
    // runTicks each time the lifecycle reaches STARTED and cancels it when it drops below. The
    // remembered state keeps its value across pauses.
    val owner = LocalLifecycleOwner.current.lifecycle
    val ticks = remember { mutableLongStateOf(0L) }
    LaunchedEffect(running, owner) {
        if (!running) return@LaunchedEffect
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { runTicks(ticks) }
    }
    // Reading longValue here makes the calling composable recompose whenever runTicks changes it.
    return ticks.longValue
}

@Composable
private fun Elapsed(since: Long) {
    val colors = LocalSea.current
    // The returned tick is not used; calling this only subscribes Elapsed, so each tick recomposes
    // it and the duration is recomputed from the wall clock.
    rememberTicks(running = true)
    // A since in the future clamps to 0. For example, 3725 s formats as 1:02:05. Hours don't wrap,
    // so 90000 s shows 25:00:00.
    val total = ((System.currentTimeMillis() - since) / 1000).coerceAtLeast(0)
    Text(
        "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60),
        color = colors.inkSoft,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.7.sp
    )
}

@Composable
private fun SettingsButton(onClick: () -> Unit) {
    val colors = LocalSea.current
    // Glass with a 999dp radius on a 48dp box gives a circle. clickable comes after the clip, so
    // the ripple stays inside it.
    Box(
        modifier = Modifier
            .size(48.dp)
            .glass(999.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Hand-drawn toothed cog with a hole.
        Gear(colors.ink)
    }
}

@Composable
private fun Gear(color: Color) {
    val label = stringResource(R.string.settings)
    Canvas(
        modifier = Modifier
            .size(22.dp)
            .semantics { contentDescription = label },
    ) {
        // Geometry is laid out on a 24x24 grid and scaled to the canvas width.
        val u = size.width / 24f
        // Each of the 8 teeth spans 45 degrees, since 360 / 8 divides exactly. Points at -15 and
        // +15 degrees lie on the inner radius and -8 and +8 on the outer, so each tooth is a
        // trapezoid. All 32 vertices form one closed path. Tooth 0 starts at (12 + 7.4·cos(-15°),
        // 12 + 7.4·sin(-15°)) ≈ (19.15, 10.08) grid units.
        val teeth = 8
        val inner = 7.4f
        val outer = 10.2f
        val path = Path()
        var first = true
        for (i in 0 until teeth) {
            val base = i * (360 / teeth)
            listOf(-15 to inner, -8 to outer, 8 to outer, 15 to inner).forEach { (off, r) ->
                val a = Math.toRadians((base + off).toDouble())
                val x = (12.0 + r * cos(a)).toFloat()
                val y = (12.0 + r * sin(a)).toFloat()
                // Only the very first vertex is a moveTo. Every later one, across all teeth, is a
                // lineTo, and close joins the last vertex back to the first.
                if (first) path.moveTo(x * u, y * u) else path.lineTo(x * u, y * u)
                first = false
            }
        }
        path.close()
        drawPath(
            path,
            color,
            style = Stroke(width = 1.7f * u, join = StrokeJoin.Round),
        )
        // The hole is a stroked circle of radius 3.2 grid units at the centre, with the same
        // stroke width as the outline.
        drawCircle(color, radius = 3.2f * u, center = Offset(12f * u, 12f * u), style = Stroke(width = 1.7f * u))
    }
}

@Composable
private fun LocationRow(
    name: String,
    note: String?,
    selected: Boolean,
    enabled: Boolean,
    flag: String? = null,
    onClick: () -> Unit,
) {
    val colors = LocalSea.current
    val photo = LocalPhotoBackground.current
    // Over the photo background the selected highlight is made translucent.
    val baseAccent = if (photo) colors.blue.copy(alpha = .60f) else colors.blue
    val disabledAlpha = .45f
    // Order matters here. alpha dims the whole row to 0.45 when disabled, clip then background
    // shape the selected highlight, and clickable after the clip keeps the ripple rounded. Padding
    // comes last, so the whole 52dp row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(if (enabled) 1f else disabledAlpha)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) baseAccent else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null flag draws the drop glyph, which is what the Auto row uses.
        Flag(flag, selected)
        Spacer(Modifier.width(12.dp))
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (selected) colors.onAccent else colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The note is dimmed to 80% of the on-accent colour when selected and uses the soft ink
        // otherwise.
        note?.let {
            Text(
                it,
                color = if (selected) colors.onAccent.copy(alpha = .8f) else colors.inkSoft,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/** A country flag: drawn as a vector when one is available, otherwise the flag
 *  emoji as scaled text. Without a two-letter code the app's drop is shown instead. */
@Composable
private fun Flag(code: String?, selected: Boolean, iconSize: Dp = 26.dp) {
    val sea = LocalSea.current
    // Only a two-character code gets the circular tinted badge. Null or any other length falls
    // back to the drop on a transparent ground.
    val circular = code != null && code.length == 2
    Box(
        (if (circular) Modifier.size(iconSize).clip(CircleShape) else Modifier.size(iconSize))
            .background(
                if (!circular) Color.Transparent
                else if (selected) sea.onAccent.copy(alpha = 0.16f)
                else sea.line.copy(alpha = 0.22f),
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (!circular) {
            // No country code: draw the drop glyph, centred horizontally.
            Canvas(Modifier.size(iconSize * 0.88f)) {
                // The glyph is as wide as the canvas height times 188/222 and is centred by
                // shifting half the leftover width. At the default 26dp size the canvas is
                // 22.88dp, the glyph about 19.38dp wide, and the shift about 1.75dp.
                val glyphColor = if (selected) sea.onAccent else sea.accentText
                val source = 222f
                val target = size.height
                val glyph = target * 188f / source
                val offset = (size.width - glyph) / 2f
                translate(left = offset) {
                    drawPath(shapePath(Prefs.Button.DROP, glyph, target), glyphColor)
                }
            }
        } else if (hasFlag(code!!)) {
            Canvas(Modifier.size(iconSize)) { drawFlag(code) }
        } else {
            val emoji = flagEmoji(code)
            Text(emoji, fontSize = 20.sp, textAlign = TextAlign.Center, modifier = Modifier.graphicsLayer { scaleX = 1.95f; scaleY = 1.95f })
        }
    }
}

/**
 * Each letter maps to a regional indicator code point by a fixed offset, so "G" becomes U+1F1EC
 * and "B" becomes U+1F1E7. Fonts render such a pair as a flag. Any character outside A–Z after
 * uppercasing returns an empty string, so "G1" shows nothing.
 */
private fun flagEmoji(code: String): String {
    val up = code.uppercase()
    val offset = 0x1F1E6 - 'A'.code
    val sb = StringBuilder()
    for (c in up) {
        if (c !in 'A'..'Z') return ""
        // These code points lie above U+FFFF, so appendCodePoint adds a surrogate pair, two chars
        // per letter.
        sb.appendCodePoint(c.code + offset)
    }
    return sb.toString()
}
