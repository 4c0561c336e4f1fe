package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The only icon here tinted with pal.danger, marking a destructive action.
 */
@Composable
private fun DeleteIcon(pal: Pal) = Icon(Icons.Default.Delete, contentDescription = T.s(R.string.s_003), tint = pal.danger)
