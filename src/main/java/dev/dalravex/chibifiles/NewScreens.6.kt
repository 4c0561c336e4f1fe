package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dalravex.chibifiles.T.s
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============ Свойства + контрольные суммы ============
@Composable
fun PropsScreen(vm: AppVm, path: String) {
    val pal = LocalPal.current
    val file = remember(path) { File(path) }
    // A negative size means "unknown" and the size row shows s_411 instead. A directory stays at
    // -1 until the background walk finishes, so it never briefly shows 0 bytes.
    var fileSize by remember(path) { mutableLongStateOf(if (file.isFile) file.length() else -1L) }
    var dirFiles by remember(path) { mutableIntStateOf(0) }
    var algo by remember { mutableStateOf("SHA-256") }
    val hashS = remember { mutableStateOf<String?>(null) }
    var hash by hashS
    val hashingS = remember { mutableStateOf(false) }
    var hashing by hashingS
    val progressS = remember { mutableFloatStateOf(0f) }
    var progress by progressS
    var compare by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The formatter is created once per composition and reused for every date row instead of being
    // rebuilt on each recomposition.
    val fmt = remember { SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()) }
    val attr = remember(path) {
        // If the attributes cannot be read, this is null and the creation and access rows are left
        // out entirely rather than shown with a fake date.
        try { Files.readAttributes(file.toPath(), BasicFileAttributes::class.java) } catch (_: Throwable) { null }
    }

    // Статистика для папки считается асинхронно (обходит дерево — это IO, не main).
    LaunchedEffect(path) {
        if (file.isDirectory) {
            // Walking the tree can be slow, so it runs on the IO dispatcher. Only the resulting
            // pair comes back to the composition.
            val st = withContext(Dispatchers.IO) { dirStats(file) }
            // Both values are written together once the walk ends. For example, an empty folder
            // gives 0 bytes and 0 files.
            fileSize = st.first; dirFiles = st.second
        }
    }

    Column(
        Modifier.fillMaxSize().testTag("props"),
    ) {
        TopBar(s(R.string.s_024), { vm.back() })

        val scroll = rememberScrollState()
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp)) {
            PropRow(s(R.string.s_406), file.name)
            PropRow(s(R.string.s_407), file.absolutePath)
            PropRow(
                s(R.string.s_408),
                if (file.isDirectory) s(R.string.s_409) else
                    Sharer.mimeFor(file.name) + (if (file.extension.isNotEmpty()) "  (.${file.extension})" else ""),
            )
            PropRow(
                s(R.string.s_410),
                if (fileSize < 0) s(R.string.s_411) else
                    formatSize(fileSize) + s(
                        R.string.s_412,
                        fileSize
                    ) + (if (file.isDirectory) s(R.string.s_413, dirFiles) else ""),
            )
            PropRow(s(R.string.s_414), fmt.format(Date(file.lastModified())))
            if (attr != null) {
                PropRow(s(R.string.s_415), fmt.format(Date(attr.creationTime().toMillis())))
                PropRow(s(R.string.s_416), fmt.format(Date(attr.lastAccessTime().toMillis())))
            }
            PropRow(
                s(R.string.s_417),
                (if (file.canRead()) s(R.string.s_418) else s(R.string.s_419)) + ", " +
                        (if (file.canWrite()) s(R.string.s_420) else s(R.string.s_421)) +
                        (if (file.isHidden) s(R.string.s_422) else ""),
            )

            if (file.isFile) {
                HorizontalDivider(
                    Modifier.padding(vertical = 8.dp)
                )
                Text(s(R.string.s_423), color = pal.text, fontSize = 14.sp)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                ) {
                    Checksums.ALGOS.forEach { a ->
                        FilterChip(
                            selected = algo == a,
                            onClick = { algo = a; hash = null },
                            label = { Text(a) },
                            modifier = Modifier.padding(end = 6.dp).testTag("algo_$a"),
                        )
                    }
                }
                Button(
                    onClick = {
                        hashing = true; hash = null; progress = 0f
                        // Cancel clears hashing, which runChecksum checks before each read.
                        scope.launch { runChecksum(file, algo, hashingS, progressS, hashS, vm) }
                    },
                    modifier = Modifier.testTag("sumBtn"),
                    enabled = !hashing,
                ) { Text(s(R.string.s_425, algo)) }
                if (hashing) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.weight(1f),
                            color = pal.accent,
                        )
                        TextButton({ hashing = false }) { Text(s(R.string.btn_cancel)) }
                    }
                }
                // A local copy lets the null check smart-cast, because the delegated state
                // property cannot be smart-cast.
                val hv = hash
                if (hv != null) {
                    Text(
                        hv,
                        modifier = Modifier.padding(vertical = 6.dp).testTag("sumValue"),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                        color = pal.text,
                    )
                    TextButton({
                        copyText(
                            ctx,
                            algo,
                            hv
                        ); vm.toast(vm.strings.text(R.string.s_426, algo))
                    }) { Text(s(R.string.btn_copy)) }

                    OutlinedTextField(
                        value = compare, onValueChange = { compare = it },
                        modifier = Modifier.fillMaxWidth().testTag("sumCmp"),
                        label = { Text(s(R.string.s_427)) },
                    )
                    // The verdict appears only once something other than whitespace is typed. An
                    // empty field shows no result at all.
                    if (compare.isNotBlank()) {
                        val ok = Checksums.same(hv, compare)
                        val desc =
                            if (ok) s(R.string.s_428) else s(R.string.s_429)
                        Text(
                            desc,
                            modifier = Modifier.padding(top = 6.dp).testTag("sumResult"),
                            color = if (ok) pal.accent else pal.danger,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PropRow(name: String, value: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(name, color = LocalPal.current.muted, fontSize = 12.sp)
        Text(
            value,
            fontSize = 13.sp,
            color = LocalPal.current.text,
            fontFamily = FontFamily.Monospace
        )
    }
}

// ============ Анализ папки (рекурсивно) ============
/** Возвращает (общий размер, число файлов). Молча глотает ошибки доступа. */
private fun dirStats(dir: File): Pair<Long, Int> {
    var size = 0L;
    var files = 0
    // walk() is top-down and also yields the directory itself and its subfolders. Only regular
    // files add to the size and the count.
    dir.walk().forEach { f ->
        if (f.isFile) {
            size += f.length()
            files++
        }
    }
    return size to files
}
