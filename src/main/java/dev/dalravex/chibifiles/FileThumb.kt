package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import java.io.File

/** Image/video extension that gets a real-content thumbnail; else null → icon. */
fun thumbKind(
    name: String,
    mime: String = "",
): FileKind? {
    // A name without a dot gives an empty extension, which matches nothing. Lowercasing lets
    // "IMG.JPG" match.
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
        // A MIME type that starts with "image/" or "video/" wins over the extension. The default
        // "" always falls through to the extension checks.
        mime.startsWith("image/") -> FileKind.IMAGE
        mime.startsWith("video/") -> FileKind.VIDEO
        ext == "jpg" || ext == "jpeg" || ext == "png" || ext == "gif" || ext == "webp" ||
            ext == "bmp" || ext == "heic" -> FileKind.IMAGE
        ext == "mp4" || ext == "mkv" || ext == "webm" || ext == "mov" ||
            ext == "avi" || ext == "3gp" -> FileKind.VIDEO
        else -> null
    }
}

/**
 * Real thumbnail for images/videos (sized decode via Coil), else the
 * fallback glyph.
 */
@Composable
fun FileThumb(
    path: String,
    name: String,
    mime: String,
    icon: ImageVector,
    sizeDp: Dp,
    modifier: Modifier = Modifier,
) {
    val pal = LocalPal.current
    val kind = thumbKind(name, mime)
    val shape = RoundedCornerShape(6.dp)
    val box =
        modifier
            .size(sizeDp)
            .clip(shape)
            .background(pal.sep)
            .testTag("thumb_$name")
    // The glyph path draws at 80% of size, without box's clip, background or test tag.
    if (kind == null) {
        Box(modifier.size(sizeDp), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(sizeDp * 0.8f), tint = pal.accent)
        }
        return
    }
    // content:// videos get their frame from VideoThumbnail instead of Coil.
    if (kind == FileKind.VIDEO && path.startsWith("content://")) {
        VideoThumbnail(path, box, name)
        return
    }
    val context = LocalContext.current
    // Floor of 64px: 24.dp at density 2 gives 48, which is raised to 64, so the decode target is
    // 128.
    val px = with(LocalDensity.current) { sizeDp.roundToPx() }.coerceAtLeast(64)
    // Built in a memo so recompositions reuse the request (no per-frame churn).
    val request =
        remember(path, px) {
            // Absolute paths load as File, and any other string goes to Coil as-is. The memory key
            // includes px so each size keeps its own bitmap, while the disk key is shared across
            // sizes.
            ImageRequest.Builder(context)
                .data(if (path.startsWith("/")) File(path) else path)
                // Decode at most 2× the glyph size, never the full-resolution
                // source. Precision.INEXACT keeps the smaller output when the
                // aspect ratio mismatches a square target.
                .size(px * 2)
                .precision(Precision.INEXACT)
                // Cache keys are namespaced with "t:" so thumbnails don't
                // collide with other entries for the same file.
                .memoryCacheKey("t:$path:$px")
                .diskCacheKey("t:$path")
                .crossfade(false)
                .build()
        }
    // Loading and error both show the glyph at 60%, tinted sub, centred in the clipped box.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = name,
        modifier = box,
        loading = { IconBox(icon, sizeDp) },
        error = { IconBox(icon, sizeDp) },
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun IconBox(
    vector: ImageVector,
    size: Dp,
) {
    val pal = LocalPal.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(vector, null, modifier = Modifier.size(size * 0.6f), tint = pal.sub)
    }
}
