package dev.dalravex.chibifiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Pequeño label de los chips de sort para que no se desborden. */
@Composable fun labelText(s: String) { Text(s, fontSize = 11.sp, softWrap = false, maxLines = 1) }
