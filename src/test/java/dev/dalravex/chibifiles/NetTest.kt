/*
 * Checks the app's network features from end to end. It runs the Wi-Fi share HTTP server and talks
 * to it on loopback, sends files to a separate Java receiver process, and drives a Wi-Fi Direct
 * exchange between the sender and receiver roles of Nearby in one process. Network code reports
 * back on threads and through main-looper callbacks, so each step idles the looper or polls until
 * a condition holds. StorageAccess.forceFullAccess and LanIp.loopback are global, so @After resets
 * them for the tests that follow. For Wi-Fi Direct, P2pRadio answers the P2P manager's calls with
 * success, and groupFormed fakes the radio's report that a group has formed.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Collections
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/** Robolectric's Wi-Fi P2P shadow, plus the calls it leaves to the real (radio-less) manager. */
@Implements(WifiP2pManager::class)
class P2pRadio : ShadowWifiP2pManager() {
    /**
     * Posts onSuccess to the main looper instead of calling it directly, so listeners run only
     * once a test idles the looper.
     */
    private fun ok(l: WifiP2pManager.ActionListener?) { if (l != null) Handler(Looper.getMainLooper()).post { l.onSuccess() } }
    @Implementation fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation fun stopPeerDiscovery(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation fun cancelConnect(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation fun clearLocalServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation fun clearServiceRequests(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation fun discoverServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation fun addLocalService(c: WifiP2pManager.Channel, i: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) = ok(l)
    @Implementation fun addServiceRequest(c: WifiP2pManager.Channel, r: WifiP2pServiceRequest, l: WifiP2pManager.ActionListener?) = ok(l)
    /**
     * Never calls its listener back.
     */
    @Implementation fun requestDeviceInfo(c: WifiP2pManager.Channel, l: WifiP2pManager.DeviceInfoListener) {}
}

@RunWith(AndroidJUnit4::class)
class NetTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    /**
     * Read again on each use, so it always belongs to the current activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val ext get() = Environment.getExternalStorageDirectory()

    @Before fun setUp() { LanIp.loopback = true; StorageAccess.forceFullAccess = true }
    @After fun tearDown() { LanIp.loopback = false; StorageAccess.forceFullAccess = null }

    private fun home(tile: String) {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag(tile))
        rule.onNodeWithTag(tile).performClick()
        rule.waitForIdle()
    }

    /**
     * Random contents, so a byte-for-byte comparison shows that the whole file was moved.
     */
    private fun file(rel: String, size: Int) = File(ext, rel).apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(size)) }

    private class Res(val code: Int, val body: ByteArray, val cookie: String?)
    /**
     * Redirects are not followed, so a login's 303 and its Set-Cookie can be seen. Error bodies
     * come from errorStream, and only the cookie's name=value part before ';' is kept for sending
     * back.
     */
    private fun http(method: String, path: String, cookie: String? = null, body: ByteArray? = null): Res {
        val c = URL(WifiShareState.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method; c.instanceFollowRedirects = false
        cookie?.let { c.setRequestProperty("Cookie", it) }
        if (body != null) { c.doOutput = true; c.setFixedLengthStreamingMode(body.size); c.outputStream.use { it.write(body) } }
        val code = c.responseCode
        val bytes = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Res(code, bytes, c.getHeaderField("Set-Cookie")?.substringBefore(';'))
    }

    @Test
    fun wifiShareServesLoginListDownloadUploadAndStops() {
        val doc = file("Docs/a.bin", 70_000)
        home("tile_wifi")
        rule.onNodeWithTag("wifiStart").performClick()
        // Clicking start only records an intent to start a service, so the test builds the service
        // from that intent and delivers it as start id 1.
        val svc = Robolectric.buildService(WifiShareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        rule.waitForIdle()
        rule.onNodeWithTag("wifiUrl").assertExists()
        val code = WifiShareState.code!!
        assertTrue(WifiShareState.url!!.startsWith("http://127.0.0.1:"))
        // The wrong code is picked so that it always differs from the real one: "111111" when the
        // real code is "000000".
        assertEquals(403, http("POST", "/login", body = "code=${if (code == "000000") "111111" else "000000"}".toByteArray()).code)
        val login = http("POST", "/login", body = "code=$code".toByteArray())
        assertEquals(303, login.code)
        val cookie = login.cookie!!
        assertTrue(String(http("GET", "/?p=Docs", cookie).body).contains("a.bin"))
        assertArrayEquals(doc.readBytes(), http("GET", "/dl?p=Docs/a.bin", cookie).body)
        val up = Random.nextBytes(5000)
        // The name is URL-encoded and must be stored decoded as "b c.bin".
        assertEquals(200, http("PUT", "/up?p=Docs&n=b%20c.bin", cookie, up).code)
        assertArrayEquals(up, File(ext, "Docs/b c.bin").readBytes())
        // A path that climbs above the shared root is refused.
        assertEquals(403, http("GET", "/?p=..", cookie).code)
        rule.onNodeWithTag("wifiStop").performClick()
        // Stop also goes out as a service intent and reaches the same service as start id 2.
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        rule.waitForIdle()
        assertNull(WifiShareState.server)
        rule.onNodeWithTag("wifiStart").assertExists()
    }

    @Test
    fun sendToPcDeliversThreeFilesAndReportsABadToken() {
        val out = File(ext, "pc-out")
        // Runs the receiver source file with this JDK's java launcher. Port 0 lets it pick a free
        // port, which it prints on its first line.
        val pcProc = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/PcReceiver.java",
            "0", "good-token-0123456789", out.path).redirectErrorStream(true).start()
        try {
            // Parses the port from the receiver's first line, "listening <port>".
            val port = pcProc.inputStream.bufferedReader().readLine()!!.substringAfter("listening ").toInt()
            rule.onNodeWithTag("consentContinue").performClick()
            val files = listOf(file("pc/one.bin", 100_000), file("pc/two.txt", 10), file("pc/three.dat", 3000))
            // The sheet's "Send to PC": a folder alone is no file to send and stays where it is.
            val folder = File(ext, "Папка").apply { mkdirs(); File(this, "a.txt").writeText("a") }
            rule.runOnIdle { vm.actions.run(ActionMenu.TO_PC, listOf(Target(folder.path, folder.name))) }
            // Sending only a folder produces the s_030 message and leaves the folder untouched.
            assertEquals(T.s(R.string.s_030), vm.message)
            assertTrue(File(folder, "a.txt").exists())
            rule.runOnIdle { vm.feat.savePc(PcConfig("127.0.0.1", port, "good-token-0123456789", "inbox")) }
            // With files beside it, the files are sent.
            rule.runOnIdle { vm.actions.run(ActionMenu.TO_PC, (files + folder).map { Target(it.path, it.name) }) }
            // busyTitle returns to null once the transfer is over. The 20 s limit leaves room for
            // the separate process.
            rule.waitUntil(20_000) { vm.feat.busyTitle == null }
            assertEquals(T.s(R.string.s_031, 3), vm.message)
            files.forEach { assertArrayEquals(it.readBytes(), File(out, "inbox/${it.name}").readBytes()) }
            rule.runOnIdle { vm.feat.savePc(PcConfig("127.0.0.1", port, "wrong-token-0123456789", "inbox")) }
            // With the wrong token, sendToPc throws, and its message is the s_457 text.
            val err = runCatching { vm.feat.sendToPc(files, 0, { _, _ -> }, { false }) }.exceptionOrNull()
            assertEquals(T.s(R.string.s_457), err?.message)
        } finally { pcProc.destroy() }
    }

    /** Runs the main looper (the radio's callbacks; [step] of its delays each round) until [done]; tells the log if not. */
    private fun until(step: Long = 0, done: () -> Boolean) = runCatching {
        // Each round advances the main looper by step ms, so posted radio callbacks and timed
        // retries run. On timeout it fails with Nearby's error, status and log.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); done() }
    }.getOrElse { throw AssertionError("${Nearby.error} / ${Nearby.status}\n${NearbyLog.text()}", it) }

    /** What the radio reports once the sender has joined the receiver's group. */
    private fun groupFormed() {
        // Nearby keeps its P2P channel in a private static field, and the shadow needs that same
        // channel to match the connection info.
        val ch = Nearby::class.java.getDeclaredField("ch").apply { isAccessible = true }.get(null) as WifiP2pManager.Channel
        shadowOf(app.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(ch, WifiP2pInfo().apply {
            // Reports a group with this device as client and DropQr.GO_ADDR as group owner, which
            // is the sender's side of a joined group.
            groupFormed = true; isGroupOwner = false; groupOwnerAddress = InetAddress.getByName(DropQr.GO_ADDR)
        })
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
    }

    private fun offerFrom(files: List<File>) {
        // Outgoing targets carry each file's length, which the offer announces.
        Nearby.outgoing = files.map { Target(it.path, it.name, "", it.length()) }
        Nearby.sendByCode(app, DropQr.fromManual(Nearby.manualCode!!)!!)
        // Lets the posted radio callbacks run before the group is reported as formed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        groupFormed()
        until { Nearby.offer != null }
    }

    @Test @Config(shadows = [P2pRadio::class])
    fun wifiDirectTransferAcceptedRejectedAndCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).setWifiEnabled(true)
        // MediaStore stand-in: each Downloads entry the receiver inserts is written under its relative path.
        val cr = shadowOf(app.contentResolver)
        // Ids 0 to 30 each get a stream supplier. Each writes to the relative path and display
        // name of the latest insert, so received files land on disk under Downloads.
        for (i in 0..30) cr.registerOutputStreamSupplier(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("$i").build()) {
            val v = cr.insertStatements.last().contentValues
            File(ext, v.getAsString(MediaStore.Downloads.RELATIVE_PATH) + "/" + v.getAsString(MediaStore.Downloads.DISPLAY_NAME))
                .apply { parentFile!!.mkdirs() }.outputStream()
        }
        val inbox = File(ext, Environment.DIRECTORY_DOWNLOADS + "/" + Nearby.FOLDER)
        home("tile_nearby")
        rule.onNodeWithTag("nearbyRecvStart").performClick()
        // Steps of 100 ms let the receiver's delayed setup run until the manual code appears.
        until(100) { Nearby.manualCode != null }
        rule.onNodeWithTag("nearbyQrCard").assertExists()

        val codes = Collections.synchronizedSet(HashSet<String>())
        // Collects every value Nearby.code has at any snapshot write, so a code that changes
        // during the handshake would show up as a second entry.
        val watch = Snapshot.registerGlobalWriteObserver { Nearby.code?.let(codes::add) }
        val sent = listOf(file("out/a.bin", 300_000), file("out/b.txt", 12))
        offerFrom(sent)
        until { codes.isNotEmpty() && NearbyLog.text().contains("send: handshake ok") }
        watch.dispose()
        // Exactly one code is ever shown, and it is the one on screen now.
        assertEquals(setOf(Nearby.code), codes.toSet())
        assertTrue(Regex("\\d{3} \\d{3}").matches(Nearby.code!!))
        rule.onNodeWithTag("nearbyCode").assertTextEquals(Nearby.code!!)
        rule.onNodeWithTag("nearbyAccept").performClick()
        // Waits until both files are complete on disk, not only until the transfer state clears.
        until { !Nearby.sending && Nearby.offer == null && sent.all { File(inbox, it.name).length() == it.length() } }
        sent.forEach { assertArrayEquals(it.readBytes(), File(inbox, it.name).readBytes()) }

        offerFrom(listOf(file("out/no.bin", 50)))
        rule.onNodeWithTag("nearbyReject").performClick()
        until { !Nearby.sending && Nearby.offer == null }
        // The sender sees the s_307 error after the receiver rejects the offer.
        assertEquals(T.s(R.string.s_307), Nearby.error)

        offerFrom(listOf(file("out/late.bin", 50)))
        Nearby.cancelSend()
        until { Nearby.error == T.s(R.string.s_041) }
        // Neither the rejected nor the cancelled file reached the inbox.
        assertEquals(setOf("a.bin", "b.txt"), inbox.list()!!.toSet())

        // The receiver listens only once the sender's first dial has failed: a later try still reaches it.
        until { !Nearby.sending }
        Nearby.stopReceive()
        Nearby.outgoing = listOf(file("out/again.bin", 50)).map { Target(it.path, it.name, "", it.length()) }
        // Fixed credentials are sent instead of a scanned code, which matches the "ssid=DIRECT-AB"
        // entry the log check below searches for.
        Nearby.sendByCode(app, NearbyText.Creds("DIRECT-AB-ChibiDrop", "ABCDEFGH"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        groupFormed()
        // The first dial, refused at once on this machine, is over well before the next one 700 ms later.
        until { NearbyLog.text().substringAfter("ssid=DIRECT-AB").contains("send: dial receiver") }
        // Waits briefly so the socket is bound after the first dial has failed but before the next
        // dial.
        Thread.sleep(300)
        // Binds the port that the sender dials and accepts one connection, failing after 10 s if
        // none arrives, so the later dial reaches a listener.
        ServerSocket().use { it.reuseAddress = true; it.soTimeout = 10_000; it.bind(InetSocketAddress(8820)); it.accept().close() }
        until { !Nearby.sending }
    }
}
