package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Text from R.string.s_140, padded 24dp and colored pal.sub.
@Composable
internal fun VaultItemTitle(pal: Pal) {
    Text(T.s(R.string.s_140), Modifier.padding(24.dp), pal.sub)
}
