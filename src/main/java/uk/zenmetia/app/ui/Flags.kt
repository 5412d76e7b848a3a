/*
 * Paints a fixed set of country flags into whatever canvas the caller's DrawScope provides, built
 * only from rectangles, circles, lines and paths sized from the canvas width and height. hasFlag
 * checks a code against FLAGS, and each code in FLAGS has a branch in drawFlag. Both functions
 * uppercase the code first, so letter case does not matter. Simple three-stripe flags go through
 * drawBands, and crescents and stars come from drawCrescent and drawStar. Within a branch, later
 * draws cover earlier ones, so the order of calls sets the layering.
 */
package uk.zenmetia.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Flag painting with Compose Canvas.
// To add a country: paint it in drawFlag() and add its code to FLAGS.
private val FLAGS = setOf(
    "NL","DE","US","SG","BR","FR","GB","JP","TR","IT","AM","KG","TJ","KZ",
)

/**
 * Because the code is uppercased first, "gb" and "GB" both match, the same way drawFlag normalises
 * its input.
 */
fun hasFlag(code: String) = code.uppercase() in FLAGS

/** Paint the flag for [code] to fill the current canvas. No-op if unsupported. */
fun DrawScope.drawFlag(code: String) {
    // All geometry below is a fraction of w and h, so a flag fills a canvas of any size; circle
    // radii come from h alone, so circles stay round on any aspect ratio.
    val w = size.width; val h = size.height; val c = center
    when (code.uppercase()) {
        "NL" -> drawBands(w, h, vertical = false,
            listOf(Color(0xFFAE1C28), Color.White, Color(0xFF21468B)))
        "DE" -> drawBands(w, h, vertical = false,
            listOf(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00)))
        "US" -> {
            // There are thirteen stripes of h/13 each. Even indices 0, 2 … 12 get the red, so the
            // top and bottom stripes are both red.
            val stripe = h / 13f
            for (i in 0..12) drawRect(if (i % 2 == 0) Color(0xFFB31942) else Color.White,
                topLeft = Offset(0f, i * stripe), size = Size(w, stripe))
            // The canton is 42% of the width and seven stripes tall. It is drawn after the stripes
            // so that it covers them.
            drawRect(Color(0xFF0A3161), size = Size(w * 0.42f, 7f * stripe))
            val dot = stripe * 0.34f
            // The dots form a 3×3 grid with centres at x = 0.10w, 0.21w, 0.32w and y = 1.6, 3.5,
            // 5.4 stripes. The lowest dot reaches 5.74 stripes, which is still inside the 7-stripe
            // canton.
            for (row in 0..2) for (col in 0..2)
                drawCircle(Color.White, dot, Offset(w * 0.10f + w * 0.11f * col,
                    stripe * 1.6f + stripe * 1.9f * row))
        }
        "SG" -> {
            drawRect(Color(0xFFED2939), size = Size(w, h / 2f))
            drawRect(Color.White, topLeft = Offset(0f, h / 2f), size = Size(w, h / 2f))
            val cy = h * 0.25f; val cr = h * 0.17f
            drawCrescent(w * 0.26f, cy, cr, Color.White)
            val sx = w * 0.56f; val sy = cy; val sr = h * 0.045f; val orbit = h * 0.11f
            for (i in 0..4) {
                // i = 0 gives −90°, which puts the first star straight above the centre because y
                // grows downward. The remaining stars follow every 72°.
                val a = (i * 72f - 90f) * (PI.toFloat() / 180f)
                drawStar(sx + cos(a) * orbit, sy + sin(a) * orbit, sr, Color.White)
            }
        }
        "BR" -> {
            drawRect(Color(0xFF009B3A))
            val dx = w * 0.5f
            // The diamond's corners sit at the top and bottom centre (10% and 90% of h) and at 8%
            // and 92% of the width on the midline.
            val dp = Path().apply {
                moveTo(dx, h * 0.10f); lineTo(w * 0.92f, h * 0.5f)
                lineTo(dx, h * 0.90f); lineTo(w * 0.08f, h * 0.5f); close()
            }
            drawPath(dp, Color(0xFFFEDF00))
            drawCircle(Color(0xFF002776), h * 0.2f, c)
        }
        "FR" -> drawBands(w, h, vertical = true,
            listOf(Color(0xFF002395), Color.White, Color(0xFFED2939)))
        "GB" -> {
            drawRect(Color(0xFF012169))
            val band = h * 0.16f
            // Order matters here: the diagonals go first, then the wide white cross, then the
            // narrower red cross. This leaves a white edge from 0.38 to 0.43 on each side of the
            // red bands.
            drawLine(Color.White, Offset(0f, 0f), Offset(w, h), strokeWidth = band)
            drawLine(Color.White, Offset(w, 0f), Offset(0f, h), strokeWidth = band)
            drawRect(Color.White, topLeft = Offset(0f, h * 0.38f), size = Size(w, h * 0.24f))
            drawRect(Color.White, topLeft = Offset(w * 0.38f, 0f), size = Size(w * 0.24f, h))
            drawRect(Color(0xFFC8102E), topLeft = Offset(0f, h * 0.43f), size = Size(w, h * 0.14f))
            drawRect(Color(0xFFC8102E), topLeft = Offset(w * 0.43f, 0f), size = Size(w * 0.14f, h))
        }
        "JP" -> {
            drawRect(Color.White)
            drawCircle(Color(0xFFBC002D), h * 0.3f, c)
        }
        "IT" -> drawBands(w, h, vertical = true,
            listOf(Color(0xFF008C45), Color(0xFFF4F5F0), Color(0xFFCD212A)))
        "AM" -> drawBands(w, h, vertical = false,
            listOf(Color(0xFFD90012), Color(0xFF0033A0), Color(0xFFF2A800)))
        "KZ" -> {
            drawRect(Color(0xFF00AFCA))
            // The disc sits slightly right of and above the canvas centre.
            drawCircle(Color(0xFFFEC50C), h * 0.19f, Offset(w * 0.52f, h * 0.44f))
        }
        "KG" -> {
            // The ring is stroked in the same red as the field on top of the yellow disc, so it
            // appears as a red outline inside the disc.
            drawRect(Color(0xFFE8112D))
            drawCircle(Color(0xFFFFEF00), h * 0.20f, c)
            // Tunyuk (lattice wheel), drawn as a single ring.
            drawCircle(Color(0xFFE8112D), h * 0.09f, c, style = Stroke(width = h * 0.03f))
        }
        "TJ" -> {
            drawBands(w, h, vertical = false,
                listOf(Color(0xFFCC0000), Color.White, Color(0xFF006600)))
            // The disc's 0.2h diameter fits inside the middle band, which is h/3 tall.
            drawCircle(Color(0xFFF8C300), h * 0.10f, c)
        }
        "TR" -> {
            drawRect(Color(0xFFE30A17))
            val cy = h * 0.5f; val cr = h * 0.26f
            drawCrescent(w * 0.42f, cy, cr, Color.White)
            drawStar(w * 0.72f, cy, h * 0.12f, Color.White)
        }
        // Unknown code — paint nothing.
    }
}

/** Equal-width/height bands of [colors], left-to-right or top-to-bottom. */
private fun DrawScope.drawBands(
    w: Float, h: Float, vertical: Boolean, colors: List<Color>,
) {
    // vertical = true splits the width into side-by-side vertical stripes; false stacks horizontal
    // bands top to bottom. For example, w = 300 with three colours gives 100 px per band.
    val band = (if (vertical) w else h) / colors.size
    colors.forEachIndexed { i, color ->
        val origin = if (vertical) Offset(i * band, 0f) else Offset(0f, i * band)
        // This local size shadows DrawScope.size. Each rect is one band spanning the full length
        // of the other dimension.
        val size = if (vertical) Size(band, h) else Size(w, band)
        drawRect(color, origin, size)
    }
}

/** A crescent: the disc at ([cx],[cy]) with a smaller disc bitten out of its right. */
private fun DrawScope.drawCrescent(cx: Float, cy: Float, r: Float, color: Color) {
    val disc = Path().apply {
        addOval(Rect(cx - r, cy - r, cx + r, cy + r))
    }
    // The bite has radius 0.82r and is shifted right by 0.42r. With r = 10 it spans cx − 4 to cx +
    // 12.4, which removes the disc's whole right edge and leaves the crescent 6 units thick on the
    // left.
    val bite = Path().apply {
        addOval(Rect(
            cx - r * 0.82f + r * 0.42f, cy - r * 0.82f,
            cx + r * 0.82f + r * 0.42f, cy + r * 0.82f))
    }
    val crescent = Path()
    // op writes disc minus bite into crescent itself, which starts empty.
    crescent.op(disc, bite, PathOperation.Difference)
    drawPath(crescent, color)
}

/** A five-point star of circumradius [r] centred at ([cx],[cy]). */
private fun DrawScope.drawStar(cx: Float, cy: Float, r: Float, color: Color) {
    // Inner vertices at 42% of the outer radius form the star's notches.
    val inner = r * 0.42f
    val path = Path()
    for (i in 0 until 10) {
        val rad = if (i % 2 == 0) r else inner
        // The ten vertices are 36° apart, alternating outer and inner radius and starting at −90°
        // (the top). With r = 10, the first point is (cx, cy − 10) and the second lies at −54° on
        // radius 4.2.
        val ang = (i * 36f - 90f) * (PI.toFloat() / 180f)
        val x = cx + cos(ang) * rad
        val y = cy + sin(ang) * rad
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}
