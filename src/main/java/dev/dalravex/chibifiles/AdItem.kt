package dev.dalravex.chibifiles

import java.io.File

/**
 * One rotating ad. It is either a bundled [asset] or a local [file];
 * taps open [url] either way. [rotateMs] is the dwell per banner.
 */
data class AdItem(
  val asset: String?, // bundled asset name, if any
  val file: File?,    // device-local file, if any
  val url: String, // tap-through destination
  val rotateMs: Long // how long this one stays up
)
