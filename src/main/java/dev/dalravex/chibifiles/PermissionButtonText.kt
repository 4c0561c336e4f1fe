/*
 * Shows a text picked from one of two string resources: s_475 when api30 is true, s_476 otherwise.
 */
package dev.dalravex.chibifiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PermissionButtonText(api30: Boolean) {
        Text(
                if (api30) {
                    T.s(R.string.s_475)
                } else {
                    T.s(R.string.s_476)
                })
}
