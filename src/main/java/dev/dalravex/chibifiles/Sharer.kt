package dev.dalravex.chibifiles

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

// Shares files out of the app through the FileProvider at
// "<packageName>.files", with the MIME guessed from the extension.
object Sharer {
    private val COMMON = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "gif" to "image/gif", "webp" to "image/webp", "heic" to "image/heic",
        "mp4" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
        "3gp" to "video/3gpp", "mov" to "video/quicktime",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "ogg" to "audio/ogg",
        "wav" to "audio/x-wav", "flac" to "audio/flac",
        "pdf" to "application/pdf", "txt" to "text/plain", "zip" to "application/zip",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    )

    fun mimeFor(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return "application/octet-stream"
        // An apk only gets the installer MIME when the flavor has app features.
        if (ext == "apk") {
            return if (Flavor.appsFeatures) "application/vnd.android.package-archive" else "application/octet-stream"
        }
        // The platform table wins, and COMMON only fills in extensions it does not know.
        // "a.tar.gz" gives "gz".
        return runCatching { MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) }
            .getOrNull() ?: COMMON[ext] ?: "application/octet-stream"
    }

    // One MIME for the whole batch: exact if they all agree, else the shared
    // family ("image/*", "video/*"), else the anything-goes */*.
    fun commonMime(mimes: List<String>): String {
        val m = mimes.distinct()
        if (m.size == 1) return m[0]
        val families = m.map { it.substringBefore('/') }.distinct()
        return if (families.size == 1) "${families[0]}/*" else "*/*"
    }

    // Throws if none of the paths is an existing file.
    fun buildIntent(ctx: Context, paths: List<String>): Intent {
        // Paths that are missing or are directories are silently dropped.
        val files = paths.map { File(it) }.filter { it.isFile }
        require(files.isNotEmpty()) { T.s(R.string.s_597) }
        val uris = files.map {
            // The authority must match the manifest's provider. A file outside its configured
            // paths makes this throw.
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", it)
        }
        val mime = commonMime(files.map { mimeFor(it.name) })
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        intent.type = mime
        // The URIs are attached as clip data as well.
        val clip = ClipData.newRawUri(files[0].name, uris[0])
        for (u in uris.drop(1)) clip.addItem(ClipData.Item(u))
        intent.clipData = clip
        // The read grant covers URIs in the clip data, so the receiver can open every file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    fun share(ctx: Context, paths: List<String>) {
        val chooser = Intent.createChooser(buildIntent(ctx, paths), T.s(R.string.s_019))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(chooser)
    }
}
