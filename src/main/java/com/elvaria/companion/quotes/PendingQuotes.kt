/*
 * Holds a queue of quotes waiting to be written, kept in memory and mirrored to a JSON file.
 * Construction loads the file once; add and remove change the list under the instance lock and
 * then rewrite the whole file; forBook returns a filtered copy for one book id.
 */
package com.elvaria.companion.quotes

import com.elvaria.companion.source.BookRef
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists quotes that are waiting to be written, as JSON in [file]. The list is loaded on
 * construction and saved after every change.
 */
class PendingQuotes(private val file: File) {

    private val items = mutableListOf<PendingQuote>()

    init {
        load()
    }

    @Synchronized
    fun add(ref: BookRef, bookTitle: String, block: String) {
        items += PendingQuote(ref.id, ref.parentId, ref.name, ref.size, ref.lastModifiedMs, bookTitle, block)
        save()
    }

    @Synchronized
    fun forBook(bookId: String): List<PendingQuote> = items.filter { it.bookId == bookId }

    @Synchronized
    fun remove(quote: PendingQuote): Boolean {
        // Matching uses data-class equality, so when two identical quotes are queued only the
        // first one is removed.
        val i = items.indexOf(quote)
        if (i < 0) return false
        items.removeAt(i)
        save()
        return true
    }

    private fun load() {
        items.clear()
        try {
            if (!file.exists()) return
            val text = file.readText()
            if (text.isBlank()) return
            val t = text.trim()
            // Accepts either a bare array or an object holding the array under "quotes"; an object
            // without that key leaves the list empty.
            val arr = if (t.startsWith("[")) JSONArray(t) else JSONObject(t).optJSONArray(KEY) ?: return
            for (i in 0 until arr.length()) {
                // Elements that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                // Missing fields become "" or 0 rather than failing the load.
                items += PendingQuote(
                    bookId = o.optString("bookId"),
                    parentId = o.optString("parentId"),
                    name = o.optString("name"),
                    size = o.optLong("size"),
                    lastModifiedMs = o.optLong("lastModifiedMs"),
                    bookTitle = o.optString("bookTitle"),
                    block = o.optString("block"),
                )
            }
        } catch (e: Exception) {
            // Corrupt pending file → start empty rather than crash. The next add()
            // will overwrite (and discard) the unreadable file.
            items.clear()
        }
    }

    private fun save() {
        file.parentFile?.mkdirs()
        val arr = JSONArray()
        for (q in items) {
            arr.put(
                JSONObject().apply {
                    put("bookId", q.bookId)
                    put("parentId", q.parentId)
                    put("name", q.name)
                    put("size", q.size)
                    put("lastModifiedMs", q.lastModifiedMs)
                    put("bookTitle", q.bookTitle)
                    put("block", q.block)
                },
            )
        }
        // Always writes the object form, so a file that held a bare array is converted on the next
        // save.
        file.writeText(JSONObject().put(KEY, arr).toString(2))
    }

    companion object {
        private const val KEY = "quotes"
    }
}
