/*
 * Renders shareable bitmaps: styledQr encodes text into a QR matrix and paints it as dots, rounded
 * finder eyes and an optional tinted centre logo, while inviteCard builds a 1080×1350 card that
 * stacks a tinted logo, text blocks and that QR code from top to bottom. inviteCard keeps a
 * running y offset that grows by each block's drawn height, so the blocks must be drawn in order.
 * drawCenteredText and manrope supply text layout and typefaces, and inEye keeps the finder
 * squares out of the dot loop.
 */
package uk.zenmetia.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

import uk.zenmetia.app.R

private const val INK_DEEP = 0xFF071B4D.toInt()
private const val BRAND = 0xFF0F2FA0.toInt()
private const val PAPER = 0xFFFDF7EA.toInt()

/**
 * The payload in a modular style — circular dots on a white field, with the
 * three finder eyes drawn as rounded rings around dark pupils. An optional logo,
 * tinted in the accent colour, sits in a cleared square in the centre.
 */
fun styledQr(text: String, size: Int, accent: Color? = null, logo: Bitmap? = null): Bitmap {
    val fg = accent?.toArgb() ?: BRAND
    // Level H gives the most error correction, so the code can still be read when the centre hole
    // covers some modules.
    val matrix = Encoder.encode(
        text, ErrorCorrectionLevel.H, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"),
    ).matrix
    val n = matrix.width
    // Cell size is fractional. For example, a size of 504 with n = 33 gives about 15.27 px per
    // module.
    val cell = size / n.toFloat()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(0xFFFFFFFF.toInt())
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fg }

    // Cleared centre for the logo, with the same parity as the matrix so it stays centred.
    val holeCells = (n * 0.22f).toInt().let { if (it % 2 != n % 2) it + 1 else it }
    val holeStart = (n - holeCells) / 2
    fun inHole(x: Int, y: Int) =
        x in holeStart until holeStart + holeCells && y in holeStart until holeStart + holeCells

    for (y in 0 until n) for (x in 0 until n) {
        // Only dark modules are drawn here. Eye regions are painted separately below, and hole
        // cells stay blank.
        if (matrix[x, y].toInt() != 1 || inEye(n, x, y) || inHole(x, y)) continue
        // A radius of 0.43 of a cell leaves a small gap between neighbouring dots.
        c.drawCircle((x + 0.5f) * cell, (y + 0.5f) * cell, cell * 0.43f, paint)
    }
    fun eye(col: Int, row: Int) {
        val x = col * cell
        val y = row * cell
        val s = cell * 7
        // Outer frame: a rounded ring.
        c.drawRoundRect(
            RectF(x, y, x + s, y + s).apply { inset(cell / 2f, cell / 2f) },
            cell * 1.9f, cell * 1.9f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fg
                style = Paint.Style.STROKE
                strokeWidth = cell
            },
        )
        // Inner pupil: a rounded square.
        c.drawRoundRect(
            RectF(x + cell * 2, y + cell * 2, x + cell * 5, y + cell * 5),
            cell * 1.1f, cell * 1.1f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK_DEEP },
        )
    }
    // The eyes go in the top-left, top-right and bottom-left corners, the same three regions inEye
    // excludes.
    eye(0, 0); eye(n - 7, 0); eye(0, n - 7)

    if (logo != null) {
        val p = cell * holeCells
        val x0 = cell * holeStart
        // The logo is 92% of the hole's width and its height keeps the aspect ratio. x0 is used
        // for both axes because the hole is square and lies on the diagonal.
        val side = p * 0.92f
        val h = logo.height * side / logo.width
        c.drawBitmap(
            logo, null,
            RectF(x0 + (p - side) / 2f, x0 + (p - h) / 2f, x0 + (p + side) / 2f, x0 + (p + h) / 2f),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // SRC_IN keeps the logo's alpha but replaces its colours with fg.
                colorFilter = PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN)
            },
        )
    }
    return bmp
}

private fun manrope(context: Context, weight: Int): Typeface {
    val base = ResourcesCompat.getFont(context, R.font.manrope) ?: Typeface.DEFAULT
    // Weight-aware Typeface.create exists from API 28; on earlier versions the base font is used
    // as is.
    return if (Build.VERSION.SDK_INT >= 28) Typeface.create(base, weight, false) else base
}

// Share card with the invite code.
fun inviteCard(
    context: Context, url: String, heading: String, label: String?,
    hint: String, note: String,
): Bitmap {
    val W = 1080
    val H = 1350
    val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(PAPER)
    // Logo in brand colour, generous.
    val logoSrc = BitmapFactory.decodeResource(context.resources, R.drawable.logo_sea)
    val logoW = 300f
    // The logo is drawn 300 px wide, with its height scaled to keep its aspect ratio.
    val logoH = logoSrc.height * logoW / logoSrc.width
    c.drawBitmap(
        logoSrc, null, RectF((W - logoW) / 2f, 96f, (W + logoW) / 2f, 96f + logoH),
        Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(BRAND, PorterDuff.Mode.SRC_IN) },
    )
    var y = 96f + logoH + 44f
    // Optional label line above the heading.
    if (!label.isNullOrBlank()) {
        // used is the laid-out height in pixels, so y moves past however many lines the text
        // wrapped to.
        val used = drawCenteredText(W, c, context, label, 64f, BRAND, y, serif = true)
        y += used + 6f
    }
    // The heading, centred — up to two lines.
    val usedLines = drawCenteredText(W, c, context, heading, 34f, 0xB3071B4D.toInt(), y, weight = 600)
    y += usedLines + 30f
    // QR code on a white disc.
    val disc = 700f
    val qrSize = 504f
    val ox = (W - qrSize) / 2f
    c.drawCircle(W / 2f, y + disc / 2f, disc / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() })
    // The 504 px code sits on a 700 px disc, leaving a 98 px margin on each side, and reuses the
    // card's logo in its centre.
    val qr = styledQr(url, qrSize.toInt(), Color(BRAND), logo = logoSrc)
    c.drawBitmap(qr, ox, y + (disc - qrSize) / 2f, null)
    y += disc + 46f
    // Hint line.
    val usedHint = drawCenteredText(W, c, context, hint, 40f, BRAND, y)
    y += usedHint + 10f
    // Note line.
    drawCenteredText(W, c, context, note, 32f, 0xB3071B4D.toInt(), y, weight = 500)
    return bmp
}

private fun drawCenteredText(
    w: Int, c: Canvas, context: Context, s: String, size: Float, color: Int,
    y: Float, serif: Boolean = false, weight: Int = 700,
): Float {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        typeface = if (serif)
            ResourcesCompat.getFont(context, R.font.instrument_serif) ?: Typeface.SERIF
        else manrope(context, weight)
    }
    // A width of w - 200, combined with the 100 px translate below, leaves 100 px margins on both
    // sides.
    val layout = StaticLayout.Builder.obtain(s, 0, s.length, paint, w - 200)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setMaxLines(2)
        .setLineSpacing(0f, 1.06f)
        .build()
    c.save(); c.translate(100f, y); layout.draw(c); c.restore()
    // The height is returned so the caller can place the next block below this one.
    return layout.height.toFloat()
}

/**
 * True inside the three 7×7 finder squares; the bottom-right corner is not included.
 */
private fun inEye(n: Int, x: Int, y: Int) =
    (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7)
