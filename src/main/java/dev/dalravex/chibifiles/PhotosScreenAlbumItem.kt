/*
 * Renders one album tile in a lazy grid. It reads the name and photo list from the entry at index,
 * shows a square cropped cover loaded with Coil from the first photo's uri, then the name and the
 * photo count. A tap runs an AlbumSelectAction built from the name and the shared album and mode
 * states.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

// Grid cell for one album: cover image of its first photo, album name and photo count.
@Composable
fun LazyGridItemScope.AlbumItem(
    items: List<Map.Entry<String, List<PhotoEntry>>>,
    index: Int,
    pal: Pal,
    album: MutableState<String?>,
    mode: MutableState<PhotoMode>
) {
    // Destructures the Map.Entry into key and value; index must be within items.
    val (name, list) = items[index]
    // Keyed on album, name and mode, so the click handler is reused across recompositions and
    // rebuilt only when one of them changes.
    val onClick = remember(album, name, mode) { AlbumSelectAction(name, album, mode) }
    Column(
        modifier = Modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(pal.card)
            .clickable(onClick = onClick)
            .testTag("album_${name}")
    ) {
        // first() throws on an empty list, so each album needs at least one photo; size(400) caps
        // the decoded cover size.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(list.first().uri).size(400).build(),
            contentDescription = name,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(pal.sep),
            contentScale = ContentScale.Crop
        )
        // Empty or whitespace-only names show the string from T.s, while contentDescription keeps
        // the raw name.
        Text((name.ifBlank { T.s(R.string.s_289) }),
            modifier = Modifier.padding(start=8.dp, top=6.dp, end=8.dp),
            color = pal.text, fontSize = 13.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Text(list.size.toString(),
            modifier = Modifier.padding(start=8.dp, bottom=8.dp), color = pal.sub, fontSize = 11.sp)
    }
}
