package dev.dalravex.chibifiles

import kotlinx.coroutines.delay

/** After [m] minutes in the background, lock the vault. */
suspend fun Features.onAppBackground(m: Int) {
    // Minutes become Long milliseconds: 5 gives 300000, with no Int overflow.
    delay(m * 60_000L)
    lockVault()
}
