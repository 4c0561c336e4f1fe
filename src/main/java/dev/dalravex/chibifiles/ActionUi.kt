/*
 * Compose UI for acting on files: ActionSheetHost reads nullable request fields on vm.actions to
 * show a bottom sheet of action labels and a delete confirmation, and shows the PC setup dialog
 * while vm.feat.pcSetupHelp is true. Every row in the sheet and every selection-bar button passes
 * a label and a target list to vm.actions.run, so these composables only render state and route
 * taps. The media grids share mediaClick, which picks between toggling the selection, opening the
 * sheet and opening the item. PhotoCell loads thumbnails with Coil and retries failed loads by
 * bumping a remembered attempt counter that rebuilds the request.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/** Icon for one action label, shared by the action sheet and the media
 *  selection bar. */
fun actionIcon(a: String): ImageVector = when (a) {
    // Labels that match none of these branches, including any other ActionMenu label, fall through
    // to the Edit icon.
    ActionMenu.OPEN -> Icons.Default.OpenInNew
    ActionMenu.INSTALL -> Icons.Default.InstallMobile
    ActionMenu.TO_PC -> Icons.Default.Computer
    ActionMenu.SHARE -> Icons.Default.Share
    ActionMenu.NEARBY -> Icons.Default.WifiTethering
    ActionMenu.VAULT -> Icons.Default.Lock
    ActionMenu.CONVERT -> Icons.Default.Transform
    ActionMenu.DELETE -> Icons.Default.Delete
    ActionMenu.SELECT -> Icons.Default.CheckCircle
    ActionMenu.PROPS -> Icons.Default.Info
    ActionMenu.EXTRACT -> Icons.Default.Unarchive
    ActionMenu.OPEN_WITH -> Icons.Default.Apps
    else -> Icons.Default.Edit
}

/**
 * Hosts the shared action sheet and the delete-confirm dialog driven by
 * [ActionHub], plus the PC setup help dialog when it is requested.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheetHost(vm: AppVm) {
    // Each overlay here exists only while its field on vm.actions is non-null, and dismissing it
    // just sets that field back to null.
    val a = vm.actions
    val pal = LocalPal.current
    a.sheet?.let { req ->
        ModalBottomSheet(
            onDismissRequest = { a.sheet = null },
            modifier = Modifier.testTag("actionSheet"),
            containerColor = pal.bar,
        ) {
            // The sheet header shows the target's name, cut to two lines with an ellipsis.
            Text(req.target.name, color = pal.text, fontSize = 15.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            // A request that carries onSelect comes from the long-press path in mediaClick and
            // gets the forLongPress list, which is told whether rename is offered by whether
            // onRename is set; any other request gets forSheet.
            for (label in if (req.onSelect != null)
                ActionMenu.forLongPress(req.target, req.onRename != null)
            else ActionMenu.forSheet(req.target)) {
                // Each row hands run the label, a one-element list holding the sheet's target, and
                // the request itself; nothing here clears a.sheet, so whether the sheet closes
                // after an action is up to run.
                Row(Modifier.fillMaxWidth()
                    .clickable { a.run(label, listOf(req.target), req) }
                    .padding(horizontal = 20.dp, vertical = 14.dp)
                    .testTag("act_" + label),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Delete is the one label drawn in the danger colour, for both its icon and
                    // its text.
                    Icon(actionIcon(label), null,
                        tint = if (label == ActionMenu.DELETE) pal.danger else pal.accent)
                    Spacer(Modifier.width(16.dp))
                    Text(label,
                        color = if (label == ActionMenu.DELETE) pal.danger else pal.text,
                        fontSize = 15.sp)
                }
            }
            // Bottom spacing below the last row.
            Spacer(Modifier.height(24.dp))
        }
    }
    // With exactly one target the title names that file; any other count, an empty list included,
    // uses the plural string, so three targets give the plural form for 3. Only the confirm button
    // calls deleteConfirmed, and cancel or dismiss just clears confirmDelete.
    a.confirmDelete?.let { targets ->
        AlertDialog(
            onDismissRequest = { a.confirmDelete = null },
            title = { Text(if (targets.size == 1) T.s(R.string.s_000, targets[0].name)
            else T.p(R.plurals.pl_delete_files, targets.size)) },
            text = { Text(T.s(R.string.s_012)) },
            confirmButton = {
                TextButton(onClick = { a.deleteConfirmed() },
                    modifier = Modifier.testTag("confirmDelete")) {
                    Text(T.s(R.string.s_003), color = pal.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { a.confirmDelete = null }) { Text(T.s(R.string.s_013)) }
            },
        )
    }
    // The setup dialog does not depend on the sheet or delete dialog and stays up for as long as
    // the flag remains true.
    if (vm.feat.pcSetupHelp) PcSetupDialog(vm)
}

/** Explains what is missing for sending files to a PC and offers to jump
 *  to Settings. */
@Composable
fun PcSetupDialog(vm: AppVm) {
    val f = vm.feat
    // The missing items are joined with a comma and a space, so two items come out as one line
    // such as "x, y".
    val missing = f.pc.missing.joinToString(", ")
    // The body puts the formatted missing list first, followed by five fixed strings. The confirm
    // button clears the flag before navigating to Settings, and both dismiss paths clear it too,
    // so the dialog cannot stay open behind the next screen.
    AlertDialog(
        onDismissRequest = { f.pcSetupHelp = false },
        modifier = Modifier.testTag("pcSetupHelp"),
        title = { Text(T.s(R.string.s_004)) },
        text = { Text(T.s(R.string.s_006, missing) +
            T.s(R.string.s_007) +
            T.s(R.string.s_008) +
            T.s(R.string.s_009) +
            T.s(R.string.s_010) +
            T.s(R.string.s_011)) },
        confirmButton = { TextButton(
            onClick = { f.pcSetupHelp = false; vm.go(Screen.Settings) },
            modifier = Modifier.testTag("pcSetupGo"),
        ) { Text(T.s(R.string.s_005)) } },
        dismissButton = { TextButton(onClick = { f.pcSetupHelp = false }) { Text(T.s(R.string.s_013)) } },
    )
}

/**
 * Selection action bar for the media grids: clear, selection count,
 * select all / none, the [ActionMenu.forSelection] actions and Done.
 * Shows nothing while no media is selected.
 */
@Composable
fun MediaSelectionBar(vm: AppVm, all: List<Target>) {
    val a = vm.actions
    val pal = LocalPal.current
    // The selection map is keyed by uri, so sel is just its Target values, copied before the early
    // return.
    val sel = a.mediaSelected.values.toList()
    // With nothing selected the bar renders nothing at all, not an empty row.
    if (a.mediaSelected.isEmpty()) return
    Row(Modifier.fillMaxWidth().background(pal.card).padding(horizontal = 4.dp)
        .testTag("mediaSelBar"),
        verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { a.clearMedia() }) {
            Icon(Icons.Default.Close, T.s(R.string.s_014), tint = pal.text)
        }
        // The count is shown as a bare number and takes up the spare width, which pushes the
        // buttons to the end of the row.
        Text("${sel.size}", color = pal.text, modifier = Modifier.weight(1f))
        // This is a toggle decided by size alone: with 5 of 5 selected it clears the map, and with
        // 3 of 5 it replaces the map with all 5 targets keyed by uri.
        TextButton(onClick = {
            a.mediaSelected = if (sel.size == all.size) emptyMap()
            else all.associateBy { it.uri }
        }) { Text(T.s(R.string.s_065)) }
        // Selection actions get the whole selected list and no sheet request, unlike the sheet
        // rows, which pass one target plus their request.
        ActionMenu.forSelection.forEach { label ->
            IconButton(onClick = { a.run(label, sel) },
                modifier = Modifier.testTag("sel_" + label)) {
                Icon(actionIcon(label), label,
                    tint = if (label == ActionMenu.DELETE) pal.danger else pal.text)
            }
        }
        // Done leaves it to finishSelection to end the selection mode.
        TextButton(onClick = { a.finishSelection() },
            modifier = Modifier.testTag("selDone")) { Text(T.s(R.string.s_015)) }
    }
}

/**
 * Shared media-cell gestures: while a selection is active, tap and
 * long-press toggle [t]. Otherwise long-press opens the action sheet (with
 * a select option), and a tap opens the sheet when vm.tapMenu is set, else
 * runs [onOpen].
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.mediaClick(vm: AppVm, t: Target, onOpen: () -> Unit): Modifier =
    this.combinedClickable(
        onClick = {
            when {
                // The selection check comes first, so while anything is selected a tap only
                // toggles. A tap with tapMenu builds a request without onSelect and so gets the
                // forSheet menu, while the long-press request below passes onSelect and gets
                // forLongPress.
                vm.actions.mediaSelected.isNotEmpty() -> vm.actions.toggleMedia(t)
                vm.tapMenu -> vm.actions.open(SheetReq(t, onOpen))
                else -> onOpen()
            }
        },
        onLongClick = {
            if (vm.actions.mediaSelected.isNotEmpty()) vm.actions.toggleMedia(t)
            else vm.actions.open(SheetReq(t, onOpen,
                onSelect = { vm.actions.toggleMedia(t) }))
        },
    )

/** One square photo cell for the media grids. */
@Composable
fun PhotoCell(vm: AppVm, p: PhotoEntry, onOpen: () -> Unit, tag: String) {
    val pal = LocalPal.current
    val t = Target.of(p)
    // Selection is checked by uri, the same key the selection map uses.
    val selected = p.uri in vm.actions.mediaSelected
    // The error slot retries: each bump of the attempt counter rebuilds the
    // request with memory-cache reads bypassed; at most two automatic
    // retries, each after a longer delay.
    val key = p.uri
    // The counter is remembered per uri, so a cell reused for another photo starts again at
    // attempt 0.
    var attempt by remember(key) { mutableIntStateOf(0) }
    val context = LocalContext.current
    // The request is rebuilt whenever the uri or attempt changes, and the new request object makes
    // SubcomposeAsyncImage load again. The fixed memory cache key stays the same across attempts,
    // while WRITE_ONLY on retries skips reading that entry but still stores a fresh result.
    val request = remember(key, attempt) {
        ImageRequest.Builder(context)
            .data(p.uri)
            .size(360)
            .memoryCacheKey("ph:" + p.uri)
            .diskCachePolicy(CachePolicy.ENABLED)
            .apply {
                if (attempt > 0) memoryCachePolicy(CachePolicy.WRITE_ONLY)
            }
            // No crossfade: the final image replaces the placeholder at once.
            .crossfade(false)
            .build()
    }
    // aspectRatio(1f) makes the cell square at the grid's column width, and because the clip comes
    // before mediaClick, the gesture area follows the rounded shape.
    Box(Modifier.fillMaxWidth().aspectRatio(1f).padding(2.dp)
        .clip(RoundedCornerShape(4.dp)).background(pal.card)
        .mediaClick(vm, t, onOpen)
        .testTag(tag),
    ) {
        SubcomposeAsyncImage(
            model = request,
            contentDescription = p.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
            loading = { Box(Modifier.fillMaxSize().background(pal.card)) },
            error = {
                // Retry from an effect rather than during composition.
                LaunchedEffect(attempt) {
                    // The effect restarts on each change of attempt while the error slot is shown:
                    // at 0 it waits 400 ms and moves to 1, at 1 it waits 800 ms and moves to 2,
                    // and at 2 it stops, leaving the placeholder icon.
                    if (attempt < 2) {
                        delay(400L * (attempt + 1))
                        attempt++
                    }
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Image, null, tint = pal.sub)
                }
            },
        )
        if (selected)
            // A selected cell gets an accent wash at 35% alpha, with a white check icon in the
            // top-end corner.
            Box(Modifier.fillMaxSize().background(pal.accent.copy(alpha = 0.35f))) {
                Icon(Icons.Default.CheckCircle, null, tint = Color.White,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
    }
}
