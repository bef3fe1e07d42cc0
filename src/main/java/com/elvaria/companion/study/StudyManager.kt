package com.elvaria.companion.study

import com.elvaria.companion.ai.ChatMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Given a book and its chunks it makes sure every chunk has study notes — reusing what's already
 * saved, generating only what's missing.
 *
 * [ask] is injected (chat messages -> reply). Requests run in parallel, bounded by [parallelism].
 */
class StudyManager(
    private val store: StudyStore,
    private val ask: suspend (List<ChatMessage>) -> String,
    private val parallelism: Int = 4,
) {
    /**
     * Ensures every chunk in [toStudy] has notes. Returns the notes for [toStudy] (cached + new),
     * sorted by chunk order. [onProgress] reports (done, total) as notes complete.
     */
    suspend fun ensure(
        bookKey: String,
        toStudy: List<Chunk>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): List<ChunkNotes> {
        val existing = store.load(bookKey)
        // If these chunks are already all studied, nothing needs to be asked.
        val cached = toStudy.mapNotNull { c -> existing[c.index] }
        val missing = toStudy.filter { c -> !existing.containsKey(c.index) }
        // onProgress is never called on this path.
        if (missing.isEmpty()) return cached.sortedBy { it.chunkIndex }

        val done = AtomicInteger(cached.size)
        onProgress(done.get(), toStudy.size) // reflect already-studied chunks immediately

        val results: List<ChunkNotes> = coroutineScope {
            // Semaphore rejects fewer than one permit, so zero or negative parallelism runs one at
            // a time.
            val sem = Semaphore(parallelism.coerceAtLeast(1))
            missing.map { chunk ->
                async {
                    // The permit covers ask, parse, save and progress, so at most that many chunks
                    // are in flight at once.
                    sem.withPermit {
                        val raw = ask(StudyPrompt.messages(chunk))
                        val notes = StudyPrompt.parse(chunk.index, raw)
                        // Each note is saved as soon as it is parsed, so if another chunk fails
                        // and coroutineScope cancels the rest, finished notes remain stored.
                        store.save(bookKey, notes)
                        onProgress(done.incrementAndGet(), toStudy.size)
                        notes
                    }
                }
            }.awaitAll()
        }
        return (cached + results).sortedBy { it.chunkIndex }
    }
}
