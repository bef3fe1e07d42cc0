/*
 * Keeps book metadata in a map keyed by id, alongside a flat list of normalized paragraphs tagged
 * with book id, section index and paragraph index. put first removes any earlier entry for the
 * same id, so the two collections stay in step. candidates normalizes the selection the same way
 * paragraphs were normalized, then counts the matching paragraphs per book.
 */
package com.elvaria.companion.library

import com.elvaria.companion.book.Book
import com.elvaria.companion.position.SelectionMatcher
import com.elvaria.companion.source.BookRef

/**
 * Reverse index over indexed books, entirely in memory.
 * Every candidate lookup scans all paragraphs.
 */
class InMemoryLibraryIndex : LibraryIndex {

    data class ParaEntry(val bookId: String, val section: Int, val paragraph: Int, val text: String)

    private val booksMap = HashMap<String, IndexedBook>()
    private val paragraphs = ArrayList<ParaEntry>()

    override fun books(): List<IndexedBook> = booksMap.values.toList()

    override fun book(id: String): IndexedBook? = booksMap[id]

    /**
     * An unknown id gives false; a known book is fresh only when both size and lastModifiedMs
     * match.
     */
    override fun isFresh(ref: BookRef): Boolean =
        booksMap[ref.id]?.let { it.size == ref.size && it.lastModifiedMs == ref.lastModifiedMs } ?: false

    override fun put(ref: BookRef, book: Book) {
        // Clearing old paragraphs first stops a re-put book from being counted twice.
        remove(ref.id)
        booksMap[ref.id] = IndexedBook(
            ref.id, ref.parentId, ref.name, ref.size, ref.lastModifiedMs,
            book.meta.title,
            series = book.meta.series,
            seriesNumber = book.meta.seriesNumber,
        )
        book.sections.forEachIndexed { si, sec ->
            sec.paragraphs.forEachIndexed { pi, text ->
                paragraphs.add(ParaEntry(ref.id, si, pi, SelectionMatcher.normalizeForMatch(text)))
            }
        }
    }

    override fun remove(bookId: String) {
        booksMap.remove(bookId)
        paragraphs.removeAll { it.bookId == bookId }
    }

    override fun candidates(selection: String, limit: Int): List<String> {
        // Longest line of a multi-line selection that has at least three words.
        val needle = if (selection.contains('\n')) {
            // If no line reaches three words, the whole selection is used as the needle.
            selection.split('\n')
                .map { SelectionMatcher.normalizeForMatch(it) }
                .filter { it.isNotEmpty() && it.split(" ").count { w -> w.isNotEmpty() } >= 3 }
                .maxByOrNull { it.length }
                ?: SelectionMatcher.normalizeForMatch(selection)
        } else {
            SelectionMatcher.normalizeForMatch(selection)
        }
        if (needle.isEmpty()) return emptyList()
        val hits = HashMap<String, Int>()
        for (e in paragraphs) {
            // Counts matching paragraphs, so a book matching in three paragraphs outranks one
            // matching in one.
            if (e.text.contains(needle)) hits[e.bookId] = (hits[e.bookId] ?: 0) + 1
        }
        // Books with equal counts come out in HashMap iteration order.
        return hits.entries.sortedByDescending { it.value }.take(limit).map { it.key }
    }

    override fun earlierInSeries(series: String, number: Int): List<IndexedBook> {
        // Case and surrounding spaces are ignored, and books without a seriesNumber are skipped.
        val key = series.trim().lowercase()
        if (key.isEmpty()) return emptyList()
        return booksMap.values.filter {
            it.series.trim().lowercase() == key &&
                it.seriesNumber != null && it.seriesNumber < number
        }.sortedBy { it.seriesNumber }
    }

    override fun clear() {
        booksMap.clear()
        paragraphs.clear()
    }
}
