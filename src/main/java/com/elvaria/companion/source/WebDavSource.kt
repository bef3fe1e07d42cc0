/*
 * Serves books from a WebDAV folder tree: find and listFiles walk directories breadth-first from
 * booksPath, building BookRef values whose id is the entry path and whose parentId is the listed
 * directory, which read and the sibling methods then use as addresses.
 */
package com.elvaria.companion.source

import com.elvaria.companion.book.BookParser
import com.elvaria.companion.dav.DavApi
import com.elvaria.companion.dav.DavEntry
import com.elvaria.companion.dav.DavNotFoundException
import java.util.ArrayDeque

/** 用户自己的 WebDAV 书库，根目录为 [booksPath]。 */
class WebDavSource(private val dav: DavApi, private val booksPath: String) : BookSource {

    /**
     * Searches level by level, the root plus three levels below, and returns the first exact name
     * match in listing order at the shallowest level that has one; unlike listFiles it also enters
     * dot-named folders.
     */
    override suspend fun find(fileName: String): BookRef? {
        var frontier = listOf(booksPath.trim('/'))
        // 逐层查找：根目录及其下三层
        repeat(4) {
            val matches = mutableListOf<BookRef>()
            val next = mutableListOf<DavEntry>()
            for (dir in frontier) {
                for (e in dav.list(dir)) {
                    if (!e.isDir && e.name == fileName) matches += ref(e, dir)
                    if (e.isDir) next += e
                }
            }
            matches.firstOrNull()?.let { return it }
            frontier = next.map { it.path }
            if (frontier.isEmpty()) return null
        }
        return null
    }

    override suspend fun listBooks(maxDepth: Int): List<BookRef> =
        listFiles(maxDepth) { BookParser.isBook(it) }

    override suspend fun listFiles(maxDepth: Int, accept: (String) -> Boolean): List<BookRef> {
        val out = mutableListOf<BookRef>()
        val queue = ArrayDeque<Pair<String, Int>>()
        queue.addLast(booksPath.trim('/') to 0)
        while (queue.isNotEmpty()) {
            val (dir, depth) = queue.pollFirst() ?: break
            for (e in dav.list(dir)) {
                when {
                    !e.isDir -> if (accept(e.name)) out += ref(e, dir)
                    // Folders are queued only below maxDepth and only without the dot prefix:
                    // maxDepth 0 lists only root files, and maxDepth 1 adds the direct subfolders.
                    depth < maxDepth && !e.name.startsWith(HIDDEN_PREFIX) ->
                        queue.addLast(e.path to depth + 1)
                }
            }
        }
        return out
    }

    override suspend fun read(ref: BookRef): ByteArray = dav.get(ref.id)

    /**
     * Only a not-found error turns into null; other failures propagate.
     */
    override suspend fun readSibling(ref: BookRef, name: String): ByteArray? =
        try { dav.get("${ref.parentId}/$name") } catch (_: DavNotFoundException) { null }

    override suspend fun writeSibling(ref: BookRef, name: String, bytes: ByteArray) {
        dav.put("${ref.parentId}/$name", bytes)
    }

    private fun ref(e: DavEntry, parent: String) =
        BookRef(e.path, parent.trim('/'), e.name, e.size, e.lastModifiedMs)

    private companion object { const val HIDDEN_PREFIX = "." }
}
