/*
 * Suspending wrapper that passes a file reference and a list of removed entries to the activity's
 * writeRestoreAll, returning its WriteResult.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFileRef
import com.elvaria.companion.quotes.RemovedEntry

internal class UndoDeleteResult(
    private val activity: QuoteBookActivity,
    private val ref: QuoteFileRef,
    private val removed: List<RemovedEntry>,
) {
    suspend operator fun invoke(): QuoteBookActivity.WriteResult =
        activity.writeRestoreAll(ref, removed)
}
