package com.elvaria.companion.library

import com.elvaria.companion.book.Book
import com.elvaria.companion.source.BookRef

/**
 * The reverse index over the library:
 *  - book identity (freshness by id + size + lastModified),
 *  - classification data (title + series meta),
 *  - a paragraph index, so a selected passage can be mapped back to candidate books.
 */
interface LibraryIndex {
    /** All indexed books. */
    fun books(): List<IndexedBook>

    /** One indexed book by id. */
    fun book(id: String): IndexedBook?

    fun isFresh(ref: BookRef): Boolean
    /**
     * Replaces any entry already held under ref.id, paragraphs included.
     */
    fun put(ref: BookRef, book: Book)
    /**
     * Drops the book and its paragraphs; an unknown id is ignored.
     */
    fun remove(bookId: String)

    /**
     * Candidate books that contain [selection] — most normalized hits first, [limit]-capped.
     * For a multi-line selection, the longest normalized line with at least three words
     * must be contained in a paragraph.
     */
    fun candidates(selection: String, limit: Int = 5): List<String>

    /** Earlier volumes of the same series (metadata comparison, no content). */
    fun earlierInSeries(series: String, number: Int): List<IndexedBook>

    /**
     * Empties both the book entries and the paragraph index.
     */
    fun clear()
}
