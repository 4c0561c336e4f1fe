/*
 * Builds and refreshes a home-screen widget that shows a remembered folder's title and the primary
 * storage's free space, and opens that folder in MainActivity when tapped. remember stores the
 * path and title in private shared preferences and then calls updateAll, which pushes freshly
 * built RemoteViews to every placed instance. views reads the preferences again on each build, so
 * the stored path is checked against the file system each time.
 */
package dev.dalravex.chibifiles

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.StatFs
import android.widget.RemoteViews
import java.io.File

class FolderWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) mgr.updateAppWidget(id, views(ctx))
    }

    companion object {
        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences("chibifiles_widget", Context.MODE_PRIVATE)

        fun lastPath(ctx: Context): String? = prefs(ctx).getString("path", null)

        /** Stores [path] as the widget's folder and refreshes all widgets; ignored unless it is a directory. */
        fun remember(ctx: Context, path: String, title: String) {
            if (!File(path).isDirectory) return
            prefs(ctx).edit()
                .putString("path", path)
                .putString("title", title.ifBlank { File(path).name })
                .apply()
            updateAll(ctx)
        }

        /**
         * Any failure while finding or updating widgets is caught and returned as a failed Result
         * instead of being thrown.
         */
        fun updateAll(ctx: Context): Result<Unit> = runCatching {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, FolderWidget::class.java))
            if (ids.isNotEmpty()) {
                for (id in ids) mgr.updateAppWidget(id, views(ctx))
            }
        }

        /**
         * Returns an empty string if StatFs or the formatting throws, so the free-space line is
         * left blank.
         */
        fun freeText(): String = runCatching {
            val stat = StatFs(FileOps.primaryStorage().absolutePath)
            T.s(R.string.s_656, formatSize(stat.availableBytes), formatSize(stat.totalBytes))
        }.getOrDefault("")

        fun views(ctx: Context): RemoteViews {
            // A stored path that is no longer a directory falls back to primary storage, and the
            // title then falls back to the s_478 string.
            val path = lastPath(ctx)?.takeIf { File(it).isDirectory }
                ?: FileOps.primaryStorage().absolutePath
            val title = lastPath(ctx)?.takeIf { File(it).isDirectory }
                ?.let { PlaceTitle.of(it, lastTitle(ctx)) } ?: T.s(R.string.s_478)

            val open = Intent(ctx, MainActivity::class.java)
                .putExtra("screen", "browser").putExtra("path", path).putExtra("title", title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
            // tap opens the latest path.
            val pi = PendingIntent.getActivity(
                ctx, 41, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return RemoteViews(ctx.packageName, R.layout.widget_folder).apply {
                setTextViewText(R.id.w_title, title)
                setTextViewText(R.id.w_free, freeText())
                setOnClickPendingIntent(R.id.w_root, pi)
            }
        }

        fun lastTitle(ctx: Context): String = prefs(ctx).getString("title", null) ?: ""
    }
}
