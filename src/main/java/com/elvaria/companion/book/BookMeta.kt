package com.elvaria.companion.book

/**
 * Book metadata. [annotation] — the book's own annotation;
 * [series]/[seriesNumber] — its place in a series, if known.
 */
data class BookMeta(
    val title: String,
    val author: String,
    val annotation: String = "",
    val series: String = "",
    val seriesNumber: Int? = null
)
