package dev.dalravex.chibifiles

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.animation.ValueAnimator
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import java.nio.ByteBuffer
import java.util.Locale

/** Link target of the language-split studio banner. */
internal const val CSL_URL = "https://studio-one.example/"

/** Language-split studio banner: Russian and Ukrainian get the `_ru` asset, everyone else `_en`. */
fun cslAsset(lang: String = Locale.getDefault().language): String =
    when (lang) {
        "ru", "uk" -> "ads/chibisilabs_bottom_ru.webp"
        else -> "ads/chibisilabs_bottom_en.webp"
    }

/**
 * Default bottom banners bundled in the app.
 * [Pair] = asset path → link. Used only when the server provides no slots (see [adItems]).
 */
fun adBanners(lang: String = Locale.getDefault().language): List<Pair<String, String>> =
    (1..4).flatMap {
        // Four rounds of three give twelve entries; the studio banner appears four times.
        listOf(
            "ads/dalravex_bottom_$it.webp" to "https://app-two.example",
            "ads/riskchek_bottom_$it.webp" to "https://app-three.example",
            cslAsset(lang) to CSL_URL,
        )
    }

/** Bundled banners for the device locale. */
val AD_BANNERS: List<Pair<String, String>>
    get() = adBanners()

/**
 * Server-provided slots (downloaded) replace the bundled rotation entirely; bundled banners are
 * the fallback when no server slot is left.
 */
internal fun adItems(server: List<ServerRepo.LocalSlot>, lang: String = Locale.getDefault().language): List<AdItem> {
    // A slot's `url` is plain server data; slots whose tap target isn't allowed are dropped.
    val ours = server.filter { NetPolicy.bannerLinkAllowed(it.url) }
        .map { AdItem(null, it.file, it.url, it.rotateMs) }
    // Bundled banners rotate every 8000 ms.
    return ours.ifEmpty { adBanners(lang).map { (asset, url) -> AdItem(asset, null, url, 8_000) } }
}

/** Rotating bottom banner — server slots (downloaded, animated) or bundled fallback. */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val cfg = LocalConfiguration.current
    val bannerH = AdLayout.heightDp(cfg.screenHeightDp, cfg.screenWidthDp).dp
    val slots = ServerHub.slots
    val ads = remember(slots) { adItems(ServerHub.slots) }
    var idx by remember { mutableIntStateOf(0) }
    LaunchedEffect(ads) {
        // The effect restarts whenever ads changes, so a shorter list must not keep an index past
        // its end.
        if (idx >= ads.size) idx = 0
        while (true) {
            // The 8000 ms default only applies if idx is out of range.
            delay(ads.getOrNull(idx)?.rotateMs ?: 8_000)
            // Wraps back to the first banner; ads.size is never zero, so the modulo is safe.
            idx = (idx + 1) % ads.size
        }
    }
    // Never throws because adItems always returns at least the twelve bundled banners; the clamp
    // covers a frame where ads shrank before the effect resets idx.
    val current = idx.coerceIn(0, ads.size - 1)
    val vMargin = if (AdLayout.isCompactHeight(cfg.screenHeightDp, cfg.screenWidthDp)) 2.dp else 4.dp
    Crossfade(
        targetState = current,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = vMargin)
            .height(bannerH)
            .clip(RoundedCornerShape(12.dp))
            .testTag("adBanner"),
        animationSpec = tween(600),
        label = "ad",
    ) { i ->
        // While fading out, the outgoing index may lie past the end of a list that just shrank.
        val ad = ads[i.coerceAtMost(ads.size - 1)]
        AndroidView(
            factory = { c ->
                ImageView(c).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = c.getString(R.string.ad_desc)
                }
            },
            modifier = Modifier.fillMaxSize().clickable {
                // Bundled banners always open; server links only when still allowed.
                if (ad.asset != null || NetPolicy.bannerLinkAllowed(ad.url)) {
                    // Swallows the failure when no app can open the link.
                    runCatching {
                        // NEW_TASK allows starting from a non-Activity context.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            },
            update = { iv ->
                iv.setImageDrawable(runCatching { loadBanner(iv, ad) }.getOrNull())
            },
        )
    }
}

/** Decode asset or downloaded file; animate AnimatedImageDrawable banners when safe. */
private fun loadBanner(iv: ImageView, ad: AdItem): Drawable? {
    // A downloaded file takes precedence; bundled items always carry an asset. A read failure is
    // caught by the caller and leaves no image.
    val bytes: ByteArray = ad.file?.readBytes()
        ?: iv.context.assets.open(ad.asset!!).use { it.readBytes() }
    return runCatching {
        val src = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
        val drawable = ImageDecoder.decodeDrawable(src)
        // With animators disabled, an animated banner stays on its first frame.
        if (drawable is AnimatedImageDrawable && ValueAnimator.areAnimatorsEnabled()) {
            drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
            iv.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = drawable.start()
                override fun onViewDetachedFromWindow(v: View) = drawable.stop()
            })
            // The attach listener only fires on future attaches, so an already attached view is
            // started here.
            if (iv.isAttachedToWindow) drawable.start()
        }
        drawable
    }.getOrElse {
        // Used when ImageDecoder fails; returns null if these bytes can't be decoded either.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bm -> BitmapDrawable(iv.resources, bm) }
    }
}
