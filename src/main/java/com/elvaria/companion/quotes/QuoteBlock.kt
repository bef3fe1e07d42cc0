package com.elvaria.companion.quotes

/** A block of a quote document: either a quote `Entry` or raw text kept as is. */
sealed class QuoteBlock {
    /**
     * Only Entry blocks appear in QuoteDocument.entries; note may be null.
     */
    data class Entry(
        val place: String,
        val text: String,
        val note: String?,
    ) : QuoteBlock()

    data class Raw(val content: String) : QuoteBlock() // verbatim content
}
