package dev.dalravex.chibifiles

// Borrowed from the FILES area (owner): the browser selection isn't in this build yet, so there is
// nothing to clear. The FILES area's AppVm.clearSelection replaces this.
fun AppVm.clearSelection() {}
