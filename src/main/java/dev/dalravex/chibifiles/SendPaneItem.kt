/*
 * Draws one tappable peer row for the Send pane: a device icon, the peer's name on one line, a
 * small status line, then a divider. Taps are switched off while Nearby reports a connect or send
 * in progress, and the click handler is built from the context and peer and kept across
 * recompositions.
 */
package dev.dalravex.chibifiles

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the Send pane's peer list; tapping it sends to that peer.
@Composable
fun NearbyPeerRow(p: NearbyPeer, ctx: Context, pal: Pal) { // device icon + name + verification line
        // The row is disabled when either flag is set, so no tap reaches the handler mid-transfer.
        val busy = Nearby.connecting || Nearby.sending
        // Keyed on ctx and p, so the handler is rebuilt only when one of them changes.
        val tap = remember(ctx, p) { SendPaneClick(ctx, p) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy, onClick = tap)
                .padding(vertical = 12.dp)
                .testTag("nearbyPeer"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.PhoneAndroid, null, tint = pal.accent)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width the icon and spacer leave, so long
            // names get ellipsized.
            Column(Modifier.weight(1f)) {
                Text(
                    p.name,
                    color = pal.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Verified peers show the fixed "ChibiFiles ✓" label in the accent color;
                // unverified peers show a string resource in the secondary color.
                Text(
                    if (p.verified) "ChibiFiles ✓" else T.s(R.string.s_338),
                    color = if (p.verified) pal.accent else pal.sub,
                    fontSize = 11.sp,
                )
            }
        }
        // The divider sits outside the Row, so it lies below the clickable area.
        HorizontalDivider(color = pal.sep)
}
