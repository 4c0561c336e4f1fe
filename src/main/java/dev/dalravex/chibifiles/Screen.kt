/*
 * Defines the closed set of navigation destinations: screens without input are singleton objects,
 * while screens that need input carry it as data class properties. Because the class is sealed, a
 * when over Screen can cover every case without an else branch, and two destinations of the same
 * kind with equal arguments compare equal.
 */
package dev.dalravex.chibifiles

/** Simple type-safe navigation with internal arguments. */
sealed class Screen {
    data object Home : Screen()
    data object AppPerms : Screen()
    data object Photos : Screen()
    data class Media(val kind: MediaKind, val title: String) : Screen()
    data object Apps : Screen()
    /**
     * title defaults to an empty string, so Browser(path) equals Browser(path, "").
     */
    data class Browser(val path: String, val title: String = "") : Screen()
    data object Search : Screen()
    data object Favorites : Screen()
    data object Trash : Screen()
    data object Settings : Screen()
    data class PhotoViewer(val startIndex: Int) : Screen()
    data class VideoPlayer(val uri: String, val title: String) : Screen()
    data class AudioPlayer(val uri: String, val title: String) : Screen()
    data class Pdf(val path: String) : Screen()
    data class Epub(val path: String) : Screen()
    data object Nearby : Screen()
    data class Comic(val path: String) : Screen()
    data class Props(val path: String) : Screen()
    data class Convert(val paths: List<String>) : Screen()
    data object UndoHistory : Screen()
    data object WifiShare : Screen()
    data object Analyze : Screen()
    data object Scan : Screen()
    data object Qr : Screen()
    data object Cleaner : Screen()
    data object Vault : Screen()
    data class TextEdit(val path: String) : Screen()
    data object Permission : Screen()
}
