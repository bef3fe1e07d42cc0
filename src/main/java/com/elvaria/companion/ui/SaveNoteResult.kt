/*
 * Suspending wrapper capturing a file reference, target entry, note text and occurrence, then
 * passing them unchanged to the activity's writeNote for a WriteResult.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteBlock
import com.elvaria.companion.quotes.QuoteFileRef

internal class SaveNoteResult(
    private val activity: QuoteBookActivity,
    private val ref: QuoteFileRef,
    private val target: QuoteBlock.Entry,
    private val note: String,
    private val occurrence: Int,
) {
    suspend operator fun invoke(): QuoteBookActivity.WriteResult =
        activity.writeNote(ref, target, note, occurrence)
}
