/*
 * Covers the app's entry path under Robolectric: consent, the home grid and its tiles, back
 * navigation, strings that follow the locale qualifier, theme persistence, screens routed by an
 * intent extra, the storage-permission detour and the view model's permission callbacks. The UI is
 * driven by test tags, and navigation is checked through vm.top, the AppVm's current screen.
 * FreshApp runs before the activity rule. The storage test resets StorageAccess.forceFullAccess to
 * null in finally.
 */
package dev.dalravex.chibifiles

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    /**
     * Looked up on each access from the activity the rule currently holds.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]

    /**
     * A fresh app opens on the consent screen; this taps Continue and lets the home screen
     * compose.
     */
    private fun pastConsent() {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.waitForIdle()
    }

    @Test @Config(qualifiers = "en")
    fun consentThenHomeThenATileAndBack() {
        // Matching by text also checks the English string under the en qualifier.
        rule.onNodeWithText("Continue").assertIsDisplayed()
        pastConsent()
        // Tapping Continue records that the consent question was asked.
        assertTrue(Telemetry.asked(rule.activity))
        rule.onNodeWithTag("homeGrid").assertIsDisplayed()
        // The trash tile can sit below the visible part of the grid, so the grid is scrolled to it
        // first.
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag("tile_trash"))
        rule.onNodeWithTag("tile_trash").performClick()
        rule.waitForIdle()
        assertEquals(Screen.Trash, vm.top)
        // The back press runs on the UI thread; it pops Trash and returns to Home.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(Screen.Home, vm.top)
        rule.onNodeWithTag("homeGrid").assertIsDisplayed()
    }

    @Test @Config(qualifiers = "ru")
    fun languageFollowsTheDevice() {
        // Under the ru qualifier the same tag carries the Russian resource string.
        rule.onNodeWithTag("consentContinue").assertTextEquals("Продолжить")
        pastConsent()
        rule.onNodeWithText("Хранилище").assertIsDisplayed()
    }

    @Test
    fun themeSurvivesARestart() {
        pastConsent()
        // applyTheme saves in the background. Once the stored value reads DARK, a newly built
        // AppVm must also start in dark mode.
        rule.runOnIdle { vm.applyTheme(ThemeMode.DARK) }
        rule.waitUntil(5_000) { PrefsStore.themeSync(rule.activity) == ThemeMode.DARK }
        assertEquals(ThemeMode.DARK, AppVm(rule.activity.application).themeMode)
    }

    @Test
    fun homeMenuAndIntentRoutesOpenTheirScreens() {
        pastConsent()
        rule.onNodeWithTag("homeMore").performClick()
        rule.onNodeWithTag("menuSettings").performClick()
        rule.waitForIdle()
        assertEquals(Screen.Settings, vm.top)
        val app = rule.activity.application
        // A second activity built with the extra screen=trash opens straight on Trash; it has its
        // own view model, separate from the rule's activity.
        val c = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("screen", "trash")).setup()
        val v = ViewModelProvider(c.get())[AppVm::class.java]
        assertEquals(Screen.Trash, v.top)
        // newIntent hands a later intent to the running activity, and its route is followed too.
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("screen", "search"))
        assertEquals(Screen.Search, v.top)
        // The extra activity is taken through pause, stop and destroy.
        c.pause().stop().destroy()
    }

    @Test
    fun storageTileAsksForAccessAndReturnsOnceGranted() {
        // With access forced off, the storage tile diverts to the permission screen.
        StorageAccess.forceFullAccess = false
        try {
            pastConsent()
            rule.onNodeWithTag("tile_storage").performClick()
            rule.waitForIdle()
            assertEquals(Screen.Permission, vm.top)
            StorageAccess.forceFullAccess = true
            // Once access is granted, onResumeRefresh leaves the permission screen and lands on
            // Home.
            rule.runOnIdle { vm.onResumeRefresh() }
            assertEquals(Screen.Home, vm.top)
        } finally { StorageAccess.forceFullAccess = null }
    }

    @Test
    fun permissionResultsAndTheNotificationGate() {
        pastConsent()
        rule.runOnIdle {
            // A denied legacy storage request clears its pending flag and shows the denial
            // message.
            vm.onLegacyStorageResult(false)
            assertFalse(vm.pendingLegacyStorage)
            assertEquals(T.s(R.string.perm_storage_denied), vm.message)
            var ran = 0
            // The block waits for the notification permission result; a granted result runs it
            // once and clears the pending flag.
            vm.withNotifPermission { ran++ }
            vm.onPostNotificationsResult(true)
            assertEquals(1, ran)
            assertFalse(vm.pendingPostNotifications)
            // At Home, back() returns false; no media permission request is pending either.
            assertFalse(vm.back())
            assertNull(vm.pendingMediaPerms)
        }
    }
}
