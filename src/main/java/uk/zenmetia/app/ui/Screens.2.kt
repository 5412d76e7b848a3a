package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R

@Composable
fun SignInScreen(
    busy: Boolean,
    message: String?,
    onSubmit: (email: String) -> Unit,
    onInvite: (invite: String) -> Unit = {},
    onTelegram: () -> Unit = {},
) {
    val s = LocalSea.current
    // Both fields use remember, not rememberSaveable, so they reset when the activity is
    // recreated.
    var email by remember { mutableStateOf("") }
    // Second step: shown after "I have an invite code". Email isn't needed here.
    var invite by remember { mutableStateOf<String?>(null) }

    // A null invite means the email step, and any string, even "", means the invite step. The
    // return keeps the two columns from ever composing together.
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
            // The 1 to 1.2 weights split the free height so the brand sits slightly above the
            // middle of it.
            Spacer(Modifier.weight(1f))
            Brand(160.dp, Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.weight(1.2f))

            Text(stringResource(R.string.invite_lead), color = s.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(
                value = invite!!,
                onValueChange = { invite = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.invite_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                shape = RoundedCornerShape(16.dp),
            )
            // The same message is shown on both steps, so text set during one step stays visible
            // after switching.
            message?.let { Text(it, color = s.ink, modifier = Modifier.padding(top = 10.dp)) }
            // Going back sets invite to null, so any typed code is discarded.
            TextButton(onClick = { invite = null }) {
                Text(stringResource(R.string.back), color = s.accentText)
            }
            Spacer(Modifier.height(8.dp))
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
        PrimaryButton(
            text = stringResource(R.string.get_link),
            enabled = !busy && email.contains("@"),
            onClick = { onSubmit(email) },
        )
        Row(
            Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights on both rules keep the "or" label centred.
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
            // indexOf gives -1 when the template has no "%1$s". The prefix is then empty and no
            // suffix is appended, so only the logo shows and the template text is dropped.
            val at = template.indexOf("%1\$s")
            val content = buildAnnotatedString {
                append(template.substring(0, at.coerceAtLeast(0)))
                // The id "tg" must match the key in the inlineContent map below. "Telegram" is the
                // alternate text for the inline slot.
                appendInlineContent("tg", "Telegram")
                // Skipping at + 4 jumps past the four characters of "%1$s". For "Sign in with
                // %1$s", at is 13, so the prefix is "Sign in with " and the suffix is empty.
                if (at >= 0) append(template.substring(at + 4))
            }
            Text(
                text = content,
                color = s.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                inlineContent = mapOf(
                    "tg" to InlineTextContent(Placeholder(22.sp, 22.sp, PlaceholderVerticalAlign.Center)) {
                        // The logo fills the 22.sp square placeholder.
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
