package dev.dalravex.chibifiles

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import java.io.File

// Smallest working versions of other areas' parts that the APPS code needs while their files are
// still left out of the build. The coordinator drops each one when its owner's part lands.

/** Owner: PLACES (TrashStore.kt). */
object TrashStore {
    suspend fun moveToTrash(ctx: Context, path: String): Result<TrashEntity> = runCatching {
        val src = File(path); val ts = System.currentTimeMillis()
        val slot = File(File(ctx.filesDir, ".chibifiles_trash").apply { mkdirs() }, "${ts}_${src.name}")
        val e = TrashEntity(originalPath = path, trashPath = slot.absolutePath, name = src.name,
            isDir = src.isDirectory, size = src.length(), deletedAt = ts)
        check(src.renameTo(slot)) { T.s(R.string.s_040) }
        e.copy(id = AppDb.get(ctx).trash().insert(e))
    }
}

/** Owner: MEDIA (Legacy28.kt). */
object Legacy28 {
    fun saveToDownloads(ctx: Context, f: File, relPath: String?): String {
        val dir = File(Environment.getExternalStorageDirectory(), relPath ?: Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        return f.copyTo(Zipper.uniqueTarget(dir, f.name)).name
    }
}

/** Owner: FILES (FileThumb.kt): the fallback glyph only. */
@Composable
fun FileThumb(source: String, name: String, mime: String, fallback: ImageVector, size: Dp, modifier: Modifier = Modifier) {
    Icon(fallback, null, modifier.size(size), tint = LocalPal.current.accent)
}

/** Owner: FILES (AppVm.openExternal). */
fun AppVm.openExternal(path: String) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(ApkInstaller.uriFor(ctx, path), "*/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }.onFailure { CrashLog.log(ctx, "openExternal", it) }
}
