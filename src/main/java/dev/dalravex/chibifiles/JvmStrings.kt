/*
 * Resolves Android string and plural resources without a device by mapping a resource id back to
 * its R field name through reflection, then finding that entry by regex in a strings.xml file read
 * from disk. The XML is read once, lazily, from the first of two relative paths that exists, so
 * results depend on the working directory. Found text is unescaped, then formatted with a Russian
 * locale.
 */
package dev.dalravex.chibifiles

import java.io.File
import java.util.Locale

object JvmStrings {
    private val xmlText: String? by lazy {
        listOf("src/main/res/values/strings.xml", "app/src/main/res/values/strings.xml")
            .map { File(it) }.firstOrNull { it.isFile }?.readText()
    }
    /**
     * Returns the name of the first public field whose int value equals id; fields that cannot be
     * read as int count as no match.
     */
    private fun name(id: Int, cls: Class<*>): String? =
        cls.fields.firstOrNull { runCatching { it.getInt(null) == id }.getOrDefault(false) }?.name
    /**
     * &amp; is decoded last so an escaped entity such as "&amp;lt;" ends as "&lt;" and is not
     * decoded twice into "<".
     */
    private fun unescape(t: String): String = t.trim().removeSurrounding("\"")
        .replace("\\'","'").replace("\\\"","\"").replace("\\n","\n")
        .replace("&lt;","<").replace("&gt;",">").replace("&amp;","&")

    fun get(id: Int, a: Array<out Any?>): String {
        val n = name(id, R.string::class.java) ?: error("no string $id")
        val xml = xmlText ?: error("no strings.xml")
        // The match is non-greedy, so it stops at the first closing tag; a missing name throws on
        // the non-null assertion.
        val m = Regex("<string name=\"$n\"[^>]*>(.*?)</string>", RegexOption.DOT_MATCHES_ALL).find(xml)!!
        val raw = unescape(m.groupValues[1])
        // With no arguments the text is returned unformatted, so a literal percent sign is left as
        // it is.
        return if (a.isEmpty()) raw else String.format(Locale("ru"), raw, *a)
    }
    fun plural(id: Int, n: Int, a: Array<out Any?>): String {
        val pn = name(id, R.plurals::class.java) ?: error("no plural $id")
        val block = Regex("<plurals name=\"$pn\">(.*?)</plurals>", RegexOption.DOT_MATCHES_ALL).find(xmlText!!)!!.groupValues[1]
        val items = Regex("<item quantity=\"(\\w+)\">(.*?)</item>").findAll(block)
            .associate { it.groupValues[1] to it.groupValues[2] }
        // Russian plural categories
        val mod10 = n % 10; val mod100 = n % 100
        // Worked cases: 21 gives mod10 1 and mod100 21, so "one"; 12 has mod100 in 12..14, so
        // "many"; 23 gives "few".
        val q = when { mod10 == 1 && mod100 != 11 -> "one"
                       mod10 in 2..4 && mod100 !in 12..14 -> "few"
                       else -> "many" }
        // Falls back to "other" when the chosen category has no item.
        val raw = unescape(items[q] ?: items["other"]!!)
        return String.format(Locale("ru"), raw, *a)
    }
}
