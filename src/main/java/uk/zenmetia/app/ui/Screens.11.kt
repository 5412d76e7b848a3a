package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.zenmetia.app.data.Prefs

/** A country flag: drawn as a vector when one is available, otherwise the flag
 *  emoji as scaled text. Without a two-letter code the app's drop is shown instead. */
@Composable
private fun Flag(code: String?, selected: Boolean, iconSize: Dp = 26.dp) {
    val sea = localSea.current
    // This also guarantees code is non-null where it is asserted below.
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
            androidx.compose.foundation.Canvas(Modifier.size(iconSize * 0.88f)) {
                val glyphColor = if (selected) sea.onAccent else sea.accentText
                val source = 222f
                val target = size.height
                // Glyph width keeps a 188:222 ratio to the height, so a 22 px height gives about
                // 18.6 px.
                val glyph = target * 188f / source
                val offset = (size.width - glyph) / 2f
                translate(left = offset) {
                    drawPath(shapePath(Prefs.Button.DROP, glyph, target), glyphColor)
                }
            }
        } else if (hasFlag(code!!)) {
            androidx.compose.foundation.Canvas(Modifier.size(iconSize)) { drawFlag(this, code) }
        } else {
            val emoji = flagEmoji(code)
            // graphicsLayer enlarges the drawn emoji without changing its measured layout size.
            Text(emoji, fontSize = 20.sp, textAlign = TextAlign.Center, modifier = Modifier.graphicsLayer { scaleX = 1.95f; scaleY = 1.95f })
        }
    }
}

private fun flagEmoji(code: String): String {
    val up = code.uppercase()
    // Maps 'A'..'Z' onto the Unicode regional indicator symbols starting at U+1F1E6. A pair of
    // them renders as a flag, e.g. "gb" becomes U+1F1EC U+1F1E7.
    val offset = 0x1F1E6 - 'A'.code
    val sb = StringBuilder()
    for (c in up) {
        // Any character outside A–Z returns an empty string rather than a partial flag.
        if (c !in 'A'..'Z') return ""
        sb.appendCodePoint(c.code + offset)
    }
    return sb.toString()
}
