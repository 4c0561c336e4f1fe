/*
 * Passes the PIN to the vault's check and returns its Boolean result.
 */
package dev.dalravex.chibifiles

fun Features.checkDecryptedVaultPin(pin: String): Boolean = vault.checkPin(pin)
