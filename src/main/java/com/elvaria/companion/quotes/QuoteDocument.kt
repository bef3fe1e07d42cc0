package com.elvaria.companion.quotes

/** A quote document: an optional `header` and its blocks. */
data class QuoteDocument(
    val header: String?,
    val blocks: List<QuoteBlock>,
) {
    /**
     * Recomputed on every access; Raw blocks are dropped, order kept.
     */
    val entries: List<QuoteBlock.Entry> get() = blocks.filterIsInstance<QuoteBlock.Entry>()
}
