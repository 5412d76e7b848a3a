package uk.zenmetia.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Theme color tokens.
 */
data class SeaColors(
    val ground: Color,
    val groundCool: Color,
    val blueFill: Color,
    val blue: Color,
    val ink: Color,
    val canvas: Color,
    val glowSoft: Color,
    val inkSoft: Color,
    val surface: Color,
    val tint: Color,
    val liquid: Color,
    val inkFaint: Color,
    val inkMuted: Color,
    val link: Color,
    val ok: Color,
    val gradient: List<Pair<Float, Color>>,
    val glossy: Boolean,
    val sheen: Color,
    val glowDeep: Color,
    val onAccent: Color,
    val rim: Color,
) {
    /** The accent text colour: the palette's link. */
    val accentText: Color get() = link

    /** The thin outline and rule colour: the palette's rim. */
    val line: Color get() = rim

    /** The accent colour itself. */
    val accent: Color get() = blue
}
