/*
 * Renders the update part of the about card purely from ServerHub's state: the result of the last
 * network check, any available update with its notes and download or install state, and buttons to
 * check again or open the store. Taps only call into ServerHub or SelfUpdate; none of the state is
 * kept here.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The about card's update part: the installed version, the check, and a newer version with its notes and Install. */
@Composable
fun UpdateCard() {
    val ctx = LocalContext.current
    val pal = LocalPal.current
    val u = ServerHub.update
    val net = ServerHub.net
    Column(Modifier.padding(top = 8.dp).testTag("updateCard")) {
        Text(T.s(R.string.upd_installed, "1.6.6"), color = pal.sub, fontSize = 13.sp)
        // The outcome of the last forced check; a found update speaks for itself below.
        val netText = when (net) {
            ServerHub.NetUi.BUSY -> T.s(R.string.upd_checking)
            ServerHub.NetUi.OK -> if (u == null) T.s(R.string.upd_latest) else null
            ServerHub.NetUi.OFFLINE -> T.s(R.string.upd_offline)
            ServerHub.NetUi.IDLE -> null
        }
        if (netText != null) Text(netText, color = pal.text, fontSize = 14.sp, modifier = Modifier.testTag("updNet"))
        if (u != null) {
            Text(T.s(R.string.upd_available, u.versionName), color = pal.text, fontSize = 15.sp,
                modifier = Modifier.padding(top = 6.dp).testTag("updName"))
            // The notes are picked for the app's current UI language.
            Text(u.notesFor(UiLocale.lang(ctx)), color = pal.sub, fontSize = 13.sp, modifier = Modifier.testTag("updNotes"))
            // Used as an expression, this when must cover every UpdState, so a new state has to
            // get a line here. Every non-idle state, including progress ones, is shown in the
            // danger colour.
            val stateText = when (ServerHub.updState) {
                UpdState.DOWNLOADING -> T.s(R.string.upd_downloading)
                UpdState.DOWNLOAD_ERROR -> T.s(R.string.upd_download_error)
                UpdState.HASH_BAD -> T.s(R.string.upd_hash_bad)
                UpdState.SIGN_BAD -> T.s(R.string.upd_sign_bad)
                UpdState.NEED_PERMISSION -> T.s(R.string.upd_need_perm)
                UpdState.INSTALLING -> T.s(R.string.upd_installing)
                UpdState.IDLE -> null
            }
            if (stateText != null) Text(stateText, color = pal.danger, fontSize = 13.sp, modifier = Modifier.testTag("updState"))
            // Disabled while downloading, so a second tap cannot start another download. An update
            // that is not installable stays listed but cannot be installed.
            Button({ ServerHub.install(ctx) }, enabled = u.installable && ServerHub.updState != UpdState.DOWNLOADING,
                modifier = Modifier.testTag("updInstall")) { Text(T.s(R.string.s_021)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while a check is running, so checks do not overlap.
            OutlinedButton({ ServerHub.refresh(ctx, force = true) }, enabled = net != ServerHub.NetUi.BUSY,
                modifier = Modifier.testTag("updCheck")) { Text(T.s(R.string.upd_check)) }
            // Always offered, whatever the check's outcome.
            TextButton({ SelfUpdate.openPlay(ctx) }, modifier = Modifier.testTag("updPlay")) { Text(T.s(R.string.upd_play)) }
        }
    }
}
