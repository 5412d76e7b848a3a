package uk.zenmetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import uk.zenmetia.app.R

@Composable
private fun SettingsButton(onClick: () -> Unit) {
    val colors = LocalSea.current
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
    // stringResource is composable, so the label is read here rather than inside the draw lambda.
    val label = stringResource(R.string.settings)
    Canvas(
        modifier = Modifier
            .size(22.dp)
            .semantics { contentDescription = label },
    ) {
        // Geometry is laid out on a 24x24 grid and scaled to the canvas width.
        val u = size.width / 24f
        val teeth = 8
        val inner = 7.4f
        // The outer radius plus half the 1.7 stroke is 11.05, inside the 12-unit half-grid, so
        // tooth tips are not clipped.
        val outer = 10.2f
        val path = Path()
        var first = true
        for (i in 0 until teeth) {
            // Integer division gives 45° per tooth for 8 teeth.
            val base = i * (360 / teeth)
            // Each tooth has four corners: inner radius at -15°, outer at -8° and +8°, inner at
            // +15°. Between teeth the outline runs straight at the inner radius for 15°.
            listOf(-15 to inner, -8 to outer, 8 to outer, 15 to inner).forEach { (off, r) ->
                val a = Math.toRadians((base + off).toDouble())
                val x = (12.0 + r * cos(a)).toFloat()
                val y = (12.0 + r * sin(a)).toFloat()
                // Only the first corner starts the path, so all 32 corners form one outline.
                if (first) path.moveTo(x * u, y * u) else path.lineTo(x * u, y * u)
                first = false
            }
        }
        // Closing joins the last corner (330°) to the first (345°), drawing the final root gap.
        path.close()
        drawPath(
            path,
            color,
            style = Stroke(width = 1.7f * u, join = StrokeJoin.Round),
        )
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
    // Alpha comes first so the highlight dims too. Clip precedes background and clickable so both
    // keep the rounded corners. Padding is last, so the whole row stays clickable.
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
        // Name has weight(1f), so the note keeps its width and a long name is cut first.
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
