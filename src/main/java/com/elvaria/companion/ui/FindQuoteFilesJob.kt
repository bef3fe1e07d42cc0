package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFormat
import com.elvaria.companion.source.BookRef
import com.elvaria.companion.source.BookSource

/** Scan a book source for quote files. */
internal class FindQuoteFilesJob(private val source: BookSource) {
    /**
     * Files are kept by QuoteFormat.isQuoteFile alone; an empty list means none matched.
     */
    suspend fun run(): List<BookRef> = source.listFiles { QuoteFormat.isQuoteFile(it) }
}
