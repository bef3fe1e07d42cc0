package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFileRef
import com.elvaria.companion.source.BookRef
import com.elvaria.companion.source.BookSource

/** Scans every found book in order and keeps each non-null result. */
internal suspend fun scanFound(
    found: List<BookRef>, activity: QuotesActivity, source: BookSource,
): List<QuoteFileRef> = found.mapNotNull { activity.scanOne(source, it) }
