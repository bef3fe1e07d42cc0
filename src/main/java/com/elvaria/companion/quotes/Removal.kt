package com.elvaria.companion.quotes

/** The result of removing quotes: the new doc plus exactly what was removed. */
data class Removal(val doc: QuoteDocument, val removed: List<RemovedEntry>)
