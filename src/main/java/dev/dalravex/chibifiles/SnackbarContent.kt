package dev.dalravex.chibifiles

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/**
 * The [SnackbarHost] that shows the app's snackbars from [snack].
 */
@Composable
private fun SnackbarContent(
  snack: SnackbarHostState
) {
  // Shows nothing while no snackbar is queued in the state.
  SnackbarHost(hostState = snack)
}
