package com.elvaria.companion.book

/** A book: its metadata and its ordered list of sections. */
data class Book(
    val meta: BookMeta = BookMeta("", ""),
    val sections: List<Section>
)
