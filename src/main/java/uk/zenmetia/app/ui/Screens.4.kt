package uk.zenmetia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R
import uk.zenmetia.app.vpn.Phase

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
  val colors = LocalSea.current
  // Free height is split 1 : 1.2 with the spacer above the buttons, so the content sits slightly
  // above centre. Weight needs the ColumnScope receiver.
  Spacer(Modifier.weight(1f))
  Brand(150.dp, Modifier.align(Alignment.CenterHorizontally))
  Spacer(Modifier.height(18.dp))
  // Always drawn in the off phase with a no-op click handler, so tapping it does nothing here.
  Drop(Phase.OFF, "", Modifier.align(Alignment.CenterHorizontally).size(120.dp, 150.dp), {})
  Spacer(Modifier.height(22.dp))
  // A null title or date adds no row and no padding; only the lead text is always shown.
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
