package uk.zenmetia.app.ui

import androidx.compose.ui.graphics.Color

/**
 * An accent colour scheme: a solid colour plus the shades and washes
 * derived from it.
 */
internal data class Accent(
    val primary: Color,    // the solid colour
    val deep: Color,       // darker shade
    val bright: Color,     // lighter shade
    val darkFill: Color,   // near-black wash
    val soft: Color,       // very pale wash
)
