/*
 * Runs the media screens against a fake MediaStore provider that keeps every row in one in-memory
 * SQLite table and writes a one-byte file for each row under external storage. Each test first
 * adds rows through TestMedia, then opens a home tile and drives the screens through test tags, or
 * calls AppVm directly, and checks both the UI and the table. FreshApp must run before the
 * activity rule so that the activity gets a fresh view model and database. The provider is
 * registered in @Before, which runs inside the rules and so after launch; rows are only read once
 * a tile is opened.
 */
package dev.dalravex.chibifiles

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The system's MediaStore for the tests: one table of rows by media type, the trash, and the system's
 *  trash/delete requests, which it carries out as if the user had agreed. */
class TestMedia : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) opens a database in memory, so each provider instance starts
     * with an empty table. is_trashed defaults to 0, so rows inserted without it count as live.
     */
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, bucket_display_name TEXT, datetaken INTEGER," +
            " date_modified INTEGER, _size INTEGER, width INTEGER, height INTEGER, mime_type TEXT, relative_path TEXT, _data TEXT," +
            " duration INTEGER, media_type INTEGER, date_expires INTEGER, is_trashed INTEGER DEFAULT 0)")
    }
    override fun onCreate() = true
    private fun where(u: Uri, trashed: Int): String {
        val type = mapOf("images" to 1, "audio" to 2, "video" to 3)[u.pathSegments.getOrNull(1)]
        return "is_trashed = $trashed" + (type?.let { " AND media_type = $it" } ?: "") +
            (u.lastPathSegment?.toLongOrNull()?.let { " AND _id = $it" } ?: "")
    }
    override fun query(u: Uri, p: Array<String>?, a: Bundle?, c: CancellationSignal?): Cursor {
        // Only MATCH_ONLY selects trashed rows. Any other value, or no bundle at all, returns only
        // live rows.
        val trashed = if (a?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED) == MediaStore.MATCH_ONLY) 1 else 0
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the is_trashed and type filters.
        val sel = a?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)?.let { " AND ($it)" } ?: ""
        return db.query("files", p, where(u, trashed) + sel, a?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
            null, null, a?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER))
    }
    /**
     * The older overload packs its selection and arguments into a Bundle and hands them to the
     * Bundle query.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        query(u, p, Bundle().apply { putString(ContentResolver.QUERY_ARG_SQL_SELECTION, s); putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, a) }, null)
    /**
     * The returned URI is the given one with the new row id appended.
     */
    override fun insert(u: Uri, v: ContentValues?) = ContentUris.withAppendedId(u, db.insert("files", null, v))
    /**
     * Ignores the caller's selection. It removes the live rows that the URI's type and id pick
     * out.
     */
    override fun delete(u: Uri, s: String?, a: Array<String>?) = db.delete("files", where(u, 0), null)
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun getType(u: Uri): String? = null
    /**
     * Every clip item's URI ends in a row id. A delete request removes those rows. Any other call
     * applies the extras' ContentValues to them, which is how a trash or restore request changes
     * is_trashed. The result carries an empty PendingIntent under EXTRA_RESULT.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION") val clip = extras!!.getParcelable<ClipData>("clip_data")!!
        @Suppress("DEPRECATION") val v = extras.getParcelable<ContentValues>(MediaStore.EXTRA_CONTENT_VALUES)
        (0 until clip.itemCount).forEach { i ->
            val id = "_id = ${clip.getItemAt(i).uri.lastPathSegment}"
            if (method == MediaStore.CREATE_DELETE_REQUEST_CALL) db.delete("files", id, null) else db.update("files", v, id, null)
        }
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)) }
    }

    /** A row of [type] (1 image, 2 audio, 3 video, 0 other) with its file under storage/[dir]; its id. */
    fun add(name: String, type: Int, mime: String, dir: String = "Pictures", bucket: String = "Camera", takenMs: Long = 0, trashed: Int = 0): Long {
        // Writes the file under the external storage directory so that the app finds a real file
        // at the row's path.
        File(Environment.getExternalStorageDirectory(), dir).apply { mkdirs() }.resolve(name).writeText("x")
        val now = System.currentTimeMillis()
        return db.insert("files", null, ContentValues().apply {
            // datetaken falls back to now when takenMs is 0 or negative. date_modified and
            // date_expires are in seconds, and date_expires is one day ahead.
            put("_display_name", name); put("bucket_display_name", bucket); put("datetaken", takenMs.takeIf { it > 0 } ?: now)
            put("date_modified", now / 1000); put("_size", 1L); put("mime_type", mime); put("relative_path", "$dir/")
            // A duration of 61_000 ms is what the video list shows as "1:01".
            put("duration", 61_000L); put("media_type", type); put("is_trashed", trashed); put("date_expires", now / 1000 + 86_400)
        })
    }
    /**
     * Returns -1 when the row is gone, so callers can tell a deleted row from a trashed one (1) or
     * a live one (0).
     */
    fun trashed(id: Long) = db.rawQuery("SELECT is_trashed FROM files WHERE _id = $id", null).use { if (it.moveToFirst()) it.getInt(0) else -1 }
}

@RunWith(AndroidJUnit4::class)
class MediaTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    /**
     * Read from the activity's ViewModelProvider on each use, so it always matches the running
     * activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    private lateinit var media: TestMedia

    @Before fun setUp() { media = Robolectric.setupContentProvider(TestMedia::class.java, MediaStore.AUTHORITY) }

    /**
     * Consent has to be given before the home grid can be used. The tile is scrolled into view
     * first because the grid may not have composed it yet.
     */
    private fun openTile(id: String) {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag("tile_$id"))
        rule.onNodeWithTag("tile_$id").performClick()
        rule.waitForIdle()
    }
    /**
     * Polls the semantics tree for up to 5 s, since the rows are loaded off the main thread.
     */
    private fun waitFor(tag: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun photosByDayAndByAlbum() {
        val day = 1_700_000_000_000L
        val a = media.add("a.jpg", 1, "image/jpeg", takenMs = day)
        // Three days earlier and in another bucket, so b falls under its own date header and its
        // own album.
        val b = media.add("b.jpg", 1, "image/jpeg", bucket = "Trips", takenMs = day - 3 * 86_400_000L)
        openTile("photos")
        waitFor("photo_$a")
        rule.onNodeWithText(formatDate(day)).assertIsDisplayed()
        rule.onNodeWithText(formatDate(day - 3 * 86_400_000L)).assertIsDisplayed()
        rule.onNodeWithTag("photosAlbums").performClick()
        rule.onNodeWithTag("album_Trips").performClick()
        rule.onNodeWithTag("photo_$b").assertIsDisplayed()
        // With the "Trips" album open, the photo from "Camera" must not be composed.
        assertTrue(rule.onAllNodes(hasTestTag("photo_$a")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun viewerZoomsThenSwipesToTheNextPhoto() {
        // Taken later than b, so a is listed first and opens as page 0.
        val a = media.add("a.jpg", 1, "image/jpeg", takenMs = 2_000_000L)
        media.add("b.jpg", 1, "image/jpeg", takenMs = 1_000_000L)
        openTile("photos")
        waitFor("photo_$a")
        rule.onNodeWithTag("photo_$a").performClick()
        rule.waitForIdle()
        assertEquals(Screen.PhotoViewer(0), vm.top)
        rule.onNodeWithTag("photoPage_0").performTouchInput { doubleClick() }
        rule.onNodeWithTag("photoPager").performTouchInput { swipeLeft() }
        rule.waitForIdle()
        rule.onNodeWithText("a.jpg").assertIsDisplayed()     // zoomed in, the drag pans the photo
        // A second double tap undoes the zoom, so the next swipe changes page.
        rule.onNodeWithTag("photoPage_0").performTouchInput { doubleClick() }
        rule.onNodeWithTag("photoPager").performTouchInput { swipeLeft() }
        rule.waitForIdle()
        rule.onNodeWithText("b.jpg").assertIsDisplayed()
    }

    @Test
    fun mediaListsShowTheirKindAndOpenIt() {
        val v = media.add("clip.mp4", 3, "video/mp4", dir = "Movies")
        val d = media.add("notes.pdf", 0, "application/pdf", dir = "Documents")
        openTile("video")
        waitFor("video_$v")
        // 61_000 ms from TestMedia.add, shown as minutes and seconds.
        rule.onNodeWithText("1:01").assertIsDisplayed()
        // A media_type 0 row must not appear in the video list.
        assertTrue(rule.onAllNodes(hasText("notes.pdf")).fetchSemanticsNodes().isEmpty())
        rule.runOnIdle { vm.back() }
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag("tile_docs"))
        rule.onNodeWithTag("tile_docs").performClick()
        waitFor("media_$d")
        rule.onNodeWithTag("media_$d").performClick()
        // Opening a document starts a chooser instead of an in-app viewer.
        val sent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
    }

    @Test
    fun playersShowTheirControlsAndReleaseOnLeaving() {
        val v = media.add("clip.mp4", 3, "video/mp4", dir = "Movies")
        val s = media.add("song.mp3", 2, "audio/mpeg", dir = "Music")
        openTile("video")
        waitFor("video_$v")
        rule.onNodeWithTag("video_$v").performClick()
        rule.onNodeWithTag("videoPlayer").assertIsDisplayed()
        // Taken before leaving the screen, so release can be checked on the same instance
        // afterwards.
        val player = findPlayerView(rule.activity.window.decorView)!!.player as ExoPlayer
        rule.runOnIdle { vm.back() }
        rule.waitForIdle()
        assertTrue(player.isReleased)
        // The first back leaves the player and the second leaves the list, which returns to the
        // home grid.
        rule.runOnIdle { vm.back() }
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag("tile_audio"))
        rule.onNodeWithTag("tile_audio").performClick()
        waitFor("audio_$s")
        rule.onNodeWithTag("audio_$s").performClick()
        rule.onNodeWithTag("audioPlayPause").assertIsDisplayed().performClick()
        rule.runOnIdle { vm.back() }
        // Back from the audio player lands on its list rather than on home.
        assertTrue(vm.top is Screen.Media)
    }

    /**
     * Depth-first search of the view tree, returning the first PlayerView found, or null if there
     * is none.
     */
    private fun findPlayerView(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPlayerView(g.getChildAt(it)) } }

    @Test
    fun deletesWithAndWithoutAllFilesAccess() {
        val a = media.add("a.jpg", 1, "image/jpeg")
        val b = media.add("b.jpg", 1, "image/jpeg")
        val file = File(Environment.getExternalStorageDirectory(), "Pictures/a.jpg")
        // With full access forced on, a delete that is not permanent still removes both the row
        // and the file, which is why trashed(a) turns to -1.
        StorageAccess.forceFullAccess = true
        try {
            val e = MediaRepo.media(rule.activity, MediaKind.RECENT).first { it.id == a }
            assertEquals(file.path, e.path)
            rule.runOnIdle { vm.actions.deleteMedia(listOf(Target.of(e)), permanent = false) {} }
            rule.waitUntil(5_000) { media.trashed(a) == -1 }
            assertFalse(file.exists())
            // Without full access, the viewer's delete goes through the system trash request, and
            // the row stays with is_trashed 1.
            StorageAccess.forceFullAccess = false
            openTile("photos")
            waitFor("photo_$b")
            rule.onNodeWithTag("photo_$b").performClick()
            rule.onNodeWithTag("photoDelete").performClick()
            rule.waitUntil(5_000) { vm.photos.isEmpty() }
            assertEquals(1, media.trashed(b))
            // Deleting the only photo left also closes the viewer.
            assertFalse(vm.top is Screen.PhotoViewer)
        } finally { StorageAccess.forceFullAccess = null }
    }

    @Test
    fun aTrashedItemIsRestored() {
        // Added already trashed, so only a MATCH_ONLY query finds it.
        val a = media.add("a.jpg", 1, "image/jpeg", trashed = 1)
        rule.onNodeWithTag("consentContinue").performClick()
        rule.runOnIdle { vm.loadMediaTrash() }
        rule.waitUntil(5_000) { vm.mediaTrash.size == 1 }
        rule.runOnIdle { vm.restore(vm.mediaTrash.single()) }
        rule.waitUntil(5_000) { vm.mediaTrash.isEmpty() }
        // Restore goes through call(), which sets is_trashed back to 0.
        assertEquals(0, media.trashed(a))
    }
}
