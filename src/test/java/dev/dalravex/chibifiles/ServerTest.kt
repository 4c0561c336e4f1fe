/*
 * Tests banner slots, the update check and the update install against a separate JVM process that
 * serves the files in the site folder. The companion starts that process on the first read of port
 * and stops it after the class. pointAtStub sends every connection through it as a proxy, trusts
 * its keystore through SunJSSE and resets the hub. Tests write banners.json, version.json or APK
 * files into the folder, open settings, run a check, then assert on ServerHub fields and tagged
 * nodes. Waits pump the main looper.
 */
package dev.dalravex.chibifiles

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Against stubs/SiteServer.java (with the JDK's TLS): the JVM's proxy setting points site-one.example at it, and its certificate is trusted. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerTest {
    /**
     * The outer rule, so its setup runs before the activity launches.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()

    companion object {
        // Emptied and made again once, when the companion first loads, so files from an earlier
        // run don't carry over.
        val site: File = File("target/site-stub").apply { deleteRecursively(); mkdirs() }
        private val stub: Process by lazy {
            // Runs the source file directly with this JDK's java launcher. Stderr is merged into
            // stdout so the port reader sees one stream.
            ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/SiteServer.java", site.path, "0",
                "target/site-stub.p12").redirectErrorStream(true).start()
        }
        private val port: Int by lazy {
            val r = stub.inputStream.bufferedReader()
            // Reads lines until one starts with "listening " and parses the rest as the port. If
            // the process ends first, the sequence stops at null and first() throws.
            generateSequence { r.readLine() }.first { it.startsWith("listening ") }.removePrefix("listening ").toInt()
        }
        // Kills the process once all tests in the class are done.
        @AfterClass @JvmStatic fun stop() { stub.destroy() }
        const val BASE = "https://site-one.example/dl/apps/chibifiles/"
    }

    private val ctx get() = rule.activity.application
    /**
     * JUnit makes a new instance per test, so these capture the globals as they were before each
     * test, and restore() puts them back.
     */
    private val oldProxy = ProxySelector.getDefault()
    private val oldTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    // The JDK's TLS sets up its curves once per JVM, and fails for good if Robolectric's Conscrypt is then first in line.
    private val conscrypt = Security.getProvider("Conscrypt")?.also { Security.removeProvider(it.name) }
    @After fun restore() {
        ProxySelector.setDefault(oldProxy); HttpsURLConnection.setDefaultSSLSocketFactory(oldTls)
        // Puts Conscrypt back at position 1, the front of the provider list.
        conscrypt?.let { Security.insertProviderAt(it, 1) }
    }

    /** A fresh process's hub, with this machine's stand-in as the server. */
    private fun pointAtStub() {
        val port = port   // starts the stand-in, which makes its keystore
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/site-stub.p12").inputStream().use { load(it, "stubpass".toCharArray()) } }
        // Asks for SunJSSE by name, so the context and its trust managers come from the JDK's TLS
        // and not from another provider.
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(ks) }.trustManagers, null)
        }
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", port)))
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Clears the private static repo field through reflection, so no repository built in an
        // earlier test carries over.
        ServerHub::class.java.getDeclaredField("repo").apply { isAccessible = true }.set(null, null)
        // Resets the hub's shared state on the main thread once idle, then loads whatever this app
        // has cached.
        rule.runOnIdle {
            ServerHub.slots = emptyList(); ServerHub.update = null
            ServerHub.net = ServerHub.NetUi.IDLE; ServerHub.updState = UpdState.IDLE
            ServerHub.loadCached(ctx)
        }
    }

    /**
     * Passes consent, opens settings from the More menu and scrolls the list to the check row.
     */
    private fun openAbout() {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("homeMore").performClick()
        rule.onNodeWithTag("menuSettings").performClick()
        rule.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("updCheck"))
    }

    /** Waits for [done], running the main looper each round: the hub's jobs finish there and nothing else runs it. */
    private fun until(ms: Long, done: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun check() {
        rule.onNodeWithTag("updCheck").performClick()
        // Waits up to two minutes for the check to leave BUSY, then scrolls to the check row again
        // before the caller reads nodes.
        until(120_000) { ServerHub.net != ServerHub.NetUi.BUSY }
        rule.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("updCheck"))
    }

    /**
     * Writes version.json for one build. For code 41 the name is 1.41.0 and the URL points at
     * ChibiFiles-1.41.0.apk under BASE; notes are given in en and ru.
     */
    private fun version(code: Int, sha: String) = File(site, "version.json").writeText("""{"android":{"versionCode":$code,
        "versionName":"1.$code.0","url":"${BASE}ChibiFiles-1.$code.0.apk","sha256":"$sha",
        "notes":{"en":"Faster lists","ru":"Быстрые списки"}}}""")

    /**
     * Walks the view tree depth-first, collecting ImageViews whose content description is the
     * banner text.
     */
    private fun banners(v: ViewGroup): List<ImageView> = (0 until v.childCount).map { v.getChildAt(it) }.flatMap {
        if (it is ImageView && it.contentDescription == T.s(R.string.ad_desc)) listOf(it) else if (it is ViewGroup) banners(it) else emptyList()
    }
    /**
     * Reads the pixel at (300, 5) of the last banner found; the banner's drawable must be a
     * BitmapDrawable.
     */
    private fun shownColour() = (banners(rule.activity.window.decorView as ViewGroup).last().drawable as BitmapDrawable).bitmap.getPixel(300, 5)

    @Test
    fun onlyTheValidCampaignShowsFromTheStandInAndThenFromTheCache() {
        val png = ctx.assets.open("ads/riskchek_bottom_1.webp").use { it.readBytes() }
        // All three campaigns get the same image bytes, so only the chosen slot's link tells them
        // apart.
        listOf("a.png", "b.png", "c.png").forEach { File(site, it).writeBytes(png) }
        // Three campaigns: a has a current window, b's end has passed and c links elsewhere. The
        // test expects a single slot, with site-two's link and the image bytes.
        File(site, "banners.json").writeText("""{"banners":[
            {"id":"a","url":"https://site-two.example/","images":["${BASE}a.png"],"rotate_seconds":5,"start":"2020-01-01","end":"2999-01-01"},
            {"id":"b","url":"https://site-two.example/","images":["${BASE}b.png"],"end":"2020-01-01"},
            {"id":"c","url":"https://elsewhere.example/","images":["${BASE}c.png"]}]}""")
        pointAtStub()
        openAbout()
        check()
        assertEquals(ServerHub.NetUi.OK, ServerHub.net)
        val slot = ServerHub.slots.single()
        assertEquals("https://site-two.example/", slot.url)
        assertArrayEquals(png, slot.file.readBytes())
        assertEquals(0xff14532d.toInt(), shownColour())
        ServerHub.slots = emptyList()
        // After slots are cleared and the activity recreated, loadCached alone must bring back an
        // equal slot without a new check.
        rule.activityRule.scenario.recreate()
        ServerHub.loadCached(ctx)
        assertEquals(slot, ServerHub.slots.single())
        // The site folder is shared by the class, so the list is removed for the tests that
        // follow.
        File(site, "banners.json").delete()
    }

    @Test
    fun withoutAListTheBundledPlaceholdersRotate() {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.runOnIdle { ServerHub.slots = emptyList() }
        // With auto-advance off, the Compose clock moves only through advanceTimeBy, so rotation
        // timing is under the test's control.
        rule.mainClock.autoAdvance = false
        // The bundled order: Apps n, Check n, Studio, for n = 1..4, each with its own background.
        val order = listOf(0x1e3a8a, 0x14532d, 0x9a3412, 0x1e40af, 0x166534, 0x9a3412, 0x1d4ed8, 0x15803d, 0x9a3412,
            0x2563eb, 0x16a34a, 0x9a3412).map { it or 0xff000000.toInt() }
        // The starting banner is not fixed, so the test finds its index in order. After 8 s it
        // expects the next one, wrapping at 12: from index 11 it expects index 0.
        rule.mainClock.advanceTimeBy(1_000)
        val first = order.indexOf(shownColour())
        assertTrue(first >= 0)
        rule.mainClock.advanceTimeBy(8_000)
        assertEquals(order[(first + 1) % 12], shownColour())
        // A server slot arrives while a later banner shows: the list shrinks under the fade, and its one slot shows.
        val img = File(ctx.cacheDir, "slot.png").apply { outputStream().use {
            // A 600×60 PNG filled with one colour, so any pixel of the shown banner identifies it.
            Bitmap.createBitmap(600, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff7c3aed.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        rule.runOnIdle { ServerHub.slots = listOf(ServerRepo.LocalSlot("https://site-two.example/", img, 5_000)) }
        // Runs queued main-thread work so the new slots are picked up before the clock moves on.
        shadowOf(Looper.getMainLooper()).idle()
        rule.mainClock.advanceTimeBy(1_000)
        assertEquals(0xff7c3aed.toInt(), shownColour())
        // ServerHub is static, so the slot is cleared for later tests.
        rule.runOnIdle { ServerHub.slots = emptyList() }
    }

    @Test
    @Config(qualifiers = "ru")
    fun theCheckFindsANewerVersionWithItsNotesAndAnOlderOneIsUpToDate() {
        // Called before the check, which is then expected to show the ru notes.
        UiLocale.reset()
        // Version 30 is expected to count as up to date and 40 as newer; the zero hash is never
        // used because nothing is installed.
        version(30, "0".repeat(64))
        pointAtStub()
        openAbout()
        check()
        rule.onNodeWithTag("updNet").assertTextEquals(T.s(R.string.upd_latest))
        version(40, "0".repeat(64))
        check()
        rule.onNodeWithTag("updName").assertTextEquals(T.s(R.string.upd_available, "1.40.0"))
        rule.onNodeWithTag("updNotes").assertTextEquals("Быстрые списки")
    }

    @Test
    fun installDownloadsAndRefusesAnApkNotSignedLikeTheApp() {
        // 4,096 bytes counting 0 to 255 over and over. The same bytes are also served under the
        // 1.42.0 name.
        val apk = File(site, "ChibiFiles-1.41.0.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        File(site, "ChibiFiles-1.42.0.apk").writeBytes(apk.readBytes())
        // The advertised hash matches the file, so this download passes the hash check and must be
        // refused for its signature.
        version(41, Hash.sha256(apk))
        pointAtStub()
        openAbout()
        check()
        rule.onNodeWithTag("updInstall").performClick()
        // The first tap, without install permission, should stop at NEED_PERMISSION and open the
        // unknown-sources settings screen.
        assertEquals(UpdState.NEED_PERMISSION, ServerHub.updState)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).nextStartedActivity.action)
        // Grants the permission through the shadow, so the next tap downloads.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithTag("updInstall").performClick()
        until(60_000) { ServerHub.updState != UpdState.DOWNLOADING }
        rule.onNodeWithTag("updState").assertTextEquals(T.s(R.string.upd_sign_bad))
        // The refused download must not stay in the download folder.
        assertTrue(SelfUpdate.downloadDir(ctx).listFiles().orEmpty().isEmpty())
        // Version 42 advertises an all-zero hash, which the downloaded bytes do not match, so this
        // attempt should end as HASH_BAD and again leave the folder empty.
        version(42, "0".repeat(64))
        check()
        rule.onNodeWithTag("updInstall").performClick()
        until(60_000) { ServerHub.updState != UpdState.DOWNLOADING }
        assertEquals(UpdState.HASH_BAD, ServerHub.updState)
        assertTrue(SelfUpdate.downloadDir(ctx).listFiles().orEmpty().isEmpty())
    }
}
