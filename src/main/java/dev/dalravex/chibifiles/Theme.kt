/*
 * Defines the dark and light Pal values, each built from eight ARGB colours passed by position, so
 * their order must follow Pal's constructor.
 */
package dev.dalravex.chibifiles

import androidx.compose.ui.graphics.Color

val DarkPal = Pal(
    Color(0xFF121212),
    Color(0xFF1E1E1E),
    Color(0xFF1A1A1A),
    Color(0xFF2E2E2E),
    Color(0xFFE6E6E6),
    Color(0xFF9E9E9E),
    Color(0xFF7FD1C7),
    Color(0xFFF67580)
)

val LightPal = Pal(
    Color(0xFFF2F2F2),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFDDDDDD),
    Color(0xFF111111),
    Color(0xFF777777),
    Color(0xFF2A9D8F),
    Color(0xFFD32F2F)
)
