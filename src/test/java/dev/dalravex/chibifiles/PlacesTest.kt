/*
 * Drives the main activity's places screens under Robolectric, with external storage as a scratch
 * root. Each test writes files there, acts through test tags or the view model, then checks the
 * file system, the trash database or the screen stack. Before every test, start() turns on full
 * storage access and passes the consent screen; end() clears that shared switch again. The helpers
 * make files with their folders, open home tiles after scrolling the grid to them, and wait up to
 * ten seconds for an exact count of tagged nodes.
 */
package dev.dalravex.chibifiles

import android.os.Environment
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlacesTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the activity rule launches the
     * activity.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    /**
     * Re-read on each use from the current activity's ViewModel store, so it is the same instance
     * the screens use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    private val root get() = Environment.getExternalStorageDirectory()

    @Before fun start() {
        // A static switch, so end() must reset it or it would leak into later test classes.
        StorageAccess.forceFullAccess = true
        rule.onNodeWithTag("consentContinue").performClick()
        rule.waitForIdle()
    }
    @After fun end() { StorageAccess.forceFullAccess = null }

    /**
     * Makes parent folders first; the content defaults to "x".
     */
    private fun file(rel: String, text: String = "x") = File(root, rel).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun tile(id: String) {
        // The tile may lie outside the lazy grid's composed area, so the grid is scrolled to it
        // before the click.
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag("tile_$id"))
        rule.onNodeWithTag("tile_$id").performClick()
        rule.waitForIdle()
    }
    /**
     * Waits for exactly n nodes, so n = 0 waits for the tag to vanish; it fails after ten seconds.
     */
    private fun waitTag(tag: String, n: Int = 1) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().size == n }

    @Test
    fun trashRestoresOnePurgesAnotherAndEmpties() {
        val (a, b, c) = listOf("a.txt", "b.txt", "c.txt").map { file("T/$it") }
        // Keeps each entry's trashPath so the test can later check the copy inside the trash, not
        // only the original path.
        val slots = runBlocking { listOf(a, b, c).map { TrashStore.moveToTrash(rule.activity, it.path).getOrThrow().trashPath } }
        tile("trash")
        waitTag("trashItem", 3)
        rule.onNodeWithTag("restore_a.txt").performClick()
        waitTag("trashItem", 2)
        assertTrue(a.exists())
        rule.onNodeWithTag("purge_b.txt").performClick()
        waitTag("trashItem", 1)
        // A purge must leave neither the original path nor its trash copy slots[1].
        assertFalse(b.exists() || File(slots[1]).exists())
        rule.onNodeWithTag("trashClear").performClick()
        // Clearing asks for confirmation first; trashClearOk confirms.
        rule.onNodeWithTag("trashClearOk").performClick()
        waitTag("trashItem", 0)
        assertFalse(c.exists() || File(slots[2]).exists())
    }

    @Test
    fun autocleanPurgesOnlyEntriesOlderThanTheKeptDays() {
        val ctx = rule.activity
        val old = runBlocking {
            val old = TrashStore.moveToTrash(ctx, file("old.txt").path).getOrThrow()
            // The fresh entry is deleted and inserted again with id 0 and a deletedAt 8 days back
            // (8 × 86,400,000 ms). With 7 kept days it is then the only entry old enough to purge.
            AppDb.get(ctx).trash().delete(old.id)
            AppDb.get(ctx).trash().insert(old.copy(id = 0, deletedAt = System.currentTimeMillis() - 8 * 86_400_000L))
            TrashStore.moveToTrash(ctx, file("new.txt").path).getOrThrow()
            old
        }
        // The kept days come from the settings; the default 30 would keep the 8-day-old entry.
        rule.runOnIdle { vm.applyTrashDays(7) }
        // The synchronous executor runs enqueued work on the calling thread, so the autoclean
        // worker can finish while the test waits.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        FileOpWorker.scheduleAutoclean(ctx)
        // Passes only when the trash table holds exactly the one entry named new.txt.
        rule.waitUntil(10_000) { runBlocking { AppDb.get(ctx).trash().all().map { it.name } } == listOf("new.txt") }
        assertFalse(File(old.trashPath).exists())
    }

    @Test
    fun undoesARenameThenAMove() {
        val x = file("D1/x.txt")
        // The move is logged by hand, while the rename goes through the view model. The test then
        // expects two undo rows, undo_0 and undo_1.
        val np = FileOps.move(x.path, File(root, "D2").path).getOrThrow()
        UndoLog.record(rule.activity, UndoType.MOVE, listOf(UndoItem(x.path, np)))
        val y = file("y.txt")
        assertTrue(vm.renameFile(y.path, "z.txt").isSuccess)
        tile("undo")
        waitTag("undo_1")
        // Row 0 is the newest entry, the rename: undoing it brings y.txt back and removes z.txt.
        // Row 0 then becomes the move.
        rule.onNodeWithTag("undo_0").performClick()
        rule.waitUntil(10_000) { y.exists() }
        assertFalse(File(root, "z.txt").exists())
        waitTag("undo_1", 0)
        rule.onNodeWithTag("undo_0").performClick()
        rule.waitUntil(10_000) { x.exists() }
        assertFalse(File(np).exists())
        waitTag("undo_0", 0)
    }

    @Test
    fun searchFindsANameInASubfolderAndReportsNone() {
        file("Docs/sub/needle_report.txt")
        file("Docs/other.txt")
        rule.onNodeWithTag("homeSearch").performClick()
        rule.onNodeWithTag("searchField").performTextInput("NEEDLE")
        waitTag("searchParent")
        // The parent folder is shown relative to the storage root. The upper-case query matching
        // needle_report.txt means the match ignores case.
        rule.onNodeWithTag("searchParent").assertTextEquals("/Docs/sub")
        rule.onNodeWithText("needle_report.txt").assertExists()
        // A term that matches nothing should show searchNone and no result rows.
        rule.onNodeWithTag("searchField").performTextReplacement("haystack")
        waitTag("searchNone")
        assertEquals(0, rule.onAllNodesWithTag("searchParent").fetchSemanticsNodes().size)
    }

    @Test
    fun favoriteAddedReopenedAndRemoved() {
        val dir = File(root, "Fav").apply { mkdirs() }
        val note = file("Fav/n.txt", "hi")
        tile("storage")
        rule.onNodeWithTag("file_Fav").performClick()
        rule.onNodeWithTag("favStar").performClick()
        // The star is on the Fav folder's screen, so the favorite saved is the folder's path.
        rule.waitUntil(10_000) { vm.feat.favorites.any { it.path == dir.path } }
        rule.onNodeWithTag("file_n.txt").performClick()
        rule.waitForIdle()
        // back() is repeated on the UI thread until Home is on top, whatever depth opening the
        // file left.
        rule.runOnUiThread { while (vm.top != Screen.Home) vm.back() }
        // Home is expected to list n.txt exactly once. Clicking it must open the editor; clicking
        // Fav must reopen the browser at the folder.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("n.txt")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("n.txt").performClick()
        rule.waitForIdle()
        assertEquals(Screen.TextEdit(note.path), vm.top)
        rule.runOnUiThread { vm.back() }
        rule.onNodeWithText("Fav").performClick()
        rule.waitForIdle()
        assertEquals(Screen.Browser(dir.path, "Fav"), vm.top)
        rule.runOnUiThread { vm.back() }
        tile("favorites")
        rule.onNodeWithTag("favorites").assertExists()
        // The node with this content description removes the favorite. The test then waits for an
        // empty list and the s_121 text.
        rule.onNodeWithContentDescription(T.s(R.string.s_123)).performClick()
        rule.waitUntil(10_000) { vm.feat.favorites.isEmpty() }
        rule.onNodeWithText(T.s(R.string.s_121)).assertExists()
    }

    @Test
    fun checksumsOfAKnownFile() {
        val f = file("abc.txt", "abc")
        rule.runOnUiThread { vm.go(Screen.Props(f.path)) }
        // Expected digests of the three-byte content "abc". Each round selects an algorithm, asks
        // for its sum and waits until one sumValue node shows that value.
        mapOf("MD5" to "900150983cd24fb0d6963f7d28e17f72", "SHA-1" to "a9993e364706816aba3e25717850c26c9cd0d89d",
            "SHA-256" to "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad").forEach { (algo, sum) ->
            rule.onNodeWithTag("algo_$algo").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            rule.onNodeWithTag("sumBtn").performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("sumValue") and hasText(sum)).fetchSemanticsNodes().size == 1 }
        }
        rule.onNodeWithText(T.s(R.string.btn_copy)).performScrollTo().performClick()
        // Copying is expected to report s_426 with the last algorithm chosen, SHA-256.
        assertEquals(T.s(R.string.s_426, "SHA-256"), vm.message)
        // The pasted text has an algorithm label and an upper-case digest, and s_428 is still
        // expected. The comparison must therefore accept that form against the lower-case sum.
        rule.onNodeWithTag("sumCmp").performScrollTo().performTextInput("SHA-256: BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD")
        rule.onNodeWithTag("sumResult").assertTextEquals(T.s(R.string.s_428))
    }

    @Test
    fun cancelledChecksumNeverFillsIn() {
        val sum = mutableStateOf<String?>(null)
        // Calls runChecksum directly with a false boolean state and zero progress. Neither the sum
        // state nor the view model's message may be filled in.
        runBlocking { runChecksum(file("c.bin", "data"), "MD5", mutableStateOf(false), mutableFloatStateOf(0f), sum, vm) }
        assertNull(sum.value)
        assertNull(vm.message)
    }

    @Test
    fun editorSavesAndAsksBeforeLeavingUnsaved() {
        val f = file("note.txt", "hello")
        // Navigation changes Compose state, so it runs on the UI thread.
        rule.runOnUiThread { vm.go(Screen.TextEdit(f.path)) }
        waitTag("textField")
        rule.onNodeWithTag("textField").performTextReplacement("hello world")
        rule.onNodeWithTag("textSave").performClick()
        rule.waitUntil(10_000) { f.readText() == "hello world" }
        rule.onNodeWithTag("textField").performTextReplacement("second")
        rule.waitForIdle()
        // After unsaved edits, back should bring up a prompt; textLeaveSave saves and leaves. The
        // wait needs both the new text on disk and Home on top.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("textLeaveSave").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { f.readText() == "second" && vm.top == Screen.Home }
    }

    @Test
    fun largeFileOpensReadOnlyAndIsNeverWritten() {
        // 500,000 five-byte lines make 2,500,000 bytes. That is large enough for the editor to
        // show the s_070 note and no save button.
        val f = File(root, "big.log").apply { writeText("line\n".repeat(500_000)) }
        val before = f.length()
        rule.runOnUiThread { vm.go(Screen.TextEdit(f.path)) }
        waitTag("textNote")
        rule.onNodeWithTag("textNote").assertTextEquals(T.s(R.string.s_070))
        assertEquals(0, rule.onAllNodesWithTag("textSave").fetchSemanticsNodes().size)
        // With a read-only file, back is expected to go straight to Home without a prompt, and the
        // file length must not change.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(Screen.Home, vm.top)
        assertEquals(before, f.length())
    }
}
