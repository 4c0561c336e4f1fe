package dev.dalravex.chibifiles

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

// Borrowed from the MEDIA area (owner of ZoomableImage): the image shown without zoom until the
// MEDIA area's ZoomableImage replaces this.
@Composable
fun ZoomableImage(file: File, name: String, onToggleFullscreen: () -> Unit, modifier: Modifier = Modifier) {
    val bmp = remember(file) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() } ?: return
    Image(bmp, name, modifier)
}
