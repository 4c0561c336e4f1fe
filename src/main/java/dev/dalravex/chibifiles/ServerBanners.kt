package dev.dalravex.chibifiles

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/** Реклама приходит с сервера в виде списка кампаний с картинками под язык. Клиент:
 *   • парсит ТОЛЬКО типизированные JSON-данные ({banners});
 *   • проверяет КАЖДУЮ ссылку через NetPolicy — кампания с плохой ссылкой или картинкой
 *     тихо отбрасывается, остальные показываются;
 *   • порядок кампаний/картинок — как отдал сервер.
 *  Парсер без android.*, только [org.json]. */

object ServerBanners {

    const val MAX_CAMPAIGNS = 8
    const val MAX_IMAGES = 24
    val LANGS = listOf("ru", "en", "uk")

    /** День по UTC для момента [millis]. */
    fun utcDay(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

    /** ISO-YYYY-MM-DD из начала строки; иначе / нечитаемо — null. */
    private fun day(v: Any?): LocalDate? {
        val s = v as? String ?: return null
        // Only the first ten characters are parsed, so a time part after the date is ignored.
        if (s.length < 10) return null
        return try { LocalDate.parse(s.substring(0, 10)) } catch (t: Throwable) { null }
    }

    private fun items(a: JSONArray?): List<Any?> =
        if (a == null) emptyList() else (0 until a.length()).map { a.opt(it) }

    private fun empty(v: Any?) = v == null || v == JSONObject.NULL || v == ""

    /** Парсит ОДНУ кампанию для языка [lang]; [today] — день по UTC для проверки
     *  расписания (null — без проверки). Пустая / битая / закрытая расписанием /
     *  с недопустимой ссылкой или картинкой — null. */
    fun campaign(o: JSONObject?, lang: String, today: LocalDate?): Campaign? {
        if (o == null) return null
        val url = o.opt("url") as? String ?: return null
        if (!NetPolicy.bannerLinkAllowed(url)) return null
        val startRaw = o.opt("start").takeIf { !empty(it) }
        val endRaw = o.opt("end").takeIf { !empty(it) }
        // A start or end that is present but unreadable drops the whole campaign; only a missing,
        // null or empty value means no bound.
        val start = startRaw?.let { day(it) ?: return null }
        val end = endRaw?.let { day(it) ?: return null }
        // Both bounds are inclusive, so the campaign is shown on its start and end days.
        if (today != null && ((start != null && today < start) || (end != null && today > end)))
            return null                               // расписание: ещё не началась / уже закончилась
        val global = items(o.optJSONArray("images"))
        val localized = items(o.optJSONObject("lang_images")?.optJSONArray(lang))
        // A non-empty per-language list fully replaces the global list; the two are never merged.
        val raw = if (localized.isNotEmpty()) localized else global
        if (raw.isEmpty() || raw.size > MAX_IMAGES) return null
        // The return exits campaign, so one disallowed or non-string image drops the whole
        // campaign rather than just that image.
        val images = raw.map { (it as? String)?.takeIf(NetPolicy::imageAllowed) ?: return null }
        // A missing or non-numeric value gives 10 seconds; 1 becomes 3000 ms and 500 becomes
        // 120000 ms.
        val rot = (o.opt("rotate_seconds") as? Number)?.toInt() ?: 10
        return Campaign(
            id = (o.opt("id") as? String).orEmpty(), url = url,
            images = images, rotateMs = 1000L * rot.coerceIn(3, 120)
        )
    }

    private fun list(json: String?): List<JSONObject?>? {
        // Leading and trailing whitespace and a leading BOM are stripped; JSON that fails to parse
        // yields null.
        val root = json?.let { runCatching { JSONObject(it.trim().removePrefix("\uFEFF")) }.getOrNull() }
            ?: return null
        val banners = root.opt("banners") as? JSONArray ?: return null
        // The cap applies before filtering, so a dropped entry is not replaced by a later one;
        // non-object entries become null and are skipped.
        return (0 until minOf(banners.length(), MAX_CAMPAIGNS)).map { banners.optJSONObject(it) }
    }

    /** Это вообще ОТВЕТ СЕРВЕРА (корректный `{"banners":[…]}`), а не битый/обрезанный
     *  текст. Так различаем «сервер сказал: пусто» и «данных нет вовсе» — оба дают
     *  пустой [parse]. */
    fun isAnswer(json: String?): Boolean = list(json) != null

    /** Парсит весь ответ разом для языка [lang]. Нечитаемый / не-баннер-ответ
     *  — пусто. */
    fun parse(json: String?, lang: String, today: LocalDate?): List<Campaign> =
        list(json)?.mapNotNull { campaign(it, lang, today) } ?: emptyList()

    /** Разворачивает кампании в плоский плейлист кадров; длительность кадра берётся
     *  из его кампании. */
    fun slots(c: List<Campaign>): List<BannerSlot> =
        c.flatMap { cam -> cam.images.map { BannerSlot(cam.url, it, cam.rotateMs) } }

    /** Все картинки по ВСЕМ языкам из [LANGS]. [today] — день по UTC для проверки
     *  расписания, чтобы не брать картинки закрытых расписанием кампаний. */
    fun allImageUrls(json: String?, today: LocalDate?): Set<String> =
        LANGS.flatMap { l -> parse(json, l, today).flatMap { it.images } }.toSet()

    /** Совпадают ли байты [b] начиная со смещения [o] с сигнатурой [sig]. */
    private fun matchesAt(b: ByteArray, o: Int, vararg sig: Int): Boolean {
        if (b.size < o + sig.size) return false
        // Bytes are signed, so masking is needed for 0x89 and 0xFF to compare equal.
        return sig.indices.all { (b[o + it].toInt() and 0xFF) == sig[it] }
    }

    /** Байты картинки — СТРОГАЯ проверка формата ПО МАГИЧЕСКИМ БАЙТАМ. Принимаем ТОЛЬКО
     *  сигнатуры WebP (RIFF…WEBP), PNG и JPEG. */
    fun isImage(b: ByteArray): Boolean =
        (matchesAt(b, 0, 0x52, 0x49, 0x46, 0x46) && matchesAt(b, 8, 0x57, 0x45, 0x42, 0x50)) ||
        matchesAt(b, 0, 0x89, 0x50, 0x4E, 0x47) ||
        matchesAt(b, 0, 0xFF, 0xD8, 0xFF)
}
