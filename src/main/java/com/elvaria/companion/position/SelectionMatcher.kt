/*
 * Normalizes text so a reader's selection and a book paragraph compare equal despite typographic
 * variants, then finds the paragraphs containing the selection. findAll normalizes both sides with
 * the same function, so matching is a plain substring test. isShort picks the locator's strategy.
 */
package com.elvaria.companion.position

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.text.WHITESPACE

object SelectionMatcher {
    private val QUOTES_TO_REMOVE = charArrayOf('«', '»', '„', '“', '”', '"', '\'')
    private val DASHES = charArrayOf('—', '–', '‒', '-')
    private const val ELLIPSIS = "…"
    private val SOFT_HYPHEN = '\u00AD'

    fun normalizeForMatch(s: String): String {
        // Example: "«Ёлка» — …" becomes "елка - ...". Ё turns straight into lowercase е, quotes
        // vanish, dashes become hyphens and the ellipsis becomes three dots.
        var n = s.replace(WHITESPACE, " ")
        n = n.replace(SOFT_HYPHEN.toString(), "")
        n = n.replace('ё', 'е').replace('Ё', 'е')
        for (c in QUOTES_TO_REMOVE) n = n.replace(c.toString(), "")
        for (c in DASHES) n = n.replace(c.toString(), "-")
        n = n.replace(ELLIPSIS, "...")
        return n.lowercase().trim()
    }

    fun isShort(selection: String): Boolean {
        val norm = normalizeForMatch(selection)
        val words = norm.split(" ").filter { it.isNotEmpty() }
        // Either condition is enough. "он сказал это тихо" has four words but only 18 characters,
        // so it is short.
        return words.size < 4 || norm.length < 25
    }

    fun findAll(book: Book, selection: String): List<TextPoint> {
        val norm = normalizeForMatch(selection)
        if (norm.isEmpty()) return emptyList()
        // Для многострочного выделения ищем по самой длинной строке из трёх и более слов.
        val target = if ('\n' in selection) {
            selection.split('\n')
                .map { normalizeForMatch(it) }
                .filter { it.split(" ").filter { w -> w.isNotEmpty() }.size >= 3 }
                .maxByOrNull { it.length }
                ?: norm
        } else norm
        val hits = mutableListOf<TextPoint>()
        // Hits are appended in section, then paragraph order. Callers rely on this when taking the
        // first or last match.
        book.sections.forEachIndexed { si, sec ->
            sec.paragraphs.forEachIndexed { pi, p ->
                if (normalizeForMatch(p).contains(target)) hits.add(TextPoint(si, pi))
            }
        }
        return hits
    }
}
