package uk.zenmetia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R

/**
 * Small link-style affordance on the main screen. Tapping opens a
 * dialog where the user can type or paste the code.
 */
@Composable
fun PromoEntry(
    busy: Boolean,
    onRedeem: (String) -> Unit,
) {
    val c = LocalSea.current
    var open by remember { mutableStateOf(false) }
    // Kept outside the `if (open)` block, so the text survives closing the dialog and is still
    // there when it reopens. Redeeming does not clear it either.
    var code by remember { mutableStateOf("") }

    TextButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.promo_link),
            color = c.accentText, fontWeight = FontWeight.Bold,
        )
    }

    if (open) {
        // Read here because a CompositionLocal cannot be read inside the onClick lambda below.
        val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
        AlertDialog(
            onDismissRequest = { open = false },
            containerColor = c.surface,
            textContentColor = c.ink,
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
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
                                // Pasted text is trimmed, but typed text is not. A null result,
                                // such as an empty or non-text clipboard, leaves the current code
                                // unchanged.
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
                    // The dialog closes as soon as Redeem is tapped. So the spinner shows only
                    // when the dialog is reopened while `busy` is still true, and the button stays
                    // disabled until it clears.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                            color = c.accent,
                        )
                    } else {
                        Text(
                            stringResource(R.string.promo_redeem),
                            color = c.accentText, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) {
                    Text(stringResource(R.string.action_cancel), color = c.inkSoft)
                }
            },
        )
    }
}
