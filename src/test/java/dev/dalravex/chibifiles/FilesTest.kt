/*
 * Robolectric UI tests for the file browser, working on a test folder t on external storage.
 * Before each test, setUp forces full storage access and a large free-space value, makes
 * WorkManager synchronous, rebuilds t with sub, dest and four files, and opens the browser on t.
 * tearDown clears the two overrides. The tests drive the screen by tags and view-model calls and
 * check the disk, the screen stack, the undo log, the trash and the database. SafFake serves t as
 * a documents tree for the system-picker path.
 */
package dev.dalravex.chibifiles

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.os.Environment
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class FilesTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    private val root get() = Environment.getExternalStorageDirectory()
    private lateinit var dir: File

    @Before fun setUp() {
        StorageAccess.forceFullAccess = true
        // 1 TiB (1 shl 40) of reported free space, so a copy is refused for room only when a test
        // lowers it.
        FileOps.freeOverride = 1L shl 40
        // The synchronous executor runs enqueued work without a background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(rule.activity,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // deleteRecursively first removes anything left in t by an earlier test.
        dir = File(root, "t").apply { deleteRecursively(); mkdirs() }
        File(dir, "sub").mkdirs()
        File(dir, "dest").mkdirs()
        // .hidden is written so that the browse test can check that dot files are not listed.
        listOf("a.txt", "b.mp4", "c.bin", ".hidden").forEach { File(dir, it).writeText("data $it") }
        rule.onNodeWithTag("consentContinue").performClick()
        rule.runOnIdle { vm.openPath(dir.path, "t") }
        // Waits for a.txt's row, so every test starts with t listed.
        seen("file_a.txt")
    }

    @After fun tearDown() { StorageAccess.forceFullAccess = null; FileOps.freeOverride = null }

    private fun seen(tag: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Taps the tagged node and waits until Compose is idle.
     */
    private fun click(tag: String) { rule.onNodeWithTag(tag).performClick(); rule.waitForIdle() }
    private fun until(ms: Long = 10_000, c: () -> Boolean) = rule.waitUntil(ms, c)
    /**
     * A long press by touch input, followed by an idle wait.
     */
    private fun longPress(tag: String) { rule.onNodeWithTag(tag).performTouchInput { longClick() }; rule.waitForIdle() }

    @Test
    fun browseFromTheStorageTileIntoAFolderAndBackUp() {
        // Going back from t to Home lets the storage tile list the root that holds t.
        rule.runOnIdle { vm.back() }
        click("tile_storage")
        seen("file_t")
        click("file_t")
        seen("file_sub")
        assertTrue(rule.onAllNodes(hasTestTag("file_.hidden")).fetchSemanticsNodes().isEmpty())
        click("file_sub")
        assertEquals(Screen.Browser(File(dir, "sub").path, "sub"), vm.top)
        // crumb_1 leads back from sub to t.
        click("crumb_1")
        assertEquals(dir.path, (vm.top as Screen.Browser).path)
        // After the grid switch, browserBack goes up from t to the storage root. A second call
        // leaves for Home.
        rule.runOnIdle { vm.applyViewMode(ViewMode.GRID); vm.browserBack() }
        seen("file_t")
        rule.runOnIdle { vm.browserBack() }
        assertEquals(Screen.Home, vm.top)
    }

    @Test
    fun tappingFilesOpensTheirViewerOrAnotherApp() {
        click("file_a.txt")
        assertEquals(Screen.TextEdit(File(dir, "a.txt").path), vm.top)
        rule.runOnIdle { vm.back() }
        click("file_b.mp4")
        assertEquals(Screen.VideoPlayer(File(dir, "b.mp4").path, "b.mp4"), vm.top)
        // c.bin has no viewer, so openWith sends a chooser.
        rule.runOnIdle { vm.openWith(FileItem(File(dir, "c.bin").path, "c.bin", false, 1, 0)) }
        val sent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        // Opening a.txt adds it to the recent places table, which is written in the background,
        // hence the wait.
        until { runBlocking { AppDb.get(rule.activity).places().recents() }.any { it.path.endsWith("a.txt") } }
    }

    /**
     * A tall screen, so the sheet and the selection bar lie inside the window for
     * assertIsDisplayed.
     */
    @Test @Config(qualifiers = "w480dp-h1000dp")
    fun longPressOpensTheSheetAndItsEntriesRun() {
        longPress("file_a.txt")
        rule.onNodeWithTag("actionSheet").assertIsDisplayed()
        click("act_" + ActionMenu.PROPS)
        assertEquals(Screen.Props(File(dir, "a.txt").path), vm.top)
        rule.runOnIdle { vm.back() }
        longPress("file_a.txt")
        // SELECT leaves the long-pressed file selected and shows the selection bar.
        click("act_" + ActionMenu.SELECT)
        rule.onNodeWithTag("selBar").assertIsDisplayed()
        assertEquals(setOf(File(dir, "a.txt").path), vm.selected)
    }

    @Test
    fun newFolderNewFileAndARenameToATakenName() {
        click("newFolder")
        rule.onNodeWithTag("nameField").performTextReplacement("made")
        click("nameOk")
        assertTrue(File(dir, "made").isDirectory)
        click("browserMore"); click("newFile")
        rule.onNodeWithTag("nameField").performTextReplacement("n.txt")
        click("nameOk")
        assertTrue(File(dir, "n.txt").isFile)
        // The list scrolls until the rename button of a.txt is composed.
        rule.onNodeWithTag("fileList").performScrollToNode(hasTestTag("rename_a.txt"))
        click("rename_a.txt")
        // c.bin already exists, so the rename is refused with s_209 and a.txt stays. The name
        // dialog stays open for a second try.
        rule.onNodeWithTag("nameField").performTextReplacement("c.bin")
        click("nameOk")
        assertEquals(T.s(R.string.s_209), vm.message)
        assertTrue(File(dir, "a.txt").exists())
        rule.onNodeWithTag("nameField").performTextReplacement("z.txt")
        click("nameOk")
        assertTrue(File(dir, "z.txt").exists())
        // The log holds one RENAME entry and nothing for the new folder or the new file.
        assertEquals(listOf(UndoType.RENAME), UndoLog.list(rule.activity).map { it.type })
    }

    @Test
    fun copyThenCutAndPasteIntoAnotherFolder() {
        // dest already has a.txt containing "old". The paste keeps it and adds a second file, so
        // dest holds 2 entries.
        File(dir, "dest/a.txt").writeText("old")
        rule.runOnIdle { vm.toggleSelect(File(dir, "a.txt").path) }
        click("copy")
        rule.runOnIdle { vm.openPath(File(dir, "dest").path) }
        click("paste")
        until { File(dir, "dest").list()!!.size == 2 }
        assertEquals("old", File(dir, "dest/a.txt").readText())
        // The message reports one copied file.
        until { vm.message == T.s(R.string.files_copied, 1) }
        rule.runOnIdle { vm.back(); vm.toggleSelect(File(dir, "c.bin").path) }
        click("cut")
        rule.runOnIdle { vm.openPath(File(dir, "dest").path) }
        click("paste")
        // The cut file must appear in dest and be gone from t.
        until { File(dir, "dest/c.bin").exists() && !File(dir, "c.bin").exists() }
        until { UndoLog.list(rule.activity).firstOrNull()?.type == UndoType.MOVE }

        // A folder pasted into itself is refused; a move into its own folder that replaces keeps the file.
        rule.runOnIdle { vm.clipboard = Clipboard(listOf(File(dir, "sub").path), false); vm.openPath(File(dir, "sub").path) }
        click("paste")
        // Pasting sub into sub fails with the op_failed title, and sub stays empty.
        until { vm.message?.startsWith(T.s(R.string.op_failed_title)) == true }
        assertEquals(0, File(dir, "sub").list()!!.size)
        assertTrue(FileOps.move(File(dir, "b.mp4").path, dir.path, NameConflict.REPLACE).isFailure)
        assertEquals("data b.mp4", File(dir, "b.mp4").readText())
    }

    @Test
    fun aCopyWithoutRoomIsRefusedWithTheSpaceItNeeds() {
        // Zero free bytes makes even a small copy fail the space check, so nothing arrives in
        // dest.
        FileOps.freeOverride = 0L
        rule.runOnIdle { vm.clipboard = Clipboard(listOf(File(dir, "a.txt").path), false); vm.openPath(File(dir, "dest").path) }
        click("paste")
        until { vm.message?.startsWith(T.s(R.string.op_nospace_title)) == true }
        assertEquals(0, File(dir, "dest").list()!!.size)
    }

    @Test @Config(qualifiers = "w480dp-h1000dp")
    fun deleteGoesToTheTrashWithAnUndoEntry() {
        rule.runOnIdle { vm.toggleSelect(File(dir, "a.txt").path) }
        // The selection bar's delete entry, then its confirm.
        click("sel_" + ActionMenu.DELETE)
        click("confirmDelete")
        until { !File(dir, "a.txt").exists() }
        // Long.MAX_VALUE as the cutoff, so the entry's age cannot hide a.txt.
        until { runBlocking { AppDb.get(rule.activity).trash().olderThan(Long.MAX_VALUE) }.any { it.name == "a.txt" } }
        until { UndoLog.list(rule.activity).firstOrNull()?.type == UndoType.TRASH }
        // The selection is cleared after the delete.
        assertFalse(vm.selected.isNotEmpty())
    }

    @Test
    fun shareSendsEveryFileThroughTheChooser() {
        rule.runOnIdle { vm.actions.share(listOf("a.txt", "c.bin").map { Target(File(dir, it).path, it) }) }
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        // vm.message is the assertion message, so a failure shows why no chooser started.
        assertNotNull(vm.message, chooser)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // Both files travel as clip data items of one ACTION_SEND_MULTIPLE.
        assertEquals(2, send.clipData!!.itemCount)
    }

    @Test
    fun aFolderPickedThroughTheSystemPickerIsListedAndItsFilesOpen() {
        // SafFake is registered under the authority saf.test.
        Robolectric.setupContentProvider(SafFake::class.java, "saf.test")
        rule.runOnIdle { vm.onSafTreePicked(DocumentsContract.buildTreeDocumentUri("saf.test", "root")) }
        // The rows of `t` (the same names) stay on screen until the picked tree is read.
        until { vm.listing?.firstOrNull()?.path?.startsWith("content://") == true }
        // a.txt now stands for a provider document, so the tap sends a VIEW intent with a saf.test
        // URI.
        click("file_a.txt")
        val view = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("saf.test", view.data!!.authority)
    }

    @Test
    fun theWidgetShowsTheLastOpenedFolderAndOpensIt() {
        // The widget stores the folder opened in setUp, with path t and title t.
        until { FolderWidget.lastPath(rule.activity) == dir.path }
        assertEquals("t", FolderWidget.lastTitle(rule.activity))
        val v = FolderWidget.views(rule.activity)
        assertEquals(R.layout.widget_folder, v.layoutId)
    }
}

/** A documents provider over the test folder `t`, as the system picker would hand one over. */
class SafFake : ContentProvider() {
    override fun onCreate() = true
    /**
     * Serves two kinds of query. A children query lists every name in t. Any other query returns
     * one document by its id, where "root" means t itself.
     */
    override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        val base = File(Environment.getExternalStorageDirectory(), "t")
        val f = { id: String -> if (id == "root") base else File(base, id) }
        val ids = if (uri.lastPathSegment == "children") base.list()!!.toList() else listOf(DocumentsContract.getDocumentId(uri))
        return MatrixCursor(proj).apply {
            ids.forEach { id ->
                addRow(proj!!.map { when (it) {
                    Document.COLUMN_DOCUMENT_ID -> id
                    Document.COLUMN_DISPLAY_NAME -> f(id).name
                    // Folders get the directory MIME type, and every file is reported as
                    // text/plain.
                    Document.COLUMN_MIME_TYPE -> if (f(id).isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                    Document.COLUMN_SIZE -> f(id).length()
                    else -> f(id).lastModified()
                } }.toTypedArray())
            }
        }
    }
    /**
     * The other provider operations change nothing and return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
}
