/*
 * Builds one screen whose content depends on whether WifiShareState.url is set. When it is null,
 * the screen shows an intro text, any stored error and a start button; otherwise it shows the
 * link, the code and a stop button. Start failures are caught in the click handler and written to
 * WifiShareState.error, so they show up in the null branch. The screen keeps no state of its own
 * beyond scroll position.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wi-Fi Share screen: starts/stops WifiShareService and displays the live
 * link + code from WifiShareState.
 */
@Composable
fun WifiShareScreen(vm: AppVm) {
    val pal = LocalPal.current
    // Captured during composition because the click lambdas run outside it and need a context to
    // start or stop the service.
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().testTag("wifiShare")) {
        TopBar(T.s(R.string.s_663), onBack = { vm.back() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Read once into a local so the smart cast to non-null holds in the else branch, where
            // url goes straight to Text.
            val url = WifiShareState.url
            if (url == null) {
                Text(T.s(R.string.s_664), color = pal.sub, fontSize = 13.sp)
                // Shown only while no link exists, and only when an earlier start attempt stored a
                // message.
                WifiShareState.error?.let { Text(it, color = pal.danger) }
                // Any Throwable from start is caught, and its message, which may be null, becomes
                // the displayed error.
                Button(
                    onClick = {
                        try { WifiShareService.start(ctx) } catch (t: Throwable) { WifiShareState.error = t.message }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("wifiStart")
                ) { Text(T.s(R.string.s_665)) }
            } else {
                // The live link + code shown to the user.
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).
                        padding(16.dp),
                ) {
                    Text(T.s(R.string.s_666), color = pal.sub, fontSize = 13.sp)
                    Text(
                        url,
                        color = pal.accent, fontSize = 22.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.testTag("wifiUrl")
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(T.s(R.string.s_667), color = pal.sub, fontSize = 13.sp)
                    // Falls back to an empty string, so a missing code renders blank while the
                    // link is already shown.
                    Text(
                        WifiShareState.code ?: "",
                        color = pal.text, fontSize = 34.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.testTag("wifiCode")
                    )
                }
                Text(T.s(R.string.s_668), color = pal.sub, fontSize = 12.sp)
                // Unlike start, stop is called without a try/catch, so nothing is written to
                // WifiShareState.error here.
                Button(
                    onClick = { WifiShareService.stop(ctx) },
                    modifier = Modifier.fillMaxWidth().testTag("wifiStop"),
                    colors = ButtonDefaults.buttonColors(containerColor = pal.danger)
                ) { Text(T.s(R.string.s_669)) }
            }
        }
    }
}
