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

/**
 * Thin launcher layer over [AppVm]: platform launches are wrapped so a failing call is logged
 * and reported back instead of aborting.
 */
class MainActivity : FragmentActivity() {
    private val vm: AppVm by viewModels()

    private val senderLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        vm.actions.onSenderResult(r.resultCode == Activity.RESULT_OK)
    }

    /**
     * Both permission flows share this launcher, so pendingLegacyStorage decides where the result
     * goes. Legacy storage needs every permission granted. Media needs any one granted, and an
     * empty result also counts as granted.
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
        if (isUnitTest()) { vm.actions.onSenderResult(true); return }
        runCatching { senderLauncher.launch(IntentSenderRequest.Builder(s).build()) }
            .onFailure { CrashLog.log(this, "sender", it); vm.actions.onSenderResult(false) }
    }

    fun canBiometric(): Boolean = runCatching {
        BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }.getOrDefault(false)

    private fun bioPrompt(title: String, cipher: Cipher, ok: (Cipher) -> Unit) {
        BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val c = result.cryptoObject?.cipher
                    // Without the authenticated cipher the PIN cannot be sealed or opened, so
                    // nothing further runs.
                    if (c == null) { vm.setMessage(T.s(R.string.s_241)); return }
                    // Errors in the success step are reported to the user instead of being thrown
                    // out of the prompt callback.
                    runCatching { ok(c) }.onFailure {
                        CrashLog.log(this@MainActivity, "bioOk", it)
                        vm.setMessage(T.s(R.string.s_048, (it.message ?: it.javaClass.simpleName)))
                    }
                }
            }).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle(title)
                .setNegativeButtonText(T.s(R.string.s_004))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build(),
            BiometricPrompt.CryptoObject(cipher))
    }

    /** Stores the session PIN encrypted under a fresh biometric-bound key. */
    fun biometricEnable() {
        val feat = vm.feat
        val pin = feat.sessionPin ?: run { vm.setMessage(T.s(R.string.s_242)); return }
        runCatching {
            // Any earlier biometric PIN and key state is cleared first, so a failed enable never
            // leaves an older PIN next to the new key.
            feat.vault.disableBiometric()
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, Vault.bioKey(true))
            }
            bioPrompt(T.s(R.string.s_243), c) { cc ->
                feat.vault.storeBioPin(cc, pin)
                feat.setBioOn(true)
                vm.setMessage(T.s(R.string.s_244))
            }
        }.onFailure {
            CrashLog.log(this, "bioEnable", it)
            // Enabling may have failed partway, so stored state is cleared again and the flag
            // turned off.
            feat.vault.disableBiometric()
            feat.setBioOn(false)
            vm.setMessage(T.s(R.string.s_245))
        }
    }

    fun biometricUnlock() {
        val feat = vm.feat
        runCatching {
            val key = Vault.bioKey(false)
            val iv = feat.vault.bioIv()
            // A missing key or IV means the stored PIN can no longer be decrypted, so biometric
            // unlock is switched off to match.
            if (key == null || iv == null) {
                feat.vault.disableBiometric(); feat.setBioOn(false)
                // runCatching is inline, so this return leaves biometricUnlock itself.
                vm.setMessage(T.s(R.string.s_246)); return
            }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            try {
                // The 128-bit tag length and the stored IV must match what was used when the PIN
                // was encrypted.
                c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            } catch (_: KeyPermanentlyInvalidatedException) {
                // Key invalidated (e.g. new biometric enrolled); biometric unlock must be re-enabled.
                feat.vault.disableBiometric(); feat.setBioOn(false)
                vm.setMessage(T.s(R.string.s_247)); return
            }
            bioPrompt(T.s(R.string.s_248), c) { cc ->
                feat.vaultUnlockWithDecryptedPin(feat.vault.readBioPin(cc))
            }
        }.onFailure {
            CrashLog.log(this, "biometric", it)
            vm.setMessage(T.s(R.string.s_249))
        }
    }

    fun requestMediaPerms(perms: Array<String>) {
        // An empty request is treated as granted without showing any dialog.
        if (perms.isEmpty()) { vm.onMediaPermsResult(true); return }
        // Under Robolectric no dialog can run, so a grant is reported at once.
        if (isUnitTest()) { vm.onMediaPermsResult(true); return }
        runCatching { permLauncher.launch(perms) }.onFailure {
            CrashLog.log(this, "permLaunch", it); vm.onMediaPermsResult(false)
        }
    }

    fun requestLegacyStorage() {
        if (isUnitTest()) { vm.onLegacyStorageResult(true); return }
        runCatching { permLauncher.launch(StorageAccess.legacyStoragePerms()) }.onFailure {
            CrashLog.log(this, "legacyStorage", it); vm.onLegacyStorageResult(false)
        }
    }

    /** Runtime POST_NOTIFICATIONS; pre-13 delivery needs no grant. */
    fun requestPostNotifications() {
        // Below Android 13 posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { vm.onPostNotificationsResult(true); return }
        if (isUnitTest()) { vm.onPostNotificationsResult(true); return }
        runCatching { postNotifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
            .onFailure { CrashLog.log(this, "postNotif", it); vm.onPostNotificationsResult(false) }
    }

    /** Opens the system folder picker. */
    fun openSafTree() {
        // Under tests the picker behaves as if cancelled.
        if (isUnitTest()) { vm.onSafTreePicked(null); return }
        runCatching { safLauncher.launch(null) }.onFailure {
            CrashLog.log(this, "safLaunch", it)
            vm.setMessage(T.s(R.string.s_250))
            // A failed launch produces no result callback, so the pending flag must be cleared
            // here.
            vm.setPendingSafPicker(false)
        }
    }

    /** True when running under Robolectric; real launches are skipped there. */
    private fun isUnitTest(): Boolean =
        runCatching { Class.forName("org.robolectric.Robolectric"); true }.getOrDefault(false)

    override fun attachBaseContext(newBase: android.content.Context) {
        // The locale wrapper must be applied at attach time, so that resources read later in this
        // activity use the chosen language.
        super.attachBaseContext(UiLocale.wrapBase(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        UiLocale.reset() // a fresh create is a fresh preference read
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handleIntent(intent)
        setContent { AppRoot(vm) }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent is needed so that later getIntent calls see this intent rather than the launch
        // intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: android.content.Intent) {
        when (intent.getStringExtra("screen")) {
            "search" -> vm.go(Screen.Search)
            "browser" -> {
                // If no path is given, browsing falls back to primary storage.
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
        override fun onReceive(context: Context?, intent: android.content.Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_REPLACED,
                Intent.ACTION_PACKAGE_CHANGED -> {
                    // Other screens pick up the change from this mark. Only a visible Apps screen
                    // is refreshed right away.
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
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // matches none of them.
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
        // Registration in onStart may have failed, and unregistering a receiver that was never
        // registered throws.
        runCatching { unregisterReceiver(packageReceiver) }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        vm.onResumeRefresh()
        Telemetry.maybeReport(this)
    }
}
