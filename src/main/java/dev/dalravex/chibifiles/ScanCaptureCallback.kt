/*
 * Handles the outcome of saving a shot to file. Either path clears busy through setBusy, then
 * passes on a bitmap or shows a message.
 */
package dev.dalravex.chibifiles

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

// Callbacks for a camera shot taken in ScanCamera: decodes the saved file and removes it
internal class ScanCaptureCallback(private val file: File, private val setBusy: (Boolean) -> Unit, private val onShot: (Bitmap) -> Unit, private val vm: AppVm) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(
        r: ImageCapture.OutputFileResults
    ) {
        // Any decode failure becomes null, so it ends in the message path instead of escaping.
        val b: Bitmap? = try {
            Converter.decode(file, 3000)
        } catch (t: Throwable) {
            null
        }
        // The file is deleted whether or not decoding worked.
        file.delete()
        setBusy(false)
        if (b != null) onShot(b)
        else vm.setMessage(T.s(
            R.string.s_576
        ))
    }

    override fun onError(
        e: ImageCaptureException
    ) {
        setBusy(false)
        // The exception text is added to the message and may be null.
        vm.setMessage(T.s(
            R.string.s_577, e.message)
        )
    }
}
