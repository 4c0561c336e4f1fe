package dev.dalravex.chibifiles

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey

/**
 * In-app encrypted vault. Content lives only inside the app's private storage,
 * encrypted with a non-exportable Android Keystore AES-GCM key, and leaves only
 * when the user explicitly exports a file back out.
 *
 * Failed PIN attempts lock the vault for a delay that survives app kills and
 * phone reboots (SystemClock is monotonic within a boot and resets on reboot,
 * so the lockout window is stored with a boot count: a reboot invalidates the
 * saved deadline, so the lockout is carried over at full length and can't be
 * shortened by rebooting).
 */
class Vault(
    private val ctx: Context,
    /** AES key provider; defaults to the non-exportable Keystore key, or the test's key when one is set. */
    private val keyProvider: () -> SecretKey = { VaultTestHook.key?.invoke() ?: keystoreKey() },
) {
    /** Monotonic clock used for the lockout (replaceable). */
    var clock: () -> Long = { android.os.SystemClock.elapsedRealtime() }

    /**
     * Reboot counter for the pending lockout window: elapsedRealtime() is only
     * monotonic within one boot, so a lockout saved as a timestamp goes wrong
     * after a reboot (0 or a huge value). Stored boot_count mismatch ⇒ the stored
     * deadline is discarded and the full window applies again. -1 = unknown.
     */
    var bootCount: () -> Int = {
        runCatching {
            // Reading BOOT_COUNT can throw, which yields -1. A constant -1 never differs between
            // calls, so only the nowMs < at test can then catch a reboot.
            android.provider.Settings.Global.getInt(
                ctx.contentResolver,
                android.provider.Settings.Global.BOOT_COUNT
            )
        }.getOrDefault(-1)
    }

    private val dir: File get() = File(ctx.filesDir, "vault").apply { mkdirs() }
    private val prefs get() = ctx.getSharedPreferences("vault_meta", Context.MODE_PRIVATE)

    val hasPin: Boolean get() = prefs.contains(K_HASH)

    /** Whether a PIN is stored encrypted behind biometrics (Keystore). */
    val biometricEnabled: Boolean get() = prefs.contains(K_BIO_CT) && prefs.contains(K_BIO_IV)

    /**
     * Stores the PIN encrypted with a Cipher authenticated by biometrics.
     * The IV is persisted alongside the ciphertext.
     */
    fun storeBioPin(authedEncryptCipher: Cipher, pin: String) {
        // The GCM IV chosen by this cipher must be saved, because the decrypt cipher is built from
        // it through bioIv().
        val ct = authedEncryptCipher.doFinal(pin.toByteArray(Charsets.UTF_8))
        prefs.edit()
            .putString(K_BIO_IV, toBase64(authedEncryptCipher.iv))
            .putString(K_BIO_CT, toBase64(ct))
            .remove(K_BIO_VALIDITY_SEC)
            .apply()
    }

    /** IV for the decrypt Cipher creation, or null if not enrolled. */
    fun bioIv(): ByteArray? = prefs.getString(K_BIO_IV, null)?.let { fromBase64(it) }

    /** Decrypts the PIN with an already-authenticated Cipher. */
    fun readBioPin(authedDecryptCipher: Cipher): String {
        val ct = prefs.getString(K_BIO_CT, null) ?: error(T.s(R.string.s_611))
        return String(authedDecryptCipher.doFinal(fromBase64(ct)), Charsets.UTF_8)
    }

    /** Disables the biometric unlock: PIN returns to normal use. */
    fun disableBiometric() {
        // The prefs are cleared first, so biometricEnabled turns false even when deleting the
        // Keystore entry fails; that failure is ignored.
        prefs.edit().remove(K_BIO_IV).remove(K_BIO_CT).remove(K_BIO_VALIDITY_SEC).apply()
        runCatching {
            java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                .deleteEntry(BIO_ALIAS)
        }
    }

    fun setPin(pin: String) {
        require(PinHasher.validNew(pin)) { T.s(R.string.s_188) }
        val salt = PinHasher.newSalt()
        // A fresh salt for every new PIN; the failure count and any lockout are reset together
        // with it.
        prefs.edit()
            .putString(K_SALT, toBase64(salt))
            .putString(K_HASH, toBase64(PinHasher.hash(pin, salt)))
            .putInt(K_FAILS, 0)
            .remove(K_LOCK_AT)
            .remove(K_LOCK_MS)
            .apply()
    }

    /** Remaining lock milliseconds (0 = not locked). Survives app kills and reboots. */
    fun lockRemainingMs(): Long {
        val untilMs = prefs.getLong(K_LOCK_MS, 0L)
        if (untilMs <= 0L) return 0
        val at = prefs.getLong(K_LOCK_AT, 0L)
        val nowMs = clock()
        val bootNow = bootCount()
        // After a reboot (or if the clock is behind the saved timestamp) the
        // timestamp can't be compared to the current clock: carry over the full
        // remaining lockout based on now, so it can't be shortened by rebooting.
        val savedBoot = prefs.getInt(K_LOCK_BOOT, bootNow)
        // A reboot, or a clock reading before the saved start, makes the saved start meaningless.
        // The window restarts at now with its full length, and commit writes it to disk at once,
        // so rebooting never shortens it.
        if (bootNow != savedBoot || nowMs < at) {
            prefs.edit().putLong(K_LOCK_AT, nowMs).putInt(K_LOCK_BOOT, bootNow).commit()
            return untilMs
        }
        // Same boot: remaining = start + length - now. For example, at=10_000, untilMs=30_000 and
        // now=25_000 leave 15_000 ms; an expired window gives 0.
        return (at + untilMs - nowMs).coerceAtLeast(0)
    }

    /**
     * Verifies the PIN. Failures extend the lockout (commit→disk so it survives
     * process death); a success resets everything.
     */
    fun checkPin(pin: String): Boolean {
        // A malformed PIN is rejected without counting as a failure.
        if (!PinHasher.valid(pin)) return false
        // Attempts during a lockout are rejected before hashing and do not raise the failure
        // count.
        if (lockRemainingMs() > 0) return false
        val saltB64 = prefs.getString(K_SALT, null) ?: return false
        val hashB64 = prefs.getString(K_HASH, null) ?: return false
        val ok = PinHasher.verify(pin, fromBase64(saltB64), fromBase64(hashB64))
        if (ok) {
            // Success clears the count and window with apply, which saves asynchronously.
            prefs.edit().putInt(K_FAILS, 0).remove(K_LOCK_AT).remove(K_LOCK_MS).apply()
        } else {
            val fails = prefs.getInt(K_FAILS, 0) + 1
            // commit, not apply, so the failure count and new window reach disk before false is
            // returned. Each failure restarts the window at now with delayFor(fails) instead of
            // adding to the remaining time.
            prefs.edit()
                .putInt(K_FAILS, fails)
                .putLong(K_LOCK_AT, clock())
                .putInt(K_LOCK_BOOT, bootCount())
                .putLong(K_LOCK_MS, PinThrottle.delayFor(fails))
                .commit()
        }
        return ok
    }

    val failures: Int get() = prefs.getInt(K_FAILS, 0)

    // The .meta format is name, size, addedAt and an optional folder, one per line. Unreadable or
    // malformed files are skipped, and a null listing gives an empty list.
    fun list(): List<VaultEntry> = (dir.listFiles { f -> f.name.endsWith(".meta") } ?: emptyArray())
        .mapNotNull { meta ->
            runCatching {
                val l = meta.readText().split('\n')
                VaultEntry(
                    id = meta.name.removeSuffix(".meta"),
                    name = l[0],
                    size = l[1].toLong(),
                    addedAt = l[2].toLong(),
                    folder = l.getOrNull(3) ?: "",
                )
            }.getOrNull()
        }
        .sortedByDescending { it.addedAt }

    /** Encrypts [src] into the vault. If [deleteOriginal], the plaintext is removed. */
    fun add(src: File, deleteOriginal: Boolean = true): VaultEntry {
        require(src.isFile) { T.s(R.string.s_033) }
        val entry = addStream(src.name, src.length()) { FileInputStream(src) }
        if (deleteOriginal) src.delete()
        return entry
    }

    /** Vault auto-lock in minutes (0 = keep unlocked for the session). */
    var autoLockMinutes: Int
        get() = prefs.getInt(K_AUTOLOCK_MIN, 0)
        set(v) { prefs.edit().putInt(K_AUTOLOCK_MIN, v).apply() }

    /**
     * Imports the tree [dir] into the vault preserving the folders as virtual
     * paths (each vault entry keeps its relative parent path) and deletes the
     * plaintext version. Returns the number of files moved.
     */
    fun addFolder(
        dir: File,
        onFile: (Int) -> Unit = {},
        cancel: () -> Boolean = { false },
    ): Int {
        require(dir.isDirectory) { T.s(R.string.s_612) }
        val parent = dir.parentFile ?: dir
        var n = 0
        // The walk is copied to a list first because files are deleted while iterating.
        for (f in dir.walkTopDown().filter { it.isFile }.toList()) {
            // Files already moved before cancellation stay in the vault; their plaintext is
            // already gone.
            if (cancel()) throw InterruptedException()
            // The path is relative to the imported folder's parent, so it starts with that
            // folder's own name. Importing /a/Photos with /a/Photos/2020/x.jpg stores folder
            // "Photos/2020". Files directly under a root-level dir get "".
            val rel = f.parentFile!!.relativeTo(parent).invariantSeparatorsPath
            addStream(f.name, f.length(), rel) { FileInputStream(f) }
            // Reached only after addStream returned, because it throws on failure, so a plaintext
            // file is never deleted without its encrypted copy.
            f.delete()
            onFile(++n)
        }
        // Remove the now empty directories, deepest first
        dir.walkBottomUp().filter { it.isDirectory }.forEach { it.delete() }
        return n
    }

    /**
     * Exports the folder [top] (first level) to [destBase], reproducing its
     * structure (its subfolders as real folders) and removing the exported
     * entries from the vault. Returns the root of the restored folder.
     */
    fun exportFolder(top: String, destBase: File): File {
        val entries = list().filter { it.topFolder == top && it.folder.isNotEmpty() }
        val root = Zipper.uniqueTarget(destBase, top)
        for (e in entries) {
            // Drops the first path segment: "Photos/2020" becomes "2020" under root, and "Photos"
            // becomes "", which means root itself.
            val sub = e.folder.substringAfter('/', "")
            val destDir = if (sub.isEmpty()) root else File(root, sub)
            destDir.mkdirs()
            export(e.id, Zipper.uniqueTarget(destDir, e.name))
            // Runs only after export returns, since export throws on failure, so a failed export
            // keeps the entry.
            remove(e.id)
        }
        return root
    }

    /** Vault: encrypts a stream with a file name, outside any virtual folder. */
    fun addStream(
        name: String,
        size: Long,
        open: () -> java.io.InputStream,
    ): VaultEntry = addStream(name, size, "", open)

    /** Vault: encrypts a stream with a file name and virtual folder. */
    fun addStream(
        name: String,
        size: Long,
        folder: String,
        open: () -> java.io.InputStream,
    ): VaultEntry {
        // One random id names both the .bin and the .meta file.
        val id = java.util.UUID.randomUUID().toString()
        val out = File(dir, "$id.bin")
        var n = 0L
        try {
            open().use { inp ->
                val counting = object : java.io.FilterInputStream(inp) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int =
                        super.read(b, off, len).also { if (it > 0) n += it.toLong() }
                }
                FileOutputStream(out).use { GcmCrypto.encrypt(keyProvider(), counting, it) }
            }
        } catch (e: Throwable) {
            // Partial ciphertext is removed and no .meta is written, so list() never shows a
            // half-written entry.
            out.delete()
            throw e
        }
        // Bytes actually read when any; otherwise the caller's size
        val entry = VaultEntry(
            id = id, name = name,
            size = if (n > 0) n else size,
            addedAt = System.currentTimeMillis(),
            folder = folder.replace('\n', ' '),
        )
        // .meta is written only after the .bin is complete. Newlines in the name and folder are
        // replaced so the line-based format that list() parses stays intact, and an empty folder
        // omits the fourth line.
        File(dir, "$id.meta").writeText(
            entry.name.replace('\n', ' ') + "\n" + entry.size + "\n" + entry.addedAt +
                (if (entry.folder.isNotEmpty()) "\n" + entry.folder else "")
        )
        return entry
    }

    /** Decrypts an entry to [dest]. The caller decides where to put the file. */
    fun export(id: String, dest: File) {
        dest.parentFile?.mkdirs()
        try {
            FileInputStream(File(dir, "$id.bin")).use { inp ->
                FileOutputStream(dest).use { out -> GcmCrypto.decrypt(keyProvider(), inp, out) }
            }
        } catch (e: Throwable) {
            // Any failure removes the partial plaintext at [dest].
            dest.delete()
            throw e
        }
    }

    /** Cache directory reserved for viewer decryptions. */
    fun viewDir(): File = File(ctx.cacheDir, "vault_view").apply { mkdirs() }

    /** Wipes leftover viewer decryptions. */
    fun clearViews() {
        File(ctx.cacheDir, "vault_view").listFiles()?.forEach { it.delete() }
    }

    /** Decrypts an entry to a plain file at [dest]. */
    fun decryptTo(id: String, dest: File) {
        dest.parentFile?.mkdirs()
        try {
            FileInputStream(File(dir, "$id.bin")).use { inp ->
                FileOutputStream(dest).use { out -> GcmCrypto.decrypt(keyProvider(), inp, out) }
            }
        } catch (e: Throwable) {
            dest.delete()
            throw e
        }
    }

    fun remove(id: String) {
        File(dir, "$id.bin").delete()
        File(dir, "$id.meta").delete()
    }

    companion object {
        private const val ALIAS = "chibifiles_vault_v1"
        const val BIO_ALIAS = "chibifiles_vault_bio_v1"
        private const val K_SALT = "pin_salt"
        private const val K_HASH = "pin_hash"
        private const val K_FAILS = "fails"
        private const val K_LOCK_AT = "lock_at"
        private const val K_LOCK_BOOT = "lock_boot"   // boot_count when lock_at was saved
        private const val K_LOCK_MS = "lock_ms"
        private const val K_BIO_IV = "bio_iv"         // persiste base64
        private const val K_BIO_CT = "bio_ct"         // PIN cifrado base64
        private const val K_BIO_VALIDITY_SEC = "bio" // (reservado)
        private const val K_AUTOLOCK_MIN = "autolock_min"

        /** Extensions the viewer handles as images / videos. */
        private val IMG = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")
        private val VID = setOf("mp4", "mkv", "webm", "3gp", "mov", "m4v")

        enum class ViewKind { IMAGE, VIDEO, NONE }
        fun viewKind(name: String): ViewKind {
            // Only the text after the last dot, lowercased, is used: "a.JPG" is IMAGE, and a name
            // with no dot is NONE.
            val e = name.substringAfterLast('.', "").lowercase()
            return when (e) {
                in IMG -> ViewKind.IMAGE
                in VID -> ViewKind.VIDEO
                else -> ViewKind.NONE
            }
        }

        /**
         * Keystore AES-GCM key authenticated by biometrics (BIOMETRIC_STRONG).
         * `create=true` generates it (requires enrolled biometrics); `false` only
         * retrieves it (null if absent). Invalidated if new biometrics are enrolled.
         */
        fun bioKey(create: Boolean): SecretKey? {
            // The Keystore is a device part: a test's key stands in for it.
            VaultTestHook.key?.let { return it() }
            // An existing key is returned whatever [create] is.
            val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (ks.getKey(BIO_ALIAS, null) as? SecretKey)?.let { return it }
            if (!create) return null
            val b = android.security.keystore.KeyGenParameterSpec.Builder(
                BIO_ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                        android.security.keystore.KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
            // API 30+ uses timeout 0 with strong biometrics and older APIs use validity -1; either
            // way, every use of the key needs its own authentication.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                b.setUserAuthenticationParameters(
                    0, android.security.keystore.KeyProperties.AUTH_BIOMETRIC_STRONG
                )
            else @Suppress("DEPRECATION") b.setUserAuthenticationValidityDurationSeconds(-1)
            return javax.crypto.KeyGenerator
                .getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(b.build()) }
                .generateKey()
        }

        /** The non-exportable AES-GCM key lives in the Keystore; we only ever touch handles. */
        fun keystoreKey(): SecretKey {
            // The key is generated on first use under ALIAS; later calls return the same key.
            val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }
            val spec = android.security.keystore.KeyGenParameterSpec.Builder(
                ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or android.security.keystore.KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            return javax.crypto.KeyGenerator
                .getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(spec) }.generateKey()
        }

        /**
         * NO_WRAP on both sides keeps the stored strings on a single line.
         */
        private fun toBase64(b: ByteArray) = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP)
        private fun fromBase64(s: String) = android.util.Base64.decode(s, android.util.Base64.NO_WRAP)
    }
}
