/*
 * Drives the settings screen through Compose test tags under Robolectric and checks each effect
 * away from the UI: view model fields, stored preferences, files on disk, the trash database,
 * queued WorkManager jobs and the crash log. FreshApp runs before the activity rule (order 0, then
 * 1). Every test taps past the consent screen first, either directly or through openSettings.
 * Tests that change StorageAccess.forceFullAccess or Telemetry.url restore them in a finally
 * block, so later tests start from the defaults.
 */
package dev.dalravex.chibifiles

import android.os.Environment
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en")
class SettingsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    /**
     * A getter, not a stored value: each use looks the AppVm up from whatever activity the rule
     * holds at that moment.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]

    /**
     * The path is consent, then the home overflow menu, then its Settings entry; waitForIdle lets
     * the navigation settle before settings tags are looked up.
     */
    private fun openSettings() {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("homeMore").performClick()
        rule.onNodeWithTag("menuSettings").performClick()
        rule.waitForIdle()
    }

    /**
     * An item of the lazy settings list that is off screen has no node to click, so the list is
     * first scrolled until the tagged node is composed.
     */
    private fun tap(tag: String) {
        rule.onNodeWithTag("settingsList").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    @Test
    fun eachSettingTakesEffectAndSurvivesARestart() {
        // Full access is forced so openPath can list the folder instead of diverting to the
        // permission screen.
        StorageAccess.forceFullAccess = true
        try {
            val dir = File(Environment.getExternalStorageDirectory(), "set").apply { mkdirs() }
            // The three files have sizes of 100, 1 and 0 bytes, and one of them is hidden by its
            // leading dot, so both the hidden switch and the size sort show in the listing.
            File(dir, "big.txt").writeText("x".repeat(100)); File(dir, "a.txt").writeText("x"); File(dir, ".h").writeText("")
            openSettings()
            // Each tag is one setting's control: dark theme, grid view, show hidden, tap menu and
            // a 60-day trash period.
            listOf("theme_DARK", "view_grid", "hiddenSwitch", "tapMenuSwitch", "trashDays_60").forEach(::tap)
            // The size sort option is reached by its visible text rather than by a tag.
            rule.onNodeWithTag("settingsList").performScrollToNode(hasText("Size"))
            rule.onNodeWithText("Size").performClick()
            rule.runOnIdle { vm.openPath(dir.path) }
            // Three entries means .h is listed, so the hidden switch has taken effect.
            rule.waitUntil(5_000) { vm.listing?.size == 3 }
            // The expected order follows the sizes 0, 1 and 100.
            assertEquals(listOf(".h", "a.txt", "big.txt"), vm.listing!!.map { it.name })
            // The theme is stored asynchronously, so the test waits for the saved value before
            // recreating the activity.
            rule.waitUntil(5_000) { PrefsStore.themeSync(rule.activity) == ThemeMode.DARK }
            rule.activityRule.scenario.recreate()
            // A new AppVm rather than the retained one, so every asserted value has to come back
            // from storage.
            val again = AppVm(rule.activity.application)
            assertEquals(ThemeMode.DARK, again.themeMode)
            assertEquals(ViewMode.GRID, again.viewMode)
            assertEquals(SortBy.SIZE, again.sortBy)
            assertTrue(again.showHidden && again.tapMenu)
            assertEquals(60, again.trashDays)
        } finally { StorageAccess.forceFullAccess = null }
    }

    @Test
    fun clearTrashEmptiesItAfterTheConfirm() {
        openSettings()
        // A real file stands for the trashed copy, so the test can see it deleted.
        val f = File(rule.activity.filesDir, "trashed.txt").apply { writeText("x") }
        kotlinx.coroutines.runBlocking {
            // The trash row is written straight to the database; runBlocking finishes the insert
            // before the UI is driven.
            AppDb.get(rule.activity).trash().insert(TrashEntity(0, "/x/trashed.txt", f.path, f.name, false, 1, 1))
        }
        tap("clearTrash")
        // Clearing only happens after the confirm dialog's button is tapped.
        rule.onNodeWithTag("clearTrashConfirm").performClick()
        // Completion is visible as the view model's message; by then both the file and the row
        // should be gone.
        rule.waitUntil(5_000) { vm.message == "Trash emptied" }
        assertFalse(f.exists())
        assertTrue(kotlinx.coroutines.runBlocking { AppDb.get(rule.activity).trash().all() }.isEmpty())
    }

    @Test @Config(qualifiers = "en-w411dp-h891dp")   // a phone's width, where the PC card's three buttons fit
    fun pcSettingsAreSavedAndTested() {
        openSettings()
        // Binding port 0 yields a free port, and the socket closes at once, so the first test
        // connects to a port nobody listens on.
        val port = ServerSocket(0).use { it.localPort }
        rule.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("pcSettings"))
        rule.onNodeWithTag("pcHost").performTextReplacement("127.0.0.1")
        rule.onNodeWithTag("pcPort").performTextReplacement("$port")
        rule.onNodeWithTag("pcFolder").performTextReplacement("Docs")
        rule.onNodeWithTag("pcToken").performTextReplacement("0123456789abcdef")
        rule.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("pcTest"))
        rule.mainClock.autoAdvance = false   // keeps the snackbar from taking the message before it is read
        rule.onNodeWithTag("pcTest").performClick()
        // The failure message is the localized pc_test_fail string filled with host:port.
        rule.waitUntil(10_000) { vm.message == T.s(R.string.pc_test_fail, "127.0.0.1:$port") }
        val want = PcConfig("127.0.0.1", port, "0123456789abcdef", "Docs")
        // Only the fields and the test button were used, yet the typed config is already in the
        // view model and in FeaturePrefs.
        assertEquals(want, vm.feat.pc)
        assertEquals(want, FeaturePrefs.pc(rule.activity))
        // A receiver that answers its health check.
        ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress()).use { ss ->
            Thread { ss.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray()) } }.start()
            // Now a loopback listener on the same port accepts one connection and answers 200 with
            // an empty body, which the second test must report as success.
            rule.onNodeWithTag("pcTest").performClick()
            rule.waitUntil(10_000) { vm.message == T.s(R.string.pc_test_ok, "127.0.0.1:$port") }
        }
    }

    @Test
    fun theInstallReportReachesTheStubOnlyWithConsent() {
        // Creating a temp file and then deleting it gives an unused path, so got.exists() later
        // means the stub has written a report.
        val got = File.createTempFile("reports", ".txt").apply { delete() }
        // Starts ReportServer in a separate JVM from the same Java home on port 0; the relative
        // script path is resolved against the working directory.
        val stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/ReportServer.java", "0", got.path)
            .redirectErrorStream(true).start()
        try {
            // The stub's first output line is "listening <port>", and the chosen port is parsed
            // from it.
            val port = stub.inputStream.bufferedReader().readLine().removePrefix("listening ").toInt()
            // Reports go to the stub until the finally block restores the default URL.
            Telemetry.url = "http://127.0.0.1:$port/api/install"
            val ctx = rule.activity.applicationContext
            // The test WorkManager runs work synchronously once its constraints are met. It is set
            // up before openSettings because tapping consent queues the report.
            WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            val wm = WorkManager.getInstance(ctx)
            // The most recent record of the unique report work, or null if none was ever enqueued.
            fun work() = wm.getWorkInfosForUniqueWork(Telemetry.WORK).get().lastOrNull()
            openSettings()
            // The consent screen's choice was yes: a report is queued until the network is there.
            assertEquals(WorkInfo.State.ENQUEUED, work()!!.state)
            tap("reportToggle")
            // Turning reporting off cancels the queued job.
            assertEquals(WorkInfo.State.CANCELLED, work()!!.state)
            // With reporting off, maybeReport queues nothing new, so the last record stays
            // cancelled.
            rule.runOnIdle { Telemetry.maybeReport(ctx) }
            assertEquals(WorkInfo.State.CANCELLED, work()!!.state)
            tap("reportToggle")
            // Turning reporting on again queues a fresh job; single throws unless exactly one
            // record is enqueued.
            val queued = wm.getWorkInfosForUniqueWork(Telemetry.WORK).get().single { it.state == WorkInfo.State.ENQUEUED }
            // Marking the constraints as met lets the synchronous executor run the upload.
            WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(queued.id)
            // Up to a minute, since the report crosses a real socket to another process.
            rule.waitUntil(60_000) { got.exists() && got.readText().isNotEmpty() }
            // Exactly one line means exactly one report, because the stub writes each body as a
            // single line.
            val sent = got.readLines().single().let(::JSONObject)
            assertEquals(Telemetry.installId(ctx), sent.getString("uuid"))
            assertEquals("1.6.6", sent.getString("app_version"))
            assertTrue(sent.has("model") && sent.has("sdk") && sent.has("locale") && sent.has("first_install"))
            // A successful send is recorded, so isDue turns false.
            rule.waitUntil(10_000) { !Telemetry.isDue(ctx) }
        } finally { stub.destroy(); Telemetry.url = "https://reports.example/api/install" }
    }

    @Test
    fun crashesAndReportedFailuresGoToTheCappedRedactedLog() {
        rule.onNodeWithTag("consentContinue").performClick()
        val log = CrashLog.logFile(rule.activity.application)
        // The log is filled with 450,000 bytes (50,000 lines of 9) before the crash, and
        // afterwards it must be below MAX_BYTES.
        log.writeText("old line\n".repeat(50_000))
        // An uncaught exception on its own thread reaches the app's crash handling; join waits for
        // it to finish before the log is read.
        Thread { throw IllegalStateException("boom in /storage/emulated/0/secret.txt") }.apply { start(); join() }
        val text = log.readText()
        // The storage path in the message is written as <path>, so the file name must not appear
        // at all.
        assertTrue(text.contains("boom in <path>") && !text.contains("secret.txt"))
        assertTrue(log.length() < CrashLog.MAX_BYTES)
        // A failing runBusy block is logged with the soft:busy tag.
        rule.runOnIdle { vm.feat.runBusy("x") { _, _ -> error("disk gone") } }
        rule.waitUntil(5_000) { log.readText().contains("soft:busy") }
    }
}
