package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFileRef
import com.elvaria.companion.source.bookSource
import java.util.concurrent.CancellationException

/** Which remembered references no longer exist next to their saved books. */
internal class CheckMissingFiles(private val activity: QuotesActivity) {
    suspend fun run(): List<String> {
        val remembered = activity.currentRegistry().all()
        // No remembered references means nothing to check, so settings and the book source are
        // never loaded.
        if (remembered.isEmpty()) return emptyList()
        // Use the source configured in settings.
        val saved = activity.repository.load()
        val source = bookSource(activity.applicationContext, saved)
        val gone = ArrayList<QuoteFileRef>()
        remembered.forEach { ref ->
            try {
                if (source.readSibling(ref.anchor, ref.fileName) == null) gone.add(ref)
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // Read failure: keep the reference.
            }
        }
        // Returns keys, not references, in registry order.
        return gone.map { it.key }
    }
}
