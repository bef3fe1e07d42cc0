/*
 * Suspending wrapper that asks the activity to readFresh the given file reference, returning a
 * BookSource paired with a QuoteDocument.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteDocument
import com.elvaria.companion.quotes.QuoteFileRef
import com.elvaria.companion.source.BookSource

internal class LoadFreshResult(
    private val activity: QuoteBookActivity,
    private val ref: QuoteFileRef,
) {
    suspend operator fun invoke(): Pair<BookSource, QuoteDocument> = activity.readFresh(ref)
}
