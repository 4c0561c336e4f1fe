package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Click callback for the EpubScreen table of contents: opens the chapter and closes the list
internal class EpubTocClick(private val index: Int, private val chState: MutableIntState, private val tocState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Index is stored unchecked, so it must already be a valid chapter position.
        chState.intValue = index
        tocState.value = false
    }
}
