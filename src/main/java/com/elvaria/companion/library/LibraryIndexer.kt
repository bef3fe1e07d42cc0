package com.elvaria.companion.library

import android.util.Log
import com.elvaria.companion.book.BookParser
import com.elvaria.companion.source.BookSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Brings a [LibraryIndex] in step with a [BookSource]: parses only items that the index
 * does not already hold fresh, prunes items no longer in the source, and skips an
 * empty listing so one transient failure cannot wipe the whole index.
 */
internal class LibraryIndexer {

    suspend fun sync(
        source: BookSource,
        index: LibraryIndex,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): SyncResult = withContext(Dispatchers.IO) {
        val items = source.listBooks(maxDepth = 6)
        // Snapshot taken before any put, so pruning below only sees books known when this run
        // started.
        val existing = index.books()

        // Stale-listing guard: never delete what we already have when the source goes blank.
        if (items.isEmpty() && existing.isNotEmpty()) {
            Log.w(TAG, "Source listing is empty but index holds ${existing.size} books; " +
                "keeping index entries (likely folder access error).")
            onProgress(0, 0)
            // Returns before pruning and before touching any entry; callers tell this case apart
            // by suspectListing.
            return@withContext SyncResult(0, 0, 0, 0, suspectListing = true)
        }

        var indexed = 0
        var skipped = 0
        var failed = 0
        val total = items.size
        items.forEachIndexed { i, ref ->
            onProgress(i, total)
            // Fresh entries are neither read nor parsed again, yet still count as present for
            // pruning.
            if (index.isFresh(ref)) {
                skipped++
                return@forEachIndexed
            }
            try {
                val raw = source.read(ref)
                index.put(ref, BookParser.parse(ref.name, raw))
                indexed++
            } catch (e: Exception) {
                // Rethrown so cancelling the caller stops the loop instead of counting as a failed
                // book.
                if (e is CancellationException) throw e
                Log.w(TAG, "Failed to index ${ref.name}: ${e.message}", e)
                failed++
            }
        }

        // Prune books that no longer exist upstream.
        val present = items.map { it.id }.toSet()
        var removed = 0
        for (b in existing) {
            if (b.id !in present) {
                index.remove(b.id)
                removed++
            }
        }
        onProgress(items.size, items.size)
        SyncResult(indexed, skipped, removed, failed, suspectListing = false)
    }

    private companion object {
        const val TAG = "LibraryIndexer"
    }
}
