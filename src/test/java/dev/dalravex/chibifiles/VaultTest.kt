/*
 * Exercises archives and the vault through the UI and AppVm.feat under Robolectric: password zips,
 * 7z and RAR extraction, name clashes and escaping entry paths, the PIN and its lockout, hiding
 * and restoring files, background auto-lock and biometric unlock. Before each test, setUp forces
 * full storage access and gives VaultTestHook a fixed 32-byte AES key; tearDown clears only the
 * access override. Tests enter through browser or vaultTile, both of which tap past consent first.
 * CryptoPrompt is active only for the biometric test, and that test fires its stored success by
 * hand.
 */
package dev.dalravex.chibifiles

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.spec.SecretKeySpec

/** Robolectric's prompt shadow, keeping the crypto object so a success hands back the cipher as a sensor would. */
@Implements(BiometricPrompt::class)
class CryptoPrompt : ShadowBiometricPrompt() {
    /**
     * This does not authenticate right away. It stores in succeed a closure that posts a success
     * carrying the same crypto object to the caller's executor, so the test decides when, and
     * whether, the prompt succeeds.
     */
    @Implementation
    override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
                              callback: BiometricPrompt.AuthenticationCallback) {
        succeed = {
            executor.execute {
                // AuthenticationResult is created through reflection from the crypto object and an
                // int.
                callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
                    ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto), ClassParameter.from(Int::class.javaPrimitiveType, 2)))
            }
        }
    }
    /**
     * Shared by the shadow and the test; the default does nothing, so calling it before any
     * authenticate has no effect.
     */
    companion object { var succeed: () -> Unit = {} }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h891dp")
class VaultTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    private val f get() = vm.feat

    @Before fun setUp() {
        StorageAccess.forceFullAccess = true
        // Every run gets the same key from this hook: the bytes 0 to 31.
        VaultTestHook.key = { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") }
    }
    @After fun tearDown() { StorageAccess.forceFullAccess = null }

    /** Past consent into the browser of primary storage; a work folder there. */
    private fun browser(): File {
        // Access is forced in setUp, so the storage tile opens the browser. The work folder is
        // then made directly on disk.
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("tile_storage").performClick()
        rule.waitForIdle()
        return File(Environment.getExternalStorageDirectory(), "work").apply { mkdirs() }
    }
    private fun vaultTile(pin: String? = null) {
        rule.onNodeWithTag("consentContinue").performClick()
        // Setting the PIN through the feature first means the tile opens on the unlocked vault's
        // own controls rather than on the PIN form.
        if (pin != null) rule.runOnIdle { f.vaultSetPin(pin, pin) }
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag("tile_vault"))
        rule.onNodeWithTag("tile_vault").performClick()
        rule.waitForIdle()
    }
    private fun extract(path: String, pw: String? = null) {
        // unzip runs in the background. busyTitle returns to null when it ends, including when it
        // stops to ask for a password.
        rule.runOnIdle { f.unzip(path, pw) }
        rule.waitUntil(20_000) { f.busyTitle == null }
    }

    // At the class's wide size the password field is measured over and over under Robolectric.
    @Test @Config(qualifiers = "en")
    fun zipWithPasswordThenExtractAskingAgainOnAWrongOne() {
        val dir = browser()
        val files = (1..3).map { File(dir, "f$it.txt").apply { writeText("text $it") } }
        // Setting zipAsk opens the zip dialog for these three paths, with dir as the target
        // folder.
        rule.runOnIdle { f.zipAsk = files.map { it.path } to dir.path }
        rule.onNodeWithTag("zipPw").performTextInput("s3cret")
        rule.onNodeWithTag("zipPw2").performTextInput("s3cret")
        rule.onNodeWithTag("zipOk").performClick()
        // The archive takes the folder's name: work.zip inside work.
        val zip = File(dir, "work.zip")
        rule.waitUntil(20_000) { f.busyTitle == null && zip.exists() }
        assertTrue(Archives.isEncryptedZip(zip))
        // Without a password, extraction stops and asks: extractAsk holds the path with false.
        extract(zip.path)
        assertEquals(zip.path to false, f.extractAsk)
        rule.onNodeWithTag("unzipPw").performTextInput("wrong")
        rule.onNodeWithTag("unzipPwOk").performClick()
        // A wrong password does not end the flow; the dialog comes back flagged true.
        rule.waitUntil(20_000) { f.extractAsk == (zip.path to true) }
        rule.onNodeWithTag("unzipPw").performTextReplacement("s3cret")
        rule.onNodeWithTag("unzipPwOk").performClick()
        // Entries land in a folder named after the archive, next to it.
        rule.waitUntil(20_000) { f.busyTitle == null && File(dir, "work/f3.txt").exists() }
        assertEquals(listOf("text 1", "text 2", "text 3"), (1..3).map { File(dir, "work/f$it.txt").readText() })
    }

    @Test
    fun sevenZipAndStoredRarExtract() {
        val dir = browser()
        val src = File(dir, "in.txt").apply { writeText("seven") }
        // A 7z archive built with Commons Compress, holding in.txt.
        SevenZOutputFile(File(dir, "pack.7z")).use { o ->
            o.putArchiveEntry(o.createArchiveEntry(src, "in.txt")); o.write(src.readBytes()); o.closeArchiveEntry()
        }
        // The RAR archive comes from storedRar with one uncompressed entry.
        File(dir, "old.rar").writeBytes(storedRar("r.txt", "rar data".toByteArray()))
        extract(File(dir, "pack.7z").path)
        extract(File(dir, "old.rar").path)
        // Each archive extracts into a folder named after it without its extension: pack/ and
        // old/.
        assertEquals("seven", File(dir, "pack/in.txt").readText())
        assertEquals("rar data", File(dir, "old/r.txt").readText())
    }

    /** A RAR 4 archive holding one stored file: marker, main header, file header with the data, end block. */
    private fun storedRar(name: String, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Writes the low n bytes of v, least significant first; for example, le(13, 2) gives 13,
        // 0.
        fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        // Each header is preceded by the low 16 bits of the CRC32 of its own bytes, because le(…,
        // 2) keeps only two bytes.
        fun block(h: ByteArray) { out.write(le(CRC32().apply { update(h) }.value, 2)); out.write(h) }
        out.write(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00))
        block(byteArrayOf(0x73) + le(0, 2) + le(13, 2) + le(0, 6))
        val size = le(data.size.toLong(), 4)
        // Besides the fixed fields, this header carries the data's length, the CRC32 of the data
        // and the name with its length.
        block(byteArrayOf(0x74) + le(0x8000, 2) + le(32L + name.length, 2) + size + size + byteArrayOf(0) +
            le(CRC32().apply { update(data) }.value, 4) + le(0x50210000L, 4) + byteArrayOf(20, 0x30) +
            le(name.length.toLong(), 2) + le(0x20, 4) + name.toByteArray())
        // The entry's bytes follow its header unchanged, outside any block, so they get no CRC
        // prefix of their own.
        out.write(data)
        block(byteArrayOf(0x7B) + le(0x4000, 2) + le(7, 2))
        return out.toByteArray()
    }

    @Test
    fun extractingBesideAFolderWithADotAndAZipSlipEntry() {
        val dir = browser()
        // An existing folder named my.photos clashes with the target for my.photos.zip. The name
        // is cut only at the last dot, and the clash gets " (1)".
        File(dir, "my.photos").mkdirs()
        ZipOutputStream(File(dir, "my.photos.zip").outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.write(1) }
        // The entry ../x.txt would land in dir itself if it were written as named.
        ZipOutputStream(File(dir, "evil.zip").outputStream()).use { it.putNextEntry(ZipEntry("../x.txt")); it.write(1) }
        extract(File(dir, "my.photos.zip").path)
        assertTrue(File(dir, "my.photos (1)/a.txt").exists())
        extract(File(dir, "evil.zip").path)
        // Neither the escaping file nor an output folder for evil.zip may exist afterwards.
        assertFalse(File(dir, "x.txt").exists() || File(dir, "evil").exists())
    }

    @Test
    fun pinSetThenFiveWrongLockOutAcrossARestartUntilTheWaitEnds() {
        vaultTile()
        // No PIN exists yet, so the tile shows the set-PIN form with its two fields.
        rule.onNodeWithTag("pin1").performTextInput("123456")
        rule.onNodeWithTag("pin2").performTextInput("123456")
        rule.onNodeWithTag("pinOk").performClick()
        // Setting the PIN leaves the vault unlocked; lockVault brings back the PIN prompt for the
        // tries that follow.
        rule.runOnIdle { assertTrue(f.vaultUnlocked); f.lockVault() }
        // Unlocking uses only pin1. Replacing the text clears the previous try.
        fun enter(pin: String) {
            rule.onNodeWithTag("pin1").performTextReplacement(pin)
            rule.onNodeWithTag("pinOk").performClick()
            rule.waitForIdle()
        }
        // Five wrong PINs start a 30-second lockout.
        repeat(5) { enter("654321") }
        // Moving the Compose clock forward lets the timer text be drawn.
        rule.mainClock.advanceTimeBy(600)
        rule.onNodeWithTag("pinLockTimer").assertTextEquals("Try again in 30 s")
        // The lockout survives into a new AppVm, whose remaining wait is between 1 ms and 30 s.
        assertTrue(AppVm(rule.activity.application).feat.vaultLockMs() in 1..30_000)
        // While the wait runs, even the right PIN is refused.
        enter("123456")
        assertFalse(f.vaultUnlocked)
        // Moving the system clock 30 s forward ends the lockout, so the wait is measured against
        // that clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        enter("123456")
        assertTrue(f.vaultUnlocked)
    }

    @Test
    fun hideTwoFilesAndAFolderThenViewExportAndDelete() {
        val dir = browser()
        val a = File(dir, "a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val b = File(dir, "b.txt").apply { writeText("bee") }
        val album = File(dir, "Album").apply { mkdirs(); File(this, "c.txt").writeText("sea") }
        // The sheet's "Move to vault": with no PIN it asks for one first, then the folder goes whole.
        val picked = listOf(a, b, album).map { Target(it.path, it.name) }
        // No PIN is set yet, so this run only shows the s_032 message and moves to the vault
        // screen; nothing is hidden.
        rule.runOnIdle { vm.actions.run(ActionMenu.VAULT, picked) }
        assertEquals(T.s(R.string.s_032), vm.message)
        assertTrue(album.exists() && vm.top == Screen.Vault)
        rule.runOnIdle { vm.back() } // leaving the vault screen locks the vault
        // With a PIN set, the same action moves both files and the whole folder.
        rule.runOnIdle { f.vaultSetPin("123456", "123456"); vm.actions.run(ActionMenu.VAULT, picked) }
        rule.waitUntil(20_000) { f.busyTitle == null }
        assertFalse(a.exists() || b.exists() || album.exists())
        rule.runOnIdle { vm.go(Screen.Vault) }
        // The two files appear as vaultItem rows and the folder as one vaultFolder row.
        rule.onAllNodesWithTag("vaultItem").assertCountEquals(2)
        rule.onNodeWithTag("vaultFolder").assertIsDisplayed()
        rule.mainClock.advanceTimeBy(5_000) // the message's snackbar goes
        rule.onNodeWithText("a.png").performClick()
        // The second part of vaultView is a readable file that must match the original bytes.
        rule.waitUntil(20_000) { f.vaultView != null }
        rule.onNodeWithTag("vaultViewer").assertIsDisplayed()
        assertArrayEquals(byteArrayOf(1, 2, 3), f.vaultView!!.second.readBytes())
        // While the viewer is open, the window carries FLAG_SECURE, which keeps its content out of
        // screenshots and the recent-apps preview.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // This is b.txt's restore button, found by content description inside that row. The file
        // goes back to Download under primary storage, not to the work folder.
        rule.onNode(hasContentDescription("Move back to Downloads") and hasAnyAncestor(hasTestTag("vaultItem") and hasText("b.txt")))
            .performClick()
        rule.waitUntil(20_000) { f.busyTitle == null }
        assertEquals("bee", File(Environment.getExternalStorageDirectory(), "Download/b.txt").readText())
        // Deleting the folder needs the OK of a confirmation dialog.
        rule.onNode(hasContentDescription("Delete from vault") and hasAnyAncestor(hasTestTag("vaultFolder"))).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        // Only a.png remains: b.txt went back out, and the folder was deleted.
        assertEquals(listOf("a.png"), f.vaultItems.map { it.name })
        rule.onAllNodesWithTag("vaultFolder").assertCountEquals(0)
    }

    @Test
    fun autoLockAfterTheChosenMinutesInTheBackground() {
        vaultTile("123456")
        // Chooses a one-minute auto-lock.
        rule.onNodeWithTag("autolock_1").performClick()
        // The feature object is held before the activity leaves the foreground, so every check
        // below reads this same object.
        val feat = f
        // CREATED means stopped, so from here the app counts as in the background.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // After 59 s in the background the vault is still open; one more second reaches the minute
        // and locks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(feat.vaultUnlocked)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(feat.vaultUnlocked)
        // The choice is stored: a new Vault on the same context reads 1.
        assertEquals(1, Vault(feat.ctx).autoLockMinutes)
    }

    @Test @Config(shadows = [CryptoPrompt::class])
    fun biometricEnableThenUnlock() {
        // Robolectric's manager shadow is told to report that biometric authentication is
        // possible.
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        vaultTile("123456")
        // The switch opens a prompt, and enabling completes only after that prompt succeeds.
        rule.onNodeWithTag("bioSwitch").performClick()
        rule.waitForIdle()
        // Fires the stored success; waitForIdle lets the executor's callback run.
        CryptoPrompt.succeed()
        rule.waitForIdle()
        assertTrue(f.bioOn && f.vault.biometricEnabled)
        rule.runOnIdle { f.lockVault() }
        // After locking, the biometric unlock button opens a second prompt, and its success
        // unlocks the vault without a PIN.
        rule.onNodeWithTag("bioUnlock").performClick()
        rule.waitForIdle()
        CryptoPrompt.succeed()
        rule.waitForIdle()
        assertTrue(f.vaultUnlocked)
    }
}
