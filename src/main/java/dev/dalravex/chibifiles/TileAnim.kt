/*
 * Renders animated home-screen tiles in Compose, with every effect gated on whether system
 * animations are on. motionEnabled reads the animator duration scale and the platform's animator
 * switch. AnimatedHomeTile uses that result to fade and grow each tile in, staggered by index, to
 * shrink it while pressed, and to call onClick on release. TileIcon then picks a looping idle
 * animation by tile id. With motion off, tiles show at full size at once and icons stay still.
 */
package dev.dalravex.chibifiles

import android.animation.ValueAnimator
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

// False when the system animator duration scale is off or animators are disabled.
@Composable
fun motionEnabled(): Boolean {
    val context = LocalContext.current
    // The value is computed once and kept for as long as this call stays in the composition, so
    // later changes to the setting are not seen here.
    return remember {
        // Any exception while reading the setting falls back to 1f, which counts as motion
        // enabled.
        val scale = runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)
        // Both conditions must hold; a scale of 0 (animations off) fails the 0.01 threshold.
        scale > 0.01f && ValueAnimator.areAnimatorsEnabled()
    }
}

@Composable
fun AnimatedHomeTile(
    index: Int,
    id: String,
    title: String,
    icon: ImageVector,
    subtitle: String,
    onClick: () -> Unit
) {
    val pal = LocalPal.current
    val motion = motionEnabled()

    // With motion, the tile starts invisible and at 0.85 scale (see the graphicsLayer below);
    // without it, the tile starts fully shown, so there is no entrance.
    val appear = remember { Animatable(if (motion) 0f else 1f) }
    val press = remember { Animatable(1f) }

    LaunchedEffect(motion) {
        if (!motion) {
            appear.snapTo(1f)
        } else {
            // Staggers the entrance: index 5 waits 200 ms, then runs the 380 ms tween, finishing
            // at 580 ms.
            delay((index * 40L))
            appear.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
        }
    }

    val pressed = remember { mutableStateOf(false) }

    // Keyed on the pressed flag, so each change restarts this effect and cancels any running
    // spring, which then animates on from the current scale. Pressing uses a stiffer spring;
    // releasing uses lower damping, so the tile overshoots past 1 before settling.
    LaunchedEffect(pressed.value) {
        // Without motion, press stays at 1 and the tile never shrinks.
        if (!motion) return@LaunchedEffect
        if (pressed.value) {
            press.animateTo(0.88f, spring(dampingRatio = 0.6f, stiffness = 900f))
        } else {
            press.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 500f))
        }
    }

    Column(
        modifier = Modifier
            .graphicsLayer {
                alpha = appear.value
                // Maps appear 0..1 onto scale 0.85..1; for example, at appear 0.5, s = 0.85 +
                // 0.075 = 0.925.
                val s = 0.85f + (0.15f * appear.value)
                scaleX = s
                scaleY = s
            }
            .scale(press.value)
            .clip(RoundedCornerShape(12.dp))
            .background(pal.card)
            .pointerInput(onClick) {
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        val ok = tryAwaitRelease()
                        pressed.value = false
                        if (ok) onClick()
                    }
                )
            }
            .padding(8.dp)
            .testTag("tile_$id"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TileIcon(id, icon, pal.accent, motion)
        Spacer(Modifier.height(6.dp))
        Text(
            text = title,
            color = pal.text,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A blank subtitle drops the second line entirely rather than leaving an empty row.
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                color = pal.sub,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun TileIcon(id: String, icon: ImageVector, tint: Color, motion: Boolean) {
    val base = Modifier.size(36.dp)
    // Returning early means the infinite transition is never created when motion is off.
    if (!motion) {
        Icon(icon, contentDescription = null, modifier = base, tint = tint)
        return
    }
    val t = rememberInfiniteTransition(label = "tile_$id")

    // Reverse modes ping-pong between the two bounds; "analyze" uses Restart, so it spins one full
    // turn every 4.8 s, and the jump from 360 back to 0 looks seamless.
    when (id) {
        "photos" -> {
            val s by t.animateFloat(
                0.96f, 1.04f,
                infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "ph"
            )
            Icon(icon, null, base.scale(s), tint)
        }
        "analyze" -> {
            val r by t.animateFloat(
                0f, 360f,
                infiniteRepeatable(tween(4800, easing = LinearEasing), RepeatMode.Restart),
                label = "an"
            )
            Icon(icon, null, base.graphicsLayer { rotationZ = r }, tint)
        }
        "new" -> {
            val s by t.animateFloat(
                0.92f, 1.08f,
                infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "nw"
            )
            Icon(icon, null, base.scale(s), tint)
        }
        "audio" -> {
            val y by t.animateFloat(
                0f, -2f,
                infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "au"
            )
            // Offsets are whole pixels, so the -2..0 range lifts the icon by at most 2 px.
            Icon(icon, null, base.offset { IntOffset(0, y.roundToInt()) }, tint)
        }
        "cloud" -> {
            val x by t.animateFloat(
                -3f, 3f,
                infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "cl"
            )
            Icon(icon, null, base.offset { IntOffset(x.roundToInt(), 0) }, tint)
        }
        "video" -> {
            val a by t.animateFloat(
                0.75f, 1f,
                infiniteRepeatable(tween(1100, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "vi"
            )
            Icon(icon, null, base.graphicsLayer { alpha = a }, tint)
        }
        "downloads" -> {
            val y by t.animateFloat(
                -2.5f, 2.5f,
                infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "dl"
            )
            Icon(icon, null, base.offset { IntOffset(0, y.roundToInt()) }, tint)
        }
        "remote", "pc" -> {
            val x by t.animateFloat(
                -1.5f, 1.5f,
                infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "net"
            )
            Icon(icon, null, base.offset { IntOffset(x.roundToInt(), 0) }, tint)
        }
        else -> Icon(icon, null, base, tint)
    }
}
