package com.elvaria.companion.library

/** One indexed book — identity plus classification metadata. */
data class IndexedBook(
    val id: String,
    val parentId: String,
    val name: String,
    val size: Long,
    val lastModifiedMs: Long,
    val title: String,
    val series: String = "",
    val seriesNumber: Int? = null,
)
