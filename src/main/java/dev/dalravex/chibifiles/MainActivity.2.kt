package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Palette of the active theme; defaults to the dark palette when nothing is provided.
 */
internal val LocalPal = staticCompositionLocalOf { darkPal }

/**
 * Composition wrapper: picks the light or dark palette from the app's theme mode,
 * provides it through [LocalPal] and builds the Material color scheme from it.
 */
@Composable
fun AppRoot(vm: AppVm) {
    val context = LocalContext.current

    // Launch a pending IntentSender from the activity, or report failure when
    // the context is not the activity.
    val pendingSender = vm.actions.pendingSender
    // Keyed on the sender, so the effect reruns only when a new sender is set, not on every
    // recomposition.
    LaunchedEffect(pendingSender) {
        val sender = vm.actions.pendingSender
        if (sender != null) {
            // Launching needs the activity; any other context reports false so the pending sender
            // is still resolved and not left waiting.
            val activity = context as? MainActivity
            if (activity != null) {
                activity.launchSender(sender)
            } else {
                vm.actions.onSenderResult(false)
            }
        }
    }

    val systemDark = isSystemInDarkTheme()
    // Only SYSTEM follows the device setting; LIGHT and DARK ignore it.
    val dark = when (vm.themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> systemDark
    }
    // Palette and color scheme both come from the same flag, so LocalPal and MaterialTheme always
    // agree.
    val pal = if (dark) darkPal else lightPal
    val colors = if (dark) {
        darkColorScheme(
            primary = pal.accent,
            background = pal.bg,
            onBackground = pal.text,
            surface = pal.bar,
            onSurface = pal.text,
        )
    } else {
        lightColorScheme(
            primary = pal.accent,
            background = pal.bg,
            onBackground = pal.text,
            surface = pal.bar,
            onSurface = pal.text,
        )
    }
    CompositionLocalProvider(LocalPal provides pal) {
        MaterialTheme(colorScheme = colors) {
            AppRootContent(vm, pal)
        }
    }
}

/** Consent screen; the agreement checkbox starts checked. */
@Composable
fun ConsentScreen(vm: AppVm) {
    val pal = LocalPal.current
    // Plain remember, so a recreated activity starts the box checked again.
    var agreed by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pal.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(T.s(R.string.s_259), style = MaterialTheme.typography.headlineSmall, color = pal.text)
        Spacer(Modifier.height(16.dp))
        Text(T.s(R.string.s_260), color = pal.text, modifier = Modifier.testTag("consentText"))
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { agreed = !agreed }
                .testTag("consentRow"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = agreed, onCheckedChange = { agreed = it }, modifier = Modifier.testTag("consentCheck"))
            Text(T.s(R.string.s_261), color = pal.text)
        }
        Text(
            T.s(R.string.s_262),
            color = pal.sub,
        )
        Spacer(Modifier.height(24.dp))
        // Continue is never disabled; the current choice, true or false, is passed to
        // finishConsent.
        Button(onClick = { vm.finishConsent(agreed) }, modifier = Modifier.fillMaxWidth().testTag("consentContinue")) {
            continueLabel()
        }
    }
}
