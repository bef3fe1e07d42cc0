/*
 * Holds a resolved point in a book together with the book's full bytes, its reference, its parsed
 * form, a percent and the method that found it. equals and hashCode compare bytes by content
 * rather than by array identity.
 */
package com.elvaria.companion.position

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.source.BookRef

/** Точка в книге вместе с полными байтами книги. */
class Located(
    val fileName: String,
    val bytes: ByteArray,
    val ref: BookRef,
    val book: Book,
    val point: TextPoint,
    val percent: Double,
    val via: LocateVia = LocateVia.SELECTION,
) {
    override fun equals(other: Any?): Boolean =
        other is Located && fileName == other.fileName
            && bytes.contentEquals(other.bytes) && ref == other.ref
            && book == other.book && point == other.point
            && percent == other.percent && via == other.via

    /**
     * Combines the same seven fields as equals, using a multiplier of 31, so equal values give
     * equal hashes.
     */
    override fun hashCode(): Int {
        var r = fileName.hashCode()
        r = 31 * r + bytes.contentHashCode()
        r = 31 * r + ref.hashCode()
        r = 31 * r + book.hashCode()
        r = 31 * r + point.hashCode()
        r = 31 * r + percent.hashCode()
        r = 31 * r + via.hashCode()
        return r
    }
}
