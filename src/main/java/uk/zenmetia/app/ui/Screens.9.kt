package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import org.json.JSONObject
import uk.zenmetia.app.R

private fun homeSelectId(onSelect: (Long) -> Unit, obj: JSONObject) {
    // getLong throws JSONException when "id" is absent or not convertible to a long, so onSelect
    // is never reached.
    val id = obj.getLong("id")
    onSelect(id)
}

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

private fun promoSubmit(onSubmit: (String) -> Unit, value: String?) {
    // A null value throws NullPointerException, and onSubmit is not called.
    onSubmit(value!!)
}

/**
 * The app's "glass" surface: clipped to a rounded shape with a translucent
 * fill and a thin border, tuned separately for dark and light themes.
 */
@Composable
fun Modifier.glass(radius: Dp): Modifier {
    val dark = LocalDarkTheme.current
    val shape = RoundedCornerShape(radius)
    val photo = LocalPhotoBackground.current
    return when {
        // A photo under the app: the glass frosts to the theme's own ground.
        photo -> {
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
    val owner = LocalLifecycleOwner.current.lifecycle
    val ticks = remember { mutableLongStateOf(0L) }
    // Keyed on both values, so the ticker restarts when either changes. repeatOnLifecycle cancels
    // it below STARTED and starts it again on return.
    LaunchedEffect(running, owner) {
        // When not running, nothing ticks and the last value stays shown.
        if (!running) return@LaunchedEffect
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { ticker(ticks) }
    }
    return ticks.longValue
}

@Composable
private fun Elapsed(since: Long) {
    val colors = LocalSea.current
    // The returned count is unused, but reading it in composition subscribes this text to the
    // ticks, so each tick recomposes and re-reads the clock.
    rememberTicks(running = true)
    // A `since` in the future would give a negative count, so it is clamped to zero. Example:
    // 3,725,000 ms elapsed gives 3725 s, shown as "1:02:05".
    val total = ((System.currentTimeMillis() - since) / 1000).coerceAtLeast(0)
    Text(
        "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60),
        color = colors.inkSoft,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.7.sp
    )
}
