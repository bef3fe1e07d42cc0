package com.elvaria.companion.po

/**
 * A reading position read from a `.po` file: chapter, offset and a
 * book-wide percentage.
 */
data class PoPosition(
    val chapter: Int,
    val offset: Int,
    val percent: Double,
)
