package dev.dalravex.chibifiles

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import java.io.File
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape

/** Copy text to the clipboard. */
internal fun copyText(ctx: Context, label: String, s: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, s))
}

@Composable
fun ArchiveDialogs(vm: AppVm) {
    val feat = vm.feat
    // Only the selected paths are used here; the second component is ignored.
    feat.zipAsk?.let { (paths, _) ->
        var pw by remember { mutableStateOf("") }
        // Both fields are remembered without keys, so they survive recomposition while zipAsk
        // stays non-null and start blank again once the dialog leaves composition.
        var pw2 by remember { mutableStateOf("") }
        // Blank means no password; a non-blank password must be entered twice and match.
        val okEnabled = pw.isEmpty() || pw == pw2
        // Confirm passes null rather than an empty string when no password was typed. Both
        // dismissal paths clear zipAsk, which removes the dialog.
        AlertDialog(onDismissRequest = { feat.zipAsk = null },
            title = { Text(T.s(R.string.zip_title)) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The message is formatted with the number of selected paths.
                    Text(T.s(R.string.s_391, paths.size), fontSize = 13.sp)
                    OutlinedTextField(pw, { pw = it }, label = { Text(T.s(R.string.zip_password)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("zipPw"))
                    // The repeat field appears only after a password is typed, and shows an error
                    // only once it holds a mismatching value.
                    if (pw.isNotEmpty()) OutlinedTextField(pw2, { pw2 = it }, label = { Text(T.s(R.string.zip_password2)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        isError = pw2.isNotEmpty() && pw2 != pw,
                        modifier = Modifier.fillMaxWidth().testTag("zipPw2"))
                }
            },
            confirmButton = { TextButton(onClick = { feat.zipDo(pw.takeIf { it.isNotEmpty() }) }, enabled = okEnabled, modifier = Modifier.testTag("zipOk")) { Text(T.s(R.string.zip_ok)) } },
            dismissButton = { TextButton(onClick = { feat.zipAsk = null }) { Text(T.s(R.string.btn_cancel)) } })
    }
    feat.extractAsk?.let { (zipPath, prompted) ->
        var pw by remember(zipPath, prompted) { mutableStateOf("") }
        AlertDialog(onDismissRequest = { feat.extractAsk = null },
            title = { Text(if (prompted) T.s(R.string.s_065) else T.s(R.string.s_395)) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Only the file name is shown, not its directory.
                    Text(File(zipPath).name, fontSize = 13.sp)
                    OutlinedTextField(pw, { pw = it }, label = { Text(T.s(R.string.s_394)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("unzipPw"))
                }
            },
            confirmButton = { TextButton(onClick = { feat.unzip(zipPath, pw) }, enabled = pw.isNotEmpty(), modifier = Modifier.testTag("unzipPwOk")) { Text(T.s(R.string.s_395)) } },
            dismissButton = { TextButton(onClick = { feat.extractAsk = null }) { Text(T.s(R.string.btn_cancel)) } })
    }
}

@Composable
fun AppPermsScreen(vm: AppVm) {
    val pal = LocalPal.current
    val context = LocalContext.current
    // A non-null test preset makes the loader below skip, so the screen shows that list without
    // touching the device.
    var appPerms by remember { mutableStateOf(AppPermsTestHook.preset) }
    var selectedGroup by remember { mutableStateOf(PermGroup.CAMERA) }
    var showSystem by remember { mutableStateOf(false) }
    var showHint by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition; the loader runs on the IO dispatcher so its
    // work stays off the main thread.
    LaunchedEffect(Unit) {
        if (appPerms == null) appPerms = withContext(Dispatchers.IO) { AppPermsLoader(context)(this) }
    }
    Column(Modifier.fillMaxSize().background(pal.bg).testTag("appPerms")) {
        TopBar(T.s(R.string.s_430), { vm.back() })
        val list = appPerms
        // Null means the list is still loading. An empty list is a loaded result and still shows
        // the chips with zero counts.
        if (list == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = pal.accent)
        } else {
            // System apps count and show only while the system chip is on, so toggling it changes
            // every chip count as well as the list.
            val visible = list.filter { showSystem || !it.isSystem }
            // Palettes with background luminance below 0.5 are treated as dark; their selected
            // chip labels are black, light ones white.
            val dk = pal.bg.luminance() < 0.5f
            Row(
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An app listed under several groups is counted in each of those chips.
                PermGroup.entries.forEach { g ->
                    val count = visible.count { g in it.groups }
                    FilterChip(
                        selected = selectedGroup == g,
                        onClick = remember(g) {{ selectedGroup = g }},
                        modifier = Modifier
                            .padding(horizontal = 3.dp)
                            .height(32.dp)
                            .testTag("perm_${g.name}"),
                        label = { Text("${g.title} $count", fontSize = 13.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = pal.accent,
                            selectedLabelColor = if (dk) Color.Black else Color.White,
                            labelColor = pal.text,
                        ),
                    )
                }
                FilterChip(
                    selected = showSystem,
                    onClick = remember {{ showSystem = !showSystem }},
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .height(32.dp)
                        .testTag("permSystem"),
                    label = { Text(T.s(R.string.s_344), fontSize = 13.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = pal.accent,
                        selectedLabelColor = if (dk) Color.Black else Color.White,
                        labelColor = pal.text,
                    ),
                )
            }
            // Header for the selected group; tapping it toggles the hint text below.
            val selected = visible.filter { selectedGroup in it.groups }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = remember {{ showHint = !showHint }})
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    T.s(R.string.s_431, selectedGroup.title, T.p(R.plurals.apps_count, selected.size)),
                    color = pal.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.Filled.Info, contentDescription = T.s(R.string.s_432), tint = pal.sub, modifier = Modifier.size(18.dp))
            }
            if (showHint) {
                Text(
                    T.s(R.string.s_433),
                    color = pal.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp).testTag("permHint"),
                )
            }
            // Weight makes the list take the height left under the header. The 88dp bottom padding
            // leaves space after the last card.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 88.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Shown only when no visible app is in the selected group.
                if (selected.isEmpty()) item {
                    with(AppPermsNoteItem(pal)) { Content() }
                }
                // Package names act as keys and must be unique within the list, because duplicate
                // keys make LazyColumn throw.
                items(selected, key = { it.packageName }) { app ->
                    AppPermsItemContent(app, pal, context, vm, dk, selectedGroup)
                }
            }
        }
    }
}

/**
 * Draws one chip per group; an empty list leaves an empty row. Every group equal to current by ==
 * is marked selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PermChips(groups: List<PermGroup>, current: PermGroup, dark: Boolean) {
    FlowRow(
        Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        groups.forEach { g ->
            val base = permColor(g); val sel = g == current
            // Selected chips get twice the fill opacity, plus a border and bold text.
            val bg = base.copy(alpha = if (sel) 0.32f else 0.16f)
            // On a light background the group colour is darkened for contrast
            val textCol = if (dark) base else base.copy(red = base.red * 0.55f, green = base.green * 0.55f, blue = base.blue * 0.55f)
            // Padding is applied after background and border, so the fill and outline enclose the
            // padded text.
            Text(
                g.title,
                Modifier.background(bg, RoundedCornerShape(8.dp))
                    .then(if (sel) Modifier.border(1.dp, base, RoundedCornerShape(8.dp)) else Modifier)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = textCol,
                fontSize = 12.sp,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
