/*
 * Lists media entries under a document tree URI through SafRepo, using the view model's context.
 */
package dev.dalravex.chibifiles

import android.net.Uri

fun listSafTree(vm: AppVm, uri: Uri): List<MediaEntry> = SafRepo.listTree(vm.ctx, uri)
