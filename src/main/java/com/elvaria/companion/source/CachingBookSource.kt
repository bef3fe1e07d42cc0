package com.elvaria.companion.source

import java.io.File

/**
 * 200 MiB, that is 209,715,200 bytes, counted across every regular file in the cache dir.
 */
const val MAX_CACHE_BYTES = 200L * 1024 * 1024

/**
 * Names of the files to delete, oldest mtime first, until the total size fits
 * [maxBytes]. The file named [keep] is never chosen.
 */
fun filesToEvict(files: List<CachedFile>, keep: String, maxBytes: Long): List<String> {
    var total = 0L
    for (file in files) {
        total += file.size
    }
    // The total includes the [keep] file, so if that file alone exceeds [maxBytes], every other
    // file is returned and the cap is still not met.
    if (total <= maxBytes) return emptyList()
    val out = mutableListOf<String>()
    for (file in files.filter { it.name != keep }.sortedBy { it.mtime }) {
        if (total <= maxBytes) break
        out += file.name
        total -= file.size
    }
    return out
}

/**
 * Decorator that spools books to a cache dir and serves reads from there on
 * repeat opens, trimming the cache to a byte cap (LRU by mtime).
 * Freshness is keyed by the cache filename (name + lastModifiedMs), so a changed
 * source file gets a new cache entry. Sibling reads/writes are never cached.
 */
class CachingBookSource(
    private val inner: BookSource,
    private val cacheDir: File,
) : BookSource {

    override suspend fun read(ref: BookRef): ByteArray {
        // Unknown size -> can't key freshness; fetch through.
        if (ref.size <= 0) return inner.read(ref)

        val cached = cacheFile(ref)
        // A length that differs from [ref.size] counts as a miss, so the entry is fetched again
        // and overwritten.
        if (cached.isFile && cached.length() == ref.size) {
            // A fresh mtime moves this entry to the back of the eviction order.
            cached.setLastModified(System.currentTimeMillis()) // LRU touch
            return cached.readBytes()
        }
        val bytes = inner.read(ref)
        cacheDir.mkdirs()
        // Writing under a ".part" name and then renaming means the final name does not hold
        // half-written bytes while the write is in progress.
        val tmp = File(cacheDir, "${cached.name}.part")
        tmp.writeBytes(bytes)
        tmp.renameTo(cached)
        // Runs after the write so the new entry counts toward the cap; keeping it by name stops it
        // from being evicted straight away.
        evict(keep = cached.name)
        return bytes
    }

    // Deletes the least recently used cache files beyond the cap, never [keep].
    private fun evict(keep: String) {
        val files = cacheDir.listFiles()?.filter { it.isFile } ?: return
        filesToEvict(
            files.map { CachedFile(it.name, it.length(), it.lastModified()) },
            keep = keep,
            maxBytes = MAX_CACHE_BYTES,
        ).forEach { File(cacheDir, it).delete() }
    }

    // Unique per book+version: changes with the book's modification time.
    private fun cacheFile(ref: BookRef): File =
        if (ref.lastModifiedMs > 0) File(cacheDir, "${ref.name}_${ref.lastModifiedMs}")
        else File(cacheDir, ref.name)

    override suspend fun readSibling(ref: BookRef, name: String): ByteArray? =
        inner.readSibling(ref, name)

    override suspend fun writeSibling(ref: BookRef, name: String, bytes: ByteArray) =
        inner.writeSibling(ref, name, bytes)

    override suspend fun listBooks(maxDepth: Int): List<BookRef> =
        inner.listBooks(maxDepth)

    override suspend fun listFiles(maxDepth: Int, accept: (String) -> Boolean): List<BookRef> =
        inner.listFiles(maxDepth, accept)

    override suspend fun find(fileName: String): BookRef? = inner.find(fileName)
}
