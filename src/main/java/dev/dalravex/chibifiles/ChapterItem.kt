/*
 * Draws one numbered row of the table of contents. Tapping the row hands its index to an
 * EpubTocClick, which writes the index into chState and clears tocState. Because the color reads
 * chState, every visible row recomposes when the chapter changes.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Item of the EpubScreen table of contents; the open chapter is shown in the accent color
internal class ChapterItem(private val items: List<Readers.Chapter>, private val pal: Pal, private val chState: MutableIntState, private val tocState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be below items.size, or the lookup throws.
        val chapter = items[index]
        // Numbering is 1-based, so index 0 with the title "Intro" reads "1. Intro".
        Text(text = (index + 1).toString() + ". " + chapter.title, modifier = Modifier.fillMaxWidth().clickable(onClick = remember(
            index
        ) {
            // Keyed on index, so one click object survives recompositions and is rebuilt only when
            // the row's index changes.
            EpubTocClick(
                index, chState, tocState
            )
        }).padding(vertical = 10.dp), color = if (index == chState.intValue) pal.accent else pal.text)
    }
}
