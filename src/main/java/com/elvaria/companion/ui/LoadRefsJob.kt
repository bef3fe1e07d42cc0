package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFileRef

/** Load every remembered reference. */
internal class LoadRefsJob(private val activity: QuotesActivity) {
    /**
     * Returns every registry entry; nothing here filters out references whose files are gone.
     */
    fun run(): List<QuoteFileRef> {
        // Called only for its side effect; the result is not used.
        activity.currentPending()
        return activity.currentRegistry().all()
    }
}
