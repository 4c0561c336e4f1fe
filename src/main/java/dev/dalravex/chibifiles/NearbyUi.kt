package dev.dalravex.chibifiles

// Layout numbers for the Nearby screen.
object NearbyUi {
    /**
     * In dp, so the QR size scales with screen density.
     */
    const val QR_DP = 180            // displayed QR side length
    const val MAX_LISTED = 20        // most peers shown in the Send list
}
