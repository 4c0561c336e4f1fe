package dev.dalravex.chibifiles

import android.content.Context
import java.util.Locale

object T {
    @Volatile private var app: Context? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        UiLocale.reset()
    }

    // Application context wrapped with the UI locale. Without init, falls back to the
    // AndroidX Test application context when that library is on the classpath.
    fun ctx(): Context {
        // A context found through the test library is cached in app, so that lookup runs only
        // once.
        val a = app ?: (runCatching {
            Class.forName("androidx.test.core.app.ApplicationProvider")
                .getMethod("getApplicationContext").invoke(null) as Context
        }.getOrNull() ?: error("T.init not called")).also { app = it }
        return UiLocale.wrap(a)
    }

    // Without a context the strings come from JvmStrings.
    fun s(id: Int, vararg a: Any?): String {
        // Any failure to get a context falls back to JvmStrings, not only a missing init.
        val context = ctxOrNull() ?: return JvmStrings.get(id, a)
        return if (a.isEmpty()) context.getString(id) else context.getString(id, *a)
    }

    private fun ctxOrNull(): Context? = runCatching { ctx() }.getOrNull()

    // With no format arguments, the count itself is the only argument.
    fun p(id: Int, n: Int, vararg a: Any?): String {
        // e.g. p(id, 3) formats the plural with 3 as its only argument.
        val args = if (a.isEmpty()) arrayOf<Any?>(n) else a
        val context = ctxOrNull() ?: return JvmStrings.plural(id, n, args)
        return context.resources.getQuantityString(id, n, *args)
    }

    /**
     * Russian is used when no context is available.
     */
    fun loc(): Locale = ctxOrNull()?.resources?.configuration?.locales?.get(0) ?: Locale("ru")
}
