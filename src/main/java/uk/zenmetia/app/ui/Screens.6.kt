package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R

/** The 6-digit code from the email. */
@Composable
fun CodeScreen(email: String, busy: Boolean, message: String?, onSubmit: (String) -> Unit, onBack: () -> Unit) {
    val s = localSea.current
    var code by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(s.ground).safeDrawingPadding().imePadding().padding(horizontal = 22.dp),
        Arrangement.Top, Alignment.Start,
    ) {
        // The 1 : 1.2 weights share the leftover height above and below the logo, so the logo sits
        // a little above centre. When imePadding shrinks the column, these spacers give up height
        // first.
        Spacer(Modifier.weight(1f))
        Brand(size = 160.dp, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.weight(1.2f))

        Text(stringResource(R.string.code_lead, email), color = s.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(18.dp))
        // Non-digits are stripped and input is capped at six, so a pasted "12 34-567" becomes
        // "123456" and the seventh digit is dropped.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(6) },
            label = { Text(stringResource(R.string.code_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            textStyle = TextStyle(fontSize = 26.sp, fontFamily = manrope, letterSpacing = 6.sp),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        if (message != null) Text(message, color = s.ink, modifier = Modifier.padding(top = 10.dp))
        TextButton(onClick = onBack) { Text(stringResource(R.string.change_email), color = s.accentText) }

        Spacer(Modifier.height(8.dp))
        // Enabled only with exactly six digits and no request in flight, which keeps the same code
        // from being sent twice.
        PrimaryButton(stringResource(R.string.sign_in), enabled = !busy && code.length == 6) { onSubmit(code) }
        Spacer(Modifier.height(20.dp))
    }
}

/** ISO-3166 region code to a human name ("GB" → "United Kingdom"). */
private fun countryName(code: String): String {
    // Locale.Builder throws if the code is not two letters or three digits.
    val name = java.util.Locale.Builder().setRegion(code).build().getDisplayCountry(java.util.Locale.getDefault())
    // Falls back to the raw code when no display name comes back.
    return name.ifBlank { code }
}
