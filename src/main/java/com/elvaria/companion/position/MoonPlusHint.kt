/*
 * Adapts a Moon+ Reader position to PositionHint. percent passes through the stored percent, which
 * may be null, and resolve maps the position into the book through Cutoff.fromPo.
 */
package com.elvaria.companion.position

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.Cutoff
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.po.PoPosition

/** Подсказка из позиции Moon+ Reader. */
data class MoonPlusHint(val po: PoPosition) : PositionHint {
    override val percent: Double? get() = po.percent
    override fun resolve(book: Book): TextPoint = Cutoff.fromPo(book, po)
}
