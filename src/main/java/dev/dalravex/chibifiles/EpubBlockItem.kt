/*
 * Draws one block of the open chapter. Text size comes from fontState, so changing the stored size
 * restyles every visible block.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Item of the chapter text list in EpubScreen: one text block, headings larger and bold
internal class EpubBlockItem(private val chapter: Readers.Chapter, private val pal: Pal, private val fontState: MutableIntState) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be below chapter.blocks.size.
        val b = chapter.blocks[index]
        // A heading adds 4 sp and gets wider padding, but line height always follows the base
        // size. With fontState 16, a heading is 20 sp text and body text is 16 sp, both on 24 sp
        // lines.
        Text(text = b.text, modifier = Modifier.padding(vertical = if (b.heading) 10.dp else 5.dp), color = pal.text, fontSize = (fontState.intValue + (if (b.heading) 4 else 0)).sp, fontWeight = if (b.heading) FontWeight.Bold else FontWeight.Normal, lineHeight = (fontState.intValue * 1.5f).sp)
    }
}
