/*
 * Builds a storage usage report for the primary volume: analyze reads total and free bytes, sums
 * media sizes per category from MediaStore, messenger folder sizes from disk and, with usage
 * access, installed apps' sizes, then compose fits these into the used space. With the apps
 * features flag off, app sizes are not read, APKs are left out of documents and APPS is dropped
 * from the report.
 */
package dev.dalravex.chibifiles

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File

object StorageAnalyzer {

    /** The volume's used space split by category; the rest goes to OTHER, [free] to FREE. */
    fun compose(total: Long, free: Long, known: Map<StorageCat, Long>): Map<StorageCat, Long> {
        val used = (total - free).coerceAtLeast(0)
        val out = LinkedHashMap<StorageCat, Long>()
        var sum = 0L
        for (c in StorageCat.values()) {
            if (c == StorageCat.OTHER || c == StorageCat.FREE) continue
            // Each category is capped at the used space still unclaimed, in StorageCat declaration
            // order: with total 100, free 30 and known values 50 then 40, the first keeps 50, the
            // second is cut to 20 and OTHER gets 0.
            val v = (known[c] ?: 0L).coerceAtLeast(0).coerceAtMost((used - sum).coerceAtLeast(0))
            out[c] = v
            sum += v
        }
        // OTHER is whatever used space the known categories did not claim.
        out[StorageCat.OTHER] = (used - sum).coerceAtLeast(0)
        out[StorageCat.FREE] = free.coerceAtLeast(0)
        return out
    }

    /** Whether usage access is granted; always false without the apps features. */
    fun hasUsageAccess(ctx: Context): Boolean = runCatching {
        if (!Flavor.appsFeatures) return@runCatching false
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29 added unsafeCheckOpNoThrow; older releases use checkOpNoThrow. Any exception
        // yields false.
        val mode = if (Build.VERSION.SDK_INT >= 29)
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        else
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        mode == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)
    /**
     * Sums the SIZE column over every row matching sel; a null cursor gives 0, and a failure is
     * logged and gives 0.
     */
    private fun mediaSum(ctx: Context, uri: Uri, sel: String? = null, args: Array<String>? = null): Long = runCatching {
        ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), sel, args, null)?.use { c ->
            var s = 0L
            while (c.moveToNext()) s += c.getLong(0)
            s
        } ?: 0L
    }.onFailure { CrashLog.log(ctx, "analyze_media", it) }.getOrDefault(0L)

    /** Exact app data via usage access, null when not granted / unsupported. */
    private fun appsBytes(ctx: Context): Long? = runCatching {
        if (!Flavor.appsFeatures) return@runCatching null
        if (!hasUsageAccess(ctx)) return@runCatching null
        val sm = ctx.getSystemService(StorageStatsManager::class.java)
        var sum = 0L
        for (ai in ctx.packageManager.getInstalledApplications(0)) {
            // A package whose stats query throws is skipped rather than failing the whole sum.
            val st = runCatching {
                sm.queryStatsForPackage(StorageManager.UUID_DEFAULT, ai.packageName, android.os.Process.myUserHandle())
            }.getOrNull() ?: continue
            sum += st.appBytes + st.dataBytes + st.cacheBytes
        }
        sum
    }.getOrNull()

    fun analyze(ctx: Context): StorageReport {
        val root = FileOps.primaryStorage()
        var total = root.totalSpace
        var free = root.usableSpace
        // Each figure keeps its File-based value unless its StorageStatsManager call for the
        // default volume succeeds.
        runCatching {
            val sm = ctx.getSystemService(StorageStatsManager::class.java)
            total = sm.getTotalBytes(StorageManager.UUID_DEFAULT)
            free = sm.getFreeBytes(StorageManager.UUID_DEFAULT)
        }
        val docsUri = MediaStore.Files.getContentUri("external")
        val docsSel = "(mime_type LIKE 'application/%' OR mime_type LIKE 'text/%')" +
            if (Flavor.appsFeatures) "" else " AND mime_type != 'application/vnd.android.package-archive'"

        val apps = appsBytes(ctx)
        // Sizes of the listed messenger folders under the primary storage root, counting only
        // those that exist as directories.
        val messengers = MESSENGER_DIRS.sumOf { sub ->
            val d = File(root, sub)
            if (d.isDirectory) dirSize(d) else 0L
        }
        val known = mapOf(
            StorageCat.PHOTOS to mediaSum(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            StorageCat.VIDEOS to mediaSum(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
            StorageCat.AUDIO to mediaSum(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
            StorageCat.DOCS to mediaSum(ctx, docsUri, docsSel),
            StorageCat.APPS to (apps ?: 0L),
            StorageCat.MESSENGERS to messengers
        )
        var cats = compose(total, free, known)
        // With the flag off appsBytes returned null, so APPS was 0 in compose and removing it
        // leaves OTHER unchanged.
        if (!Flavor.appsFeatures) cats = cats - StorageCat.APPS
        // appsKnown is false when app sizes could not be read through usage access.
        return StorageReport(total, cats, appsKnown = apps != null)
    }

    val MESSENGER_DIRS = listOf(
        "Telegram",
        "Android/media/org.telegram.messenger",
        "Android/media/org.telegram.messenger.web",
        "WhatsApp",
        "Android/media/com.whatsapp",
        "Android/media/com.whatsapp.w4b", // business
        "Viber",
        "Android/media/com.viber.voip"
    )

    /** Total size of all files under [d], recursive. */
    fun dirSize(d: File): Long {
        var sum = 0L
        Cleaner.walk(d) { sum += it.length() }
        return sum
    }
}
