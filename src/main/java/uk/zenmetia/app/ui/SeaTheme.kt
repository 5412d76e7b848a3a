/*
 * Builds the app's Compose theme from two fixed base palettes, a table of accent colour sets
 * chosen in Prefs, and a Manrope-based type scale. SeaTheme picks the light or dark base and
 * overlays the current accent with withAccent. It then derives a Material colour scheme from a few
 * of the resulting roles and publishes the palette and dark flag through composition locals around
 * MaterialTheme. Because the accent is read from Prefs as state, changing it recomposes the theme.
 * accentSwatch uses the same accent lookup to return one colour as a Long.
 */
package uk.zenmetia.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import uk.zenmetia.app.R
import uk.zenmetia.app.data.Prefs

/**
 * Base light palette. withAccent replaces its accent roles, but tint, onAccent, sheen, surface and
 * the ink and ground roles reach the UI exactly as written here.
 */
val LightSea = SeaColors(
    ground = Color(0xFFFFFFFF),
    groundCool = Color(0xFFF4F5F8),
    blueFill = Color(0xFF0F2FA0),
    blue = Color(0xFF0F2FA0),
    ink = Color(0xFF071B4D),
    canvas = Color(0xFFFCF4E4),
    glowSoft = Color(0x380F2FA0),
    inkSoft = Color(0xB8071B4D),
    surface = Color(0xFFF6E9CF),
    tint = Color(0xFFFDF7EA),
    liquid = Color(0xFF0F2FA0),
    inkFaint = Color(0x42071B4D),
    inkMuted = Color(0x73071B4D),
    link = Color(0xFF0F2FA0),
    ok = Color(0xFF1B8F52),
    gradient = listOf(
        0f to Color(0xFF3A63E2),
        0.45f to Color(0xFF1A3CBC),
        1f to Color(0xFF0A1F78),
    ),
    glossy = true,
    sheen = Color.Transparent,
    glowDeep = Color(0x66061A66),
    onAccent = Color(0xFFFCF4E4),
    rim = Color(0x730F2FA0),
)

/**
 * Base dark palette. withAccent keeps its gradient, glowDeep, sheen and glossy, so the dark
 * gradient is the same for every accent.
 */
val DarkSea = SeaColors(
    ground = Color(0xFF000000),
    groundCool = Color(0xFF151515),
    blueFill = Color(0xFF2C56D8),
    blue = Color(0xFF93ADFF),
    ink = Color(0xFFEDE7DA),
    canvas = Color(0xFFF5F0E4),
    glowSoft = Color(0x4293ADFF),
    inkSoft = Color(0xBDEDE7DA),
    surface = Color(0xFF151515),
    tint = Color(0x2493ADFF),
    liquid = Color(0xFF93ADFF),
    inkFaint = Color(0x42EDE7DA),
    inkMuted = Color(0x73EDE7DA),
    link = Color(0xFF93ADFF),
    ok = Color(0xFF3DDC84),
    gradient = listOf(
        0f to Color(0xFFFFFEFA),
        0.46f to Color(0xFFFCF4E4),
        1f to Color(0xFFEDDCB6),
    ),
    glossy = false,
    sheen = Color(0xD9FFFFFF),
    glowDeep = Color.Transparent,
    onAccent = Color(0xFF0F2FA0),
    rim = Color(0x3893ADFF),
)

/**
 * Each entry holds five shades: primary, bright and deep feed the light palette, while darkFill,
 * soft and primary (as onAccent) feed the dark one. Lookups fall back to BLUE when a key is
 * absent.
 */
private val ACCENTS: Map<Prefs.Accent, Accent> = mapOf(
    Prefs.Accent.BLUE to Accent(
        primary = Color(0xFF0F2FA0),
        deep = Color(0xFF0A1F78),
        bright = Color(0xFF3A63E2),
        darkFill = Color(0xFF2C56D8),
        soft = Color(0xFF93ADFF)
    ),
    Prefs.Accent.SEA to Accent(
        primary = Color(0xFF0B6E5F),
        deep = Color(0xFF05473D),
        bright = Color(0xFF2CA189),
        darkFill = Color(0xFF109E82),
        soft = Color(0xFF6FE0C4)
    ),
    Prefs.Accent.SUNSET to Accent(
        primary = Color(0xFFB23C0B),
        deep = Color(0xFF7C2705),
        bright = Color(0xFFE9732F),
        darkFill = Color(0xFFE4572E),
        soft = Color(0xFFFFB088)
    ),
    Prefs.Accent.ROSE to Accent(
        primary = Color(0xFFC2477E),
        deep = Color(0xFF8E2F5B),
        bright = Color(0xFFE37CA8),
        darkFill = Color(0xFFE06A9C),
        soft = Color(0xFFFFB3D1)
    ),
    Prefs.Accent.CHERRY to Accent(
        primary = Color(0xFF8E1B34),
        deep = Color(0xFF631123),
        bright = Color(0xFFC3455F),
        darkFill = Color(0xFFB8253F),
        soft = Color(0xFFFF9BAE)
    ),
    Prefs.Accent.ULTRA to Accent(
        primary = Color(0xFF3730C2),
        deep = Color(0xFF241E8C),
        bright = Color(0xFF6A63F0),
        darkFill = Color(0xFF5A52E8),
        soft = Color(0xFFB4AFFF)
    ),
    Prefs.Accent.LAVENDER to Accent(
        primary = Color(0xFF6D4A9E),
        deep = Color(0xFF4B3172),
        bright = Color(0xFFA57FD6),
        darkFill = Color(0xFF8E6BC4),
        soft = Color(0xFFD9C6F5)
    ),
    Prefs.Accent.TITAN to Accent(
        primary = Color(0xFF4A5568),
        deep = Color(0xFF2D3748),
        bright = Color(0xFF7A8699),
        darkFill = Color(0xFF6B7789),
        soft = Color(0xFFC3CBD8)
    ),
)

/**
 * Static local, so a new value recomposes everything under the provider rather than only the
 * readers. Outside SeaTheme it yields LightSea with no accent overlay.
 */
val LocalSea = staticCompositionLocalOf { LightSea }

/**
 * One variable font resource serves every weight. FontWeight lets Compose match the requested
 * weight, and the weight variation sets the axis so glyphs are drawn at that weight.
 */
@OptIn(ExperimentalTextApi::class)
private fun manrope(weight: Int) = Font(
    resId = R.font.manrope,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Declares weights 400, 500, 700 and 800, and Compose font matching resolves any other requested
 * weight to one of these.
 */
val Manrope: FontFamily = FontFamily(manrope(400), manrope(500), manrope(700), manrope(800))

val Display: FontFamily = Manrope

/**
 * Only weight Normal is declared; FontStyle.Italic selects the second file.
 */
val InstrumentSerif: FontFamily = FontFamily(
    Font(R.font.instrument_serif, FontWeight.Normal, FontStyle.Normal),
    Font(R.font.instrument_serif_italic, FontWeight.Normal, FontStyle.Italic),
)

/**
 * Holds the value passed to SeaTheme, and is false outside it.
 */
val LocalDarkTheme = staticCompositionLocalOf { false }

/**
 * SeaTheme does not provide this, so it reads false unless a caller wraps content in its own
 * provider.
 */
val LocalPhotoBackground = staticCompositionLocalOf { false }

/**
 * Returns the packed ULong bits of Color.value reinterpreted as a signed Long, not an ARGB Int:
 * the accent's darkFill in dark mode, otherwise its primary.
 */
fun accentSwatch(accent: Prefs.Accent, dark: Boolean): Long {
    // getValue cannot throw here because BLUE is in the table.
    val value = ACCENTS[accent] ?: ACCENTS.getValue(Prefs.Accent.BLUE)
    return (if (dark) value.darkFill else value.primary).value.toLong()
}

/**
 * Fields not named in copy keep their base values. With BLUE the overlay nearly reproduces the
 * base; for example, dark glowSoft 0.26 ≈ 0x42/255, tint 0.14 ≈ 0x24/255 and rim 0.22 ≈ 0x38/255.
 */
private fun SeaColors.withAccent(a: Accent, dark: Boolean): SeaColors = if (dark) {
    // The dark branch leaves gradient and glowDeep untouched and takes onAccent from primary.
    copy(
        blueFill = a.darkFill,
        blue = a.soft,
        glowSoft = a.soft.copy(alpha = 0.26f),
        tint = a.soft.copy(alpha = 0.14f),
        liquid = a.soft,
        link = a.soft,
        onAccent = a.primary,
        rim = a.soft.copy(alpha = 0.22f),
    )
} else {
    // The light branch rebuilds the gradient at LightSea's stops (0, 0.45, 1) but keeps tint and
    // onAccent from the base. The light rim alpha of 0.45 matches 0x73/255 ≈ 0.451.
    copy(
        blueFill = a.primary,
        blue = a.primary,
        glowSoft = a.primary.copy(alpha = 0.22f),
        liquid = a.primary,
        link = a.primary,
        gradient = listOf(
            0f to a.bright,
            0.45f to a.primary,
            1f to a.deep,
        ),
        glowDeep = a.deep.copy(alpha = 0.4f),
        rim = a.primary.copy(alpha = 0.45f),
    )
}

/**
 * Swaps only fontFamily in all fifteen Material 3 styles, keeping their default sizes, weights and
 * line heights.
 */
private fun Typography.withManrope(): Typography {
    fun m(style: TextStyle): TextStyle = style.copy(fontFamily = Manrope)
    return copy(
        displayLarge = m(displayLarge),
        displayMedium = m(displayMedium),
        displaySmall = m(displaySmall),
        headlineLarge = m(headlineLarge),
        headlineMedium = m(headlineMedium),
        headlineSmall = m(headlineSmall),
        titleLarge = m(titleLarge),
        titleMedium = m(titleMedium),
        titleSmall = m(titleSmall),
        bodyLarge = m(bodyLarge),
        bodyMedium = m(bodyMedium),
        bodySmall = m(bodySmall),
        labelLarge = m(labelLarge),
        labelMedium = m(labelMedium),
        labelSmall = m(labelSmall),
    )
}

/**
 * Composables reading LocalSea or LocalDarkTheme must sit inside this, or they see the defaults.
 * dark follows the system unless the caller forces a mode.
 */
@Composable
fun SeaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Collected as Compose state, so a new accent recomposes this theme.
    val accentKey by Prefs.accent.collectAsState()
    val base = if (dark) DarkSea else LightSea
    val colors = base.withAccent(ACCENTS[accentKey] ?: ACCENTS.getValue(Prefs.Accent.BLUE), dark)
    // Only six roles come from SeaColors. Background and surface both use ground, not
    // SeaColors.surface, and every other role keeps the Material default for the chosen mode.
    val scheme = if (dark) darkColorScheme(
        primary = colors.blue,
        onPrimary = colors.onAccent,
        background = colors.ground,
        onBackground = colors.ink,
        surface = colors.ground,
        onSurface = colors.ink,
    ) else lightColorScheme(
        primary = colors.blue,
        onPrimary = colors.onAccent,
        background = colors.ground,
        onBackground = colors.ink,
        surface = colors.ground,
        onSurface = colors.ink,
    )
    // Provided outside MaterialTheme so content sees both these locals and the Material values.
    CompositionLocalProvider(
        LocalSea provides colors,
        LocalDarkTheme provides dark,
    ) {
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography().withManrope(),
            content = content,
        )
    }
}
