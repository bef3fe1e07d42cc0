/*
 * One chunk of the book: its paragraphs and their first and last text positions.
 */
package com.elvaria.companion.study

import com.elvaria.companion.book.TextPoint

/** 全书 = 顺序 chunk 链，在段落处切。 */
data class Chunk(
    val index: Int,
    val start: TextPoint,
    val end: TextPoint,
    val paragraphs: List<String>,
) {
    val length: Int get() = paragraphs.sumOf { it.length }
}
