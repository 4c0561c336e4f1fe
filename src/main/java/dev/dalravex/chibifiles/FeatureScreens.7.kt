package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

private fun vaultPinValue(state: MutableState<String>): String = state.value
private fun vaultPinConfirmValue(state: MutableState<String>): String = state.value
private fun vaultEntryValue(state: MutableState<VaultEntry?>): VaultEntry? = state.value

private fun readLockMs(state: MutableState<Long>): Long = state.value
private fun writeLockMs(state: MutableState<Long>, ms: Long) { state.value = ms }

private fun onPinSubmit(
  features: Features,
  confirming: Boolean,
  p: MutableState<String>,
  pc: MutableState<String>,
) {
  // With a PIN set and a positive vaultLockMs(), the input goes straight to vaultUnlock and both
  // fields are kept as typed; otherwise nothing happens unless confirming.
  if (features.vaultHasPin && features.vaultLockMs() > 0) {
    features.vaultUnlock(vaultPinValue(p))
  } else if (confirming) {
    if (features.vaultHasPin) features.vaultUnlock(vaultPinValue(p))
    else features.vaultSetPin(vaultPinValue(p), vaultPinConfirmValue(pc))
    // Fields are cleared only after a confirmed unlock or PIN setup.
    clearPinState(p, "")
    clearConfirmState(pc, "")
  }
}

private fun readLockMsAlt(state: MutableState<Long>): Long = state.value
private fun writeLockMsAlt(state: MutableState<Long>, ms: Long) { state.value = ms }
private fun selectedDirValue(state: MutableState<String?>): String? = state.value
private fun vaultQueryValue(state: MutableState<String>): String = state.value

private fun LazyListScope.vaultListContent(
  features: Features, groups: Map<String, List<VaultEntry>>, entries: List<VaultEntry>,
  pal: Pal, selectedDirState: MutableState<String?>, addDirState: MutableState<Boolean>, editing: MutableState<VaultEntry?>,
) {
  // The empty placeholder does not stop the directory and entry lists below from being emitted.
  if (features.vaultItems.isEmpty()) item { vaultEmptyContent(pal) }

  // ── Directories, shown only while no directory is selected ──
  if (selectedDirValue(selectedDirState) == null) {
    val dirs = groups.keys.sorted()
    // The "dir_" prefix keeps directory keys apart from entry ids, since duplicate keys in one
    // lazy list throw.
    items(dirs, key = { "dir_$it" }) { dir ->
      vaultDirItem(dir, groups, selectedDirState, pal, features, addDirState)
    }
  }

  // ── File list ──
  items(entries, key = { it.id }) { item ->
    vaultEntryItem(item, features, pal, editing)
  }
}
