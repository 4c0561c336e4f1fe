package dev.dalravex.chibifiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Live state of the Wi-Fi share server, observed by the UI. Survives
 *  recomposition (process-wide object); cleared when the server stops. */
object WifiShareState {
    /**
     * A plain volatile field rather than Compose state: the UI observes only url, code and error.
     */
    @Volatile var server: LanServer? = null
    var url by mutableStateOf<String?>(null)
    var code by mutableStateOf<String?>(null)
    /** Set when the service couldn't start. */
    var error by mutableStateOf<String?>(null)
}
