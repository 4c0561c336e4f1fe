/*
 * Classifies archives by file extension, unpacks ZIP, RAR and 7z into a destination directory, and
 * packs files and folders into a ZIP, reporting byte progress and polling a cancel callback that
 * aborts with InterruptedException. extract picks the path by kind: encrypted ZIPs go to unzipAes
 * (zip4j), plain ZIPs to Zipper.unpack, RAR to unrar (junrar) and 7z to un7z (commons-compress).
 * Each of the three unpackers shown here resolves every entry name through safeOut before creating
 * anything, so outputs stay under the canonical destination root. Each library's password failure
 * becomes NeedPasswordException, constructed with true when a supplied password was judged wrong
 * and false when a password is needed but none was given.
 */
package dev.dalravex.chibifiles

import com.github.junrar.Archive
import com.github.junrar.exception.CrcErrorException
import com.github.junrar.exception.RarException
import com.github.junrar.exception.UnsupportedRarVersionException
import com.github.junrar.exception.WrongPasswordException
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.io.inputstream.ZipInputStream
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.apache.commons.compress.PasswordRequiredException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** 解/打 ZIP·RAR·7z（解压可带密码；带密码打包时用 zip4j 生成 AES 加密的 ZIP）。 */
object Archives {

    /**
     * NONE marks any extension these routines cannot unpack; extract rejects it.
     */
    enum class Kind { ZIP, RAR, SEVENZ, NONE }

    /**
     * Only the text after the last dot counts, case-insensitively: "Photos.ZIP" gives ZIP,
     * "a.tar.gz" gives "gz" and so NONE, and a name without a dot gives "" and so NONE.
     */
    fun kind(name: String): Kind = when (name.substringAfterLast('.', "").lowercase()) {
        "zip" -> Kind.ZIP
        "rar" -> Kind.RAR
        "7z" -> Kind.SEVENZ
        else -> Kind.NONE
    }

    fun canExtract(name: String) = kind(name) != Kind.NONE

    /** Zip-Slip 防护：条目落盘路径必须严格位于解压根目录之内。 */
    fun safeOut(root: File, name: String): File {
        // Backslashes become slashes, so Windows-style names such as "..\\x" are treated as parent
        // references too; canonicalFile then collapses ".." and symlinks. The comparison below
        // assumes root is already canonical, which every caller here ensures.
        val out = File(root, name.replace('\\', '/')).canonicalFile
        // Appending the separator stops a sibling with a shared prefix from passing: with root /d,
        // "../d2/x" resolves to /d2/x, which starts with "/d" but not "/d/", so it is rejected.
        require(out.path == root.path || out.path.startsWith(root.path + File.separator)) {
            T.s(R.string.s_067, name)
        }
        return out
    }

    /** true = ZIP 含加密条目；无法读取时按未加密处理。 */
    fun isEncryptedZip(f: File): Boolean = runCatching {
        // Any failure to open or read the file yields false, so extract then sends the ZIP to
        // Zipper.unpack instead of unzipAes.
        ZipFile(f).use { zf -> zf.isEncrypted }
    }.getOrDefault(false)

    /** 打包为 ZIP；[password] 非空 → 文件条目以 AES-256 加密，
     *  否则走流式 Zipper。 */
    fun packZip(
        sources: List<File>, dest: File, password: String?,
        cancel: () -> Boolean = { false },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): File {
        // An empty password counts as no password, so the archive is written unencrypted by
        // Zipper.
        if (password.isNullOrEmpty()) return Zipper.pack(sources, dest, cancel, progress)
        data class Plan(val file: File, val name: String)
        val plans = mutableListOf<Plan>()
        for (src in sources) {
            // Directories are walked top-down, so each folder entry precedes its contents; names
            // are prefixed with the source folder's own name.
            if (src.isDirectory) src.walkTopDown().forEach { fl ->
                val rel = fl.relativeTo(src).path.replace('\\', '/')
                var n = src.name + "/" + rel
                // Folder entries must end in "/". For the walk's root, rel is "", giving "docs/";
                // trimming and re-adding keeps it single-slashed.
                if (fl.isDirectory) n = n.trimEnd('/') + "/"
                plans.add(Plan(fl, n))
            } else plans.add(Plan(src, src.name))
        }
        // Only regular files add bytes, matching the bytes counted as they are written below.
        val total = plans.filter { it.file.isFile }.sumOf { it.file.length() }
        var done = 0L
        // Writing goes to a sibling ".part" file, so dest only appears once the archive is
        // complete.
        val part = File(dest.parentFile, dest.name + ".part")
        try {
            ZipOutputStream(part.outputStream().buffered(), password.toCharArray()).use { z ->
                val buf = ByteArray(65536)
                for (p in plans) {
                    if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                    // Encryption is set only for file entries; folder entries carry just their
                    // name and timestamp.
                    z.putNextEntry(ZipParameters().apply {
                        fileNameInZip = p.name
                        lastModifiedFileTime = p.file.lastModified()
                        if (p.file.isFile) {
                            isEncryptFiles = true
                            encryptionMethod = EncryptionMethod.AES
                            aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                        }
                    })
                    if (p.file.isFile) p.file.inputStream().use { i ->
                        while (true) {
                            val n = i.read(buf); if (n < 0) break
                            z.write(buf, 0, n); done += n; progress(done, total)
                        }
                    }
                    z.closeEntry()
                }
            }
            // renameTo can return false, for instance across file systems; the fallback copies
            // over dest and removes the part file.
            if (!part.renameTo(dest)) { part.copyTo(dest, overwrite = true); part.delete() }
            return dest
        } catch (e: Throwable) {
            part.delete()
            throw e
        }
    }

    /** 解压：按扩展名分流 ZIP/RAR/7z。[password] 可为空。
     *  密码不对/没给 ⇒ 抛 [NeedPasswordException]。 */
    @Throws(NeedPasswordException::class)
    fun extract(
        archive: File, destDir: File, password: String?,
        cancel: () -> Boolean = { false },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): Int = when (kind(archive.name)) {
        // isEncryptedZip answers false for unreadable files, so those go to Zipper.unpack.
        Kind.ZIP -> if (isEncryptedZip(archive)) {
            // 加密 ZIP 走带密码的流式解压。
            unzipAes(archive, destDir, password, cancel, progress)
        } else {
            Zipper.unpack(archive, destDir, cancel, progress)
        }
        Kind.RAR -> unrar(archive, destDir, password, cancel, progress)
        Kind.SEVENZ -> un7z(archive, destDir, password, cancel, progress)
        Kind.NONE -> throw IllegalStateException(T.s(R.string.s_068))
    }

    /**
     * Cancellation is checked before every read, so it takes effect within one 64 KiB buffer.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun copy(i: InputStream, o: OutputStream,
                     cancel: () -> Boolean, onBytes: (Int) -> Unit) {
        val buf = ByteArray(65536)
        while (true) {
            if (cancel()) throw InterruptedException(T.s(R.string.s_041))
            val n = i.read(buf); if (n < 0) break
            o.write(buf, 0, n); onBytes(n)
        }
    }

    /** 用 zip4j 流式解压带密码的 ZIP。 */
    @Throws(NeedPasswordException::class)
    private fun unzipAes(zip: File, destDir: File, password: String?,
                         cancel: () -> Boolean, progress: (Long, Long) -> Unit): Int {
        try {
            // 空密码≠不加密：把"没给密码"直接判为 missing，绝不当成合法密码交给 ZipInputStream。
            if (password.isNullOrEmpty()) throw NeedPasswordException(false)
            val root = destDir.canonicalFile.apply { mkdirs() }
            // total is the compressed archive size, while written counts extracted bytes;
            // extracted data can exceed it, hence the clamp below and the final progress(total,
            // total).
            val total = zip.length()
            var written = 0L
            var count = 0
            ZipInputStream(zip.inputStream().buffered(), password.toCharArray()).use { z ->
                while (true) {
                    // zip4j returns null after the last entry, which ends the loop.
                    val e = z.nextEntry ?: break
                    val out = safeOut(root, e.fileName)
                    if (e.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { o ->
                            copy(z, o, cancel) { n ->
                                written += n; progress(written.coerceAtMost(total), total)
                            }
                        }
                        // 恢复修改时间（毫秒）。
                        if (e.lastModifiedTimeEpoch > 0) out.setLastModified(e.lastModifiedTimeEpoch)
                        // Only files are counted; directory entries are created but not included
                        // in the returned count.
                        count++
                    }
                }
            }
            progress(total, total)
            return count
        } catch (e: ZipException) {
            // 错密码以 ZipException 抛出（类型 WRONG_PASSWORD 或消息含 password），转成 NeedPasswordException。
            if (e.type == ZipException.Type.WRONG_PASSWORD || e.message.orEmpty().lowercase().contains("password"))
                throw NeedPasswordException(true)
            throw e
        }
    }

    private fun unrar(rar: File, destDir: File, password: String?,
                      cancel: () -> Boolean, progress: (Long, Long) -> Unit): Int {
        val root = destDir.canonicalFile.apply { mkdirs() }
        // An empty password is normalised to null, so the checks below treat it as no password.
        val pwd = password?.takeIf { it.isNotEmpty() }
        val archive = try {
            Archive(rar, pwd)
        } catch (e: WrongPasswordException) {
            // With a password this means it was wrong; without one it means a password is
            // required.
            throw NeedPasswordException(pwd != null)
        } catch (e: UnsupportedRarVersionException) {
            throw IllegalStateException(T.s(R.string.s_069))
        } catch (e: RarException) {
            // 无密码打开仍失败：再确认是否为加密档 -> 需密码；否则按真实原因抛出。
            if (pwd == null && runCatching {
                    val m = e.toString().lowercase()
                    m.contains("encrypt") || m.contains("password")
                }.getOrDefault(false)) throw NeedPasswordException(false)
            throw e
        }
        archive.use { ar ->
            // 未给密码时：档案受密码保护或任一文件头加密 -> 叫用户输密码。
            if (pwd == null && runCatching { ar.isPasswordProtected }.getOrDefault(false))
                throw NeedPasswordException(false)
            val headers = ar.fileHeaders
            if (pwd == null && headers.any { it.isEncrypted })
                throw NeedPasswordException(false)

            // Negative sizes are clamped to 0, so an unknown size adds nothing to total or to
            // done.
            val total = headers.sumOf { it.fullUnpackSize.coerceAtLeast(0L) }
            var done = 0L; var count = 0
            for (fh in headers) {
                if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                val out = safeOut(root, fh.fileName)
                // Folder entries are created and skipped, so they neither advance progress nor add
                // to the count.
                if (fh.isDirectory) { out.mkdirs(); continue }
                out.parentFile?.mkdirs()
                try {
                    // Each catch below deletes the partly written file before throwing.
                    out.outputStream().use { ar.extractFile(fh, it) }
                } catch (e: WrongPasswordException) {
                    out.delete(); throw NeedPasswordException(pwd != null)
                } catch (e: CrcErrorException) {
                    // 加密档密码错可能此处以 CRC 错暴露；未加密档的 CRC 错即真坏档
                    out.delete()
                    if (fh.isEncrypted) throw NeedPasswordException(true)
                    throw e
                } catch (e: Exception) {
                    // 其它异常：删半成品再上抛
                    out.delete(); throw e
                }
                // Progress advances once per whole file, by its declared unpacked size.
                done += fh.fullUnpackSize.coerceAtLeast(0L)
                progress(done, total); count++
            }
            return count
        }
    }

    @Throws(NeedPasswordException::class)
    private fun un7z(f: File, destDir: File, password: String?,
                     cancel: () -> Boolean, progress: (Long, Long) -> Unit): Int {
        val root = destDir.canonicalFile.apply { mkdirs() }
        val sb = SevenZFile.builder().setFile(f)
        // Without a password the builder is left unset, so an encrypted archive fails with
        // PasswordRequiredException.
        if (!password.isNullOrEmpty()) sb.setPassword(password.toCharArray())
        val file = try {
            // Opening reads the archive headers; if they are encrypted, a missing or wrong
            // password surfaces here rather than during extraction.
            sb.get()
        } catch (e: PasswordRequiredException) {
            throw NeedPasswordException(false)
        } catch (e: IOException) {
            // Encrypted headers: a wrong password shows here, as for the entries below.
            if (wrongPassword(e, password)) throw NeedPasswordException(true)
            throw e
        }
        file.use { z ->
            val total = z.entries.sumOf { if (it.isDirectory) 0L else it.size.coerceAtLeast(0L) }
            var done = 0L; var count = 0
            try {
                while (true) {
                    // Cancellation is polled once per entry, not per buffer, so a large entry
                    // finishes writing before cancel takes effect.
                    if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                    val e = z.nextEntry ?: break
                    val out = safeOut(root, e.name)
                    if (e.isDirectory) { out.mkdirs(); continue }
                    out.parentFile?.mkdirs()
                    out.outputStream().use { o ->
                        val buf = ByteArray(65536)
                        while (true) {
                            // SevenZFile.read returns bytes of the current entry only and returns
                            // -1 at its end.
                            val n = z.read(buf); if (n < 0) break
                            o.write(buf, 0, n); done += n; progress(done, total)
                        }
                    }
                    // 恢复元数据：SevenZArchiveEntry 带最后修改时间，不恢复则解出文件全是"刚刚"。
                    if (e.hasLastModifiedDate) out.setLastModified(e.lastModifiedDate.time)
                    count++
                }
            } catch (e: PasswordRequiredException) {
                throw NeedPasswordException(false)
            } catch (e: IOException) {
                // InterruptedException is not an IOException, so cancellation passes through these
                // handlers unchanged.
                if (wrongPassword(e, password)) throw NeedPasswordException(true)
                throw e
            }
            return count
        }
    }

    // 给了密码时，消息含 password/checksum/corrupt 的 IOException 视为密码错误。
    private fun wrongPassword(e: IOException, password: String?): Boolean {
        // Without a password a failure cannot be a wrong password, so the caller rethrows the
        // original IOException.
        if (password.isNullOrEmpty()) return false
        val m = e.message.orEmpty().lowercase()
        return m.contains("password") || m.contains("checksum") || m.contains("corrupt")
    }
}
