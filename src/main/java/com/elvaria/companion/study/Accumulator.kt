/*
 * Gathers paragraphs into consecutive, zero-indexed chunks of at most MAX_CHARS characters, except
 * that an oversized paragraph stands alone.
 */
package com.elvaria.companion.study

import com.elvaria.companion.book.TextPoint

internal class Accumulator {
    val chunks = mutableListOf<Chunk>()
    private var start: TextPoint? = null
    private var last: TextPoint? = null
    private val acc = mutableListOf<String>()
    private var size = 0

    fun add(point: TextPoint, text: String) {
        if (text.length > Chunker.MAX_CHARS) {          // the single giant 段 becomes its own chunk
            close(); start = point; acc += text; last = point; close()
            return
        }
        // Cuts before overflow: with 9,500 characters held, an 800-character paragraph closes the
        // chunk and starts the next one.
        if (size + text.length > Chunker.MAX_CHARS) close()
        if (acc.isEmpty()) start = point
        acc += text; last = point; size += text.length
    }

    /**
     * Called at section ends, so sections under MIN_CHARS merge with the text that follows.
     */
    fun closeIfFull() { if (size >= Chunker.MIN_CHARS) close() }

    fun close() {
        if (acc.isEmpty()) return
        chunks += Chunk(chunks.size, checkNotNull(start), checkNotNull(last), acc.toList())
        acc.clear(); start = null; last = null; size = 0
    }
}
