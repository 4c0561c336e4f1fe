package dev.dalravex.chibifiles

/**
 * The single source of truth for which actions appear in which menu.
 * The bottom sheet and the long-press row menu are both built from these
 * lists, so a new action only has to be added in one place:
 *  - the sheet shows whichever entries apply,
 *  - the long-press menu is the sheet's entries first, then Select and the
 *    file-only extras (Rename appears only where the entry is renameable).
 */
object ActionMenu {
  // All on-screen text comes from `T.s(R.string.s_XXX)`.
  const val NEARBY = "Chibi Drop"
  /**
   * Getters, so each read calls T.s again instead of keeping the text from first use.
   */
  val OPEN get() = T.s(R.string.s_017)
  val TO_PC get() = T.s(R.string.s_018)
  val SHARE get() = T.s(R.string.s_019)
  val VAULT get() = T.s(R.string.s_020)
  val DELETE get() = T.s(R.string.s_003)
  val INSTALL get() = T.s(R.string.s_021)
  val SELECT get() = T.s(R.string.s_022)
  val RENAME get() = T.s(R.string.s_023)
  val PROPS get() = T.s(R.string.s_024)
  val EXTRACT get() = T.s(R.string.s_025)
  val OPEN_WITH get() = T.s(R.string.s_026)
  val CONVERT get() = T.s(R.string.s_027)

  val forSelection get() =
    listOf(TO_PC, NEARBY, SHARE, VAULT, DELETE)

  /**
   * Ordered bottom-sheet labels for an entry. INSTALL is inserted only for
   * an installable file.
   */
  fun forSheet(t: Target): List<String> = buildList {
    add(OPEN)
    // INSTALL sits right after OPEN, so every later label moves down by one for installable files.
    if (ApkInstaller.installable(t.name, t.mime)) add(INSTALL)
    add(TO_PC)
    add(NEARBY)
    add(SHARE)
    add(VAULT)
    add(DELETE)
  }

  /**
   * The long-press row menu: the sheet actions verbatim, then Select and the
   * file-only extras (Rename only when [canRename]).
   */
  fun forLongPress(t: Target, canRename: Boolean): List<String> =
    forSheet(t) + buildList {
      // The sheet entries come first and unchanged, so each keeps the same position in both menus.
      add(SELECT)
      if (canRename) add(RENAME)
      // Entries with isContent set stop at Select and Rename and get none of the extras below, not
      // even Props.
      if (!t.isContent) {
        if (Archives.canExtract(t.name)) add(EXTRACT)
        // Text, PDF, EPUB and comic files can be opened with a reader.
        val hasReader = TextFiles.isText(t.name) || t.name.endsWith(".pdf", true) ||
          Readers.isEpub(t.name) || Readers.isComic(t.name)
        if (hasReader) add(OPEN_WITH)
        if (Converter.canConvert(t.name)) add(CONVERT)
        add(PROPS)
      }
    }
}
