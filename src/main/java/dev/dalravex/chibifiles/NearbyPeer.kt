/*
 * Value type holding a peer's address, name and a verified flag, which defaults to false.
 */
package dev.dalravex.chibifiles

data class NearbyPeer(val address: String, val name: String, val verified: Boolean = false)
