package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * api30 chooses which of two string resources the button shows.
 */
private class PermissionButtonText(private val api30: Boolean) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
                if (api30) {
                    T.s(R.string.s_475)
                } else {
                    T.s(R.string.s_476)
                })
    }
}
