/*
 * Runs Wi-Fi Direct file transfer in both directions and exposes its progress as Compose state.
 * The receiver listens on a TCP port, advertises a DNS-SD service whose TXT record may carry group
 * credentials, and runs one session at a time for each socket it accepts or reverse-dials. The
 * sender finds peers through DNS-SD responses and the system peer list, runs a fixed preparation
 * chain, then joins by group credentials, peer address or network specifier; onSystem starts the
 * send session once a connection broadcast reports a formed group. P2P callbacks and timers run on
 * the main looper, sockets run on named worker threads, and both share this singleton's fields.
 */
package dev.dalravex.chibifiles

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The permission lint is suppressed because ready() checks NearbyRules.permissions() before
 * startReceive and startSearch go on; sendTo and sendByCode rely on init alone.
 */
@SuppressLint("MissingPermission")
object Nearby {
    const val FOLDER = "ChibiFiles_\u0420\u044f\u0434\u043e\u043c"
    /**
     * The group owner's port when the sender owns the group: the sender listens on it and the
     * receiver dials it from dialReverse.
     */
    const val REVERSE_PORT = 8821

    /**
     * startSendSession snapshots this list when it starts and empties it only after a successful
     * send, so a failed or cancelled send keeps the queue.
     */
    var outgoing by mutableStateOf<List<Target>>(emptyList())

    // Receiver side
    var receiving by mutableStateOf(false); private set
    /**
     * Written from both the main thread and worker threads; null hides the status line.
     */
    var status by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    /**
     * Handshake code shown on both sides; set by the receive offer callback or the send handshake
     * callback and cleared when a session ends.
     */
    var code by mutableStateOf<String?>(null); private set
    /**
     * Non-null from the moment an offer arrives until session's finally block clears it.
     */
    var offer by mutableStateOf<NearbyProto.Offer?>(null); private set
    /**
     * Fraction done/total, for example 512 of 2048 bytes gives 0.25; a zero total reports 1; null
     * while idle.
     */
    var progress by mutableStateOf<Float?>(null); private set
    /**
     * Only filled on API 29+, by refreshMyName; deviceName prefers it over Build.MODEL.
     */
    var myName by mutableStateOf<String?>(null); private set
    // Send side
    var searching by mutableStateOf(false); private set
    var sending by mutableStateOf(false); internal set
    /**
     * Written only by publishPeers, or reset to empty when a search starts.
     */
    var peers by mutableStateOf<List<NearbyPeer>>(emptyList()); private set

    // Service hits and raw peers, keyed by device address.
    private val dnsSdFound = LinkedHashMap<String, String>()
    /**
     * Rebuilt from scratch on each peers-changed broadcast while searching, whereas dnsSdFound
     * keeps its entries until the next startSearch.
     */
    private val rawPeers = LinkedHashMap<String, String>()

    /**
     * Call after any change to either map so the visible list matches both sources.
     */
    private fun publishPeers() {
        peers = NearbyText.merge(dnsSdFound, rawPeers)
    }

    /**
     * The socket of the current session in either direction; cancel paths close it so blocked
     * reads and writes fail at once.
     */
    private var sock: Socket? = null
    /**
     * Closing it in stopReceive makes accept fail, which breaks the receive loop.
     */
    private var server: ServerSocket? = null
    /**
     * Written on the main thread and read by protocol callbacks on worker threads, hence volatile.
     */
    @Volatile private var cancelled = false
    // Set while a receive session runs.
    @Volatile private var sessionBusy = false
    /**
     * The offer callback blocks on this future; answer, stopReceive and cancelReceive complete it,
     * and it is null whenever no offer waits.
     */
    private var decision: CompletableFuture<Boolean>? = null

    /**
     * Created lazily by init and reused; when the channel disconnects only ch is nulled, and init
     * then rebuilds both.
     */
    private var mgr: WifiP2pManager? = null
    private var ch: WifiP2pManager.Channel? = null
    private var sysReceiver: BroadcastReceiver? = null
    /**
     * Kept by init for dialReverse, startSendSession and releaseNet, which receive no context of
     * their own.
     */
    private var appCtx: Context? = null
    /**
     * One of the conditions onSystem requires before it starts a send session.
     */
    private var target: NearbyPeer? = null
    /**
     * Set once a send session starts, so repeated connection broadcasts open no second session and
     * tryConnect and viaSpecifier stop.
     */
    internal var sendStarted = false
    /**
     * Carries the rediscover, timeout, keepVisible and retry timers as well as removeGroup calls.
     */
    internal val main = Handler(Looper.getMainLooper())

    internal fun log(s: String) {
        NearbyLog.add(s)
    }

    // ---------- receiver ----------

    fun ready(ctx: Context): String? {
        // Gathers four conditions, Wi-Fi on, the Wi-Fi Direct feature, every permission
        // NearbyRules lists, and location on, and returns NearbyRules.problem's message, where
        // null means ready; a missing WifiManager counts as Wi-Fi off.
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val feat = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
        val perms = NearbyRules.permissions().all {
            ContextCompat.checkSelfPermission(ctx, it) ==
                    PackageManager.PERMISSION_GRANTED
        }
        // Default to true when detection is impossible.
        val loc = try {
            (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
        } catch (_: Throwable) {
            true
        }
        val p = NearbyRules.problem(wm?.isWifiEnabled == true, feat, perms, loc)
        log(
            "ready: sdk=${Build.VERSION.SDK_INT} wifi=${wm?.isWifiEnabled} p2p=$feat " +
                    "perms=$perms loc=$loc -> ${p ?: "ok"}"
        )
        return p
    }

    /**
     * Returns false when the device gives no P2P manager or the channel could not be created, and
     * every caller stops there; the channel's callbacks run on the main looper.
     */
    private fun init(ctx: Context): Boolean {
        appCtx = ctx.applicationContext
        if (mgr == null || ch == null) {
            mgr = ctx.applicationContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
            // After a disconnect ch is null, so the condition above makes the next init create a
            // new manager and channel.
            ch = mgr?.initialize(ctx.applicationContext, Looper.getMainLooper()) {
                log("channel disconnected"); ch = null
            }
            log("init: mgr=${mgr != null} ch=${ch != null}")
        }
        registerSystem(ctx.applicationContext)
        return mgr != null && ch != null
    }

    // Runs ok on success and logs failures.
    private fun al(what: String, ok: () -> Unit = {}): WifiP2pManager.ActionListener =
        LoggingActionListener(what, ok)

    /**
     * Registers once per process; later calls return at once.
     */
    private fun registerSystem(app: Context) {
        if (sysReceiver != null) return
        val f = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
        }
        sysReceiver = SystemReceiver().also {
            ContextCompat.registerReceiver(app, it, f, ContextCompat.RECEIVER_EXPORTED)
        }
        // The system sends protected actions, so the receiver is exported.
        log("receiver registered (EXPORTED, protected system actions)")
    }

    /**
     * Ignores every broadcast until init has produced both a manager and a channel.
     */
    internal fun onSystem(i: Intent) {
        val m = mgr ?: return; val cc = ch ?: return
        when (i.action) {
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> refreshMyName()

            // The peer list is fetched only while searching; rawPeers is cleared first so vanished
            // devices drop out, and a null name is stored as an empty string.
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION ->
                if (searching) m.requestPeers(cc) { l ->
                    rawPeers.clear()
                    l?.deviceList?.forEach { rawPeers[it.deviceAddress] = it.deviceName ?: "" }
                    log("peers: ${rawPeers.size} (chibi: ${dnsSdFound.size})")
                    publishPeers()
                }

            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                m.requestConnectionInfo(cc) { inf ->
                    log("connection: formed=${inf?.groupFormed} owner=${inf?.isGroupOwner}")
                    if (inf != null && inf.groupFormed) {
                        when {
                            // Sender: the group is up, start the transfer.
                            sending && !sendStarted && target != null -> {
                                // Setting the flag first means a second broadcast for the same
                                // group opens no second session; connecting ends because the group
                                // now exists.
                                sendStarted = true
                                connecting = false
                                log("send: group formed, owner=${inf.isGroupOwner}")
                                startSendSession(inf.isGroupOwner, inf.groupOwnerAddress)
                            }
                            // Receiver that is not the owner dials the owner's reverse port.
                            receiving && !inf.isGroupOwner && !sessionBusy &&
                                    inf.groupOwnerAddress != null ->
                                thread(name = "nearby-recv-rev") {
                                    // Dialling blocks through retries, so it runs on its own
                                    // thread instead of inside the main-looper callback.
                                    dialReverse(inf.groupOwnerAddress!!)
                                }
                        }
                    }
                }

            WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION ->
                log(
                    "discovery: " + if (i.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 0) ==
                        WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED
                    ) "started" else "stopped"
                )

            // A missing extra defaults to -1, which counts as off; only an off state during a
            // search or a receive sets an error.
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                val on = i.getIntExtra(
                    WifiP2pManager.EXTRA_WIFI_STATE,
                    -1
                ) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                log("p2p state: " + if (on) "ON" else "OFF")
                if (!on && (searching || receiving))
                    error = T.s(R.string.s_361)
            }
        }
    }

    /**
     * Below API 29 this does nothing, so myName stays null and deviceName falls back to
     * Build.MODEL; blank names are ignored.
     */
    private fun refreshMyName() {
        val m = mgr ?: return; val cc = ch ?: return
        if (Build.VERSION.SDK_INT >= 29) {
            m.requestDeviceInfo(cc) { d ->
                d?.deviceName?.takeIf { it.isNotBlank() }?.let {
                    myName = it
                    log("my p2p name set")
                }
            }
        }
    }

    /** Service advertises as long as receiving is on. */
    fun startReceive(ctx: Context) {
        // Order is readiness, then init, then the receiving guard, so a repeat call while
        // receiving has no further effect.
        ready(ctx)?.let {
            error = it; return
        }
        if (!init(ctx)) return
        if (receiving) return
        // cancelled is cleared so a cancel left over from a previous session does not abort this
        // one.
        error = null; cancelled = false; receiving = true
        status = T.s(R.string.s_362)
        val m = mgr!!
        val cc = ch!!
        refreshMyName()
        // New credentials for each receive start; they go to RemoveGroupListener together with the
        // advertise step.
        val creds = NearbyText.newCreds()
        myCreds = null // decided after we know whether a group actually formed
        thread(name = "nearby-recv") {
            try {
                // Binds on every interface; reuseAddress lets a restart bind soon after the
                // previous server closed, and clients off the P2P network are refused after
                // accept.
                server = ServerSocket().apply {
                    reuseAddress = true; bind(InetSocketAddress(NearbyProto.PORT))
                }
                log("recv: listening tcp 8820")
                // The TXT map always carries n and v, plus g and p when myCreds is set; myCreds is
                // read when the lambda runs, not when it is built, so whatever is set by then is
                // advertised.
                val advertise = {
                    val txt = mutableMapOf("n" to deviceName(), "v" to "1")
                    myCreds?.let { txt["g"] = it.network; txt["p"] = it.pass }
                    log("recv: advertise mode=" + if (myCreds != null) "GROUP" else "CLASSIC")
                    val name = NearbyText.instanceName()
                    log("recv: dnssd instance=$name keys=${txt.keys.sorted()}")
                    val info = WifiP2pDnsSdServiceInfo.newInstance(name, "_chibifiles._tcp", txt)
                    m.clearLocalServices(cc, al("clearLocalServices") {
                        // Local services are cleared before adding, so repeated advertising leaves
                        // a single registered service.
                        m.addLocalService(cc, info, al("addLocalService") {
                            status = if (myCreds != null) null else T.s(R.string.s_363)
                            // Keep the receiver discoverable while receiving.
                            main.removeCallbacks(keepVisible)
                            // Removing before posting keeps repeated advertising from stacking
                            // several keepVisible loops.
                            main.post(keepVisible)
                        })
                    })
                }
                // Group first, advertise after.
                main.post {
                    // removeGroup runs from the main looper; the listener decides what follows and
                    // is handed the credentials and the advertise step.
                    m.removeGroup(cc, RemoveGroupListener(creds, m, cc, advertise))
                }
                // Sessions run one after another on this thread, so a second client waits until
                // session returns; a failed accept, as after stopReceive closes the server, ends
                // the loop.
                while (receiving) {
                    val s = runCatching { server!!.accept() }.getOrNull() ?: break
                    if (!NearbyRules.allowedClient(s.inetAddress)) {
                        log("recv: refused non-p2p client"); s.close(); continue
                    }
                    log("recv: incoming tcp")
                    session(ctx.applicationContext, s)
                }
            } catch (t: Throwable) {
                // The error is only shown while still receiving, so failures caused by stopping
                // stay silent.
                log("recv error: ${t.javaClass.simpleName}")
                if (receiving) error = msg(t)
            }
        }
    }

    /** Receiver dials the sender's reverse port when the sender owns the group. */
    private fun dialReverse(host: InetAddress) {
        // Up to 10 tries with a 3000 ms connect timeout and 700 ms pause, at most about 10 × 3700
        // = 37000 ms; the return leaves the whole method, because repeat is inline, once a session
        // has run or receiving stops.
        val ctx = appCtx ?: return
        var ok = false
        repeat(10) {
            if (ok || !receiving || sessionBusy) return
            val s = Socket()
            if (runCatching { s.connect(InetSocketAddress(host, REVERSE_PORT), 3000) }.isSuccess) {
                ok = true
                log("recv: reverse connected"); session(ctx, s)
            } else {
                runCatching { s.close() }; Thread.sleep(700)
            }
        }
        if (!ok) log("recv: reverse connect failed")
    }

    /**
     * Serialises sessions from the accept loop and the reverse-dial thread; a second caller blocks
     * until the first session finishes.
     */
    @Synchronized
    private fun session(ctx: Context, s: Socket) {
        sessionBusy = true
        try {
            // A 120 s read timeout bounds a stalled peer.
            s.soTimeout = 120_000
            runCatching { handleIncoming(ctx, s) }.onFailure {
                log("recv session: ${it.javaClass.simpleName}"); if (receiving) error = msg(it)
            }
        } finally {
            runCatching { s.close() }
            sock = null; offer = null; code = null; progress = null
            sessionBusy = false
            // Without myCreds the group formed for this transfer is removed; with myCreds the
            // group stays up, matching the credentials still being advertised.
            if (myCreds == null) mgr?.let { m -> ch?.let { cc -> m.removeGroup(cc, null) } }
        }
    }

    private fun handleIncoming(ctx: Context, s: Socket) {
        // sock is stored so cancelReceive and stopReceive can close it while the protocol blocks.
        sock = s; cancelled = false
        val uris = mutableListOf<Uri>()
        try {
            // The lambdas below supply, in order, the offer decision, a sink for each entry, the
            // cancel check, progress updates and free space; the returned names are the files
            // received.
            val names = NearbyProto.receive(
                s.getInputStream(), s.getOutputStream(), { o, c ->
                    offer = o; code = c
                    status = T.s(R.string.s_365, o.sender)
                    log("recv: offer ${o.files.size} files")
                    // This worker thread blocks up to two minutes; a timeout or completion with
                    // false both count as a decline.
                    val d = CompletableFuture<Boolean>(); decision = d
                    NearbyNotify.show(ctx, o, c)
                    val ok = runCatching { d.get(2, TimeUnit.MINUTES) }.getOrDefault(false)
                    NearbyNotify.hide(ctx); decision = null
                    log("recv: decision $ok")
                    // Progress starts at 0 only when accepted, which marks the transfer as
                    // running.
                    if (ok) progress = 0f
                    ok
                }, { e ->
                    val sink = openSink(ctx, e)
                    // Each URI is recorded before any data is written, so the failure path can
                    // delete partial entries.
                    uris += sink.first
                    sink.second
                }, { cancelled },
                { d, t -> progress = if (t > 0) d / t.toFloat() else 1f },
                { runCatching { Environment.getExternalStorageDirectory().usableSpace }.getOrDefault(Long.MAX_VALUE) })
            // File URIs from below Q go through Legacy28.scan; content URIs get IS_PENDING cleared
            // so the entries leave the pending state only after the whole transfer succeeded.
            uris.forEach { u ->
                // Publish the received files.
                if (u.scheme == "file") Legacy28.scan(ctx, u)
                else ctx.contentResolver.update(
                    u, ContentValues().apply {
                        put(
                            MediaStore.Files.FileColumns.IS_PENDING,
                            0
                        )
                    }, null, null
                )
            }
            // An empty result reuses the decline message; otherwise the message shows the count
            // and folder.
            status = if (names.isEmpty()) T.s(R.string.s_366)
            else T.s(R.string.s_367, names.size, FOLDER)
            log("recv: done ${names.size}")
        } catch (t: Throwable) {
            // Remove partially received files.
            uris.forEach {
                // Each recorded entry is deleted, finished or not, and one failed delete does not
                // stop the others; the rethrow lets session report the error.
                runCatching {
                    if (it.scheme == "file") File(it.path!!).delete()
                    else ctx.contentResolver.delete(it, null, null)
                }
            }
            throw t
        }
    }

    /** Opens a pending download entry for an incoming file (Q+), or a plain file below Q. */
    private fun openSink(ctx: Context, e: NearbyProto.Entry): Pair<Uri, OutputStream> {
        // Below Q a plain file in the download folder is used through Legacy28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Legacy28.openDownloadSink(ctx, FOLDER, e.name)
        }
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, e.name)
            // Falls back to a generic binary type when Sharer gives a blank MIME type.
            put(MediaStore.Downloads.MIME_TYPE, Sharer.mimeFor(e.name).ifBlank { "application/octet-stream" })
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER)
            // IS_PENDING 1 keeps the entry pending until handleIncoming clears it.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A null insert or stream throws IllegalStateException through error(), whose message msg
        // shows as is.
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: error(T.s(R.string.s_368, e.name))
        return (uri to (ctx.contentResolver.openOutputStream(uri)
            ?: error(T.s(R.string.s_369, e.name))))
    }

    /**
     * With no pending offer, decision is null and nothing is completed, yet a decline still sets
     * the status; completing an already finished future has no effect.
     */
    fun answer(accept: Boolean) {
        decision?.complete(accept)
        if (!accept) status = T.s(R.string.s_366)
    }

    fun stopReceive() {
        // Returns at once when receiving is off and no server exists, so repeat calls cost
        // nothing.
        if (!receiving && server == null) return
        // receiving goes false first so the loops exit and errors stay silent; completing the
        // decision unblocks a waiting offer callback.
        receiving = false; decision?.complete(false); cancelled = true
        main.removeCallbacks(keepVisible)
        myCreds = null; qr = null; manualCode = null
        // Closing the server makes accept fail and ends the receive thread's loop.
        runCatching { sock?.close() }; runCatching { server?.close() }; server = null
        mgr?.let { m ->
            ch?.let { cc ->
                m.clearLocalServices(cc, null); m.stopPeerDiscovery(cc, null)
                m.removeGroup(cc, null)
            }
        }
        offer = null; code = null; progress = null; status = null
        log("recv: stopped")
    }

    // ---------- sender ----------

    fun startSearch(ctx: Context) {
        ready(ctx)?.let {
            error = it; return
        }
        if (!init(ctx)) {
            error = T.s(R.string.s_370); return
        }
        val m = mgr!!
        val cc = ch!!
        // stopSearch first cancels timers from any earlier search, then both peer maps start
        // empty.
        stopSearch(); error = null; dnsSdFound.clear(); rawPeers.clear()
        peers = emptyList(); searching = true; searchTimedOut = false
        status = T.s(R.string.s_371)
        log("search: start")

        // The first listener handles service responses, the second TXT records; either one adds a
        // peer only when NearbyText.isOurs accepts the instance name.
        m.setDnsSdResponseListeners(cc,
            { serviceName, serviceType, dev ->
                log("dnssd service: ${serviceName.take(20)} ${serviceType.take(30)}")
                // The service type check ignores case.
                if (NearbyText.isOurs(serviceName) && serviceType.startsWith("_chibifiles._tcp", true)) {
                    dnsSdFound[dev.deviceAddress] =
                        dnsSdFound[dev.deviceAddress].orEmpty().ifBlank { dev.deviceName ?: "" }
                    publishPeers()
                }
            },
            { serviceName, txt, dev ->
                log(
                    "dnssd txt: ${serviceName.take(40)} keys=${txt?.keys?.sorted()}"
                )
                if (NearbyText.isOurs(serviceName) && txt != null) {
                    // The advertised n value, cut to NearbyProto.MAX_DEVICE, wins over the system
                    // device name.
                    dnsSdFound[dev.deviceAddress] = txt["n"]?.take(NearbyProto.MAX_DEVICE) ?: dev.deviceName ?: ""
                    NearbyText.parseCreds(txt)?.let {
                        // Credentials are stored by device address; sendTo passes their presence
                        // to NearbyText.plan.
                        peerCreds[dev.deviceAddress] = it; log("dnssd: group creds present")
                    }
                    publishPeers()
                }
            })
        // The first round runs at once and repeats every REDISCOVER_MS; the timeout fires once
        // after SEARCH_TIMEOUT_MS.
        main.post(rediscover)
        main.postDelayed(timeout, NearbyText.SEARCH_TIMEOUT_MS)
    }

    private val rediscover = object : Runnable {
        override fun run() {
            // Reschedules itself after each round and stops once searching is false.
            if (!searching) return
            discoverRound(); main.postDelayed(this, NearbyText.REDISCOVER_MS)
        }
    }

    // Drop only the timer machinery.
    private fun stopSearchTimers() {
        // Leaves discovery and service requests alone; sendTo and sendByCode follow this with
        // prepareThen, which stops those itself as logged steps.
        main.removeCallbacks(rediscover)
        main.removeCallbacks(timeout)
        searching = false
    }

    fun stopSearch() {
        main.removeCallbacks(rediscover)
        main.removeCallbacks(timeout)
        if (searching) log("search: stop")
        searching = false
        mgr?.let { m ->
            ch?.let { cc ->
                m.clearServiceRequests(cc, null)
                // Peer discovery keeps running while a send is in progress.
                if (!sending) m.stopPeerDiscovery(cc, null)
            }
        }
    }

    // Re-register the service request, then rediscover services and peers.
    private fun discoverRound() {
        val m = mgr ?: return
        val cc = ch ?: return
        // Service requests are chained clear, add, discover, each step starting in the previous
        // one's success callback, while peer discovery starts alongside.
        m.clearServiceRequests(
            cc, al("clearServiceRequests") {
                m.addServiceRequest(
                    cc, WifiP2pDnsSdServiceRequest.newInstance(),
                    al("addServiceRequest") { m.discoverServices(cc, al("discoverServices")) })
            })
        m.discoverPeers(cc, al("discoverPeers"))
    }

    /**
     * Both are cleared by stopReceive.
     */
    var qr by mutableStateOf<String?>(null); internal set
    var manualCode by mutableStateOf<String?>(null); internal set
    /**
     * Non-null means group mode: advertise adds g and p and session keeps the group; startReceive
     * and stopReceive clear it.
     */
    internal var myCreds: NearbyText.Creds? = null
    var searchTimedOut by mutableStateOf(false); private set
    private val peerCreds = HashMap<String, NearbyText.Creds>()

    // Re-runs peer discovery every 10s while receiving.
    private val keepVisible = object : Runnable {
        // During a session the discovery call is skipped but the 10 s loop keeps rescheduling.
        override fun run() {
            if (!receiving) return
            mgr?.let { m -> ch?.let { cc -> if (!sessionBusy) m.discoverPeers(cc, al("discoverPeers")) } }
            main.postDelayed(this, 10_000)
        }
    }
    private val timeout = Runnable {
        // Only DNS-SD hits count; a search that found raw peers but none of ours still times out.
        if (searching && dnsSdFound.isEmpty()) {
            searchTimedOut = true; status = null; log("search: 30s timeout, chibi=0 peers=${rawPeers.size}")
        }
    }

    // Spinner guard: true between tap and "Group formed".
    var connecting by mutableStateOf(false); internal set
    /**
     * Index of the next entry in the mode plan, reset by sendTo.
     */
    internal var attempt = 0

    fun sendTo(ctx: Context, peer: NearbyPeer) {
        if (outgoing.isEmpty()) {
            error = T.s(R.string.s_372); return
        }
        // A tap while sending or still connecting is dropped.
        if (!init(ctx) || sending || connecting) {
            log("send: tap ignored (busy)"); return
        }
        stopSearchTimers()
        error = null; cancelled = false; sending = true; connecting = true
        sendStarted = false; target = peer; code = null; progress = null
        status = T.s(R.string.s_373, peer.name)
        // The plan is a list of mode and wait-in-ms pairs, chosen by whether the peer advertised
        // credentials.
        val modes = NearbyText.plan(peerCreds[peer.address] != null)
        log("send: start ${peer.address} verified=${peer.verified} plan=${modes.joinToString { it.first.name }}")
        attempt = 0
        prepareThen { tryConnect(peer, modes) }
    }

    // Runs the prep steps in order, then next after 500ms.
    private fun prepareThen(next: () -> Unit) {
        // Each step's listener calls then on success and on failure, so the chain always reaches
        // next.
        val m = mgr ?: return; val cc = ch ?: return
        // One failing step must not kill the chain AND must leave a trace.
        fun step(name: String, op: (WifiP2pManager.ActionListener) -> Unit, then: () -> Unit) =
            op(object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    log("prep $name: ok"); then()
                }

                override fun onFailure(r: Int) {
                    log("prep $name: ${NearbyText.reason(r)} (ignored)"); then()
                }
            })
        // Nested so each step starts only after the previous one reports: stop discovery, clear
        // requests, cancel connect, remove group, then wait 500 ms.
        step(
            "stopPeerDiscovery", { m.stopPeerDiscovery(cc, it) }) {
            step("clearServiceRequests", { m.clearServiceRequests(cc, it) }) {
                step("cancelConnect", { m.cancelConnect(cc, it) }) {
                    step("removeGroup", { m.removeGroup(cc, it) }) { main.postDelayed({ next() }, 500) }
                }
            }
        }
    }

    /**
     * At most one callback is held; releaseNet unregisters it.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null

    private fun tryConnect(peer: NearbyPeer, modes: List<Pair<NearbyText.Mode, Long>>) {
        val m = mgr ?: return; val cc = ch ?: return
        // A cancel, an ended send, or a session already started by a broadcast stops the retry
        // chain.
        if (!sending || cancelled || sendStarted) return
        // With 3 modes, attempts 0, 1 and 2 run and the fourth call reports failure with the count
        // 3.
        if (attempt >= modes.size) {
            connecting = false; sending = false; target = null
            error = T.s(R.string.s_374, peer.name, modes.size)
            log("send: all attempts failed"); return
        }
        // attempt is incremented here, so the logs below show it 1-based.
        val (mode, wait) = modes[attempt++]
        val creds = peerCreds[peer.address]
        // On failure, peer discovery is refreshed, then after the mode's wait the prep chain runs
        // again before the next mode.
        val fail = { r: Int ->
            log("connect#$attempt $mode: FAIL ${NearbyText.reason(r)}; retry in ${wait}ms")
            m.discoverPeers(cc, null) // fresh P2pDevice for the next attempt
            main.postDelayed({ prepareThen { tryConnect(peer, modes) } }, wait)
        }
        val listener = ConnectListener(mode, m, cc, fail)
        // The group path needs credentials from the TXT record and API 29 for
        // WifiP2pConfig.Builder; otherwise the classic address path runs.
        if (mode == NearbyText.Mode.GROUP && creds != null && Build.VERSION.SDK_INT >= 29) {
            log("connect#$attempt GROUP (Builder, network+pass from TXT)")
            m.connect(
                cc, WifiP2pConfig.Builder().setNetworkName(creds.network)
                    .setPassphrase(creds.pass).enablePersistentMode(false).build(), listener
            )
        } else {
            // Refresh peers before resolving the target address.
            m.discoverPeers(cc, null)
            // After 1500 ms the fresh peer list is read and resolvePeer maps the chosen peer to a
            // current address; no match counts as failure with reason 0.
            main.postDelayed({
                m.requestPeers(cc) { l ->
                    val clean = LinkedHashMap<String, String>()
                    l?.deviceList?.forEach { clean[it.deviceAddress] = it.deviceName ?: "" }
                    val resolved = NearbyText.resolvePeer(peer.address, peer.name, clean)
                    log("connect#$attempt CLASSIC peers=${clean.size} resolved=${resolved != null}")
                    if (resolved != null) {
                        m.connect(
                            cc, WifiP2pConfig().apply {
                                // groupOwnerIntent 0 is the lowest wish to own the group, and
                                // setup uses push-button WPS.
                                deviceAddress = resolved; groupOwnerIntent = 0; wps.setup = WpsInfo.PBC
                            }, listener
                        )
                    } else fail(0)
                }
            }, 1500)
        }
    }

    // Sends the outgoing list over a socket: supplied by dial, dialled to the owner,
    // or accepted on the reverse port when this side owns the group.
    internal fun startSendSession(iAmOwner: Boolean, owner: InetAddress?, dial: (() -> Socket)? = null) {
        // outgoing is read once here, so later edits do not change this session.
        val ctx = appCtx ?: return; val targets = outgoing
        thread(name = "nearby-send") {
            try {
                // A supplied dial wins; otherwise a non-owner dials the owner, and an owner, or a
                // non-owner with no owner address, waits on the reverse port.
                val s = dial?.let { it().also { sock = it } } ?: if (!iAmOwner && owner != null) {
                    log("send: dial receiver (it is owner)")
                    // A failed connect closes its socket, so each try dials on a new one.
                    var okd = false; lateinit var sk: Socket
                    // 10 tries of a 3000 ms connect plus 700 ms pause, each on a new socket,
                    // stopping early on success or cancel.
                    repeat(10) {
                        if (!okd && !cancelled) {
                            okd = runCatching {
                                sk = Socket().also { sock = it }; sk.connect(InetSocketAddress(owner, NearbyProto.PORT), 3000)
                            }.isSuccess
                            if (!okd) Thread.sleep(700)
                        }
                    }
                    // error() throws, so sk is only returned after a successful connect.
                    if (!okd) error(T.s(R.string.s_376)); sk
                } else {
                    log("send: I am owner, wait receiver on reverse port")
                    // The owner waits 30 s for the receiver's reverse dial; the listening socket
                    // closes on leaving use while the accepted one stays open.
                    ServerSocket().use { ss ->
                        ss.reuseAddress = true; ss.soTimeout = 30_000; ss.bind(InetSocketAddress(REVERSE_PORT))
                        val r = runCatching { ss.accept() }
                        if (r.isFailure) error(T.s(R.string.s_376))
                        r.getOrThrow().also {
                            if (!NearbyRules.allowedClient(it.inetAddress)) {
                                it.close(); error(T.s(R.string.s_377))
                            }
                            sock = it
                        }
                    }
                }
                // A 180 s read timeout bounds a stalled receiver.
                s.soTimeout = 180_000
                status = T.s(R.string.s_378)
                // Sizes are computed now while streams open lazily through the lambda, so a
                // missing size fails before anything is sent.
                val items = targets.map { NearbyProto.Outgoing(it.name, sizeOf(ctx, it)) { open(ctx, it) } }
                NearbyProto.send(
                    s.getInputStream(), s.getOutputStream(), deviceName(), items,
                    { c -> code = c; status = T.s(R.string.s_379); log("send: handshake ok (ChibiFiles confirmed)") },
                    { cancelled },
                    { d, t -> progress = if (t > 0) d / t.toFloat() else 1f })
                status = T.s(R.string.s_380, targets.size)
                outgoing = emptyList()
                log("send: done")
            } catch (t: Throwable) {
                log("send error: ${t.javaClass.simpleName}")
                // A cancelled send shows the cancel message instead of the socket error that
                // closing it caused.
                error =
                    if (cancelled) T.s(R.string.s_041) else msg(t)
            } finally {
                // Cleanup runs on success and failure alike, removing the group and releasing any
                // network callback.
                runCatching { sock?.close() }; sock = null; sending = false; connecting = false; progress =
                    null
                code = null; target = null
                mgr?.let { m -> ch?.let { cc -> m.removeGroup(cc, null) } }
                releaseNet()
            }
        }
    }

    private fun releaseNet() {
        val ctx = appCtx ?: return
        // runCatching covers a callback the system has already dropped.
        netCb?.let { cb -> runCatching { (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) } }
        netCb = null
    }

    fun sendByCode(ctx: Context, creds: NearbyText.Creds) {
        if (outgoing.isEmpty()) {
            error = T.s(R.string.s_372); return
        }
        if (!init(ctx) || sending || connecting) {
            log("send: tap ignored (busy)"); return
        }
        stopSearchTimers(); error = null; cancelled = false; sending = true; connecting = true
        sendStarted = false; code = null; progress = null
        // target is set from the code's network so onSystem's non-null target check passes once
        // the group forms.
        target = NearbyPeer("qr", creds.network, true)
        status = T.s(R.string.s_381, creds.network)
        log("send: QR path ssid=${creds.network}")
        // Prep first, then join the group from the code.
        prepareThen {
            val m = mgr ?: return@prepareThen; val cc = ch ?: return@prepareThen
            // Below API 29, viaSpecifier reports at once that this path is unsupported.
            if (Build.VERSION.SDK_INT >= 29) {
                m.connect(
                    cc, WifiP2pConfig.Builder().setNetworkName(creds.network)
                        .setPassphrase(creds.pass).enablePersistentMode(false).build(),
                    SendCodeListener(m, cc, ctx, creds))
            } else viaSpecifier(ctx, creds)
        }
    }

    // Fallback: join the group as a plain Wi-Fi network through a network specifier.
    internal fun viaSpecifier(ctx: Context, creds: NearbyText.Creds) {
        // Stops when sending has ended or a session already started.
        if (!sending || sendStarted) return
        if (Build.VERSION.SDK_INT < 29) {
            sending = false; connecting = false
            error = T.s(R.string.s_382); return
        }
        status = T.s(R.string.s_383, creds.network)
        val specifier = WifiNetworkSpecifier.Builder().setSsid(creds.network)
            .setWpa2Passphrase(creds.pass).build()
        // The request drops the internet capability so a local-only group network can satisfy it.
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier).build()
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any earlier callback is released first so only one request is live.
        releaseNet()
        val cb = ViaSpecifierCallback(creds)
        netCb = cb
        // The request gives up after 40000 ms; a throw here ends the send with its message.
        runCatching { cm.requestNetwork(request, cb, 40_000) }.onFailure {
            log("qr B: requestNetwork ${it.javaClass.simpleName}")
            sending = false; connecting = false
            error = T.s(R.string.s_386, it.message)
        }
    }

    fun cancelSend() {
        // cancelled is set before closing the socket so the send thread reports a cancel, not a
        // socket error.
        releaseNet(); cancelled = true; runCatching { sock?.close() }; mgr?.let { m ->
            ch?.let { cc ->
                m.cancelConnect(cc, null); m.removeGroup(
                    cc, null
                )
            }
        }; sending = false; connecting = false; target = null; progress = null; code =
            null; status = T.s(R.string.s_041); log("send: cancelled")
    }

    /** Cancels the running receive and declines a pending offer. */
    fun cancelReceive() {
        // Leaves receiving on, so the accept loop goes on waiting for the next sender.
        cancelled = true
        decision?.complete(false)
        runCatching { sock?.close() }
    }

    /** Size of a target in bytes. */
    private fun sizeOf(ctx: Context, t: Target): Long {
        // Non-content targets are file paths; content targets try the known size, then the SIZE
        // column, then the descriptor's statSize, and throw only if all three fail.
        if (!t.isContent) return File(t.uri).length()
        if (t.size > 0) return t.size
        val q = runCatching {
            ctx.contentResolver.query(
                Uri.parse(
                    t.uri
                ), arrayOf(OpenableColumns.SIZE), null, null, null
            )
                ?.use { if (it.moveToFirst()) it.getLong(0) else -1L } ?: -1L
        }.getOrDefault(-1L)
        // A negative or failed query falls through to the descriptor.
        return q.takeIf { it >= 0 } ?: ctx.contentResolver.openFileDescriptor(
            Uri.parse(
                t.uri
            ), "r"
        )?.use { it.statSize }
        ?: error(T.s(R.string.s_387, t.name))
    }

    /**
     * Called lazily by NearbyProto when it reaches each item.
     */
    private fun open(ctx: Context, t: Target): InputStream =
        if (!t.isContent) FileInputStream(File(t.uri))
        else ctx.contentResolver.openInputStream(Uri.parse(t.uri))
            ?: error(T.s(R.string.s_028, t.name))

    /**
     * Prefers the P2P name, then the model, then a fixed string, cut to NearbyProto.MAX_DEVICE.
     */
    fun deviceName(): String =
        (myName ?: Build.MODEL ?: T.s(R.string.s_388)).take(NearbyProto.MAX_DEVICE)

    /**
     * Maps failures to user messages; socket and EOF errors share one text, and unknown errors
     * show their message or class name.
     */
    private fun msg(t: Throwable) = when {
        t is NearbyProto.Rejected -> T.s(R.string.s_307)
        t is InterruptedException -> T.s(R.string.s_041)
        t is NearbyProto.ProtocolError -> t.message ?: T.s(R.string.s_389)
        t is SocketException || t is EOFException -> T.s(R.string.s_313)
        else -> t.message ?: t.javaClass.simpleName
    }
}
