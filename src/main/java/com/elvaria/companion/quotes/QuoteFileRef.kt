package com.elvaria.companion.quotes

import com.elvaria.companion.source.BookRef

/** Лёгкая ссылка на файл цитат для списка: имя файла, название книги, число записей. */
data class QuoteFileRef(
    val anchor: BookRef,
    val fileName: String,
    val bookTitle: String,
    val quoteCount: Int,
    val updatedMs: Long,
) {
    /** Ключ файла: родитель якоря и имя файла. */
    val key: String get() = "${anchor.parentId}/$fileName"
}
