/*
 * Hosts the Compose UI and carries out the platform calls that need an activity on behalf of
 * AppVm: intent senders, runtime permissions, the notification permission, the folder picker and
 * biometric prompts bound to a keystore cipher. Most request methods report their outcome back to
 * AppVm, through the launcher callback or at once when the launch throws, the device needs no
 * grant, or the code runs under Robolectric. A "screen" extra in the launch intent or any later
 * intent picks the starting screen. While the activity is started, a package broadcast receiver
 * marks the app list stale and refreshes it if the Apps screen is on top. AppRoot resolves the
 * theme, provides the palette and launches pending senders, and ConsentScreen collects the user's
 * agreement.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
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
 * Thin launcher layer over [AppVm]: platform launches are wrapped so a failing call is logged
 * and reported back instead of aborting.
 */
class MainActivity : FragmentActivity() {
    private val vm: AppVm by viewModels()

    /**
     * Launchers are registered as fields because AndroidX requires registration before the
     * activity reaches STARTED; registering later throws.
     */
    private val senderLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        vm.actions.onSenderResult(r.resultCode == Activity.RESULT_OK)
    }

    /**
     * Media and legacy storage requests share this launcher, so vm.pendingLegacyStorage at result
     * time decides the route. Legacy needs every permission granted, while media counts as granted
     * if any one is, or if the map is empty. Example: {IMAGES=true, VIDEO=false} gives true for
     * media but false for legacy.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (vm.pendingLegacyStorage) vm.onLegacyStorageResult(result.values.all { it })
        else vm.onMediaPermsResult(result.isEmpty() || result.values.any { it })
    }

    private val postNotifLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        vm.onPostNotificationsResult(granted)
    }

    private val safLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        vm.onSafTreePicked(uri)
    }

    fun launchSender(s: IntentSender) {
        // Under Robolectric the sender is never launched and success is reported at once.
        if (isUnitTest()) { vm.actions.onSenderResult(true); return }
        // When the launch throws, false is reported, so the view model still gets one answer for
        // the pending sender.
        runCatching { senderLauncher.launch(IntentSenderRequest.Builder(s).build()) }
            .onFailure { CrashLog.log(this, "sender", it); vm.actions.onSenderResult(false) }
    }

    /**
     * Only strong biometrics count, and any exception from the manager is read as unavailable.
     */
    fun canBiometric(): Boolean = runCatching {
        BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }.getOrDefault(false)

    /**
     * Only the success callback is overridden, so errors, cancels and failed attempts keep the
     * base class's no-op behaviour. ok runs only with the cipher that the prompt hands back, and
     * its exceptions are logged and shown using the exception message, or the class's simple name
     * when there is no message.
     */
    private fun bioPrompt(title: String, cipher: Cipher, ok: (Cipher) -> Unit) {
        BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val c = result.cryptoObject?.cipher
                    if (c == null) { vm.setMessage(T.s(R.string.s_241)); return }
                    runCatching { ok(c) }.onFailure {
                        CrashLog.log(this@MainActivity, "bioOk", it)
                        vm.setMessage(T.s(R.string.s_048, (it.message ?: it.javaClass.simpleName)))
                    }
                }
            }).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle(title)
                .setNegativeButtonText(T.s(R.string.btn_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build(),
            BiometricPrompt.CryptoObject(cipher))
    }

    /** Stores the session PIN encrypted under a fresh biometric-bound key. */
    fun biometricEnable() {
        val feat = vm.feat
        // Without a session PIN nothing is changed, and the method returns before touching the
        // vault.
        val pin = feat.sessionPin ?: run { vm.setMessage(T.s(R.string.s_242)); return }
        runCatching {
            // Existing biometric state is cleared before a new key is requested, so an earlier
            // stored PIN never outlives a re-enable.
            feat.vault.disableBiometric()
            // No IV is passed, so in encrypt mode the provider chooses one; unlock later gets it
            // back through vault.bioIv().
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, Vault.bioKey(true))
            }
            // This lambda runs only after a successful authentication, and its failures are caught
            // inside bioPrompt, not by the onFailure below.
            bioPrompt(T.s(R.string.s_243), c) { cc ->
                feat.vault.storeBioPin(cc, pin)
                feat.setBioOn(true)
                vm.setMessage(T.s(R.string.s_244))
            }
        }.onFailure {
            // Reached only when setup throws before or while showing the prompt; biometric is then
            // switched fully off.
            CrashLog.log(this, "bioEnable", it)
            feat.vault.disableBiometric()
            feat.setBioOn(false)
            vm.setMessage(T.s(R.string.s_245))
        }
    }

    fun biometricUnlock() {
        val feat = vm.feat
        runCatching {
            // A missing key or IV means biometric was never fully set up, so it is switched off.
            // The return inside this inline runCatching leaves biometricUnlock itself.
            val key = Vault.bioKey(false)
            val iv = feat.vault.bioIv()
            if (key == null || iv == null) {
                feat.vault.disableBiometric(); feat.setBioOn(false)
                vm.setMessage(T.s(R.string.s_246)); return
            }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            try {
                // A GCM tag length of 128 bits and the stored IV must match what encryption used,
                // or decryption of the PIN fails.
                c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            } catch (_: KeyPermanentlyInvalidatedException) {
                // Key invalidated (e.g. new biometric enrolled); biometric unlock must be re-enabled.
                feat.vault.disableBiometric(); feat.setBioOn(false)
                vm.setMessage(T.s(R.string.s_247)); return
            }
            // On success the PIN decrypted with the unlocked cipher goes straight to the vault
            // unlock.
            bioPrompt(T.s(R.string.s_248), c) { cc ->
                feat.vaultUnlockWithDecryptedPin(feat.vault.readBioPin(cc))
            }
        }.onFailure {
            // Other failures only show a generic message, and the biometric setting stays on.
            CrashLog.log(this, "biometric", it)
            vm.setMessage(T.s(R.string.s_249))
        }
    }

    fun requestMediaPerms(perms: Array<String>) {
        // An empty request counts as granted without a launch, even outside tests.
        if (perms.isEmpty()) { vm.onMediaPermsResult(true); return }
        if (isUnitTest()) { vm.onMediaPermsResult(true); return }
        runCatching { permLauncher.launch(perms) }.onFailure {
            CrashLog.log(this, "permLaunch", it); vm.onMediaPermsResult(false)
        }
    }

    fun requestLegacyStorage() {
        if (isUnitTest()) { vm.onLegacyStorageResult(true); return }
        // The result reaches onLegacyStorageResult only if vm.pendingLegacyStorage is true when
        // the callback runs.
        runCatching { permLauncher.launch(StorageAccess.legacyStoragePerms()) }.onFailure {
            CrashLog.log(this, "legacyStorage", it); vm.onLegacyStorageResult(false)
        }
    }

    /** Runtime POST_NOTIFICATIONS; pre-13 delivery needs no grant. */
    fun requestPostNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { vm.onPostNotificationsResult(true); return }
        // Under Robolectric the request counts as granted without a launch.
        if (isUnitTest()) { vm.onPostNotificationsResult(true); return }
        runCatching { postNotifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
            .onFailure { CrashLog.log(this, "postNotif", it); vm.onPostNotificationsResult(false) }
    }

    /** Opens the system folder picker. */
    fun openSafTree() {
        // Under tests the picker reports null, the same value the launcher gives for no selection.
        if (isUnitTest()) { vm.onSafTreePicked(null); return }
        runCatching { safLauncher.launch(null) }.onFailure {
            CrashLog.log(this, "safLaunch", it)
            // A failed launch does not call onSafTreePicked, so the pending-picker flag is cleared
            // here directly.
            vm.setMessage(T.s(R.string.s_250))
            vm.setPendingSafPicker(false)
        }
    }

    /** True when running under Robolectric; real launches are skipped there. */
    private fun isUnitTest(): Boolean =
        runCatching { Class.forName("org.robolectric.Robolectric"); true }.getOrDefault(false)

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before super so resources resolve with the chosen UI locale
        // from the start.
        super.attachBaseContext(UiLocale.wrapBase(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        UiLocale.reset() // a fresh create is a fresh preference read
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Routing runs before setContent, so the first composition already shows the requested
        // screen.
        handleIntent(intent)
        setContent { AppRoot(vm) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this intent, so later reads see the latest route.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // A missing or unknown "screen" value leaves navigation unchanged.
        when (intent.getStringExtra("screen")) {
            "search" -> vm.go(Screen.Search)
            "browser" -> {
                // With no path the browser opens primary storage, and the title is passed only
                // when one is present.
                val path = intent.getStringExtra("path") ?: FileOps.primaryStorage().absolutePath
                val label = intent.getStringExtra("title")
                if (label != null) vm.openPath(path, label) else vm.openPath(path)
            }
            "trash" -> vm.go(Screen.Trash)
            "settings" -> vm.go(Screen.Settings)
        }
        intent.removeExtra("screen") // consume the route so it is handled only once
    }

    // ---- package change receiver: keeps Apps list live ----

    private val packageReceiver = object : BroadcastReceiver() {
        // For any of the four actions the refresh bus is marked; only when Apps is the top screen
        // is a refresh run at once.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_REPLACED,
                Intent.ACTION_PACKAGE_CHANGED -> {
                    AppsRefreshBus.mark()
                    if (vm.top is Screen.Apps) vm.refresh()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            // Package broadcasts carry a package: URI, so without this data scheme the filter
            // would match none of them.
            addDataScheme("package")
        }
        // Registered only while started; SDK 33+ requires an explicit exported flag.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                @Suppress("NewApi")
                ContextCompat.registerReceiver(this, packageReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(packageReceiver, f)
            }
        }.onFailure { CrashLog.log(this, "registerPackageReceiver", it) }
    }

    override fun onStop() {
        // unregisterReceiver throws if the receiver is not registered, for example when
        // registration failed in onStart, so errors are ignored here.
        runCatching { unregisterReceiver(packageReceiver) }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Each resume refreshes the view model and gives telemetry a chance to report.
        vm.onResumeRefresh()
        Telemetry.maybeReport(this)
    }
}

/**
 * Palette of the active theme; defaults to the dark palette when nothing is provided.
 */
internal val LocalPal = staticCompositionLocalOf { DarkPal }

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
    // The effect restarts whenever pendingSender changes and reads it again at run time, and a
    // null sender does nothing. A context that is not a MainActivity cannot launch, so failure is
    // reported.
    LaunchedEffect(pendingSender) {
        val sender = vm.actions.pendingSender
        if (sender != null) {
            val activity = context as? MainActivity
            if (activity != null) {
                activity.launchSender(sender)
            } else {
                vm.actions.onSenderResult(false)
            }
        }
    }

    val systemDark = isSystemInDarkTheme()
    // Example: with SYSTEM mode and a dark system setting, dark is true, and DarkPal plus
    // darkColorScheme are used.
    val dark = when (vm.themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> systemDark
    }
    val pal = if (dark) DarkPal else LightPal
    // Both schemes fill the same five slots from the palette, and every other Material color keeps
    // the scheme's default.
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
    // The palette is provided outside MaterialTheme so AppRootContent and all its descendants read
    // the same palette as the color scheme.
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
    // remember keeps the choice only while this screen stays composed; when the activity is
    // recreated, the box is checked again.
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
        // finishConsent gets the box's current value, so continuing with it unchecked passes
        // false.
        Button(onClick = { vm.finishConsent(agreed) }, modifier = Modifier.fillMaxWidth().testTag("consentContinue")) {
            continueLabel()
        }
    }
}

/**
 * Shared text for the consent button, resolved through T.s.
 */
@Composable
private fun continueLabel() = Text(T.s(R.string.s_263))
