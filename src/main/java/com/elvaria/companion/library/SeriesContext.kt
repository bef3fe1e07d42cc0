/*
 * Bundles two string lists, books and passages, into one value compared by content.
 */
package com.elvaria.companion.library

data class SeriesContext(
    val books: List<String>,
    val passages: List<String>,
)
