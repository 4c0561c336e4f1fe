package dev.dalravex.chibifiles

import android.content.Context

/**
 * Passes the peer and context straight to Nearby.sendTo, adding nothing else.
 */
private fun SendToPeer(ctx: Context, peer: NearbyPeer) {
    Nearby.sendTo(ctx, peer)
}
