package com.elvaria.companion.library

import android.content.Context
import android.util.Log
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.source.bookSource
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Process-lifetime owner of library indexing. Starting a sync kicks a background job
 * that survives screen navigation (so it never blocks the UI) and persists completion,
 * so app restarts need no further work until the index goes stale. The UI observes
 * progress via [progress].
 */
object LibraryService {

    private const val TAG = "LibraryService"
    private const val PREFS_NAME = "library_sync"
    private const val KEY_COMPLETE = "complete"
    private const val KEY_COMPLETED_AT = "completed_at"
    private const val KEY_FAILED_AT = "failed_at"

    /** Re-walk the tree this long after a successful sync. */
    const val STALE_AFTER_MS = 6L * 60 * 60 * 1000 // 6h

    /** After a failed sync, wait at least this long before auto-retrying. */
    const val BACKOFF_MS = 10L * 60 * 1000 // 10m

    /**
     * Guards startSync itself; the job?.isActive check in ensureSync is only a cheap early exit.
     */
    private val running = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _progress = MutableStateFlow(SyncProgress(0, 0, false, null))
    val progress: StateFlow<SyncProgress> = _progress

    private var job: Job? = null

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Start a background sync when warranted ([shouldSync]). Safe to call repeatedly;
     * it no-ops while a sync is already running, and is bounded on every other axis:
     * it persists completion across restarts, force-resyncs when the stored index is
     * empty, re-walks when stale, and backs off after a failure.
     */
    fun ensureSync(context: Context, settings: Settings) {
        if (job?.isActive == true) return
        val appCtx = context.applicationContext
        val prefs = prefs(appCtx)
        val complete = prefs.getBoolean(KEY_COMPLETE, false)
        val completedAt = prefs.getLong(KEY_COMPLETED_AT, 0L)
        val failedAt = prefs.getLong(KEY_FAILED_AT, 0L)
        // An empty stored index forces a sync even when the last one completed.
        val indexEmpty = SqliteLibraryIndex.shared(appCtx).books().isEmpty()
        if (!shouldSync(
                running = job?.isActive == true,
                indexEmpty = indexEmpty,
                complete = complete,
                lastCompleteMs = completedAt,
                lastFailedMs = failedAt,
                nowMs = System.currentTimeMillis(),
            )
        ) return
        startSync(appCtx, settings)
    }

    /** Start the background sync. No-op if one is already running. */
    fun startSync(context: Context, settings: Settings) {
        // Atomic claim, so two racing callers launch at most one job.
        if (!running.compareAndSet(false, true)) return
        val appCtx = context.applicationContext
        // Cleared before work starts, so a process killed mid-sync leaves the run marked
        // incomplete and ensureSync retries it.
        prefs(appCtx).edit().putBoolean(KEY_COMPLETE, false).apply()
        job = scope.launch {
            _progress.value = SyncProgress(0, 0, running = true, error = null)
            try {
                try {
                    val source = bookSource(appCtx, settings)
                    val index = SqliteLibraryIndex.shared(appCtx)
                    val result = LibraryIndexer().sync(source, index) { done, total ->
                        _progress.value = SyncProgress(done, total, running = true, error = null)
                    }
                    // An empty listing over a filled index is likely an access failure: it is
                    // reported and backed off like one, not marked complete.
                    if (result.suspectListing) {
                        throw IllegalStateException("папка с книгами пуста или недоступна, индекс сохранён")
                    }
                    // Success removes the failure stamp, so a later failure starts a fresh backoff
                    // window.
                    prefs(appCtx).edit()
                        .putBoolean(KEY_COMPLETE, true)
                        .putLong(KEY_COMPLETED_AT, System.currentTimeMillis())
                        .remove(KEY_FAILED_AT)
                        .apply()
                    _progress.value = SyncProgress(0, 0, running = false, error = null)
                } catch (e: Exception) {
                    // Cancellation propagates and writes no failure stamp.
                    if (e is CancellationException) throw e
                    Log.w(TAG, "Library sync failed: ${e.message}", e)
                    prefs(appCtx).edit()
                        .putLong(KEY_FAILED_AT, System.currentTimeMillis())
                        .apply()
                    // Falls back to toString when the exception has no message, so a failed run
                    // always reports a non-null error.
                    _progress.value = SyncProgress(0, 0, running = false, error = e.message ?: e.toString())
                }
            } finally {
                // Released on success, failure and cancellation alike; otherwise no later sync
                // could start.
                running.set(false)
            }
        }
    }

    /** Waits until the running sync, if any, has ended. */
    suspend fun awaitSync() {
        job?.join()
    }

    /**
     * Should a sync run now? Pure: a recently *failed* run backs off for [BACKOFF_MS];
     * otherwise a run happens only for a genuine reason — not yet complete, an empty
     * index, or the last completed sync being older than [STALE_AFTER_MS].
     */
    fun shouldSync(
        running: Boolean,
        indexEmpty: Boolean,
        complete: Boolean,
        lastCompleteMs: Long,
        lastFailedMs: Long,
        nowMs: Long,
    ): Boolean {
        if (running) return false
        // Recent failure: don't hammer a broken source (e.g. revoked permission).
        if (!complete && lastFailedMs > 0 && nowMs - lastFailedMs < BACKOFF_MS) return false
        // Example: a sync completed 7h ago gives 25,200,000 ms, above 21,600,000, so it re-walks.
        // A failure 5 minutes ago (300,000 below 600,000) leaves complete false and returned false
        // above.
        return !complete || indexEmpty || (nowMs - lastCompleteMs) > STALE_AFTER_MS
    }
}
