/*
 * Sets a new vault PIN, then turns biometric unlock off.
 */
package dev.dalravex.chibifiles

fun Features.setVaultPin(pin: String) {
    vault.setPin(pin)
    vault.disableBiometric()
}
