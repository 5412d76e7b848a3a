package uk.zenmetia.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.R

/**
 * The Sea VPN brand mark. [R.drawable.logo_sea] is tinted white on a dark
 * ground and dark blue on a light one, so it stays visible in both.
 *
 * @param width desired on-screen width.
 * @param modifier layout modifier for the image.
 */
@Composable
private fun Brand(width: Dp = 120.dp, modifier: Modifier = Modifier) {
    // Luminance runs from 0 to 1, so anything below the midpoint counts as a dark ground. The tint
    // keeps only the drawable's alpha and replaces its own colours.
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
    // The 999.dp corner radius is clamped to half the button's height, so the ends stay fully
    // round at any height. When disabled, the button uses the Material defaults for disabled
    // colours instead of sea.blue.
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
