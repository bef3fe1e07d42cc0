package com.elvaria.companion.book

import com.elvaria.companion.po.PoPosition
import com.elvaria.companion.text.normalized

/**
 * Locates the end of the read portion of a book, as a [TextPoint], from a `po` position
 * and an optional quoted selection.
 */
object Cutoff {

    /** Scanning forward for a selection stops once more than this many characters have been passed. */
    const val REFINE_WINDOW_CHARS = 30_000

    /** Forward text length at which the fallback point is taken when the selection is not found. */
    const val SCREEN_CHARS = 1500

    /**
     * The section index comes from `po`, clamped to the book, and the paragraph is the one
     * the offset lands in, or the section's last paragraph when the offset runs past it.
     */
    fun fromPo(book: Book, pos: PoPosition): TextPoint {
        // Assumes at least one section; with none, the clamp range is empty and coerceIn throws.
        val section = pos.chapter.coerceIn(0, book.sections.lastIndex)
        val paragraphs = book.sections[section].paragraphs
        var consumed = 0
        paragraphs.forEachIndexed { paragraph, text ->
            consumed += text.length
            // Strict ">" puts an offset that equals a paragraph's running end into the next
            // paragraph: with lengths 10 and 20, offset 9 gives paragraph 0 and offset 10 gives
            // paragraph 1.
            if (consumed > pos.offset) return TextPoint(section, paragraph)
        }
        return TextPoint(section, (paragraphs.size - 1).coerceAtLeast(0))
    }

    /**
     * First occurrence of [selection] at or after [start] wins. When it is not found, the
     * point at which [SCREEN_CHARS] of forward text were crossed is used, else [start].
     */
    fun refine(book: Book, start: TextPoint, selection: String): TextPoint =
        scanForward(book, start, selection).let { it.first ?: it.second ?: start }

    /**
     * The strict form: null unless [selection] is found at or after [start] within the scan window.
     */
    fun refineOrNull(book: Book, start: TextPoint, selection: String): TextPoint? =
        scanForward(book, start, selection).first

    /**
     * One paragraph-accumulating scan serving both callers: the first paragraph to contain
     * the quote, and the one at which [SCREEN_CHARS] of forward text have been crossed.
     */
    private fun scanForward(
        book: Book,
        start: TextPoint,
        selection: String,
    ): Pair<TextPoint?, TextPoint?> {
        val quoted = normalized(selection)
        var scanned = 0
        var screenLength: TextPoint? = null
        forwardFrom(book, start).forEach { (point, text) ->
            if (quoted.isNotEmpty() && normalized(text).contains(quoted)) return point to screenLength
            scanned += text.length
            // Marks the paragraph whose length carries the total to 1500, e.g. 1000 then 600 gives
            // the second.
            if (screenLength == null && scanned >= SCREEN_CHARS) screenLength = point
            // The paragraph that crosses the window is still searched; the next one is not.
            if (scanned > REFINE_WINDOW_CHARS) return null to screenLength
        }
        return null to screenLength
    }

    /** The percentage of book text up to and including [point], rounded to one decimal. */
    fun percentAt(book: Book, point: TextPoint): Double {
        val total = book.sections.sumOf { s -> s.paragraphs.sumOf { it.length } }
        if (total == 0) return 0.0
        val before = book.sections.take(point.section.coerceIn(0, book.sections.lastIndex) + 1).mapIndexed { s, section ->
            val last = if (s == point.section) point.paragraph else section.paragraphs.lastIndex
            section.paragraphs.take((last + 1).coerceAtLeast(0)).sumOf { it.length }
        }.sum()
        // 1234 of 5000 chars gives 246.8, rounded to 247, then 24.7.
        return (1000.0 * before / total).let { kotlin.math.round(it) / 10.0 }
    }

    /** All paragraphs up to and including [end]. */
    fun readText(book: Book, end: TextPoint): List<String> {
        val before = book.sections.take(end.section).flatMap { it.paragraphs }
        val final = book.sections.getOrNull(end.section)?.paragraphs?.take(end.paragraph + 1)
        return before + (final ?: emptyList())
    }

    /** Every paragraph from [start] to the end of the book, with its position. */
    private fun forwardFrom(book: Book, start: TextPoint): Sequence<Pair<TextPoint, String>> =
        sequence {
            for (s in start.section until book.sections.size) {
                val first = if (s == start.section) start.paragraph else 0
                book.sections[s].paragraphs.forEachIndexed { p, text ->
                    if (p >= first) yield(TextPoint(s, p) to text)
                }
            }
        }
}
