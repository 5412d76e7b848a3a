/*
 * Draws a tappable button in one of four shapes, filled with liquid whose level follows the
 * connection phase. shapeTop and shapePath give the geometry for the shape preference read from
 * Prefs.button. Drop clips two drawWave layers to that outline, then strokes the outline on top
 * and, when ON, adds a crest mark. wavePhases supplies looping phase animations only while
 * connecting; otherwise both waves keep a fixed phase. The press state scales the whole canvas
 * through graphicsLayer, and no ripple is shown.
 */
package uk.zenmetia.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.vpn.Phase

/** The button's colour for the given shape. */
@Composable
fun buttonColor(shape: Prefs.Button): Color {
    // The heart takes one of two fixed colours depending on dark theme; every other shape uses the
    // sea blue.
    val c = LocalSea.current
    return if (shape == Prefs.Button.HEART) {
        val dark = LocalDarkTheme.current
        if (dark) Color(0xFFFF4D5E) else Color(0xFFD62839)
    } else {
        c.blue
    }
}

/** The y coordinate where the fillable part of the shape begins. */
fun shapeTop(shape: Prefs.Button, w: Float, h: Float): Float = when (shape) {
    Prefs.Button.DROP -> 0f
    // The circle is a w-wide oval resting on the bottom edge, so its top is h - w.
    Prefs.Button.CIRCLE -> h - w
    // This equals hy(0.08) in shapePath, the top of the heart's lobes: (h - w) + 0.08w = h -
    // 0.92w.
    Prefs.Button.HEART -> h - w * 0.92f
    Prefs.Button.BOAT -> 0f           // full height
}

/** Any button shape, as a closed outline in a w×h box with its top-left at (0,0). */
fun shapePath(shape: Prefs.Button, w: Float, h: Float): Path = when (shape) {
    Prefs.Button.DROP -> Path().apply {
        // The outline starts at the tip at (w/2, 0) and runs clockwise through four curves back to
        // it, so shapeTop is 0.
        moveTo(w / 2, 0f)
        cubicTo(w * 0.53f, h * 0.14f, w, h * 0.4f, w, h * 0.66f)
        cubicTo(w, h * 0.88f, w * 0.78f, h, w / 2, h)
        cubicTo(w * 0.22f, h, 0f, h * 0.88f, 0f, h * 0.66f)
        cubicTo(0f, h * 0.4f, w * 0.47f, h * 0.14f, w / 2, 0f)
        close()
    }
    Prefs.Button.CIRCLE -> Path().apply { addOval(Rect(0f, h - w, w, h)) }
    Prefs.Button.HEART -> {
        val y = h - w   // the heart sits in a w×w square at the bottom of the box
        fun hx(p: Float) = w * p
        fun hy(p: Float) = y + w * p
        Path().apply {
            // The outline starts at the bottom point and goes up the left lobe. It dips to a notch
            // at hy(0.23) between the lobes, then comes down the right lobe.
            moveTo(hx(0.5f), hy(1.0f))
            cubicTo(hx(0.2f), hy(0.78f), hx(0.0f), hy(0.58f), hx(0.0f), hy(0.36f))
            cubicTo(hx(0.0f), hy(0.18f), hx(0.13f), hy(0.08f), hx(0.28f), hy(0.08f))
            cubicTo(hx(0.39f), hy(0.08f), hx(0.46f), hy(0.14f), hx(0.5f), hy(0.23f))
            cubicTo(hx(0.54f), hy(0.14f), hx(0.61f), hy(0.08f), hx(0.72f), hy(0.08f))
            cubicTo(hx(0.87f), hy(0.08f), hx(1.0f), hy(0.18f), hx(1.0f), hy(0.36f))
            cubicTo(hx(1.0f), hy(0.58f), hx(0.8f), hy(0.78f), hx(0.5f), hy(1.0f))
            close()
        }
    }
    Prefs.Button.BOAT -> {
        // Three parts merged into one outline.
        val rig = Path().apply {
            // A thin four-sided strip from near the bottom centre up to the top.
            moveTo(w * 0.36f, h * 0.78f); lineTo(w * 0.44f, h * 0.05f)
            lineTo(w * 0.49f, h * 0.06f); lineTo(w * 0.41f, h * 0.78f); close()
        }
        val hull = Path().apply {
            // A curved triangle from the top of the strip out to the right side, closed along y =
            // 0.72h.
            moveTo(w * 0.46f, h * 0.06f)
            cubicTo(w * 0.74f, h * 0.3f, w * 0.9f, h * 0.54f, w * 0.94f, h * 0.72f)
            lineTo(w * 0.4f, h * 0.72f); close()
        }
        val keel = Path().apply {
            moveTo(w * 0.02f, h * 0.74f); lineTo(w * 0.98f, h * 0.74f)
            cubicTo(w * 0.9f, h * 0.93f, w * 0.7f, h, w * 0.42f, h)
            cubicTo(w * 0.2f, h, w * 0.06f, h * 0.88f, w * 0.02f, h * 0.74f); close()
        }
        Path().apply {
            // op stores its result in this path, so the second call must use this as its first
            // operand to keep the first union and add the bottom piece.
            op(rig, hull, PathOperation.Union)
            op(this, keel, PathOperation.Union)
        }
    }
}

/** Two wave phases running on different periods; both slower when [slow] is set. */
@Composable
private fun wavePhases(slow: Boolean): Pair<State<Float>, State<Float>> {
    val transition = rememberInfiniteTransition(label = "waves")
    // Both values sweep linearly over 0 to 2π, so sin is the same at each restart and the loop has
    // no jump. The periods are 1500 and 2300 ms, or 4000 and 6300 ms when slow.
    val a = transition.animateFloat(
        initialValue = 0f, targetValue = (2 * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(
            tween(if (slow) 4000 else 1500, easing = LinearEasing),
        ), label = "a",
    )
    val b = transition.animateFloat(
        initialValue = 0f, targetValue = (2 * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(
            tween(if (slow) 6300 else 2300, easing = LinearEasing),
        ), label = "b",
    )
    return a to b
}

private fun DrawScope.drawWave(
    color: Color, bottom: Float, levelY: Float, width: Float,
    amplitude: Float, phase: Float, frequency: Float, alpha: Float,
) {
    // The wave is a filled polygon: it goes up the left edge, follows the sine surface left to
    // right, then drops to bottom at the right edge.
    val wave = Path().apply {
        moveTo(0f, bottom); lineTo(0f, levelY)
        var x = 0f
        while (x <= width) {
            // frequency is the number of sine cycles across the width. With 1.1, the wave goes
            // from phase to phase + 2.2π between x = 0 and x = width.
            val wy = levelY + amplitude * sin((x / width * frequency * 2f) * PI.toFloat() + phase)
            lineTo(x, wy)
            // The surface is sampled every 5 px. Any remainder under 5 px before the right edge is
            // bridged by the final lineTo.
            x += 5f
        }
        lineTo(width, bottom); close()
    }
    drawPath(wave, color.copy(alpha = alpha))
}

@Composable
fun Drop(phase: Phase, description: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = LocalSea.current
    // Fill level for each phase.
    val target = when (phase) {
        // A target over 1 puts the level above shapeTop, so the small wave stays clear of the
        // outline. For a circle with w = 188 and h = 222, the level is 222 - 188 × 1.08 ≈ 19,
        // above its top at 34.
        Phase.ON -> 1.08f
        Phase.CONNECTING -> 0.62f
        Phase.OFF -> 0.07f
        Phase.ERROR -> 0.62f
    }
    val fill by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(1100, easing = FastOutSlowInEasing),
        label = "level",
    )
    // The waves animate only while connecting. In every other phase both layers use phase 0, and
    // the second layer is shifted by 1.4.
    val waves = if (phase == Phase.CONNECTING) wavePhases(phase == Phase.ON) else null
    val alive = phase == Phase.CONNECTING
    // Shrinks slightly while pressed.
    val pushSource = remember { MutableInteractionSource() }
    val pushed by pushSource.collectIsPressedAsState()
    val squeeze by animateFloatAsState(if (pushed) 0.95f else 1f, label = "press")
    val shape by Prefs.button.collectAsState()
    val tint = buttonColor(shape)
    // In the error phase the liquid uses the ink colour instead of the button colour.
    val liquid = if (phase == Phase.ERROR) c.ink else tint
    val outlineColor = if (shape == Prefs.Button.HEART) tint.copy(alpha = 0.35f) else c.line
    Canvas(
        modifier = modifier
            .size(188.dp, 222.dp)
            .graphicsLayer { scaleX = squeeze; scaleY = squeeze }
            .clickable(interactionSource = pushSource, indication = null, onClick = onClick)
            .semantics { contentDescription = description; role = Role.Button },
    ) {
        val w = size.width
        val h = size.height
        // The liquid level is a straight line across the whole width: y = h - fill*(h - top).
        val top = shapeTop(shape, w, h)
        val path = shapePath(shape, w, h)
        val outline = Stroke(width = 2.5.dp.toPx())
        // Both wave layers span the full width down to h. Clipping to the shape keeps only the
        // part inside it.
        withTransform({ clipPath(path, ClipOp.Intersect) }) {
            // The wave height is 7 dp while connecting and 1.5 dp otherwise, so other phases show
            // a nearly flat surface.
            val lift = if (alive) 7.dp.toPx() else 1.5.dp.toPx()
            // The rear layer is drawn first at 40% alpha with 1.1 cycles. The opaque front layer
            // follows with 1.7 cycles and an offset phase, so the two crests never line up.
            drawWave(liquid, h, h - (h - top) * fill, w, lift, waves?.first?.value ?: 0f, 1.1f, 0.4f)
            drawWave(liquid, h, h - (h - top) * fill, w, lift, (waves?.second?.value ?: 0f) + 1.4f, 1.7f, 1.0f)
        }
        // outline drawn over the water
        drawPath(path, outlineColor, style = outline)
        // when connected, draw a wave mark across the shape
        if (phase == Phase.ON) {
            // y maps p in 0..1 onto the fillable height, from top down to h.
            fun y(p: Float) = top + (h - top) * p
            val crest = Path().apply {
                // The boat's mark sits lower, between 0.82 and 0.94, than the mark for the other
                // shapes, which sits between 0.58 and 0.78.
                if (shape == Prefs.Button.BOAT) {
                    moveTo(w * 0.30f, y(0.88f))
                    cubicTo(w * 0.42f, y(0.82f),
                        w * 0.54f, y(0.94f),
                        w * 0.70f, y(0.86f))
                } else {
                    moveTo(w * 0.28f, y(0.68f))
                    cubicTo(w * 0.42f, y(0.58f),
                        w * 0.52f, y(0.78f),
                        w * 0.72f, y(0.63f))
                }
            }
            drawPath(crest, c.onAccent, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}
