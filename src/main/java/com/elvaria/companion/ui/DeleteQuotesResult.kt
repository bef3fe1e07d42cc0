/*
 * Suspending wrapper that holds a file reference and entry/integer pairs, then hands them to the
 * activity's writeDeleteMany for a WriteResult.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteBlock
import com.elvaria.companion.quotes.QuoteFileRef

internal class DeleteQuotesResult(
    private val activity: QuoteBookActivity,
    private val ref: QuoteFileRef,
    private val targets: List<Pair<QuoteBlock.Entry, Int>>,
) {
    suspend operator fun invoke(): QuoteBookActivity.WriteResult =
        activity.writeDeleteMany(ref, targets)
}
