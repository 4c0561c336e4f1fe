package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable

/**
 * Uses the palette's text colour, unlike the accent-tinted backup and folder icons.
 */
internal class AppsScreenMoreIcon(
    private val pal: Pal,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = T.s(R.string.s_278),
            tint = pal.text,
        )
    }
}
