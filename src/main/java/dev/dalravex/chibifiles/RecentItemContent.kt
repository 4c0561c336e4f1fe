package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.RecentItemContent(items: List<Any>, vm: AppVm, index: Int) {
    // Throws ClassCastException if items holds anything other than a RecentEntity.
    val rec = items[index] as RecentEntity
    // Remembered open action, recreated when vm or the entry changes
    val onOpen = remember(vm, rec) { RecentOpenAction(vm, rec) }
    // There is no remove action, so the row has no close button.
    PlaceRow(rec.title, rec.path, Icons.Default.History, onOpen, null)
}
