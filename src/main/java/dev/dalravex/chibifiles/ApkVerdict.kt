/*
 * Classifies a downloaded update in a fixed order: missing file, then SHA-256 mismatch, then
 * package and signer checks. Only a present, matching file from the same signer yields INSTALLING.
 */
package dev.dalravex.chibifiles

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

public object ApkVerdict {

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    public fun of(
        file: File,
        expectedSha: String,
        packageOk: Boolean,
        installedCerts: Set<String>,
        apkCerts: Set<String>,
    ): UpdState = when {
        !file.exists() -> UpdState.DOWNLOAD_ERROR
        !Hash.matches(Hash.sha256(file), expectedSha) -> UpdState.HASH_BAD
        packageOk && Signatures.sameSigner(installedCerts, apkCerts) -> UpdState.INSTALLING
        else -> UpdState.SIGN_BAD
    }
}
