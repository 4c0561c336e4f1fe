/*
 * Reads the device's MediaStore catalogs into PhotoEntry and MediaEntry lists, and opens a chosen
 * content URI in another app. photos queries images itself, while media picks a builder by
 * MediaKind. Each builder chooses a collection, a column set and a selection, then goes through
 * queryGeneric and safeQuery. safeQuery passes the sort, selection and row limit in a query Bundle
 * and returns null on errors, so callers end up with an empty list. On API 29 and later, paths
 * come from relative_path joined to the storage root; on earlier versions, _data is taken as the
 * full path. The object keeps no state between calls.
 */
package dev.dalravex.chibifiles

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

/**
 * Medya toplama katmanı. MediaStore üzerinden şu türleri topluyor:
 *   - FOTOĞRAFLAR (Fotoğraflar)
 *   - SES (Müzik)
 *   - VİDEOLAR
 *   - İNDİRMELER (Downloads klasörü)
 *   - DOKÜMANLAR (PDF, TXT, Office)
 *   - SON EKLENENLER (son 7 gün, tüm türler)
 *
 * MediaStore performans için: Hız > Tam tarama. LIMIT ile sabit tutuyoruz.
 *
 * Dışarı açık metodlar runCatching içinde; hata CrashLog'a yazılır,
 * çökme yerine boş liste / sessiz atlama.
 */
object MediaRepo {

    // ---------- FOTOĞRAFLAR ----------
    fun photos(ctx: Context): List<PhotoEntry> = runCatching {
        val coll = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val project = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
        )
        val out = mutableListOf<PhotoEntry>()
        // safeQuery null dönebilir; bu durumda boş liste döner.
        val cursor = safeQuery(ctx, coll, project, null, null,
            "${MediaStore.Images.Media.DATE_TAKEN} DESC") ?: return@runCatching out
        // cursor.use closes the cursor even on the early return@runCatching exits inside it,
        // including the one taken when the _id column is missing.
        cursor.use { c ->
            val idCol = c.getColumnIndex(MediaStore.Images.Media._ID)
            val nameCol = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            val albumCol = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val takenCol = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
            val modCol = c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
            val sizeCol = c.getColumnIndex(MediaStore.Images.Media.SIZE)
            val wCol = c.getColumnIndex(MediaStore.Images.Media.WIDTH)
            val hCol = c.getColumnIndex(MediaStore.Images.Media.HEIGHT)
            if (idCol < 0) return@runCatching out
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // DATE_TAKEN is in milliseconds and DATE_MODIFIED is in seconds. When DATE_TAKEN
                // is missing or not positive, the modified time is scaled instead, so 1000 s
                // becomes 1,000,000 ms. If both are absent, takenMs stays 0.
                val takenMs = (if (takenCol >= 0) c.getLong(takenCol) else 0L)
                    .takeIf { it > 0L }
                    ?: ((if (modCol >= 0) c.getLong(modCol) else 0L) * 1000)
                val uri = ContentUris.withAppendedId(coll, id).toString()
                out.add(
                    PhotoEntry(id, uri,
                        (if (nameCol >= 0) c.getString(nameCol) else null) ?: "photo",
                        (if (albumCol >= 0) c.getString(albumCol) else null) ?: T.s(R.string.s_265),
                        takenMs,
                        if (sizeCol >= 0) c.getLong(sizeCol) else 0L,
                        if (wCol >= 0) c.getInt(wCol) else 0,
                        if (hCol >= 0) c.getInt(hCol) else 0,
                    )
                )
            }
        }
        out
    }.onFailure { CrashLog.log(ctx, "photos", it) }.getOrDefault(emptyList())

    // ---------- GENEL MEDYA ÇEKICI ----------
    fun media(ctx: Context, kind: MediaKind): List<MediaEntry> = runCatching {
        // Every MediaKind branch is listed with no else, so adding a kind fails to compile until
        // it is handled here. Any exception is logged with the kind in its tag, and the call
        // returns an empty list.
        when (kind) {
            MediaKind.AUDIO -> queryAudio(ctx)
            MediaKind.VIDEO -> queryVideo(ctx)
            MediaKind.DOCS -> queryDocs(ctx)
            MediaKind.DOWNLOADS -> queryFiles(ctx)
            MediaKind.RECENT -> queryRecent(ctx)
        }
    }.onFailure { CrashLog.log(ctx, "media_${kind}", it) }.getOrDefault(emptyList())

    // AUDIO = Müzik
    private fun queryAudio(ctx: Context): List<MediaEntry> {
        val coll = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = baseCols(includeDuration = true, audio = true)
        // includeDuration must be passed here too, because queryGeneric reads DURATION only when
        // this flag is set, even if baseCols already projected the column.
        return queryGeneric(ctx, coll, cols,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
            includeDuration = true)
    }

    // VIDEO = Videolar
    private fun queryVideo(ctx: Context): List<MediaEntry> {
        val coll = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val cols = baseCols(includeDuration = true, video = true)
        return queryGeneric(ctx, coll, cols,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
            includeDuration = true)
    }

    // DOCS = PDF, TXT, Office dosyaları
    private fun queryDocs(ctx: Context): List<MediaEntry> {
        val coll = MediaStore.Files.getContentUri("external")
        val cols = fileCols()
        // A LIKE without a wildcard works as an equality test. The extension patterns also catch
        // files whose MIME type is missing or generic; for example, '%.doc%' matches both .doc and
        // .docx.
        val where = "(${MediaStore.Files.FileColumns.MIME_TYPE} LIKE 'application/pdf' " +
            "OR ${MediaStore.Files.FileColumns.MIME_TYPE} LIKE 'text/%' " +
            "OR ${MediaStore.Files.FileColumns.MIME_TYPE} LIKE 'application/msword' " +
            "OR ${MediaStore.Files.FileColumns.MIME_TYPE} LIKE 'application/vnd%' " +
            "OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE '%.txt' " +
            "OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE '%.md' " +
            "OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE '%.doc%' " +
            "OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE '%.xls%' " +
            "OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE '%.ppt%' " +
            "OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE '%.csv')"
        return queryGeneric(ctx, coll, cols,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC", where, null)
    }

    // DOWNLOADS klasörü
    private fun queryFiles(ctx: Context): List<MediaEntry> {
        // MediaStore.Downloads yalnızca API 29+'da var; öncesinde Files koleksiyonu kullanılır.
        // relative_path API 29'da eklendi; önceki sürümlerde _data (tam yol) var.
        val coll = if (Build.VERSION.SDK_INT >= 29) MediaStore.Downloads.EXTERNAL_CONTENT_URI
                   else MediaStore.Files.getContentUri("external")
        val cols = fileCols()
        // On API 29 and later, rows with a null MIME type and directory entries are excluded by
        // the query. Before 29, the only filter is a _data path containing Download.
        val where = if (Build.VERSION.SDK_INT >= 29)
            "${MediaStore.Files.FileColumns.MIME_TYPE} IS NOT NULL " +
            "AND ${MediaStore.Files.FileColumns.MIME_TYPE} != 'vnd.android.document/directory'"
        else
            "${relCol()} LIKE ?" // relative_path yok; _data'da Download geçen yollar
        val whereArgs = if (Build.VERSION.SDK_INT >= 29) null
                        else arrayOf("%Download%")
        return queryGeneric(ctx, coll, cols,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC", where, whereArgs)
            .filter { it.mime.isNotBlank() && !it.mime.contains("directory", ignoreCase = true) }
    }

    // RECENT = tüm son eklenenler (son 7 gün, tüm medya türleri)
    private fun queryRecent(ctx: Context): List<MediaEntry> {
        val coll = MediaStore.Files.getContentUri("external")
        // MEDIA_TYPE is projected so the selection can exclude MEDIA_TYPE_NONE (0), which leaves
        // only files that MediaStore has classed as media.
        val cols = fileCols() + "${MediaStore.Files.FileColumns.MEDIA_TYPE}"
        // 7 * 24 * 60 * 60 = 604800 seconds. The cutoff stays in seconds because DATE_MODIFIED is
        // stored in seconds.
        val weekAgoSeconds = (System.currentTimeMillis() / 1000) - (7 * 24 * 60 * 60)
        // limit = 400 is applied both to the query argument and to the read loop in queryGeneric.
        return queryGeneric(ctx, coll, cols,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
            "${MediaStore.MediaColumns.DATE_MODIFIED} > ? AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} != 0",
            arrayOf(weekAgoSeconds.toString()),
            limit = 400)
    }

    // ---------- ORTAK SORGULAMA ----------
    // Yol sütunu: API 29+ relative_path, öncesinde _data (tam yol).
    private fun relCol(): String {
        // baseCols, fileCols and queryGeneric all take the column name from this function, so the
        // projected column and the looked-up index always agree.
        return if (Build.VERSION.SDK_INT >= 29) "relative_path" else "_data"
    }

    private fun baseCols(includeDuration: Boolean, audio: Boolean = false, video: Boolean = false): Array<String> {
        val list = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            relCol(),
        )
        if (includeDuration) list.add(MediaStore.MediaColumns.DURATION)
        return list.toTypedArray()
    }

    /**
     * The projected columns are the ones queryGeneric reads by name, so the order here does not
     * affect the result.
     */
    private fun fileCols(): Array<String> {
        return arrayOf(
            relCol(),
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
        )
    }

    /**
     * Turns cursor rows into MediaEntry values. Any column that is missing from the cursor gets a
     * default, but a missing _id returns an empty list. The default limit of 2000 rows bounds both
     * the query and the loop.
     */
    private fun queryGeneric(
        ctx: Context, coll: Uri, cols: Array<String>, sort: String,
        where: String? = null, whereArgs: Array<String>? = null,
        limit: Int = 2000,
        includeDuration: Boolean = false,
    ): List<MediaEntry> {
        val out = mutableListOf<MediaEntry>()
        // soft limit: çok büyük katalogları dondurmadan; kullanıcı flood yaşamasın
        val cursor = safeQuery(ctx, coll, cols, where, whereArgs, sort, limit) ?: return out
        cursor.use { c ->
            val idC = c.getColumnIndex(MediaStore.Files.FileColumns._ID).takeIf { it >= 0 }
                ?: c.getColumnIndex(MediaStore.MediaColumns._ID)
            val nameC = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val szC = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
            val dateC = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
            val mimeC = c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
            val durC = c.getColumnIndex(MediaStore.Files.FileColumns.DURATION)
            val dataC = c.getColumnIndex(relCol())
            // Depolama kök dizini (ana sayfa) — dosya yolu = root + "/" + göreli parçalar
            val root = FileOps.primaryStorage().absolutePath
            if (idC < 0) return out
            while (c.moveToNext()) {
                val id = c.getLong(idC)
                // Ham yol (r), sonra ad: API 29+ DISPLAY_NAME'den, öncesinde Legacy28 ile
                // çözülür; çözülemeyen satır atlanır.
                val r = (if (dataC >= 0) c.getString(dataC) else null) ?: ""
                val n = if (nameC >= 0) c.getString(nameC) else null
                // On API 29 and later, a null display name becomes "file". Before 29, the name
                // comes from Legacy28.legacyName, and when that yields null the row is skipped
                // with continue.
                val name = if (Build.VERSION.SDK_INT >= 29) n ?: "file"
                   else Legacy28.legacyName(n, r) ?: continue
                val uri = ContentUris.withAppendedId(coll, id).toString()
                // Dosya yolu: API 29+ kök + göreli dizin + ad; öncesinde _data zaten tam yol.
                val full = if (r.isBlank()) ""
                   else if (Build.VERSION.SDK_INT >= 29) MediaDelete.joinPath(root, r, name)
                   else r
                out.add(
                    MediaEntry(
                        id,
                        uri,
                        full,
                        name,
                        if (szC >= 0) c.getLong(szC) else 0L,
                        (if (dateC >= 0) c.getLong(dateC) else 0L) * 1000,
                        if (mimeC >= 0) (c.getString(mimeC) ?: "") else "*/*",
                        if (includeDuration && durC >= 0) c.getLong(durC) else 0L,
                    )
                )
                // This row cap also holds when safeQuery falls back to the plain query, which
                // carries no limit argument.
                if (out.size >= limit) break
            }
        }
        return out
    }

    // Sorgu Bundle API ile sınırlanır (sıralama, seçim, LIMIT).
    // SecurityException (izin verilmedi) ve diğer hatalar → null döndür (crash yok).
    private fun safeQuery(
        ctx: Context, coll: Uri, cols: Array<String>,
        where: String?, whereArgs: Array<String>?, sort: String,
        limit: Int = 2000,
    ): Cursor? {
        return try {
            // These keys are the ContentResolver QUERY_ARG constants for the SQL sort order,
            // selection, selection arguments and limit. Selection arguments are sent only together
            // with a selection.
            val bundle = Bundle().apply {
                putString("android:query-arg-sql-sort-order", sort)
                if (where != null) {
                    putString("android:query-arg-sql-selection", where)
                    if (whereArgs != null) putStringArray("android:query-arg-sql-selection-args", whereArgs)
                }
                putInt("android:query-arg-limit", limit)
            }
            // The query may itself return null. Callers treat that the same as a caught error and
            // return an empty list.
            ctx.contentResolver.query(coll, cols, bundle, null)
        } catch (e: SecurityException) {
            CrashLog.log(ctx, "media_security", e); null
        } catch (e: IllegalArgumentException) {
            // Bundle sorgusu reddedilirse eski yönteme düş
            CrashLog.log(ctx, "media_args", e)
            try { ctx.contentResolver.query(coll, cols, where, whereArgs, sort) } catch (se: Exception) {
                CrashLog.log(ctx, "media_fallback", se); null
            }
        } catch (e: Exception) { CrashLog.log(ctx, "media_query", e); null }
    }

    // ---------- AÇMA ----------
    // Seçici diyalogu ile açar; NEW_TASK + GRANT_READ_URI_PERMISSION ile içerik URI'si
    // başka uygulamada okunabilir. Hatalar CrashLog'a yazılır.
    fun openUri(ctx: Context, uriStr: String, mime: String) {
        runCatching {
            val uri = Uri.parse(uriStr)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime.ifBlank { "*/*" })
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
            // the chooser gets the flag as well. Errors such as no matching activity are logged
            // and not rethrown.
            ctx.startActivity(Intent.createChooser(intent, T.s(R.string.s_017))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { CrashLog.log(ctx, "openUri", it) }
    }
}
