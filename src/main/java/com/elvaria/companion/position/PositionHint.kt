package com.elvaria.companion.position

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.TextPoint

/**
 * Подсказка о позиции в книге.
 */
interface PositionHint {
    /** Прочитанная часть книги; null, если неизвестна. */
    val percent: Double?
    /** Перевести подсказку в точку в тексте. */
    fun resolve(book: Book): TextPoint
}
