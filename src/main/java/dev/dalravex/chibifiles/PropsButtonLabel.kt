package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Calculate label updates with the user's algorithm choice. */
@Composable private fun RowScope.PropsButtonLabel(algo: MutableState<String>) = Text(T.s(R.string.s_425, algo.value))
