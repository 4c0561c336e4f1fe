/*
 * Returns the media trash items that MediaTrash lists for the view model's context.
 */
package dev.dalravex.chibifiles

fun loadMediaTrash(vm: AppVm): List<MediaTrashItem> = MediaTrash.list(vm.ctx)
