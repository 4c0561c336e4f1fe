/*
 * Moves files or folders into a private trash folder under filesDir, records each move in AppDb's
 * trash table, and later restores or permanently deletes them by record id. Both moveToTrash and
 * restore try a plain rename first and fall back to copy-then-delete when the rename fails.
 * autoclean finds records whose deletedAt is older than a cutoff and purges each one.
 */
package dev.dalravex.chibifiles

import android.content.Context
import java.io.File

/**
 * Soft delete / recycle bin.
 *
 * Удаляемый объект перемещается в `filesDir/.chibifiles_trash/<timestamp>_<originalName>`.
 *
 * AppDb хранит запись для восстановления.
 */
object TrashStore {

    /**
     * Дефолтный retention: 30 дней.
     */
    const val DEFAULT_DAYS = 30

    /** Имя папки-корзины внутри filesDir. */
    const val DIR_NAME = ".chibifiles_trash"

    /** Папка-корзина внутри внутреннего хранилища приложения. */
    fun trashRoot(ctx: Context): File {
        val dir = File(ctx.filesDir, DIR_NAME)
        // The folder is created on first use, so callers can move items into it right away.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Перемещает [path] в корзину. Возвращает [TrashEntity] с записью метаданных.
     */
    suspend fun moveToTrash(ctx: Context, path: String): Result<TrashEntity> = runCatching {
        val src = File(path)
        require(src.exists()) { T.s(R.string.s_082) }
        val db = AppDb.get(ctx)
        val trashDir = trashRoot(ctx)
        val ts = System.currentTimeMillis()
        // The timestamp prefix keeps items with the same name apart: ts 1000 and name a.txt give
        // 1000_a.txt.
        val slotName = "${ts}_${src.name}"
        val slot = File(trashDir, slotName)
        // The size is measured before the move, while the original path still exists.
        val originalSize = FileOps.countSize(path)
        // renameTo returns false when it cannot move the item, for example across storage volumes.
        // The fallback copies the item into the trash, then deletes the source.
        if (!src.renameTo(slot)) {
                val copyDstDir = trashDir.absolutePath
                val copyRes =
 FileOps.copy(src.absolutePath, copyDstDir, NameConflict.RENAME)
                    .getOrThrow()
                val copied = File(copyRes)

                if (copied.absolutePath != slot.absolutePath && !copied.renameTo(slot)) {
                    if (copied.exists()) {
                        // ничего
                    }
                }

                // This runs only after getOrThrow has succeeded, so a failed copy leaves the
                // source untouched.
                val ok = FileOps.deleteRecursive(path)
                if (!ok) error(T.s(R.string.s_083))
            }

            val finalTrashPath = when {
                slot.exists() -> slot.absolutePath
                else -> {
                    // копия пришла под другим именем — найди её как самый свежий файл в trashDir
                    val candidate = trashDir.listFiles()?.maxByOrNull { it.lastModified() }
                    candidate?.absolutePath ?: error(T.s(R.string.s_084))
                }
            }

            val entity = TrashEntity(
                originalPath = path,
                trashPath = finalTrashPath,
                name = src.name,
                isDir = File(finalTrashPath).isDirectory,
                size = originalSize,
                deletedAt = ts
            )
            // insert returns the generated row id. The returned copy carries that id, which
            // restore and purge need.
            val newId = db.trash().insert(entity)
            entity.copy(id = newId)
        }

        /** Восстанавливает запись обратно в папку её original_path. */
        suspend fun restore(ctx: Context, id: Long): Result<String> = runCatching {
            val db = AppDb.get(ctx)
            val entity = db.trash().byId(id) ?: error(T.s(R.string.s_085))
            val trashSrc = File(entity.trashPath)
            require(trashSrc.exists()) { T.s(R.string.s_086) }

            // A path without a parent falls back to the primary storage root.
            val parentDir = File(entity.originalPath).parentFile
                ?: FileOps.primaryStorage()
            parentDir.mkdirs()
            // An item already at the original location is never overwritten; a unique name is
            // chosen instead.
            val finalName = if (File(parentDir, entity.name).exists())
                uniqueName(parentDir, entity.name) else entity.name
            val targetFile = File(parentDir, finalName)

            if (!trashSrc.renameTo(targetFile)) {
                val copyDir = parentDir.absolutePath
                val copied = FileOps.copy(trashSrc.absolutePath, copyDir, NameConflict.RENAME)
                    .getOrThrow()
                // copy() отдаёт абсолютный путь в копии — переименуем если надо
                val copyFile = File(copied)
                if (copyFile.name != finalName) copyFile.renameTo(targetFile)
                FileOps.deleteRecursive(trashSrc.absolutePath)
            }
            // The record is dropped only after the move; any earlier exception skips this line and
            // keeps the record.
            db.trash().delete(id)
            if (targetFile.exists()) targetFile.absolutePath
            else File(parentDir, finalName).absolutePath
        }

        /** Удаляет запись окончательно (если файл ещё остался в корзине — тоже удаляет). */
        suspend fun purge(ctx: Context, id: Long): Result<Unit> = runCatching {
            val db = AppDb.get(ctx)
            // An unknown id is not an error; the call still succeeds.
            val entity = db.trash().byId(id)
            if (entity != null) {
                FileOps.deleteRecursive(entity.trashPath)
                db.trash().delete(id)
            }
        }

        /** Чистит записи старше [days] дней вместе с файлами корзины. */
        suspend fun autoclean(ctx: Context, days: Int = DEFAULT_DAYS): Int {
            // The Long literal keeps the arithmetic in Long: 30 days gives 2,592,000,000 ms, which
            // is more than Int can hold.
            val cutoff = System.currentTimeMillis() - days * 86_400_000L
            val old = AppDb.get(ctx).trash().olderThan(cutoff)
            for (e in old) {
                purge(ctx, e.id)
            }
            // This is the number of expired records found, whatever each purge's result was.
            return old.size
        }
    }
