/*
 * Hands the PIN to the vault's check and returns its Boolean answer.
 */
package dev.dalravex.chibifiles

fun Features.checkVaultPin(pin: String): Boolean = vault.checkPin(pin)
