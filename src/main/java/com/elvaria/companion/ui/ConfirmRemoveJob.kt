/*
 * Removes a confirmed reference from the registry on the IO dispatcher, then drops its key from
 * the missing set and redraws the books.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFileRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The user confirmed removing [ref] from the list. */
internal class ConfirmRemoveJob(
    private val activity: QuotesActivity,
    private val ref: QuoteFileRef,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { activity.currentRegistry().remove(ref.key) }
        // Runs back on the caller's context once the IO removal has finished.
        activity.missingKeys.remove(ref.key)
        activity.renderBooks()
    }
}
