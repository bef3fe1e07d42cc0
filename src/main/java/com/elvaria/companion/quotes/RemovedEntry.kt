package com.elvaria.companion.quotes

/** A removed entry + the blockIndex it came from. */
data class RemovedEntry(val blockIndex: Int, val entry: QuoteBlock.Entry)
