package dev.dalravex.chibifiles

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * Источник правды об эффективном UI-языке приложения.
 *
 * На API 33+ читаем per-app локаль через [LocaleManager.getApplicationLocales],
 * иначе — конфигурацию приложения. [forced] работает как override поверх этого.
 */
object UiLocale {

    /**
     * Override языка. Если null - используем язык из [requested].
     */
    @Volatile
    var forced: String? = null

    /** Кэш обёрнутого Context и языка, под который он создан. */
    @Volatile private var cache: Pair<String, Context>? = null

    /** Кэш вычисленного языка. */
    @Volatile private var cachedLang: String? = null

    /** Первая запрошенная локаль приложения (или локаль конфигурации). */
    fun requested(ctx: Context): Locale {
        if (Build.VERSION.SDK_INT >= 33) {
            // Any error or an empty per-app list falls through to the configuration locale.
            try {
                val lm = ctx.getSystemService(LocaleManager::class.java)
                val list = lm?.applicationLocales
                if (list != null && !list.isEmpty) return list[0]
            } catch (_: Throwable) {}
        }
        return ctx.applicationContext.resources.configuration.locales[0] ?: Locale.getDefault()
    }

    /** Эффективный язык в формате "ru" или "en". */
    fun lang(ctx: Context): String {
        forced?.let { return it }
        // Cached until reset(), so a later system language change is not seen; forced bypasses the
        // cache.
        cachedLang?.let { return it }
        val raw = requested(ctx).language
        // Everything but "ru" maps to "en", e.g. "de" gives "en".
        val picked = pick(raw)
        cachedLang = picked
        return picked
    }

    /** Сводит код языка к поддерживаемому: "ru" или "en". */
    fun pick(language: String): String = if (language == "ru") "ru" else "en"

    /** Локаль активного языка. */
    fun locale(ctx: Context): Locale = Locale(lang(ctx))

    /**
     * Базовый контекст, обёрнутый в правильный Configuration под активный язык.
     */
    fun wrap(ctx: Context): Context {
        val l = lang(ctx)
        // The wrapped context is reused only while the language matches its key.
        cache?.let { (k, v) -> if (k == l) return v }
        // Built on applicationContext, so the cached context never depends on the caller.
        val cfg = Configuration(ctx.applicationContext.resources.configuration)
        cfg.setLocale(Locale(l))
        val wrapped = ctx.applicationContext.createConfigurationContext(cfg)
        cache = l to wrapped
        return wrapped
    }

    /**
     * Оборачивает base-контекст в Configuration под активный язык;
     * если язык уже совпадает — возвращает base как есть.
     */
    fun wrapBase(base: Context): Context {
        // Uses neither cache and recomputes each call; a failing requested() falls back to the
        // default locale.
        val target = forced ?: pick(
            runCatching { requested(base) }.getOrNull()?.language ?: Locale.getDefault().language
        )
        val current = base.resources.configuration.locales[0]?.language
        // Matching language returns base itself, with no new context.
        if (current == target) return base
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(Locale(target))
        return base.createConfigurationContext(cfg)
    }

    /** Сбрасывает кэш языка и обёртки. */
    fun reset() {
        // Needed after a language change, or lang() and wrap() keep returning old values.
        cache = null
        cachedLang = null
    }
}
