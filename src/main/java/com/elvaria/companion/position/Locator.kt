/*
 * Turns the current Moon+ Reader position into a Located. locate gets the file name and hint from
 * positions, finds and reads the book through books, and parses it through load. The hint then
 * gives a rough point, which the selection refines when one is present. The last parsed book is
 * kept in loaded and reused while both the file name and the byte size match.
 */
package com.elvaria.companion.position

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.BookParser
import com.elvaria.companion.book.Cutoff
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.source.BookSource

class Locator(
    private val positions: PositionSource,
    private val books: BookSource,
    private val parse: (String, ByteArray) -> Book = BookParser::parse,
) : BookLocator {

    private var loaded: Loaded? = null

    override suspend fun locate(
        selection: String?,
        hint: String?,
        trace: MutableList<String>,
    ): Located {
        val po = positions.current()
        trace.add("Moon+: ${po.fileName}")
        val ref = books.find(po.fileName)
            ?: throw BookNotFoundException("Книга ${po.fileName} не найдена в источнике книг")
        val bytes = books.read(ref)
        val book = load(po.fileName, bytes)
        // If the hint cannot resolve, the start of the book, point (0, 0), is used.
        val approx = po.hint.resolve(book) ?: TextPoint(0, 0)
        val point = selection?.let { Cutoff.refine(book, approx, it) } ?: approx
        // The hint's own percent wins. Only when it is null is a percent computed from the refined
        // point.
        val percent = po.hint.percent ?: Cutoff.percentAt(book, point)
        return Located(po.fileName, bytes, ref, book, point, percent, LocateVia.MOON_PLUS)
    }

    private fun load(fileName: String, bytes: ByteArray): Book {
        val cached = loaded
        // A changed file with the same name and byte count still gets the old parse.
        if (cached != null && cached.fileName == fileName && cached.size == bytes.size) return cached.book
        val book = parse(fileName, bytes)
        loaded = Loaded(fileName, bytes.size, book)
        return book
    }

    private class Loaded(val fileName: String, val size: Int, val book: Book)
}
