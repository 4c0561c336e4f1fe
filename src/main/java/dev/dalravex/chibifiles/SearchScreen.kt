/*
 * Searches file names as the user types. Every change of the query restarts one effect, which
 * clears the results, waits 300 ms and then runs vm.searchRoot on the IO dispatcher. Results are
 * null while a search is pending, and become a list, possibly empty, once it finishes.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Searches names under primary storage as the query is typed; a tap opens, a long press opens with. */
@Composable
fun SearchScreen(vm: AppVm) {
    val pal = LocalPal.current
    var q by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<FileItem>?>(null) }
    // Keyed on q, so each keystroke cancels the previous wait or search; only a query left
    // unchanged for 300 ms is searched.
    LaunchedEffect(q) {
        results = null
        // A blank query leaves results null, and because q is blank, neither the progress bar nor
        // any result is shown.
        if (q.isBlank()) return@LaunchedEffect
        delay(300)
        // Surrounding spaces are trimmed for the search, while q itself keeps them.
        results = withContext(Dispatchers.IO) { vm.searchRoot(q.trim()) }
    }
    Column(Modifier.fillMaxSize().testTag("search")) {
        TopBar(T.s(R.string.s_287), { vm.back() })
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(8.dp).testTag("searchField"),
            singleLine = true, placeholder = { Text(T.s(R.string.search_hint)) })
        val r = results
        if (q.isNotBlank() && r == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = pal.accent)
        if (r != null && r.isEmpty()) Text(T.s(R.string.search_none), Modifier.padding(16.dp).testTag("searchNone"), color = pal.sub)
        if (r != null) LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by path, so a result list must not repeat a path.
            items(r.size, { r[it].path }) { i -> SearchItemContent(r, vm, pal)(this, i) }
        }
    }
}
