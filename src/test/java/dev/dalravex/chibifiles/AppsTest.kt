/*
 * Robolectric UI tests for the apps list, APK export and sharing, APK and .apks installs,
 * permission groups, storage analysis and the cleaner. Each test first installs packages or writes
 * files, using shadows of the package manager and storage stats. It then passes the consent
 * screen, opens a home tile, and drives the screen by test tags. Results are checked on AppVm
 * fields, on started intents, on toasts and on files on disk. The helpers install, appRows and
 * menu share the rule and the external storage root.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.app.usage.StorageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * The en qualifier fixes the English texts that the matchers look for, such as "More options",
 * "App installed" and "Can't install note.txt".
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en")
class AppsTest {
    /**
     * Order 0 makes FreshApp the outer rule, so it starts before the activity rule of order 1 and
     * ends after it.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    /**
     * This is a getter, so each use asks the current activity's ViewModelProvider. It returns the
     * same AppVm while that activity's store lives.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    private val app get() = rule.activity.application
    /**
     * APK files for the installed packages and all test files are written under this root.
     */
    private val root get() = Environment.getExternalStorageDirectory()

    /**
     * The grid is scrolled to the tile before the tap because a tile outside the visible part may
     * have no node to click.
     */
    private fun open(tile: String) {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag("tile_$tile"))
        rule.onNodeWithTag("tile_$tile").performClick()
        rule.waitForIdle()
    }

    /** Installs a package with its own APK file; [perms] are granted. */
    private fun install(pkg: String, label: String, installed: Long, vararg perms: String, splits: Int = 0) {
        // The APK holds 3000 bytes, which is the length the save test expects of the exported
        // copy.
        val apk = File(root, "$pkg.src.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val ai = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path
            // Each split gets a file named pkg.splitN.apk. The share test expects exactly these
            // names inside the .apks.
            if (splits > 0) splitSourceDirs = Array(splits) { File(root, "$pkg.split$it.apk").apply { writeText("split") }.path }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; versionName = "1.0"; applicationInfo = ai; firstInstallTime = installed
            // Every requested permission is marked granted, index by index, so both arrays have
            // perms.size entries.
            requestedPermissions = arrayOf(*perms)
            requestedPermissionsFlags = IntArray(perms.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        })
    }

    /**
     * Returns the tags of all app rows in tree order. This app's own row is dropped, so the counts
     * below cover only the packages installed by the test.
     */
    private fun appRows(): List<String> = rule.onAllNodes(SemanticsMatcher("app row") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("app_") == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }.filter { it != "app_dev.dalravex.chibifiles" }

    /**
     * The ancestor match narrows "More options" to the one button inside the given app's row. The
     * item tag is then tapped in the opened menu.
     */
    private fun menu(pkg: String, item: String) {
        rule.onNode(hasContentDescription("More options") and hasAnyAncestor(hasTestTag("app_$pkg"))).performClick()
        rule.onNodeWithTag(item).performClick()
        rule.waitForIdle()
    }

    /**
     * Alpha is installed at 1_000 and Zeta at 2_000. The first order puts Alpha first, and the
     * sort toggle puts Zeta first. Zeta is later both by name and by install time.
     */
    @Test
    fun appsListedSortedLaunchedAndUninstalled() {
        install("com.example.zeta", "Zeta", 2_000)
        install("com.example.alpha", "Alpha", 1_000)
        // Only Alpha gets a launcher activity, so a tap on its row can start it.
        val launcher = ComponentName("com.example.alpha", "com.example.alpha.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        open("apps")
        // The rows appear after a load, so the test waits instead of asserting at once. The
        // expected size of 2 excludes this app's own row.
        rule.waitUntil(5_000) { appRows().size == 2 }
        assertEquals(listOf("app_com.example.alpha", "app_com.example.zeta"), appRows())
        // This app stays in the list and shows its own version in the row text.
        rule.onNode(hasTestTag("app_dev.dalravex.chibifiles") and hasText("1.6.6", substring = true)).assertExists()
        rule.onNodeWithTag("appsSort").performClick()
        rule.waitForIdle()
        assertEquals(listOf("app_com.example.zeta", "app_com.example.alpha"), appRows())

        rule.onNodeWithTag("app_com.example.alpha").performClick()
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)

        // Uninstall does not remove the package. It only starts an ACTION_DELETE activity; the
        // removal is done by the test below.
        menu("com.example.zeta", "uninstall_com.example.zeta")
        val del = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, del.action)
        // The system uninstaller covers the app, removes the package and tells the receiver.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        shadowOf(app.packageManager).removePackage("com.example.zeta")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.zeta")))
        // Idling the main looper delivers the PACKAGE_REMOVED broadcast before the activity is
        // resumed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After resume, only Alpha may be left. Zeta's row must be gone once the package and its
        // broadcast are handled.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(5_000) { appRows() == listOf("app_com.example.alpha") }
        // The menu of this app's own row offers saveApk, and the next line checks that it has no
        // uninstall entry.
        menu("dev.dalravex.chibifiles", "saveApk")
        rule.onNodeWithTag("uninstall_dev.dalravex.chibifiles").assertDoesNotExist()
        // The export ends before the test does: a job still writing state would leave Compose never idle.
        rule.waitUntil(5_000) { vm.message != null }
        // forceFullAccess is not set here, and the message names a Download path. The next test
        // sets it and expects ChibiFiles/APK instead. vm.message is passed as the assertion
        // message, so a failure shows the actual text.
        assertTrue(vm.message, vm.message!!.matches(Regex("Saved: Download/.+\\.apk")))
    }

    @Test
    fun apkSavedToItsFolderAndSplitsSharedAsApks() {
        // forceFullAccess is static. The finally block sets it back to null so later tests are not
        // affected.
        StorageAccess.forceFullAccess = true
        try {
            install("com.example.notes", "Notes", 1_000)
            install("com.example.big", "Big", 1_000, splits = 2)
            open("apps")
            rule.waitUntil(5_000) { appRows().size == 2 }
            menu("com.example.notes", "saveApk")
            // The file name comes from the label and versionName: "Notes" plus "1.0".
            val saved = File(root, "ChibiFiles/APK/Notes-1.0.apk")
            // Both conditions are checked, so the length is read only after the busy state has
            // ended and the file exists.
            rule.waitUntil(10_000) { vm.feat.busyTitle == null && saved.exists() }
            // 3000 bytes is the full size written by install, so the APK was copied whole.
            assertEquals(3000L, saved.length())
            menu("com.example.big", "shareApk")
            // With splits, sharing waits for the export job and then for the started activity.
            rule.waitUntil(5_000) { vm.feat.busyTitle == null && shadowOf(app).peekNextStartedActivity() != null }
            // The started outer intent carries the ACTION_SEND intent in EXTRA_INTENT.
            val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // A package with splits is exported as an .apks zip in the cache. It holds base.apk
            // first, then each split under its own file name.
            val apks = File(app.cacheDir, "apk_export/Big-1.0.apks")
            assertEquals(listOf("base.apk", "com.example.big.split0.apk", "com.example.big.split1.apk"),
                ZipFile(apks).use { z -> z.entries().toList().map { it.name } })
        } finally { StorageAccess.forceFullAccess = null }
    }

    @Test
    fun apkGoesToTheInstallerAndApksThroughASession() {
        // The install right is already granted, so a single APK goes straight to a VIEW intent
        // with the installer MIME type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open("storage")
        val apk = File(root, "one.apk").apply { writeText("apk") }
        // runOnIdle calls installApk on the main thread once Compose is idle.
        rule.runOnIdle { vm.installApk(apk.path) }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(ApkInstaller.MIME, view.type)

        // The .apks zip holds a base and a config split of 100 zero bytes each.
        val apks = File(root, "two.apks")
        ZipOutputStream(apks.outputStream()).use { z ->
            listOf("base.apk", "split_config.en.apk").forEach { z.putNextEntry(ZipEntry(it)); z.write(ByteArray(100)); z.closeEntry() }
        }
        // An .apks starts no activity. The screen shows the file name and an apksInstall button
        // instead.
        rule.runOnIdle { vm.installApk(apks.path) }
        rule.onNodeWithText("two.apks", substring = true).assertExists()
        // The package manager makes its installer on first use, unguarded, and Robolectric keeps the sessions in it:
        // taken here, before the install's IO thread asks, both use the same one.
        val installer = app.packageManager.packageInstaller
        // The toast count is taken before the click, so a new toast can be told apart from earlier
        // ones.
        val toasts = ShadowToast.shownToastCount()
        rule.onNodeWithTag("apksInstall").performClick()
        // The install has committed once the app has answered Robolectric's own reply to the commit, which carries no
        // status: a toast, or vm.message had the install failed before it.
        rule.waitUntil(15_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); ShadowToast.shownToastCount() > toasts || vm.message != null }
        // A null message means the install reported no error.
        assertNull(vm.message)
        // The installer taken before the click holds the session the app committed.
        assertTrue(installer.allSessions.isNotEmpty())
        // The system's answer to the committed session.
        app.sendBroadcast(Intent(ApksInstaller.ACTION).setPackage(app.packageName)
            .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS))
        // Idling delivers the STATUS_SUCCESS broadcast, and the app answers it with the "App
        // installed" toast.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("App installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileThatIsNoApkIsRefusedAndTheInstallRightIsAskedFor() {
        open("storage")
        val txt = File(root, "note.txt").apply { writeText("x") }
        // note.txt is not an APK, so a dialog names the file instead of starting an installer.
        rule.runOnIdle { vm.installApk(txt.path) }
        rule.onNodeWithText("Can't install note.txt").assertExists()
        // "Open as file" clears apkUnavailablePath and hands the file to a VIEW intent.
        rule.onNodeWithTag("apkOpenAsFile").performClick()
        assertNull(vm.apkUnavailablePath)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        // With the install right withdrawn, installApk raises apkPermDialog instead of starting an
        // activity.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        rule.runOnIdle { vm.installApk(File(root, "one.apk").path) }
        assertTrue(vm.apkPermDialog)
        // apkPermOpen closes the dialog and opens the unknown-sources settings screen.
        rule.onNodeWithTag("apkPermOpen").performClick()
        assertFalse(vm.apkPermDialog)
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Granted in the system settings: back in the app, the APK goes to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Going down to STARTED and back to RESUMED pauses and resumes the activity, which replays
        // the return from settings.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(ApkInstaller.MIME, shadowOf(app).nextStartedActivity.type)
    }

    @Test
    fun permissionGroupsWithTheirCounts() {
        // Cam requests the camera and fine location permissions, Map only coarse location.
        install("com.example.cam", "Cam", 1, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        install("com.example.map", "Map", 1, Manifest.permission.ACCESS_COARSE_LOCATION)
        open("perms")
        // At first one permApp row shows. "Camera 1" gives the camera group a count of one, since
        // only Cam requests it.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("permApp").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Camera 1").assertExists()
        rule.onNodeWithTag("permSystem").assertTextEquals("System apps")
        // Fine and coarse location fall in one LOCATION group, so both apps are listed there.
        rule.onNodeWithTag("perm_LOCATION").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("permApp").fetchSemanticsNodes().size == 2 }
        // Cam is the first row, and tapping it starts an activity whose data is its package URI.
        rule.onAllNodesWithTag("permApp")[0].performClick()
        assertEquals(Uri.parse("package:com.example.cam"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun storageAnalysisOfFilledStorage() {
        val sm = app.getSystemService(StorageStatsManager::class.java)
        // 6 GiB free of 10 GiB (shl 30) leaves 4 GiB used, which the "Used 4" text matches.
        shadowOf(sm).setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 6L shl 30, 10L shl 30)
        // A 1 MiB file in a Telegram folder is counted under MESSENGERS.
        File(root, "Telegram").mkdirs(); File(root, "Telegram/v.mp4").writeBytes(ByteArray(1 shl 20))
        open("analyze")
        rule.waitUntil(5_000) { vm.feat.report != null }
        assertEquals(1L shl 20, vm.feat.report!!.parts[StorageCat.MESSENGERS])
        rule.onNodeWithTag("analyzeUsed").assertExists()
        rule.onNodeWithText("Used 4", substring = true).assertExists()
        // A second 1 MiB file is added. Rescan must read the disk again, so MESSENGERS grows to 2
        // MiB. The infix shl binds tighter than ==.
        File(root, "Telegram/w.mp4").writeBytes(ByteArray(1 shl 20))
        rule.onNode(hasContentDescription("Rescan")).performClick()
        rule.waitUntil(5_000) { vm.feat.report?.parts?.get(StorageCat.MESSENGERS) == 2L shl 20 }
    }

    @Test
    fun cleanerModesFindTheirFilesAndDeleteIntoTheTrash() {
        StorageAccess.forceFullAccess = true
        try {
            // setLength makes a 60 MiB file without writing data. It is above the 50 MB limit
            // chosen below.
            RandomAccessFile(File(root, "movie.mkv"), "rw").use { it.setLength(60L shl 20) }
            val dup = ByteArray(70_000) { 7 }
            // Both files hold the same 70_000 bytes, and b.bin is dated one minute later. Only
            // b.bin is reported as the duplicate.
            File(root, "a.bin").writeBytes(dup); File(root, "b.bin").apply { writeBytes(dup); setLastModified(System.currentTimeMillis() + 60_000) }
            // A last-modified time near the epoch start makes old.pdf old for the OLD_DL mode.
            File(root, "Download").mkdirs(); File(root, "Download/old.pdf").apply { writeText("o"); setLastModified(1_000_000L) }
            File(root, "WhatsApp/Media").mkdirs(); File(root, "WhatsApp/Media/p.jpg").writeText("p")
            File(root, "x.apk").writeText("apk")
            // 5000 bytes in the app's own cache, which is the exact value the CACHE mode reports
            // as ownCache.
            File(app.cacheDir, "thumbs").apply { mkdirs(); File(this, "t").writeBytes(ByteArray(5000)) }
            open("cleaner")
            // Taps a mode, waits until the scan has stopped, and returns the names it found.
            fun scan(mode: String): List<String> {
                rule.onNodeWithTag("clean_$mode").performClick()
                rule.waitUntil(5_000) { !vm.feat.cleanRunning }
                return vm.feat.cleanItems.map { it.name }
            }
            // Choosing the 50 MB option starts the big-file scan and stores 50 in FeaturePrefs.
            rule.onNodeWithText("50 MB").performClick()
            // Items are required as well as a stopped scan, so the wait does not end before the
            // scan has begun.
            rule.waitUntil(5_000) { !vm.feat.cleanRunning && vm.feat.cleanItems.isNotEmpty() }
            assertEquals(listOf("movie.mkv"), vm.feat.cleanItems.map { it.name })
            assertEquals(50, FeaturePrefs.bigMb(app))
            assertEquals(listOf("b.bin"), scan("DUPES"))
            assertEquals(listOf("old.pdf"), scan("OLD_DL"))
            assertEquals(listOf("p.jpg"), scan("MESSENGERS"))
            assertEquals(listOf("x.apk"), scan("APK"))
            scan("CACHE")
            assertEquals(5000L, vm.feat.ownCache)
            // clearOwnCache asks for confirmation. After it, ownCache falls to 0.
            rule.onNodeWithTag("clearOwnCache").performClick()
            rule.onNodeWithTag("clearOwnCacheOk").performClick()
            rule.waitForIdle()
            assertEquals(0L, vm.feat.ownCache)

            // The APK mode runs again so that x.apk can be selected, deleted and confirmed.
            scan("APK")
            rule.onNodeWithTag("cleanSelectAll").performClick()
            rule.onNodeWithTag("cleanDelete").performClick()
            rule.onNodeWithTag("cleanConfirm").performClick()
            rule.waitUntil(5_000) { vm.feat.cleanItems.isEmpty() }
            assertFalse(File(root, "x.apk").exists())
            // The trashed file keeps its name after an underscore, in .chibifiles_trash under
            // filesDir.
            assertTrue(File(app.filesDir, ".chibifiles_trash").list()!!.any { it.endsWith("_x.apk") })
            rule.onNodeWithTag("cleanEmpty").assertExists()
        } finally { StorageAccess.forceFullAccess = null }
    }
}
