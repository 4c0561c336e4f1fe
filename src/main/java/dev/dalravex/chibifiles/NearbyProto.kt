package dev.dalravex.chibifiles

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Wire protocol for Nearby transfers over plain streams.
 * The sender commits to its nonce with SHA-256 before it learns the receiver's nonce; both sides
 * then derive the same short code from the two nonces.
 * Metadata is untrusted input and is sanitized and size-limited.
 */
object NearbyProto {
    const val INSTANCE = "ChibiFiles"
    const val MAGIC = 0x43484E52 // "CHNR"
    const val VERSION = 1
    const val SERVICE_TYPE = "_chibifiles._tcp"
    const val PORT = 8820
    const val MAX_FILES = 500
    const val MAX_FILE_BYTES = 8L shl 30 // 8 GiB per file
    const val MAX_TOTAL_BYTES = 32L shl 30 // 32 GiB per offer
    const val MAX_DEVICE = 40
    const val MAX_NAME = 120

    data class Entry(val name: String, val size: Long)
    data class Offer(val sender: String, val files: List<Entry>) {
        val total: Long get() = files.fold(0L) { a, e -> a + e.size }
    }

    class Outgoing(val name: String, val size: Long, val open: () -> InputStream)

    private val rnd = SecureRandom()
    fun nonce(): ByteArray = ByteArray(16).also(rnd::nextBytes)
    fun sha(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").let {
        parts.forEach(it::update); it.digest()
    }

    /** Short authentication code derived from both nonces; both sides pass them in the same order. */
    fun code(nonceS: ByteArray, nonceR: ByteArray): String {
        val d = sha(nonceS, nonceR)
        val n = ((d[0].toLong() and 0xff) shl 24 or ((d[1].toLong() and 0xff) shl 16)
                or ((d[2].toLong() and 0xff) shl 8) or (d[3].toLong() and 0xff)) % 1_000_000
        val s = "%06d".format(n)
        return "${s.substring(0, 3)} ${s.substring(3)}"
    }

    /** Strips path components and control chars from an untrusted name, caps its length. */
    fun safeName(raw: String): String {
        val base = raw.replace('\\', '/').substringAfterLast('/')
        val clean = buildString {
            for (c in base) {
                val code = c.code
                if (code < 0x20 || code == 0x7F || c in "\\/:*?\"<>|") continue
                append(c)
            }
        }.trim().trim('.', ' ')
        if (clean.length > MAX_NAME) {
            val ext = clean.substringAfterLast('.', "").take(10)
            if (ext.isNotEmpty() && ext.length < clean.length)
                return clean.take(MAX_NAME - 1 - ext.length).trimEnd('.', ' ') + "." + ext
            return clean.take(MAX_NAME)
        }
        return if (clean.isEmpty() || clean == "." || clean == "..") "file" else clean
    }

    fun validate(o: Offer) {
        if (o.files.isEmpty()) throw ProtocolError(T.s(R.string.s_308))
        if (o.files.size > MAX_FILES) throw ProtocolError(T.s(R.string.s_309, MAX_FILES))
        for (f in o.files) if (f.size < 0 || f.size > MAX_FILE_BYTES)
            throw ProtocolError(T.s(R.string.s_310, f.name))
        if (o.total > MAX_TOTAL_BYTES) throw ProtocolError(T.s(R.string.s_311))
    }

    private fun DataInputStream.str(max: Int): String {
        val n = readUnsignedShort()
        if (n > max * 4) throw ProtocolError(T.s(R.string.s_312))
        return ByteArray(n).also { readFully(it) }.toString(Charsets.UTF_8)
    }

    private fun DataOutputStream.str(s: String) {
        val b = s.toByteArray(Charsets.UTF_8); writeShort(b.size); write(b)
    }

    private fun copy(input: InputStream, output: OutputStream, size: Long, cancel: Cancel, progress: (Long) -> Unit) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            if (cancel.cancelled()) throw InterruptedException(T.s(R.string.s_041))
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw ProtocolError(T.s(R.string.s_313))
            output.write(buf, 0, n)
            left -= n
            progress(n.toLong())
        }
    }

    /** Sender side. Returns when the receiver confirms all bytes arrived, or throws. */
    fun send(
        input: InputStream, output: OutputStream, me: String, files: List<Outgoing>,
        onCode: (String) -> Unit, cancel: Cancel = Cancel { false }, progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        val inB = input.buffered(); val outB = output.buffered(64 * 1024)
        val inS = DataInputStream(inB); val out = DataOutputStream(outB)
        val offer = Offer(me.take(MAX_DEVICE), files.map { Entry(safeName(it.name), it.size) })
        validate(offer)
        val ncli = nonce()
        out.writeInt(MAGIC); out.writeByte(VERSION); out.str(offer.sender)
        out.write(sha(ncli)) // commitment to ncli, revealed once the receiver's nonce has arrived
        out.writeInt(offer.files.size)
        offer.files.forEach { out.str(it.name); out.writeLong(it.size) }
        out.flush()
        val nser = ByteArray(16).also { inS.readFully(it) }
        out.write(ncli); out.flush()
        onCode(code(ncli, nser))
        if (inS.readUnsignedByte() != 1) throw Rejected()
        var done = 0L; val total = offer.total
        for (f in files) f.open().use { copy(it, out, f.size, cancel) { d -> done += d; progress(done, total) } }
        out.flush()
        if (inS.readUnsignedByte() != 1) throw ProtocolError(T.s(R.string.s_314))
    }

    /**
     * Receiver side. [decide] is called after the offer is read and validated but before any bytes
     * are handed to [sink]. Returns the accepted file names, or an empty list if declined; throws
     * [ProtocolError] if the offer does not fit into [freeBytes].
     */
    fun receive(
        input: InputStream, output: OutputStream,
        decide: (Offer, code: String) -> Boolean, sink: (Entry) -> OutputStream,
        cancel: Cancel = Cancel { false }, progress: (done: Long, total: Long) -> Unit = { _, _ -> },
        freeBytes: () -> Long = { Long.MAX_VALUE },
    ): List<String> {
        val inS = DataInputStream(input.buffered(64 * 1024)); val out = DataOutputStream(output.buffered())
        if (inS.readInt() != MAGIC) throw ProtocolError(T.s(R.string.s_315))
        if (inS.readUnsignedByte() != VERSION) throw ProtocolError(T.s(R.string.s_316))
        val sender = inS.str(MAX_DEVICE).take(MAX_DEVICE)
        val commit = ByteArray(32).also { inS.readFully(it) }
        val n = inS.readInt()
        if (n !in 1..MAX_FILES) throw ProtocolError(T.s(R.string.s_317))
        val files = (0 until n).map { Entry(safeName(inS.str(2 * MAX_NAME)), inS.readLong()) }
        val offer = Offer(sender, files); validate(offer)
        val nser = nonce()
        out.write(nser); out.flush()
        val ncli = ByteArray(16).also { inS.readFully(it) }
        if (!MessageDigest.isEqual(sha(ncli), commit)) throw ProtocolError(T.s(R.string.s_318))
        val ok = offer.total < freeBytes() && decide(offer, code(ncli, nser))
        out.writeByte(if (ok) 1 else 0); out.flush()
        if (!ok) return if (offer.total >= freeBytes()) throw ProtocolError(T.s(R.string.s_319)) else emptyList()
        var done = 0L; val total = offer.total; val accepted = mutableListOf<String>()
        for (f in offer.files) {
            sink(f).use { copy(inS, it, f.size, cancel) { d -> done += d; progress(done, total) } }
            accepted += f.name
        }
        out.writeByte(1); out.flush()
        return accepted
    }

    fun interface Cancel { fun cancelled(): Boolean }
    class Rejected : IOException(T.s(R.string.s_307))
    class ProtocolError(msg: String) : IOException(msg)
}
