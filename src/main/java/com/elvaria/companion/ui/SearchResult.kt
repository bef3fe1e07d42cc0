package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteBlock
import com.elvaria.companion.quotes.QuoteFileRef

/** Books and quotes found by a search. */
internal data class SearchResult(
    val books: List<QuoteFileRef>,
    val quotes: List<Pair<QuoteFileRef, QuoteBlock.Entry>>,
)
