/*
 * Contract for fetching a URL into memory or a file, with size limits.
 */
package dev.dalravex.chibifiles

import java.io.File

interface Fetcher {
    fun get(url: String, limit: Int): ByteArray?

    fun download(url: String, dest: File, limit: Long): Boolean
}
