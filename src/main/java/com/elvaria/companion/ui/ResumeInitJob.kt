package com.elvaria.companion.ui

import com.elvaria.companion.quotes.PendingQuotes
import com.elvaria.companion.quotes.QuoteRegistry

/** Rebuild the registry and pending queue from their files. */
internal class ResumeInitJob(private val activity: QuotesActivity) {
    fun run() {
        // Fresh instances replace any earlier ones, both built from the activity's file paths.
        activity.registry = QuoteRegistry(activity.registryFile)
        activity.pending = PendingQuotes(activity.pendingFile)
    }
}
