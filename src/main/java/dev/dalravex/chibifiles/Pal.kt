package dev.dalravex.chibifiles

import androidx.compose.ui.graphics.Color

/**
 * Colour set shared by the composables for tints, text and backgrounds.
 */
data class Pal(
    val bg: Color,      // Hintergrund
    val bar: Color,     // Leisten
    val card: Color,    // Karten-Hintergrund
    val sep: Color,     // Trenner
    val text: Color,    // Primärtext
    val sub: Color,     // Sekundärtext
    val accent: Color,  // Akzent
    val danger: Color,  // Fehler/Warnung
) {
    /** Foreground: the primary text colour. */
    val fg: Color get() = text
    /** Muted: the secondary text colour. */
    val muted: Color get() = sub
}
