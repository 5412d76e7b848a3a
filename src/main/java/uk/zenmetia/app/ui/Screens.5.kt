package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R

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
    // The background is set before safeDrawingPadding so its colour fills behind the system bars
    // while content stays inside the insets.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.ground)
            .safeDrawingPadding()
            .padding(horizontal = 22.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the 1.2f one below split the leftover height 1 : 1.2, so the brand and
        // spinner sit slightly above centre and the buttons stay at the bottom.
        Spacer(Modifier.weight(1f))
        Brand(160.dp)
        Spacer(Modifier.height(40.dp))
        CircularProgressIndicator(
            Modifier.size(34.dp), color = p.accentText,
            strokeWidth = 3.dp
        )
        Spacer(Modifier.height(24.dp))
        // A non-null email selects the link-sent text with that address; otherwise the Telegram
        // waiting text shows.
        Text(
            if (email != null) stringResource(R.string.link_sent, email)
            else stringResource(R.string.tg_wait_app),
            color = p.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        message?.let { Text(it, color = p.ink, modifier = Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.weight(1.2f))
        // The button appears only when a URL exists.
        if (tgUrl != null) {
            PrimaryButton(stringResource(R.string.open_tg)) { onTelegram(tgUrl) }
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 6.dp)) {
            Text(stringResource(R.string.back), color = p.accentText)
        }
        Spacer(Modifier.height(12.dp))
    }
}
