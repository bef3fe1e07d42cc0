package com.elvaria.companion.quotes

/** One quote queued for a book, persisted by [PendingQuotes]. */
data class PendingQuote(
    val bookId: String,
    val parentId: String,
    val name: String,
    val size: Long,
    val lastModifiedMs: Long,
    val bookTitle: String,
    val block: String,
)
