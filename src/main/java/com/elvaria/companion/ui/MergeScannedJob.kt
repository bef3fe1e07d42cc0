package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFileRef

/** Merge scanned references into the registry. */
internal class MergeScannedJob(
    private val activity: QuotesActivity,
    private val scanned: List<QuoteFileRef>,
) {
    fun run() {
        // Runs even for an empty scan; duplicate handling is left to merge().
        activity.currentRegistry().merge(scanned)
    }
}
