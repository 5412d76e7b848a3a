package uk.zenmetia.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Theme color tokens.
 */
data class SeaColors(
    val ground: Color,
    val surface: Color,
    val blue: Color,
    val accentText: Color,
    val ink: Color,
    val onAccent: Color,
    val line: Color,
    val inkSoft: Color,
    val card: Color,
    val rowSelected: Color,
    val selectedText: Color,
    val dot: Color,
    val faint: Color,
    val live: Color,
    val ok: Color,
    val dropStops: List<Pair<Float, Color>>,
    val dropVertical: Boolean,
    val dropGlare: Color,
    val dropEdge: Color,
    val dropText: Color,
    val dropShadow: Color,
)
