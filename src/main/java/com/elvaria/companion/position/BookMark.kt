package com.elvaria.companion.position

import com.elvaria.companion.book.TextPoint

/**
 * One "where the user is reading" record.
 *
 * [fileName] is the book filename; [point] is the position in the book.
 */
data class BookMark(
    val bookId: String,
    val fileName: String,
    val title: String,
    val point: TextPoint,
    val updatedAt: Long,
    val pinned: Boolean = false,
)
