package dev.dalravex.chibifiles

import android.content.Context

/**
 * Passes the peer and context straight to Nearby.sendTo, adding nothing else.
 */
internal fun SendToPeer(ctx: Context, peer: NearbyPeer) {
    Nearby.sendTo(ctx, peer)
}

/** The peer row's click: sends to that peer. */
class SendPaneClick(private val ctx: Context, private val peer: NearbyPeer) : () -> Unit {
    override fun invoke() = SendToPeer(ctx, peer)
}
