package dev.dalravex.chibifiles

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs the file actions offered by the action sheets and holds the state of the sheet, the delete prompt
 *  and the pending OS confirmation requests. */
class ActionHub(private val vm: AppVm, private val ctx: Context) {
    // ───────── sheet / prompt state ─────────
    var sheet by mutableStateOf<SheetReq?>(null)
    var confirmDelete by mutableStateOf<List<Target>?>(null)

    /** An OS delete/trash request awaiting the user's confirmation dialog. */
    var pendingSender by mutableStateOf<IntentSender?>(null)
    /**
     * Holds a single continuation; starting another request before the user answers replaces the
     * earlier one.
     */
    private var afterSender: ((Boolean) -> Unit)? = null

    /** Builds the MediaStore request: a delete request when the flag is set, otherwise a trash request. */
    internal var requestFactory: (List<Uri>, Boolean) -> PendingIntent = { uris, perm ->
        if (perm) MediaStore.createDeleteRequest(ctx.contentResolver, uris)
        else MediaStore.createTrashRequest(ctx.contentResolver, uris, true)
    }

    /** The Media-category selection, keyed by URI. */
    var mediaSelected by mutableStateOf<Map<String, Target>>(emptyMap())
    fun toggleMedia(t: Target) {
        // Toggles by URI, so selecting the same item twice deselects it.
        mediaSelected = if (t.uri in mediaSelected) mediaSelected - t.uri else mediaSelected + (t.uri to t)
    }
    fun clearMedia() { mediaSelected = emptyMap() }

    // ───────── request/run ─────────
    fun open(req: SheetReq) { sheet = req }
    /** Closes the sheet and every selection mode (the folder one in the VM, the Media one here). */
    fun finishSelection() { sheet = null; vm.clearSelection(); clearMedia() }

    fun run(action: String, targets: List<Target>, req: SheetReq? = null) {
        sheet = null
        when (action) {
            ActionMenu.OPEN -> req?.onOpen?.invoke()
            ActionMenu.INSTALL -> targets.firstOrNull()?.let { vm.pendingApksName = it.name; vm.installApk(it.uri) }
            // Selection ends only when a busy task is showing, so a refused send (no PC set up,
            // nothing sendable) keeps the selection.
            ActionMenu.TO_PC -> { sendToPc(targets); if (vm.feat.busyTitle != null) finishSelection() }
            ActionMenu.NEARBY -> { Nearby.outgoing = targets; finishSelection(); vm.go(Screen.Nearby) }
            ActionMenu.SHARE -> { share(targets); finishSelection() }
            ActionMenu.VAULT -> { toVault(targets); if (vm.feat.busyTitle != null) finishSelection() }
            ActionMenu.DELETE -> confirmDelete = targets
            ActionMenu.SELECT -> req?.onSelect?.invoke()
            ActionMenu.RENAME -> req?.onRename?.invoke()
            ActionMenu.PROPS -> targets.firstOrNull()?.path?.let { vm.go(Screen.Props(it)) }
            ActionMenu.EXTRACT -> targets.firstOrNull()?.path?.let { vm.feat.unzip(it) }
            ActionMenu.OPEN_WITH -> targets.firstOrNull()?.path?.let { vm.openExternal(it) }
            ActionMenu.CONVERT -> targets.mapNotNull { it.path }.let { if (it.isNotEmpty()) vm.go(Screen.Convert(it)) }
        }
    }

    // ───────── the shared action bodies (each takes explicit `targets`, never the browser selection) ─────────

    private fun length(t: Target): Long = if (t.isContent) t.size else File(t.uri).length()
    private fun stream(t: Target): InputStream =
        if (t.isContent) ctx.contentResolver.openInputStream(Uri.parse(t.uri)) ?: error(T.s(R.string.s_028, t.name))
        else FileInputStream(File(t.uri))

    fun share(targets: List<Target>) {
        // Never let a share crash the app. Only real files → Sharer.share. Mixed files + MediaStore items:
        // gather every URI (real files via FileProvider, MediaStore items as their content:// URIs), set a
        // shared MIME type and grant read.
        try {
            val plainPaths = targets.filter { !it.isContent }.map { it.uri }
            val contentUris = targets.filter { it.isContent }
            // Only plain files: the Sharer path handles them without building a chooser here.
            if (contentUris.isEmpty()) Sharer.share(ctx, plainPaths)
            else {
                val uris = (contentUris.map { Uri.parse(it.uri) }) +
                        plainPaths.map { FileProvider.getUriForFile(ctx, ctx.packageName + ".files", File(it)) }
                val mime = Sharer.commonMime(contentUris.map { it.mime.ifBlank { Sharer.mimeFor(it.name) } } +
                        plainPaths.map { Sharer.mimeFor(it) })
                val list = ArrayList(uris)
                val send = if (list.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, list[0])
                           else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, list)
                send.type = mime
                // Attach every URI as ClipData as well and grant read access to them.
                send.clipData = ClipData.newRawUri("", list[0]).apply {
                    for (u in list.drop(1)) addItem(ClipData.Item(u))
                }
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is needed because ctx may not be an Activity.
                ctx.startActivity(Intent.createChooser(send, T.s(R.string.s_019)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        } catch (t: Throwable) {
            CrashLog.log(ctx, "share", t)
            vm.message = t.message ?: T.s(R.string.s_029)
        }
        // Runs on failure too, so the Media selection always ends after a share attempt.
        clearMedia()
    }

    fun sendToPc(targets: List<Target>) {
        val feat = vm.feat
        val files = targets.filter { it.isContent || File(it.uri).isFile }
        if (files.isEmpty()) { vm.message = T.s(R.string.s_030); return }
        if (!feat.ensurePcConfigured()) return
        feat.runBusy(T.s(R.string.s_018)) { report, cancelled ->
            // Files are sent as streams; progress is reported against the total size.
            val total = files.sumOf { length(it).coerceAtLeast(0) }; var sent = 0L
            for (t in files) {
                PcSend.uploadStream(feat.pcUrl, feat.pcToken, t.name, length(t), { stream(t) }, cancelled,
                    { b, _ -> report(sent + b, total) }, feat.pc.folder)
                // sent holds the bytes of finished files, so progress is cumulative. With a first
                // file of 100 bytes, 10 bytes of the second report 110.
                sent += length(t).coerceAtLeast(0)
            }
            vm.clearSelection(); clearMedia(); T.s(R.string.s_031, files.size)
        }
    }

    fun toVault(targets: List<Target>) {
        val feat = vm.feat
        if (!feat.vault.hasPin) { vm.message = T.s(R.string.s_032); vm.go(Screen.Vault); return }
        // Folders go into the vault whole; the real (non-content) targets go with them.
        if (targets.any { !it.isContent && File(it.uri).isDirectory }) {
            // A single directory sends the whole batch through hideInVault; content items in the
            // batch are dropped.
            feat.hideInVault(targets.filter { !it.isContent }.map { it.uri }); return
        }
        val files = targets.filter { it.isContent || File(it.uri).isFile }
        if (files.isEmpty()) { vm.message = T.s(R.string.s_033); return }
        feat.runBusy(T.s(R.string.s_034)) { report, cancelled ->
            val done = ArrayList<Target>()
            files.forEachIndexed { i, t ->
                if (cancelled()) throw InterruptedException()
                feat.vault.addStream(t.name, length(t)) { stream(t) }
                // The original is deleted only after addStream returns. If that throws, the source
                // file is kept.
                if (!t.isContent) File(t.uri).delete()
                // Vault progress counts files, not bytes. For three files it reports 1/3, 2/3,
                // then 3/3.
                done += t; report((i + 1).toLong(), files.size.toLong())
            }
            // Real files are deleted above; MediaStore items are removed through deleteMedia, which asks the OS.
            val mediaDone = done.filter { it.isContent }
            // deleteMedia sets Compose state and launches on the view-model scope, so it is called
            // from Main. Its callback message arrives later and replaces the one returned below.
            if (mediaDone.isNotEmpty()) withContext(Dispatchers.Main) {
                deleteMedia(mediaDone, permanent = true) { res ->
                    vm.message = when (res) {
                        is DelResult.Ok -> T.s(R.string.s_035, done.size)
                        DelResult.Declined -> T.s(R.string.s_036, done.size)
                        is DelResult.Error -> T.s(R.string.s_037, done.size, res.message)
                    }
                }
            }
            vm.clearSelection(); clearMedia(); T.s(R.string.s_035, done.size)
        }
    }

    /** Runs after the user confirms a Delete — splits by kind. Real files/folders go through the
     *  background, notification-driven delete. MediaStore items need the OS's consent, so they get a
     *  confirmation dialog and only disappear if the user agrees. */
    fun deleteConfirmed() {
        // Cleared before any work so the prompt closes even if deletion fails.
        val targets = confirmDelete ?: return
        confirmDelete = null
        finishSelection()
        val paths = targets.filter { !it.isContent }.map { it.uri }
        val media = targets.filter { it.isContent }
        if (paths.isNotEmpty()) {
            vm.clearSelection()
            // Background worker; its progress is observed by the VM.
            vm.withNotifPermission {
                val id = FileOpWorker.deleteToTrash(ctx, paths)
                vm.message = T.s(R.string.s_038, paths.size)
                vm.observeFileOp(id, T.s(R.string.s_039, paths.size), T.s(R.string.s_040))
            }
        }
        if (media.isNotEmpty()) deleteMedia(media, permanent = false) { res ->
            vm.message = when (res) {
                is DelResult.Ok -> T.s(R.string.s_038, res.count + paths.size)
                DelResult.Declined -> T.s(R.string.s_041)
                is DelResult.Error -> res.message
            }
        } else vm.message = T.s(R.string.s_038, paths.size)
        clearMedia()
    }

    /** Removes [items] from the device: deletes them permanently or moves them to the trash. With full file
     *  access, items whose [Target.filePath] is a real file are handled directly on the filesystem; the rest
     *  go through MediaStore, which may need the user's confirmation via [pendingSender].
     *  [done] runs with the result. */
    fun deleteMedia(items: List<Target>, permanent: Boolean, done: (DelResult) -> Unit) {
        vm.viewModelScope.launch {
            // Needs full file access. Items with a known filesystem path are deleted/trashed directly.
            val fullAccess = StorageAccess.hasFullAccess(ctx)
            // Only an existing regular file at filePath qualifies; otherwise the item goes through
            // MediaStore.
            val directTargets = if (fullAccess) items.filter { t -> t.filePath?.let { File(it).isFile } == true } else emptyList()
            // Delete or trash the real files off the main thread.
            var fileOk = 0
            var fileErr: String? = null
            withContext(Dispatchers.IO) {
                directTargets.forEach { t ->
                    val r = if (permanent) runCatching { if (!File(t.filePath!!).delete()) error(T.s(R.string.s_042, t.name)) }
                            else TrashStore.moveToTrash(ctx, t.filePath!!).map { }
                    r.onSuccess { fileOk++ }
                        .onFailure { fileErr = it.message; CrashLog.log(ctx, "deleteFile", it) }
                }
                // Rescan the handled paths and drop their MediaStore rows; failures here are ignored.
                if (directTargets.isNotEmpty()) runCatching {
                    MediaScannerConnection.scanFile(ctx, directTargets.map { it.filePath!! }.toTypedArray(), null, null)
                    directTargets.forEach { ctx.contentResolver.delete(Uri.parse(it.uri), null, null) }
                }
            }

            // All items with a usable filesystem path are removed here, so only the rest need
            // MediaStore. The set subtraction relies on Target equality.
            val remaining = items - directTargets.toSet()
            // Everything was handled on the filesystem. One failed file turns the whole result
            // into an Error, even if others succeeded.
            if (remaining.isEmpty()) { done(fileErr?.let { DelResult.Error(it) } ?: DelResult.Ok(fileOk)); vm.refresh(); return@launch }

            // Any leftovers go through MediaStore.
            val pairs = remaining.map { t -> val mime = t.mime.ifBlank { Sharer.mimeFor(t.name) }; t to MediaDelete.requestUri(t.uri, mime, t.filePath) }
            val noUri = pairs.filter { it.second == null }.map { it.first }
            val uris = pairs.mapNotNull { it.second }
            // Here every remaining item lacks a URI, and remaining is non-empty, so noUri.first()
            // always exists.
            if (uris.isEmpty()) {       // nothing could be resolved to a MediaStore URI
                val msg = if (fullAccess) T.s(R.string.s_043, noUri.first().name) else T.s(R.string.s_044)
                done(DelResult.Error(msg)); return@launch
            }
            // Android 11+: the OS confirms the request; the answer arrives in onSenderResult.
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    val sender = requestFactory(uris, permanent)
                    // The count assumes every URI in the request was removed once the user agrees.
                    // A file that failed on the filesystem turns the result into its Error; items without a
                    // URI into an Error that carries both counts.
                    afterSender = { ok -> done(when {
                        !ok -> DelResult.Declined
                        fileErr != null -> DelResult.Error(fileErr!!)
                        noUri.isNotEmpty() -> DelResult.Error(T.s(R.string.s_045, fileOk + uris.size, noUri.size))
                        else -> DelResult.Ok(fileOk + uris.size)
                    }) }
                    pendingSender = sender.intentSender
                } catch (t: Throwable) { CrashLog.log(ctx, "deleteMedia", t); done(DelResult.Error(T.s(R.string.s_043, t.message ?: t.javaClass.simpleName))) }
            } else {
                // Older versions delete directly; a RecoverableSecurityException asks the user first.
                val deleteUris: suspend () -> Throwable? = {
                    withContext(Dispatchers.IO) { runCatching { uris.forEach { ctx.contentResolver.delete(it, null, null) } } }.exceptionOrNull()
                }
                val deleted = fileErr?.let { DelResult.Error(it) } ?: DelResult.Ok(fileOk + uris.size)
                val ex = deleteUris()
                if (ex == null) { done(deleted); vm.refresh() }
                else if (Build.VERSION.SDK_INT >= 29 && ex is RecoverableSecurityException) {
                    // The approval only grants access: the delete runs again, and its outcome is the result.
                    afterSender = { ok -> if (!ok) done(DelResult.Declined) else vm.viewModelScope.launch {
                        done(deleteUris()?.let { DelResult.Error(T.s(R.string.s_043, it.message)) } ?: deleted); vm.refresh()
                    } }
                    pendingSender = ex.userAction.actionIntent.intentSender
                } else done(DelResult.Error(T.s(R.string.s_043, ex.message)))
            }
        }
    }

    /** Fires the OS restore/delete dialog for Media trash items. [restore]=true → restoreRequest,
     *  false → deleteRequest. Driven through the same pendingSender continuation as [deleteMedia]. */
    fun mediaTrash(items: List<MediaTrashItem>, restore: Boolean) {
        if (items.isEmpty()) return
        // Returns silently without a message when Media trash is unsupported.
        if (!MediaTrash.supported) return
        try {
            val mediaUris = ArrayList<String>()
            var skipped = 0
            for (it in items) {
                val mu = MediaTrash.requestUri(it.uri, it.mediaType)
                if (mu != null) mediaUris.add(mu.toString()) else skipped++
            }
            if (skipped > 0) {
                CrashLog.log(ctx, "mediaTrashSkipFilesUri",
                    IllegalArgumentException("skipped $skipped item(s) without mediaType"))
            }
            // Throws when every item was skipped. The catch below turns that into a user message.
            check(mediaUris.isNotEmpty()) { "All requested items must be Media items" }
            val sender = if (restore) MediaTrash.restoreRequest(ctx, mediaUris)
                         else MediaTrash.deleteRequest(ctx, mediaUris)
            afterSender = { ok ->
                vm.message = if (!ok) T.s(R.string.s_041)
                    else if (restore) T.s(R.string.s_046, mediaUris.size)
                    else T.s(R.string.s_047, mediaUris.size)
                vm.loadMediaTrash()
            }
            pendingSender = sender.intentSender
        } catch (t: Throwable) {
            CrashLog.log(ctx, "mediaTrash", t)
            vm.message = T.s(R.string.s_048, t.message ?: t.javaClass.simpleName)
        }
    }

    /** The user's answer to the OS delete/trash confirmation: clear the request and run the continuation.
     *  Ends selection mode before running the continuation and refreshes afterwards. */
    fun onSenderResult(ok: Boolean) {
        // Cleared first so the UI stops launching the OS dialog for a request that has already
        // been answered.
        pendingSender = null
        finishSelection()
        // Take the continuation and clear it before calling it, so it runs at most once and a new
        // request set up inside it is not wiped afterwards.
        val c = afterSender
        afterSender = null
        c?.invoke(ok)
        vm.refresh()
    }
}
