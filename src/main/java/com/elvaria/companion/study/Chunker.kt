/*
 * Splits a book into paragraph-aligned chunks and, for a cutoff, separates the fully read chunks
 * from the recent text they do not cover.
 */
package com.elvaria.companion.study

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.Cutoff
import com.elvaria.companion.book.TextPoint

/**
 * 分块器：纯函数、确定。
 */
object Chunker {

    const val VERSION = 1
    const val MIN_CHARS = 3_000
    const val MAX_CHARS = 10_000
    const val CURRENT_CHARS = 12_000

    /** 全书切块（在段落处切，不切段；单个巨段独成一块）。 */
    fun split(book: Book): List<Chunk> {
        val out = Accumulator()
        book.sections.forEachIndexed { si, section ->
            section.paragraphs.forEachIndexed { pi, text -> out.add(TextPoint(si, pi), text) }
            out.closeIfFull()
        }
        out.close()
        return out.chunks.toList()
    }

    /** 整块在 cutoff 之前 = 已通读。 */
    fun fullyRead(chunks: List<Chunk>, cutoff: TextPoint): List<Chunk> =
        chunks.filter { it.end < cutoff }

    /**
     * 截至 cutoff 的原文中未进已通读 chunk 的部分，
     * 截到 [maxChars]（从末尾取，贴近 cutoff）。
     */
    fun currentPart(
        book: Book, chunks: List<Chunk>, cutoff: TextPoint, maxChars: Int = CURRENT_CHARS,
    ): List<String> {
        // Drops as many leading paragraphs of the read text as the fully read chunks contain,
        // leaving only what they do not cover.
        val absorbed = fullyRead(chunks, cutoff).sumOf { it.paragraphs.size }
        return Cutoff.readText(book, cutoff).drop(absorbed).tail(maxChars)
    }

    /**
     * Keeps the longest run of final paragraphs within maxChars, but never fewer than one: with
     * 12,000 and lengths 5,000, 4,000 and 6,000, it keeps the last two.
     */
    private fun List<String>.tail(maxChars: Int): List<String> {
        val out = ArrayDeque<String>()
        var chars = 0
        for (i in indices.reversed()) {
            if (out.isNotEmpty() && chars + this[i].length > maxChars) break
            out.addFirst(this[i])
            chars += this[i].length
        }
        return out.toList()
    }
}
