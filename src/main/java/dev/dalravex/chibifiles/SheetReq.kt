package dev.dalravex.chibifiles

// A request to open a sheet on a target.
data class SheetReq(
    val target: Target,
    val onOpen: () -> Unit,
    val onSelect: (() -> Unit)? = null,
    val onRename: (() -> Unit)? = null,
)
