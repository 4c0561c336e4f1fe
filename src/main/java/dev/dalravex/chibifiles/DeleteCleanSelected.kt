/*
 * Moves each listed path to the trash; returns the paths that succeeded.
 */
package dev.dalravex.chibifiles

suspend fun Features.deleteCleanSelected(list: List<String>): Set<String> =
    list
        .filter { path ->
            TrashStore.moveToTrash(ctx, path).isSuccess
        }.toSet()
