package dev.dalravex.chibifiles

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.security.KeyStore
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Against stubs/SiteServer.java: the JVM's proxy setting points site-one.example at it, and its certificate is trusted. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        val site: File = File("target/site-stub").apply { deleteRecursively(); mkdirs() }
        private val stub: Process by lazy {
            ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/SiteServer.java", site.path, "0",
                "target/site-stub.p12").redirectErrorStream(true).start()
        }
        private val port: Int by lazy {
            val r = stub.inputStream.bufferedReader()
            generateSequence { r.readLine() }.first { it.startsWith("listening ") }.removePrefix("listening ").toInt()
        }
        @AfterClass @JvmStatic fun stop() { stub.destroy() }
        const val BASE = "https://site-one.example/dl/apps/chibifiles/"
    }

    private val ctx get() = rule.activity.application
    private val oldProxy = ProxySelector.getDefault()
    private val oldTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    @After fun restore() { ProxySelector.setDefault(oldProxy); HttpsURLConnection.setDefaultSSLSocketFactory(oldTls) }

    /** A fresh process's hub, with this machine's stand-in as the server. */
    private fun pointAtStub() {
        val port = port   // starts the stand-in, which makes its keystore
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/site-stub.p12").inputStream().use { load(it, "stubpass".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(ks) }.trustManagers, null)
        }
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", port)))
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        ServerHub::class.java.getDeclaredField("repo").apply { isAccessible = true }.set(null, null)
        rule.runOnIdle {
            ServerHub.slots = emptyList(); ServerHub.update = null
            ServerHub.net = ServerHub.NetUi.IDLE; ServerHub.updState = UpdState.IDLE
            ServerHub.loadCached(ctx)
        }
    }

    private fun openAbout() {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("homeMore").performClick()
        rule.onNodeWithTag("menuSettings").performClick()
        rule.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("updCheck"))
    }

    private fun check() {
        rule.onNodeWithTag("updCheck").performClick()
        rule.waitUntil(120_000) { ServerHub.net != ServerHub.NetUi.BUSY }
        rule.onNodeWithTag("settingsList").performScrollToNode(hasTestTag("updCheck"))
    }

    private fun version(code: Int, sha: String) = File(site, "version.json").writeText("""{"android":{"versionCode":$code,
        "versionName":"1.$code.0","url":"${BASE}ChibiFiles-1.$code.0.apk","sha256":"$sha",
        "notes":{"en":"Faster lists","ru":"Быстрые списки"}}}""")

    private fun banners(v: ViewGroup): List<ImageView> = (0 until v.childCount).map { v.getChildAt(it) }.flatMap {
        if (it is ImageView && it.contentDescription == T.s(R.string.ad_desc)) listOf(it) else if (it is ViewGroup) banners(it) else emptyList()
    }
    private fun shownColour() = (banners(rule.activity.window.decorView as ViewGroup).last().drawable as BitmapDrawable).bitmap.getPixel(300, 5)

    @Test
    fun withoutAListTheBundledPlaceholdersRotate() {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.runOnIdle { ServerHub.slots = emptyList() }
        rule.mainClock.autoAdvance = false
        // The bundled order: Apps n, Check n, Studio, for n = 1..4, each with its own background.
        val order = listOf(0x1e3a8a, 0x14532d, 0x9a3412, 0x1e40af, 0x166534, 0x9a3412, 0x1d4ed8, 0x15803d, 0x9a3412,
            0x2563eb, 0x16a34a, 0x9a3412).map { it or 0xff000000.toInt() }
        rule.mainClock.advanceTimeBy(1_000)
        val first = order.indexOf(shownColour())
        assertTrue(first >= 0)
        rule.mainClock.advanceTimeBy(8_000)
        assertEquals(order[(first + 1) % 12], shownColour())
    }

}
